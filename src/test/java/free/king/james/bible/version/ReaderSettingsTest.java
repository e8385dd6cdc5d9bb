/*
 * Robolectric tests for the reader's show and hide toggles and its font size dialog. open builds a
 * reader and idles 500 ms so its verses are in place. genesis1 gives the intent for Genesis 1 of 2
 * chapters. verse1 builds verse 1's row straight from the adapter, not from the laid-out children.
 * The toggle test changes settings on one reader and checks a second, new one, so the choices must
 * be stored, not only held in the first activity. The font tests check that OK restarts the reader
 * at the new size and Cancel stores nothing.
 */
package free.king.james.bible.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 5 and 6: the reader's show / hide toggles and the font size dialog. */
public class ReaderSettingsTest extends AppTest {

    static ChildrenClothed open(Intent intent) {
        // The 500 ms idle lets the reader's verses arrive before callers read rows.
        ChildrenClothed reader = Robolectric.buildActivity(ChildrenClothed.class, intent).setup().get();
        idle(500);
        return reader;
    }

    static Intent genesis1() {
        return new Intent(RuntimeEnvironment.getApplication(), ChildrenClothed.class)
                .putExtra("Book", 1).putExtra("Chap", 1).putExtra("ChapQuant", 2).putExtra("BookName", "Genesis");
    }

    /** The reader's row of verse 1 (position 0 is the chapter title). */
    static View verse1(ChildrenClothed reader) {
        ListView list = reader.findViewById(android.R.id.list);
        // A new view from the adapter reflects the current settings even if the list has not laid
        // out its children.
        return list.getAdapter().getView(1, null, list);
    }

    @Test
    public void togglesHideNumbersCommentaryAndNotesOnEveryReader() {
        BibleDatabaseHelper db = new BibleDatabaseHelper(RuntimeEnvironment.getApplication());
        db.acquire();
        // Book 10, chapter 1, verse 1 is the note that shows under verse 1 of Genesis 1.
        db.saveNote(10, 1, 1, "My note");
        db.release();
        ChildrenClothed reader = open(genesis1());
        View row = verse1(reader);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ver_numero).getVisibility());
        assertEquals("My note", ((TextView) row.findViewById(R.id.ver_nota)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ver_com).getVisibility());

        // Two toggles are clicked as views in the layout and one through the options menu.
        reader.findViewById(R.id.numbers).performClick();
        reader.findViewById(R.id.comments).performClick();
        shadowOf(reader).clickMenuItem(R.id.note);

        // A new reader shows the hidden state only if the toggles were stored.
        ChildrenClothed later = open(genesis1());
        row = verse1(later);
        // Numbers become INVISIBLE and keep their space, while commentary and note become GONE.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ver_numero).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.ver_com).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.ver_nota).getVisibility());
        Toolbar bar = later.findViewById(R.id.action_bar);
        // Once numbers are hidden, the menu item offers to show them again.
        assertEquals(later.getString(R.string.show_num), bar.getMenu().findItem(R.id.numbers).getTitle());
    }

    @Test
    public void fontSizeOkSavesAndReopensTheReaderAtThatSize() {
        ChildrenClothed reader = open(genesis1());
        reader.findViewById(R.id.text).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.fontSeekBar)).setProgress(3);
        assertEquals(28f, ((TextView) dialog.findViewById(R.id.ver_texto_font)).getTextSize(), 0.1f);

        dialog.findViewById(R.id.ok).performClick();
        // OK restarts the reader on the same chapter. The new reader built from that intent shows
        // the saved size.
        Intent again = shadowOf(reader).getNextStartedActivity();
        assertEquals(1, again.getIntExtra("Chap", 0));
        TextView text = verse1(open(again)).findViewById(R.id.ver_texto);
        assertEquals(28f, text.getTextSize(), 0.1f);
    }

    @Test
    public void fontSizeCancelKeepsTheSize() {
        ChildrenClothed reader = open(genesis1());
        // The menu item opens the same dialog as the text view clicked in the previous test.
        shadowOf(reader).clickMenuItem(R.id.text_size);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.fontSeekBar)).setProgress(2);
        dialog.findViewById(R.id.cancel).performClick();

        assertFalse(dialog.isShowing());
        assertNull(shadowOf(reader).getNextStartedActivity());
        // 0 is the lookup's default here, so no font size was stored.
        assertEquals(0, AppHelper.INSTANCE.getPreferences(reader).getInt("fontSize", 0));
    }
}
