/*
 * When its broadcast arrives, picks a random verse through BibleDatabaseHelper and announces it as
 * the daily verse. The verse parts and the book's chapter count are read while the database is
 * held, and the database is released before the notification work. The same data is saved under
 * "dailyVerse" as a JSON array of strings and set as extras on the intent that opens
 * ChildrenClothed. The notification uses channel daily_verse, and its reference is also logged to
 * analytics.
 */
package free.king.james.bible.version;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The daily verse alarm: picks a verse, keeps it under "dailyVerse" as [chapQuant, text, book,
 * bookName, verse, chapter, version, background] and shows notification 3010, which opens the
 * reader at that verse.
 */
public class SleepethBecause extends BroadcastReceiver {

    static final int NOTIFICATION_ID = 3010;
    private static final String CHANNEL_ID = "daily_verse";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppHelper helper = AppHelper.INSTANCE;
        BibleDatabaseHelper db = new BibleDatabaseHelper(context);
        db.acquire();
        // [numero, libro, capitulo, bookName, texto]
        ArrayList<String> blessing = db.getRandomBlessing();
        // An empty result ends the receiver quietly: nothing is saved or shown, and the previous
        // dailyVerse stays.
        if (blessing.isEmpty()) {
            db.release();
            return;
        }
        int verse = Integer.parseInt(blessing.get(0));
        int book = Integer.parseInt(blessing.get(1));
        int chapter = Integer.parseInt(blessing.get(2));
        String bookName = blessing.get(3);
        String text = blessing.get(4);
        // Read before release so the reader can be opened with the book's chapter count.
        int chapQuant = db.getChapterCount(book);
        db.release();

        // Stays 0 if the package lookup fails, and the array still gets all eight entries.
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Every entry is stored as a string, numbers included, so readers of dailyVerse must parse
        // them back.
        JSONArray daily = new JSONArray();
        daily.put(String.valueOf(chapQuant));
        daily.put(text);
        daily.put(String.valueOf(book));
        daily.put(bookName);
        daily.put(String.valueOf(verse));
        daily.put(String.valueOf(chapter));
        daily.put(String.valueOf(version));
        daily.put(String.valueOf(helper.getBackgroundIndex(context)));
        helper.getPreferences(context).edit().putString("dailyVerse", daily.toString()).apply();

        Intent open = new Intent(context, ChildrenClothed.class);
        // CLEAR_TOP brings an existing reader to the front and removes activities above it,
        // instead of stacking another reader.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("Book", book).putExtra("Chap", chapter).putExtra("Ver", verse)
                .putExtra("ChapQuant", chapQuant).putExtra("BookName", bookName).putExtra("Daily", 1);
        // With the fixed request code and UPDATE_CURRENT, each alarm replaces the extras of the
        // one pending intent, so a tap opens the newest verse.
        PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The dailyVerse entry is already saved even when no notification manager is available.
        if (manager == null)
            return;
        // Channels exist only from Android 8.0. Creating an existing channel again has no effect,
        // so this can run on every alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.daily_verse), NotificationManager.IMPORTANCE_DEFAULT));

        String reference = bookName + " " + chapter + ":" + verse;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(reference)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pending)
                .setAutoCancel(true);
        // Reusing the same id replaces the previous day's notification instead of adding a second
        // one.
        manager.notify(NOTIFICATION_ID, builder.build());

        AnalyticsTracker.INSTANCE.logEvent(context, "Daily Verse", "Notification", reference);
    }
}
