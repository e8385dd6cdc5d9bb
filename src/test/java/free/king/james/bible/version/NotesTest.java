/*
 * Tests the notes screen, CommandmentMessengers, using shared helpers from FavoritesTest. Each
 * test seeds a single note on Genesis 1:2 through the database, then opens the screen so its list
 * loads that note. The row's open, share, copy and WhatsApp behaviour is checked by the same
 * FavoritesTest routines the favourites screen uses. The last test edits the note, marks the verse
 * brown and adds it as a favourite from the row's menu.
 */
package free.king.james.bible.version;

import static free.king.james.bible.version.FavoritesTest.db;
import static free.king.james.bible.version.FavoritesTest.list;
import static free.king.james.bible.version.FavoritesTest.markWith;
import static free.king.james.bible.version.FavoritesTest.menu;
import static free.king.james.bible.version.FavoritesTest.open;
import static free.king.james.bible.version.FavoritesTest.openFromHome;
import static free.king.james.bible.version.FavoritesTest.reference;
import static free.king.james.bible.version.FavoritesTest.writeNote;
import static free.king.james.bible.version.FavoritesTest.storedMark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/** Job 17: the notes screen, opened from the home menu: its list, a row opens the verse, the row's menu. */
public class NotesTest extends AppTest {

    /**
     * Writes the note and releases the helper before any screen opens. Book 10, chapter 1, verse 2
     * is listed as Genesis 1:2.
     */
    private static void noteOnGenesis12() {
        BibleDatabaseHelper db = db();
        db.saveNote(10, 1, 2, "Light");
        db.release();
    }

    @Test
    public void listsNotesAndARowOpensItsVerse() {
        noteOnGenesis12();
        CommandmentMessengers screen = openFromHome(CommandmentMessengers.class, R.id.menu_notes);
        // Row 1 holds the seeded note, shown as its reference followed by its text.
        assertEquals("Genesis 1:2 Light", reference(screen, 1) + " " + ((TextView) list(screen).getChildAt(1).findViewById(R.id.ver_nota)).getText());

        FavoritesTest.rowOpensGenesis12(screen);
    }

    @Test
    public void menuSharesCopiesAndSendsToWhatsApp() {
        FavoritesTest.installWhatsApp();
        noteOnGenesis12();
        CommandmentMessengers screen = open(CommandmentMessengers.class, null);

        FavoritesTest.shareCopyAndWhatsAppSendGenesis12(screen);
    }

    @Test
    public void menuEditsTheNoteMarksAndAddsAFavourite() {
        noteOnGenesis12();
        CommandmentMessengers screen = open(CommandmentMessengers.class, null);
        BibleDatabaseHelper db = db();

        // The helper's result is compared with the text that was there before the edit.
        assertEquals("Light", writeNote(screen, 1, "More light"));
        assertEquals("More light", ((TextView) list(screen).getChildAt(1).findViewById(R.id.ver_nota)).getText().toString());

        markWith(screen, 1, R.id.brown);
        menu(screen, 1, R.id.fav);
        // The favourite is stored under verse id "2", and the brown mark under the note's book,
        // chapter and verse.
        assertTrue(storedMark(db, 10, 1, 2) == screen.getResources().getColor(R.color.colorBrown) && db.isFavorite("2"));
        db.release();
    }
}
