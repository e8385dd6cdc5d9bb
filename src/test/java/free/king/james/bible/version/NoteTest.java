/*
 * Tests a verse note through the reader and the database. The first test reuses MarkTest helpers:
 * it taps a verse, opens the note dialog from the colour sheet, saves, and waits for the reader's
 * loader before checking the row and the notes screen. The second test checks that saveNote keys a
 * note by book, chapter and verse.
 */
package free.king.james.bible.version;

import static free.king.james.bible.version.MarkTest.firstEntry;
import static free.king.james.bible.version.MarkTest.load;
import static free.king.james.bible.version.MarkTest.open;
import static free.king.james.bible.version.MarkTest.row;
import static free.king.james.bible.version.MarkTest.tap;
import static free.king.james.bible.version.MarkTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: a note on a verse, written and edited in NoteDialog; and the note save-or-update rule. */
public class NoteTest extends AppTest {

    /**
     * Acts on the latest dialog, so it must be called right after the note dialog opens.
     */
    private static void writeNote(String note) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.note_text)).setText(note);
        dialog.findViewById(R.id.note_save).performClick();
    }

    @Test
    public void writeThenEditNoteUnderVerseAndInNotesList() throws Exception {
        ChildrenClothed reader = MarkTest.openReader();

        // Verse 1 is unmarked, so the tap opens the colour sheet, whose note button opens the note
        // dialog.
        tap(reader, 1).findViewById(R.id.btn_note).performClick();
        writeNote("First thought");
        // The row shows the new note only after the reader's loader has run again.
        load(reader);
        assertEquals("First thought", text(row(reader, 1), R.id.ver_nota));

        // Tapping the note text reopens the dialog filled with the saved note, which is checked
        // before it is replaced.
        row(reader, 1).findViewById(R.id.ver_nota).performClick();   // the note opens again to edit
        assertEquals("First thought", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.note_text)).getText().toString());
        writeNote("Second thought");
        load(reader);
        assertEquals("Second thought", text(row(reader, 1), R.id.ver_nota));
        assertEquals("Second thought", text(firstEntry(open(reader, R.id.notes)), R.id.ver_nota));
    }

    /** A note is found again by book, chapter and verse: the same verse updates, any other inserts. */
    @Test
    public void saveUpdatesOnlyTheSameVerse() {
        BibleDatabaseHelper db = new BibleDatabaseHelper(RuntimeEnvironment.getApplication());
        db.acquire();
        // The key is book 10, chapter 1, verse 1. The next two saves differ from it only in
        // chapter, then only in book.
        db.saveNote(10, 1, 1, "one");
        int id = db.getNoteId(10, 1, 1);
        db.saveNote(10, 2, 1, "other chapter");
        db.saveNote(20, 1, 1, "other book");
        // The same key as the first save, so the note is updated and keeps its id.
        db.saveNote(10, 1, 1, "one again");
        assertEquals(id, db.getNoteId(10, 1, 1));
        // getNote returns the text followed by "|" and more, so only the prefix is compared.
        assertTrue(db.getNote(10, 1, 1).startsWith("one again|"));
        assertTrue(db.getNote(10, 2, 1).startsWith("other chapter|"));
        // Three rows: the repeated save updated a row instead of adding one.
        assertEquals(3, db.getAllNotes().getCount());
    }
}
