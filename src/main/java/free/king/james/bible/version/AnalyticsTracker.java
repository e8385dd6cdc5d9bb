/*
 * Sends analytics events to Firebase and Facebook through one enum instance. initFirebase and
 * initFacebook must run before logging, because until then the matching client is null and its
 * half of each call is skipped. logEvent sends only when AppHelper reports analytics as enabled,
 * while logScreenView goes to Firebase alone.
 */
package free.king.james.bible.version;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

public enum AnalyticsTracker {
    INSTANCE;

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Static, unlike firebaseAnalytics, yet it is set only through initFacebook on the single
     * INSTANCE.
     */
    private static AppEventsLogger facebookLogger;

    public void logScreenView(Activity activity, String screenName) {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getLocalClassName());
            // Firebase drops a screen_view logged before the activity resumes (the screens log it
            // in onCreate), so it is sent once the activity's window is attached.
            activity.getWindow().getDecorView().post(() -> firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle));
        }
    }

    /**
     * Firebase gets the category as the event name with spaces turned to underscores, so
     * "Permission Denied" becomes "Permission_Denied", plus action and label as two parameters;
     * Facebook gets the raw category and one parameter keyed by the action.
     */
    public void logEvent(Context context, String category, String action, String label) {
        if (AppHelper.INSTANCE.isAnalyticsEnabled(context)) {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("Action", action);
                bundle.putString("Label", label);
                firebaseAnalytics.logEvent(category.replaceAll(" ", "_"), bundle);
            }
            if (facebookLogger != null) {
                Bundle parameters = new Bundle();
                parameters.putString(action, label);
                facebookLogger.logEvent(category, parameters);
            }
        }
    }

    public void initFacebook(Context context) {
        facebookLogger = AppEventsLogger.newLogger(context);
    }

    public void initFirebase(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }
}
