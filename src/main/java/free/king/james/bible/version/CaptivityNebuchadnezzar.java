package free.king.james.bible.version;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;

import com.facebook.FacebookSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;

import java.io.File;

/**
 * The Application: starts the context holder, the analytics loggers, the database, the session
 * count, the ad SDKs and the exit interstitial.
 */
public class CaptivityNebuchadnezzar extends Application {

    public static boolean admobEnabled;
    public static boolean facebookEnabled;
    public static Location lastLocation;
    public static int openCount;
    public static int interstitialRetries;

    // Title string id of the permission step the previous slide saved (0 = none).
    private int pendingAction;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so AppContextHolder.getContext returns non-null for everything that runs
        // after this point.
        AppContextHolder.setContext(this);

        // The application id is set before sdkInitialize, which reads it.
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(this);
        AnalyticsTracker.INSTANCE.initFacebook(this);
        // FirebaseApp is initialized before the Firebase logger is set up.
        FirebaseApp.initializeApp(this);
        AnalyticsTracker.INSTANCE.initFirebase(this);

        new File("data/data/free.king.james.bible.version/databases").mkdirs();
        BibleDatabaseHelper database = new BibleDatabaseHelper(this);
        database.prepare();

        SharedPreferences prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
        // The reader stops "next" at the last book through this value.
        database.acquire();
        // The count is read between acquire and release, after prepare has run.
        prefs.edit().putInt("bookTotal", database.getBookCount()).apply();
        database.release();
        // Incremented on every process start; getSessionCount reads it back.
        prefs.edit().putInt("sessions", prefs.getInt("sessions", 0) + 1).apply();

        MobileAds.initialize(this);
        // Each flag is set only after its initialize call has returned.
        admobEnabled = true;
        AudienceNetworkAds.initialize(this);
        facebookEnabled = true;

        // Loaded once per process start; showExitAd later asks the same manager to show it.
        InterstitialAdManager.INSTANCE.loadAd(this);
    }

    public int getSessionCount() {
        return getSharedPreferences("BiblePreferences", MODE_PRIVATE).getInt("sessions", 0);
    }

    public int getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(int action) {
        pendingAction = action;
    }
}
