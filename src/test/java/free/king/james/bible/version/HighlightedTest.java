package free.king.james.bible.version;

import static free.king.james.bible.version.FavoritesTest.clipboard;
import static free.king.james.bible.version.FavoritesTest.db;
import static free.king.james.bible.version.FavoritesTest.list;
import static free.king.james.bible.version.FavoritesTest.menu;
import static free.king.james.bible.version.FavoritesTest.open;
import static free.king.james.bible.version.FavoritesTest.openFromHome;
import static free.king.james.bible.version.FavoritesTest.reference;
import static free.king.james.bible.version.FavoritesTest.storedMark;
import static free.king.james.bible.version.FavoritesTest.writeNote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 16: the highlighted screen, opened from the home menu: its list, a row opens the verse, the row's menu. */
public class HighlightedTest extends AppTest {

    private static void markGenesis12() {
        BibleDatabaseHelper db = db();
        db.toggleMark("2", RuntimeEnvironment.getApplication().getResources().getColor(R.color.colorBlue));
        db.release();
    }

    @Test
    public void listsMarkedVersesAndARowOpensItsVerse() {
        markGenesis12();
        HighlightedActivity screen = openFromHome(HighlightedActivity.class, R.id.menu_high);
        assertEquals("\u2588 Genesis 1:2", reference(screen, 1));

        list(screen).getChildAt(1).performClick();
        Intent reader = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChildrenClothed.class.getName(), reader.getComponent().getClassName());
        assertEquals("Genesis 1 2", reader.getStringExtra("BookName") + " " + reader.getIntExtra("Chap", 0) + " " + reader.getIntExtra("Ver", 0));
    }

    @Test
    public void menuSharesCopiesAndSendsToWhatsApp() {
        FavoritesTest.installWhatsApp();
        markGenesis12();
        HighlightedActivity screen = open(HighlightedActivity.class, null);

        menu(screen, 1, R.id.share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(FavoritesTest.GENESIS_1_2, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, 1, R.id.copy);
        assertEquals(FavoritesTest.GENESIS_1_2, clipboard(screen));
        menu(screen, 1, R.id.whats);
        Intent whatsApp = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.whatsapp " + FavoritesTest.GENESIS_1_2, whatsApp.getPackage() + " " + whatsApp.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuWritesANoteAddsAFavouriteAndRemovesTheMark() {
        markGenesis12();
        HighlightedActivity screen = open(HighlightedActivity.class, null);
        BibleDatabaseHelper db = db();

        writeNote(screen, 1, "Light");
        menu(screen, 1, R.id.fav);
        assertTrue(db.getNote(10, 1, 2).startsWith("Light|") && db.isFavorite("2"));

        assertEquals("Remove mark", menu(screen, 1, R.id.mark));
        assertEquals(0, storedMark(db, 10, 1, 2));
        assertEquals(1, list(screen).getCount());
        db.release();
    }
}
