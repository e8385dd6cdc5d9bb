/*
 * Runs the favourites screen's checks against the highlighted screen. Genesis 1:2 (verse id "2")
 * is first marked blue through the database helper. The list, the row tap and the row menu are
 * then driven with the helpers from FavoritesTest, and the database is read back for the note,
 * favourite and mark.
 */
package free.king.james.bible.version;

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


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 16: the highlighted screen, opened from the home menu: its list, a row opens the verse, the row's menu. */
public class HighlightedTest extends AppTest {

    private static void markGenesis12() {
        BibleDatabaseHelper db = db();
        // toggleMark takes the verse id as a string and the colour value read from the resources.
        db.toggleMark("2", RuntimeEnvironment.getApplication().getResources().getColor(R.color.colorBlue));
        db.release();
    }

    @Test
    public void listsMarkedVersesAndARowOpensItsVerse() {
        markGenesis12();
        HighlightedActivity screen = openFromHome(HighlightedActivity.class, R.id.menu_high);
        // Row 1 is the first verse row, and the highlighted list puts a block character before the
        // reference.
        assertEquals("\u2588 Genesis 1:2", reference(screen, 1));

        FavoritesTest.rowOpensGenesis12(screen);
    }

    @Test
    public void menuSharesCopiesAndSendsToWhatsApp() {
        FavoritesTest.installWhatsApp();
        markGenesis12();
        HighlightedActivity screen = open(HighlightedActivity.class, null);

        FavoritesTest.shareCopyAndWhatsAppSendGenesis12(screen);
    }

    @Test
    public void menuWritesANoteAddsAFavouriteAndRemovesTheMark() {
        markGenesis12();
        HighlightedActivity screen = open(HighlightedActivity.class, null);
        // A second helper, acquired after the screen has opened, reads back what the menu wrote.
        BibleDatabaseHelper db = db();

        writeNote(screen, 1, "Light");
        menu(screen, 1, R.id.fav);
        assertTrue(db.getNote(10, 1, 2).startsWith("Light|") && db.isFavorite("2"));

        // On a marked verse the mark item reads "Remove mark"; choosing it stores 0 as the mark
        // and leaves the list with a single row.
        assertEquals("Remove mark", menu(screen, 1, R.id.mark));
        assertEquals(0, storedMark(db, 10, 1, 2));
        assertEquals(1, list(screen).getCount());
        db.release();
    }
}
