/*
 * Keeps a shortcut notification posted while the service runs. onStartCommand creates a
 * low-importance channel when needed and posts notification 3020 with a tap target and five action
 * buttons, each a PendingIntent from open. Every target starts IntroActivity, which uses ExtraData
 * to skip its slides. onDestroy cancels the notification.
 */
package free.king.james.bible.version;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * The toolbar notification: a lasting notification whose buttons open IntroActivity with
 * "ExtraData" Favorites, Notes, Daily, Random or Settings. Stopping the service removes it.
 */
public class ToolbarService extends Service {

    private static final int NOTIFICATION_ID = 3020;
    private static final String CHANNEL_ID = "toolbar";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Low importance keeps the lasting notification silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentIntent(open(0, null))
                    .setOngoing(true)
                    .addAction(0, getString(R.string.favorites), open(1, "Favorites"))
                    .addAction(0, getString(R.string.notes), open(2, "Notes"))
                    .addAction(0, getString(R.string.daily_verse), open(3, "Daily"))
                    .addAction(0, getString(R.string.random_verse), open(4, "Random"))
                    .addAction(0, getString(R.string.settings), open(5, "Settings"));
            manager.notify(NOTIFICATION_ID, builder.build());
        }
        // START_STICKY asks the system to restart the service after it is killed. It may then
        // receive a null intent, which this method never reads.
        return START_STICKY;
    }

    private PendingIntent open(int requestCode, String extraData) {
        Intent intent = new Intent(this, IntroActivity.class);
        // NEW_TASK is required to start an activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extraData != null)
            intent.putExtra("ExtraData", extraData);
        return PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(NOTIFICATION_ID);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
