package free.king.james.bible.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 15: the favourites screen, opened from the home menu: its list, a row opens the verse, the row's menu. */
public class FavoritesTest extends AppTest {
    /**
     * The share text the row menu gives for Genesis 1:2. It holds a cross sign, the reference, the
     * quoted verse, the app's name and its store page.
     */
    static final String GENESIS_1_2 = "\u271D Genesis 1:2\n\n\"Sample verse 2 of Genesis 1.\"\n\nKing James Bible"
            + "\n\nhttps://play.google.com/store/apps/details?id=free.king.james.bible.version";

    /** The database helper a screen's own actions go through; the tests set up and read back with it. */
    static BibleDatabaseHelper db() {
        BibleDatabaseHelper db = new BibleDatabaseHelper(RuntimeEnvironment.getApplication());
        // Every helper from db() must be released by the test once it has read back what it needs.
        db.acquire();
        return db;
    }

    static <T extends FragmentActivity> T openFromHome(Class<T> screen, int menuItem) {
        IsaacBullocks home = Robolectric.buildActivity(IsaacBullocks.class).setup().get();
        shadowOf(home).clickMenuItem(menuItem);
        // The home menu only starts the screen. Building it from the started intent checks that
        // intent.
        return open(screen, shadowOf(home).getNextStartedActivity());
    }

    /** A list screen started with the intent the home menu sends (the class, no extras). */
    static <T extends FragmentActivity> T open(Class<T> screen, Intent intent) {
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        settle(opened);
        return opened;
    }

    /** The loaders query on a background thread: waits (up to 10 s) until they have delivered, then lays out. */
    static void settle(FragmentActivity screen) {
        // At most 1000 rounds, each moving the clock 10 ms and sleeping 10 ms of real time, which
        // is about 10 s. The sleep gives the loader's background thread time to run.
        for (int i = 0; i < 1000 && LoaderManager.getInstance(screen).hasRunningLoaders(); i++) {
            idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Once the data is delivered, the list still needs layout before getChildAt returns rows.
        idle(500);
    }

    static int storedMark(BibleDatabaseHelper db, int book, int chapter, int verse) {
        android.database.Cursor row = db.getVerse(book, chapter, verse);
        int mark = row.getInt(row.getColumnIndex("mark"));
        row.close();
        return mark;
    }

    static ListView list(Activity screen) {
        return screen.findViewById(R.id.versiculosList);
    }

    static String reference(Activity screen, int row) {
        // getChildAt counts laid-out rows, so row 0 is the title row and there are rows only after
        // settle.
        android.view.View view = list(screen).getChildAt(row);
        return ((TextView) view.findViewById(R.id.ver_book)).getText() + " "
                + ((TextView) view.findViewById(R.id.ver_chap)).getText() + ((TextView) view.findViewById(R.id.ver_num)).getText();
    }

    /** Taps the menu icon of a row (row 0 is the title) and picks an item of the menu that opens; gives its title. */
    static String menu(FragmentActivity screen, int row, int itemId) {
        list(screen).getChildAt(row).findViewById(R.id.ver_menu).performClick();
        // The row menu shows as an AlertDialog whose list items are the MenuItems.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItemAtPosition(i);
            if (item.getItemId() == itemId) {
                items.performItemClick(null, i, 0);
                // Menu actions change the database, so the list is given time to reload.
                settle(screen);
                return item.getTitle().toString();
            }
        }
        throw new AssertionError("menu item not shown: " + itemId);
    }

    /** Picks "Note" in the row's menu, writes the text in the note dialog and saves it; gives the text the dialog showed first. */
    static String writeNote(FragmentActivity screen, int row, String text) {
        menu(screen, row, R.id.note);
        android.app.Dialog note = ShadowDialog.getLatestDialog();
        TextView field = note.findViewById(R.id.note_text);
        // Read before typing: this is the note the dialog opened with.
        String before = field.getText().toString();
        field.setText(text);
        note.findViewById(R.id.note_save).performClick();
        settle(screen);
        return before;
    }

    /** Picks "Mark" in the row's menu and a colour in the sheet that opens. */
    static void markWith(FragmentActivity screen, int row, int colour) {
        menu(screen, row, R.id.mark);
        ShadowDialog.getLatestDialog().findViewById(colour).performClick();
        settle(screen);
    }

    /**
     * Registers the package so that sending to it finds an installed app.
     */
    static void installWhatsApp() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
    }

    /** Taps the first verse row (Genesis 1:2): the reader opens at that verse. */
    static void rowOpensGenesis12(Activity screen) {
        // Child 1, because child 0 is the title row.
        list(screen).getChildAt(1).performClick();
        Intent reader = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChildrenClothed.class.getName(), reader.getComponent().getClassName());
        assertEquals("Genesis 1 2", reader.getStringExtra("BookName") + " " + reader.getIntExtra("Chap", 0) + " " + reader.getIntExtra("Ver", 0));
    }

    /** The row menu's share, copy and WhatsApp all give the verse's share text. */
    static void shareCopyAndWhatsAppSendGenesis12(FragmentActivity screen) {
        menu(screen, 1, R.id.share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(GENESIS_1_2, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, 1, R.id.copy);
        assertEquals(GENESIS_1_2, clipboard(screen));
        menu(screen, 1, R.id.whats);
        Intent whatsApp = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.whatsapp " + GENESIS_1_2, whatsApp.getPackage() + " " + whatsApp.getStringExtra(Intent.EXTRA_TEXT));
    }

    static String clipboard(Activity screen) {
        return ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void listsFavouritesAndARowOpensItsVerse() {
        BibleDatabaseHelper db = db();
        db.toggleFavorite("2");
        // Ids "2" and "40" show as rows 1 and 2, Genesis 1:2 and Deuteronomy 3:1.
        db.toggleFavorite("40");
        db.release();
        FavoritesActivity screen = openFromHome(FavoritesActivity.class, R.id.menu_fav);
        assertEquals("Deuteronomy 3:1", reference(screen, 2));

        rowOpensGenesis12(screen);
    }

    @Test
    public void menuSharesCopiesAndSendsToWhatsApp() {
        installWhatsApp();
        BibleDatabaseHelper db = db();
        db.toggleFavorite("2");
        db.release();
        // A null intent opens the screen as the home menu does, with no extras.
        FavoritesActivity screen = open(FavoritesActivity.class, null);

        shareCopyAndWhatsAppSendGenesis12(screen);
    }

    @Test
    public void menuWritesANoteMarksAndRemovesTheFavourite() {
        BibleDatabaseHelper db = db();
        db.toggleFavorite("2");
        FavoritesActivity screen = open(FavoritesActivity.class, null);

        writeNote(screen, 1, "In the beginning");
        // getNote takes book, chapter and verse; 10, 1, 2 is the verse of id "2". The saved note
        // is the text followed by "|" and more.
        assertTrue(db.getNote(10, 1, 2).startsWith("In the beginning|"));

        markWith(screen, 1, R.id.blue);
        assertEquals(screen.getResources().getColor(R.color.colorBlue), storedMark(db, 10, 1, 2));

        // On a favourite the fav item removes it, leaving only the title row.
        assertEquals("Remove from favourites", menu(screen, 1, R.id.fav));
        assertEquals(1, list(screen).getCount());
        db.release();
    }

    /** Rule: the favourites and notes screens close the database they opened once they are destroyed. */
    @Test
    public void screensCloseTheirDatabaseWhenDestroyed() {
        for (Class<? extends FragmentActivity> screen : java.util.Arrays.asList(FavoritesActivity.class, CommandmentMessengers.class)) {
            ActivityController<? extends FragmentActivity> opened = Robolectric.buildActivity(screen).setup();
            settle(opened.get());
            // The screen's own helper, read from its field "database".
            BibleDatabaseHelper db = ReflectionHelpers.getField(opened.get(), "database");
            opened.destroy();
            // A query on a closed helper throws IllegalStateException, which shows the screen
            // closed it.
            assertThrows(IllegalStateException.class, db::getBookCount);
        }
    }
}
