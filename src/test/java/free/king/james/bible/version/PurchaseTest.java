/*
 * Tests that only a paid answer from the store removes the ads. buyFromHome follows the real path:
 * the home menu's Remove ads item, the purchase screen started with that intent, then its buy
 * button. Store.setPaidForTest picks the answer, and the @After resets it so a paid answer cannot
 * leak into the next test. Each test then opens a reader through AdsTest and idles so the ads have
 * time to load.
 */
package free.king.james.bible.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import free.king.james.bible.version.store.Store;

/** The purchase rule: only a paid answer of the store sets "isPurchased" and removes the ads. */
public class PurchaseTest extends AppTest {

    /** Home menu "Remove ads", then the purchase screen's buy button. */
    private static GideonPriest buyFromHome() {
        IsaacBullocks home = Robolectric.buildActivity(IsaacBullocks.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_ads);
        Intent purchase = shadowOf(home).getNextStartedActivity();
        GideonPriest screen = Robolectric.buildActivity(GideonPriest.class, purchase).setup().get();
        screen.findViewById(R.id.purchase_buy).performClick();
        return screen;
    }

    @After
    public void unpaidStore() {
        // The paid flag is static, so without this reset it would still be set in the next test.
        Store.setPaidForTest(false);
    }

    @Test
    public void unpaidStoreKeepsTheAds() {
        GideonPriest screen = buyFromHome();
        assertEquals(screen.getString(R.string.purchase_failed), ((TextView) screen.findViewById(R.id.purchase_text)).getText().toString());
        // An unpaid answer does not store the key at all, not even as false.
        assertFalse(AppHelper.INSTANCE.getPreferences(screen).contains("isPurchased"));
        ChildrenClothed reader = AdsTest.openReader();
        idle(5000);
        // The web banner still shows the banner page.
        assertEquals(AdsTest.bannerPage(reader), AdsTest.webBanner(reader, R.id.iframe_banner));
    }

    @Test
    public void paidAnswerRemovesTheAds() {
        // Must be set before buyFromHome clicks buy, since the store is answered during that
        // click.
        Store.setPaidForTest(true);
        GideonPriest screen = buyFromHome();
        assertTrue(AppHelper.INSTANCE.getPreferences(screen).getBoolean("isPurchased", false));
        ChildrenClothed reader = AdsTest.openReader();
        idle(5000);
        // With the purchase stored, the reader hides the whole footer, not only the banner.
        assertEquals(View.GONE, reader.findViewById(R.id.footer).getVisibility());
        assertNull(AdsTest.webBanner(reader, R.id.iframe_banner));
    }
}
