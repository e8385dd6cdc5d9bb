/*
 * Drives the chapters screen and the reader's chapter dialog through Robolectric. A grid of
 * chapter numbers starts the reader, and a tap on the toolbar title opens a dialog of books or of
 * chapters. Each test builds the screen with the extras the app sends (book 2, "Exodus", which has
 * three chapters here). It then reads back the intent the tap started, since Robolectric records
 * started activities instead of running them.
 */
package free.king.james.bible.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3 (chapters screen and the book list dialog) and 7 (the reader's chapter dialog). */
public class ChaptersTest extends AppTest {

    /**
     * The title is a custom view inside the support action bar, so it is looked up there and not
     * in the content view.
     */
    private static TextView title(androidx.appcompat.app.AppCompatActivity activity) {
        return activity.getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title);
    }

    @Test
    public void aChapterOpensTheReaderAndTheTitlesBookListOpensAnotherBook() throws Exception {
        ChaptersActivity chapters = Robolectric.buildActivity(ChaptersActivity.class,
                new Intent().putExtra("Book", 2).putExtra("BookName", "Exodus")).setup().get();
        GridView grid = chapters.findViewById(R.id.chaptersList);
        assertEquals(3, grid.getCount());
        // Position 2 is the third of the three chapters, so the reader is expected at chapter 3.
        HomeTest.tap(grid, 2);
        ReaderTest.assertChapter(shadowOf(chapters).getNextStartedActivity(), 2, 3, 3, "Exodus");

        title(chapters).performClick();
        // Lets the main looper run its pending work before the latest dialog is read.
        idle(500);
        ListView books = ShadowDialog.getLatestDialog().findViewById(R.id.librosListing);
        assertEquals("Ruth", HomeTest.book(books, 8));
        HomeTest.tap(books, 8);
        Intent ruth = shadowOf(chapters).getNextStartedActivity();
        assertEquals(ChaptersActivity.class.getName(), ruth.getComponent().getClassName());
        assertEquals("8 Ruth", ruth.getIntExtra("Book", 0) + " " + ruth.getStringExtra("BookName"));
    }

    @Test
    public void chapterDialogFromTheReadersTitleAndMenuOpensTheChosenChapter() throws Exception {
        ChildrenClothed reader = ReaderTest.open(2, 1, 3, "Exodus");
        title(reader).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView numbers = dialog.findViewById(R.id.chaptersGrid);
        assertEquals(3, numbers.getCount());
        HomeTest.tap(numbers, 2);
        ReaderTest.assertChapter(shadowOf(reader).getNextStartedActivity(), 2, 3, 3, "Exodus");

        shadowOf(reader).clickMenuItem(R.id.chapters);
        // The menu item builds a new dialog rather than reshowing the one opened from the title;
        // assertNotSame checks this.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(3, ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.chaptersGrid)).getCount());
    }
}
