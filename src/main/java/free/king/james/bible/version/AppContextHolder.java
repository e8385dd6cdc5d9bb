package free.king.james.bible.version;

import android.content.Context;

/**
 * Keeps the application Context, set by CaptivityNebuchadnezzar.onCreate.
 */
public class AppContextHolder {

    /**
     * Null until setContext is called from the Application's onCreate.
     */
    private static Context context;

    /**
     * Returns null if called before the Application's onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    static void setContext(Context appContext) {
        context = appContext;
    }
}
