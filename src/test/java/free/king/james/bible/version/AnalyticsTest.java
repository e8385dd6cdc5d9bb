package free.king.james.bible.version;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 23: the screens and events the app logs reach Firebase Analytics and Facebook's
 * AppEventsLogger, which the Application starts. Firebase keeps one measurement instance per class
 * loader, tied to the first Application it saw, so this test has a Robolectric sandbox of its own
 * (which any instrumentedPackages value gives).
 */
@Config(instrumentedPackages = "com.google.firebase.analytics")
public class AnalyticsTest extends AppTest {

    @Test
    public void screensAndEventsReachTheLoggers() throws Exception {
        // Granted at install on a device; Firebase measures nothing without them. It looks again
        // once a second has passed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        idle(2000);
        // Firebase hands each event it logs to its measurement listeners, on its own thread;
        // Facebook's SDK writes each event it creates to its debug log.
        final List<String> firebase = new CopyOnWriteArrayList<>();
        AppMeasurementSdk.getInstance(RuntimeEnvironment.getApplication()).registerOnMeasurementEventListener(new AppMeasurementSdk.OnEventListener() {
            @Override
            public void onEvent(String origin, String name, Bundle params, long time) {
                // "Label" is used when present; screen views carry the screen name in "_sn"
                // instead, giving e.g. "_vs:Home".
                firebase.add(name + ":" + params.getString("Label", params.getString("_sn")));
            }
        });
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        try {
            // Started with the "Ref" extra IntroActivity passes, as after a normal launch.
            IsaacBullocks home = Robolectric.buildActivity(IsaacBullocks.class, new Intent().putExtra("Ref", "IntroActivity")).setup().get();
            shadowOf(home).clickMenuItem(R.id.menu_more);
            // Polls up to 300 times, 100 ms idle plus 100 ms real sleep each (about 60 s at most),
            // since Firebase delivers on its own thread.
            for (int i = 0; i < 300 && !firebase.contains("Home_menu:More apps"); i++) {
                idle(100);
                Thread.sleep(100);
            }
            assertTrue(firebase.toString(), firebase.contains("_vs:Home") && firebase.contains("Launch:tool") && firebase.contains("Home_menu:More apps"));
            String facebook = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").toString();
            assertTrue(facebook.contains("\"_eventName\":\"Home menu\"") && facebook.contains("\"Click\":\"More apps\""));
        } finally {
            // Reset even when an assertion fails, since the debug setting is global to the SDK.
            FacebookSdk.setIsDebugEnabled(false);
        }
    }
}
