/*
 * Checks the home screen's book grid. Two tabs split the books into old (1 to 39) and new (40 to
 * 66), switched by tapping a tab or swiping the grid. A tap on a book starts the chapters screen
 * with its number and name. The tab and book are kept in "lastTab" and "lastBook", so a new home
 * opens on them with the book checked. Books load through loaders, so each step that changes the
 * list is followed by loaded().
 */
package free.king.james.bible.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 2 (home: tabs, a book opens its chapters, tab and book remembered) and the old/new split. */
public class HomeTest extends AppTest {

    /** Waits (in real time) for the activity's loaders to deliver, then lets posted work run. */
    static void loaded(FragmentActivity activity) throws InterruptedException {
        // At most 500 rounds of 10 ms real sleep, about 5 s, since the loader runs off the paused
        // main looper. Each round drains posted work so a finished load is delivered.
        for (int i = 0; i < 500 && LoaderManager.getInstance(activity).hasRunningLoaders(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Half a second of looper time then runs any work posted with a delay after delivery.
        idle(500);
    }

    static IsaacBullocks home() throws InterruptedException {
        IsaacBullocks home = Robolectric.buildActivity(IsaacBullocks.class,
                new Intent().putExtra("Ref", "IntroActivity")).setup().get();
        loaded(home);
        return home;
    }

    static String book(AbsListView list, int position) {
        // The row is built from the adapter rather than taken from the grid's children, so
        // positions not laid out can be read too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.libro_name)).getText().toString();
    }

    static void tap(AdapterView<?> list, int position) {
        // Passing the adapter's own view and id makes the click reach the item listener as a real
        // tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void tabsByTapAndSwipeABookOpensItsChaptersAndTabAndBookAreKept() throws Exception {
        IsaacBullocks home = home();
        GridView books = home.findViewById(R.id.librosList);
        home.findViewById(R.id.oldBooks).performClick();
        loaded(home);
        // A swipe of -200 moves to the new books (first Matthew), one of 200 back to the old
        // (first Genesis).
        ReaderTest.swipe(books, -200, 200);
        loaded(home);
        assertEquals("Matthew", book(books, 0));
        ReaderTest.swipe(books, 200, 200);
        loaded(home);
        assertEquals("Genesis", book(books, 0));
        assertNull("a swipe opens no book", shadowOf(home).getNextStartedActivity());
        home.findViewById(R.id.newBooks).performClick();
        loaded(home);

        View romans = books.getChildAt(5);
        // A touch stroke at the centre of the sixth child goes through the grid's touch handling.
        // On the new tab that child is Romans, book 40 + 5 = 45.
        ReaderTest.stroke(books, romans.getLeft() + romans.getWidth() / 2f, romans.getTop() + romans.getHeight() / 2f, 0);
        Intent chapters = shadowOf(home).getNextStartedActivity();
        assertEquals(ChaptersActivity.class.getName(), chapters.getComponent().getClassName());
        assertEquals(45, chapters.getIntExtra("Book", 0));
        assertEquals("Romans", chapters.getStringExtra("BookName"));

        // A second home reads the kept tab and book: the new tab again, with Romans at position 5
        // checked.
        GridView again = home().findViewById(R.id.librosList);
        assertEquals("Matthew", book(again, 0));
        assertEquals(5, again.getCheckedItemPosition());
    }

    @Test
    public void oldIsBooks1To39AndNewIs40To66ForTheListAndTheKeptBook() throws Exception {
        // commit() writes synchronously, so the values are in place before home reads them. Book
        // 40 is not on the old tab, so nothing is checked until the new tab shows it at position
        // 0.
        AppHelper.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("lastBook", 40).putString("lastTab", "oldBooks").commit();
        IsaacBullocks home = home();
        GridView books = home.findViewById(R.id.librosList);
        assertEquals(39, books.getCount());
        assertEquals("Malachi", book(books, 38));
        assertEquals(AbsListView.INVALID_POSITION, books.getCheckedItemPosition());

        home.findViewById(R.id.newBooks).performClick();
        loaded(home);
        assertEquals(27, books.getCount());
        assertEquals(40, books.getAdapter().getItemId(0));
        assertEquals("Revelation", book(books, 26));
        assertEquals(0, books.getCheckedItemPosition());
    }
}
