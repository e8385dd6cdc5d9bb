package free.king.james.bible.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 10 and 11 in the reader (mark with a colour and clear it, favourite and back) and the toggling rules. */
public class MarkTest extends AppTest {

    /** Genesis 1 opened from its chapters screen, verses loaded. */
    static ChildrenClothed openReader() throws InterruptedException {
        ChaptersActivity chapters = Robolectric.buildActivity(ChaptersActivity.class,
                new Intent().putExtra("Book", 1).putExtra("BookName", "Genesis")).setup().get();
        GridView grid = chapters.findViewById(R.id.chaptersList);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return load(Robolectric.buildActivity(ChildrenClothed.class, shadowOf(chapters).getNextStartedActivity()).setup().get());
    }

    /** Waits for the screen's loader (a background thread), then lets the list lay out. */
    static <A extends FragmentActivity> A load(A activity) throws InterruptedException {
        // Waits up to 500 rounds of 10 ms, about 5 s. The sleep gives the background thread time;
        // the idle lets the main looper deliver its result. Running out of rounds does not fail
        // here.
        for (int i = 0; i < 500 && LoaderManager.getInstance(activity).hasRunningLoaders(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        idle(1000);
        return activity;
    }

    /** The reader's row of a verse (the list's header is row 0). */
    static View row(ChildrenClothed reader, int verse) {
        // The child index equals the verse number only while the list is laid out from its top,
        // with the header as child 0.
        return ((ListView) reader.findViewById(android.R.id.list)).getChildAt(verse);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the verse's row, which opens the colour sheet for an unmarked verse. */
    static Dialog tap(ChildrenClothed reader, int verse) {
        ListView list = reader.findViewById(android.R.id.list);
        // The position passed is the verse number, since the header counts as position 0.
        list.performItemClick(row(reader, verse), verse, list.getItemIdAtPosition(verse));
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the verse's menu icon and chooses the item with that title. */
    static void verseMenu(ChildrenClothed reader, int verse, int title) {
        row(reader, verse).findViewById(R.id.ver_menu).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The item is matched by its shown title. An absent title fails below instead of
            // silently doing nothing.
            if (items.getItem(i).toString().equals(reader.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + reader.getString(title));
    }

    /** The screen the reader's top menu item opens, loaded. */
    static FragmentActivity open(Activity from, int menuItem) throws Exception {
        shadowOf(from).clickMenuItem(menuItem);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The screen class is taken from the started intent, so one helper opens whichever list
        // screen the menu item launches.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return load((FragmentActivity) Robolectric.buildActivity(screen, intent).setup().get());
    }

    /** The first entry of a list screen. */
    static View firstEntry(Activity screen) {
        ListView list = screen.findViewById(R.id.versiculosList);
        // Header rows are skipped, so this is the first real entry however many headers the screen
        // adds.
        return list.getChildAt(list.getHeaderViewsCount());
    }

    static int background(View row) {
        // Only a plain colour background is expected; any other drawable makes the cast throw.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void markFromSheetShowsInEveryListAndClears() throws Exception {
        ChildrenClothed reader = openReader();
        BibleDatabaseHelper db = new BibleDatabaseHelper(reader);
        db.acquire();
        db.toggleFavorite(text(row(reader, 1), R.id.ver_id));   // so the verse is on all three lists
        // The note goes on the same verse, chapter 1 verse 1, so it also appears on the notes
        // screen.
        db.saveNote(db.getBookNumber(1), 1, 1, "Seen");
        int green = reader.getResources().getColor(R.color.ctrespassThee);

        tap(reader, 1).findViewById(R.id.green).performClick();
        load(reader);
        assertEquals(green, background(row(reader, 1)));
        assertEquals(green, background(firstEntry(open(reader, R.id.favorites))));
        assertEquals(green, background(firstEntry(open(reader, R.id.notes))));
        Spanned book = (Spanned) ((TextView) firstEntry(open(reader, R.id.highlighted)).findViewById(R.id.ver_book)).getText();
        // On the highlighted screen the mark shows as the book name's text colour, not as the row
        // background.
        assertEquals(green, book.getSpans(0, book.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        tap(reader, 1);   // a marked verse is cleared by a tap
        load(reader);
        assertEquals(reader.getResources().getColor(R.color.colorWhite), background(row(reader, 1)));
        // Clearing removes the stored mark, not just the row's colour.
        assertEquals(0, db.getMarkedVerses().getCount());
    }

    @Test
    public void favouriteFromSheetThenRemoveFromMenu() throws Exception {
        ChildrenClothed reader = openReader();
        String verse = text(row(reader, 2), R.id.ver_texto);

        tap(reader, 2).findViewById(R.id.btn_favorites).performClick();
        load(reader);
        assertEquals(verse, text(firstEntry(open(reader, R.id.favorites)), R.id.ver_texto));

        verseMenu(reader, 2, R.string.fav_del);
        // A new helper reads the same database the reader wrote to.
        BibleDatabaseHelper db = new BibleDatabaseHelper(reader);
        db.acquire();
        assertEquals(0, db.getFavorites().getCount());
    }

    /** A mark of any colour clears on the next toggle; toggles touch only their verse. */
    @Test
    public void togglesSwitchOnlyTheirVerse() {
        BibleDatabaseHelper db = new BibleDatabaseHelper(RuntimeEnvironment.getApplication());
        db.acquire();
        // The first toggle marks verse "1". The next toggle on it clears it even though the colour
        // differs.
        db.toggleMark("1", 1);
        assertFalse(db.toggleMark("1", -256));
        assertTrue(db.toggleMark("2", -256));
        assertTrue(db.toggleFavorite("3"));
        assertFalse(db.isMarked("1"));
        assertEquals(1, db.getMarkedVerses().getCount());
        // Column 6 of a marked row holds the colour exactly as passed to toggleMark.
        assertEquals(-256, db.getMarkedVerses().getInt(6));
        // A marked verse clears on any colour; a toggle never recolours it.
        assertFalse(db.toggleMark("2", -65536));
        assertEquals(0, db.getMarkedVerses().getCount());
        assertFalse(db.toggleFavorite("3"));
        assertEquals(0, db.getFavorites().getCount());
    }
}
