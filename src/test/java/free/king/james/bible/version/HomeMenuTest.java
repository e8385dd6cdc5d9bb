/*
 * Checks the home menu and the back-button exit dialog on IsaacBullocks. The night item flips
 * AppCompatDelegate's default night mode, and a newly built home is judged dark by comparing
 * background and book-name luminance. The other items are each clicked, and the started intent is
 * reduced to one string (an e-mail address, the last word of a shared text, a data URI or a class
 * name) to compare in order. The exit dialog's buttons are checked for staying, opening the exit
 * URL and counting the exit ad.
 */
package free.king.james.bible.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 21: the home menu and the exit dialog. */
public class HomeMenuTest extends AppTest {

    private static IsaacBullocks openHome() {
        Intent launch = new Intent().putExtra("Ref", "IntroActivity");
        return Robolectric.buildActivity(IsaacBullocks.class, launch).setup().get();
    }

    private static String nightItemTitle(IsaacBullocks home) {
        // A bare MenuBuilder lets onCreateOptionsMenu run directly, so the night item's title is
        // read without showing any menu.
        MenuBuilder menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.menu_night).getTitle().toString();
    }

    /** Whether the screen's background is darker than its text (a book's name). */
    private static boolean dark(IsaacBullocks home) {
        // The first child of the content frame is the layout root, and its background is expected
        // to be a plain ColorDrawable.
        View screen = ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        TextView book = (TextView) ((ViewGroup) home.findViewById(R.id.librosList)).getChildAt(0).findViewById(R.id.libro_name);
        // Color.luminance runs from 0 for black to 1 for white, so dark means the background is
        // dimmer than the text.
        return Color.luminance(((ColorDrawable) screen.getBackground()).getColor()) < Color.luminance(book.getCurrentTextColor());
    }

    @Test
    public void nightModeThenDayMode() throws Exception {
        IsaacBullocks home = HomeTest.home();
        assertFalse(dark(home));
        shadowOf(home).clickMenuItem(R.id.menu_night);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // A new home is built to see the mode applied; its night item then shows the day text.
        IsaacBullocks night = HomeTest.home();
        assertEquals(night.getString(R.string.menu_day), nightItemTitle(night));
        assertTrue("night mode shows a dark screen", dark(night));
        shadowOf(night).clickMenuItem(R.id.menu_night);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertFalse(dark(HomeTest.home()));
    }

    @Test
    public void menuItemsOpenTheirPages() {
        IsaacBullocks home = openHome();
        int[] items = {R.id.menu_share, R.id.menu_feedback, R.id.menu_more, R.id.menu_rateus,
                R.id.menu_store, R.id.menu_video, R.id.menu_ads};
        List<String> opened = new ArrayList<>();
        for (int item : items) {
            shadowOf(home).clickMenuItem(item);
            Intent started = shadowOf(home).getNextStartedActivity();
            // Share and feedback are expected to arrive wrapped in a chooser, with the real intent
            // in EXTRA_INTENT.
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null && inner.hasExtra(Intent.EXTRA_EMAIL))
                opened.add(inner.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            else if (inner != null)
                opened.add(inner.getStringExtra(Intent.EXTRA_TEXT).replaceAll("(?s).*\\s", ""));
            else
                opened.add(started.getData() != null ? started.getDataString() : started.getComponent().getClassName());
        }
        String pkg = home.getPackageName();
        assertEquals(Arrays.asList("https://play.google.com/store/apps/details?id=" + pkg,
                home.getString(R.string.email), home.getString(R.string.exit_url), "market://details?id=" + pkg,
                home.getString(R.string.store_url), home.getString(R.string.video_url), GideonPriest.class.getName()), opened);
    }

    @Test
    public void exitDialogNoStaysMoreOpensTheStore() {
        IsaacBullocks home = openHome();
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No closes the dialog and home keeps running.
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        // More views exit_url and finishes home as well.
        assertEquals(home.getString(R.string.exit_url), shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void exitYesShowsTheExitAdThenCloses() {
        IsaacBullocks home = openHome();
        // A later session: the first one closes without the exit ad.
        AppHelper.INSTANCE.getPreferences(home).edit().putInt("sessions", 2).apply();
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // exitNumber counts exit ads shown, so one Yes in a later session makes it 1.
        assertEquals(1, AppHelper.INSTANCE.getPreferences(home).getInt("exitNumber", 0));
        assertTrue(home.isFinishing());
    }
}
