/*
 * Robolectric tests of the ad fallback chain on the reader (ChildrenClothed) and image
 * (ShallThing) screens. Each test opens a screen, lets five seconds pass with idle, then checks
 * which URL the WebView loaded and which views are visible. Failed ad requests are counted from
 * the Facebook SDK's debug log. The first test turns that log on, and quietFacebook turns it off
 * after each test.
 */
package free.king.james.bible.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 22 and the fallback rule: Facebook native, AdMob native, AdMob banner, then the web banner. */
public class AdsTest extends AppTest {

    /**
     * Opens book 1, chapter 1 of a two-chapter book, with the extras the reader needs to start.
     */
    static ChildrenClothed openReader() {
        Intent chapter = new Intent().putExtra("Book", 1).putExtra("Chap", 1).putExtra("ChapQuant", 2).putExtra("BookName", "Genesis");
        return Robolectric.buildActivity(ChildrenClothed.class, chapter).setup().get();
    }

    /**
     * Returns null when the WebView never loaded a URL.
     */
    static String webBanner(Activity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
    }

    static String bannerPage(Activity activity) {
        // The expected page is the package name plus ".banner.html" under server_url, followed by
        // "a/".
        return activity.getString(R.string.server_url) + "a/" + activity.getPackageName() + ".banner.html";
    }

    /** The failed ad requests the app reported, as Facebook's logger created them. */
    private static int reported(String network) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents"))
            if (item.msg.contains("\"_eventName\":\"" + network + "\"") && item.msg.contains("Error")) count++;
        return count;
    }

    @After
    public void quietFacebook() {
        // Debug logging is global, so it is switched off again to keep later tests from logging
        // app events.
        FacebookSdk.setIsDebugEnabled(false);
    }

    @Test
    public void readerChainEndsOnTheWebBannerAfterSixFailures() {
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        ChildrenClothed reader = openReader();
        idle(5000);
        assertEquals(bannerPage(reader), webBanner(reader, R.id.iframe_banner));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.iframe_banner).getVisibility());
        // Stages 1 to 6 failed (Facebook native, AdMob native, AdMob banner, twice), then the chain
        // stopped: no AdMob view is left.
        assertEquals(2, reported("Facebook"));
        assertEquals(4, reported("Admob"));
        assertEquals(0, ((LinearLayout) reader.findViewById(R.id.adLayout)).getChildCount());
    }

    @Test
    public void imageScreenChainEndsOnTheWebBanner() {
        ShallThing image = Robolectric.buildActivity(ShallThing.class).setup().get();
        idle(5000);
        assertEquals(bannerPage(image), webBanner(image, R.id.iframe_view));
        assertEquals(View.VISIBLE, image.findViewById(R.id.iframe_view).getVisibility());
    }

    @Test
    public void noBannerShowsNoAds() {
        // The flag is set before either screen is built, so both start with ads off. The checks
        // expect a hidden footer and no web banner load on either screen.
        AppHelper.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("noBanner", true).apply();
        ChildrenClothed reader = openReader();
        ShallThing image = Robolectric.buildActivity(ShallThing.class).setup().get();
        idle(5000);
        assertEquals(View.GONE, reader.findViewById(R.id.footer).getVisibility());
        assertNull(webBanner(reader, R.id.iframe_banner));
        assertNull(webBanner(image, R.id.iframe_view));
    }
}
