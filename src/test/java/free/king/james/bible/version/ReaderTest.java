/*
 * Robolectric tests for the chapter reader: what a verse row shows, swipes between chapters, and
 * the prev and next buttons across book boundaries and at the ends of the Bible. open builds a
 * reader and waits for HomeTest.loaded. stroke makes a touch gesture from MotionEvents, swipe
 * centres it across the view, and swipeVerses aims it at the first verse's text. Each chapter
 * change is checked through the intent the reader started, with assertChapter, so no second reader
 * is built.
 */
package free.king.james.bible.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 4 (the reader: verses with heading, commentary, note; swipes) and the prev / next rules. */
public class ReaderTest extends AppTest {

    static ChildrenClothed open(Intent intent) throws InterruptedException {
        ChildrenClothed reader = Robolectric.buildActivity(ChildrenClothed.class, intent).setup().get();
        HomeTest.loaded(reader);
        return reader;
    }

    static ChildrenClothed open(int book, int chapter, int chapters, String name) throws InterruptedException {
        return open(new Intent().putExtra("Book", book).putExtra("Chap", chapter)
                .putExtra("ChapQuant", chapters).putExtra("BookName", name));
    }

    /** A finger's stroke from (x, y) over dx pixels: DOWN, four MOVEs and UP, or a tap for dx 0. */
    static void stroke(View view, float x, float y, int dx) {
        // All events share one down time. MOVEs come at 10 ms steps and UP at 50 ms, so the
        // gesture lasts 50 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // For dx -200 from x, the MOVEs fall at x-40, x-80, x-120 and x-160, with y rising by 1
        // each step. For dx 0 the loop is skipped and the DOWN and UP together make a tap.
        for (int i = 1; i < 5 && dx != 0; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5f, y + i, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + (dx != 0 ? 5 : 0), 0));
        // A swipe that the view wrongly took as a tap would have fired by now.
        idle(1000);   // time for the view's own tap, which a swipe must not give
    }

    /** A horizontal fling by dx pixels across the middle of the view at height y. */
    static void swipe(View view, int dx, float y) {
        // The stroke starts half of dx before the centre, so it is centred. With width 480 and dx
        // -200 it runs from 340 to 140.
        stroke(view, view.getWidth() / 2f - dx / 2f, y, dx);
    }

    /** The fling starts on the first verse's text (the icons and links beside it take the touch). */
    static void swipeVerses(ListView verses, int dx) {
        // Child 0 is the chapter title, so child 1 is the first verse's row.
        View row = verses.getChildAt(1);
        // Row top plus the text view's top within the row, plus 5, puts y inside the verse text
        // and not on its icons.
        swipe(verses, dx, row.getTop() + row.findViewById(R.id.ver_texto).getTop() + 5);
    }

    static void assertChapter(Intent intent, int book, int chapter, int chapters, String name) {
        assertEquals(ChildrenClothed.class.getName(), intent.getComponent().getClassName());
        // The four extras are compared as one string, so a failure shows all of them at once.
        assertEquals(book + " " + chapter + "/" + chapters + " " + name, intent.getIntExtra("Book", 0) + " "
                + intent.getIntExtra("Chap", 0) + "/" + intent.getIntExtra("ChapQuant", 0) + " " + intent.getStringExtra("BookName"));
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Hidden views give null, so a hidden field cannot pass for an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void chapterShowsHeadingCommentaryAndNoteAndSwipeLeftOpensTheNext() throws Exception {
        BibleDatabaseHelper db = new BibleDatabaseHelper(RuntimeEnvironment.getApplication());
        db.acquire();
        db.saveNote(10, 1, 2, "My note");
        db.release();
        ChildrenClothed reader = open(1, 1, 2, "Genesis");
        ListView verses = reader.findViewById(android.R.id.list);
        // Six rows: the chapter title and five test verses.
        assertEquals(6, verses.getCount());
        View first = verses.getAdapter().getView(1, null, verses);
        assertEquals("Sample heading of Genesis 1|Sample verse 1 of Genesis 1.|Sample commentary on Genesis 1:1.",
                text(first, R.id.ver_head) + "|" + text(first, R.id.ver_texto) + "|" + text(first, R.id.ver_com));
        // Position 2 is verse 2, where the note was saved as chapter 1, verse 2 of book 10.
        assertEquals("My note", text(verses.getAdapter().getView(2, null, verses), R.id.ver_nota));

        // Clearing earlier dialogs means the null check below sees only what the swipe opened.
        ShadowDialog.reset();
        // A leftward fling of 200 px moves on to the next chapter.
        swipeVerses(verses, -200);
        assertChapter(shadowOf(reader).getNextStartedActivity(), 1, 2, 2, "Genesis");
        assertNull("a swipe opens no colour sheet", ShadowDialog.getLatestDialog());
    }

    @Test
    public void nextAndPrevCrossBookBoundaries() throws Exception {
        // Jude is book 65 and is at its last chapter, 3 of 3, so next moves to book 66, chapter 1
        // of 1.
        ChildrenClothed jude3 = open(65, 3, 3, "Jude");
        jude3.findViewById(R.id.next).performClick();
        assertChapter(shadowOf(jude3).getNextStartedActivity(), 66, 1, 1, "Revelation");

        ChildrenClothed exodus1 = open(2, 1, 3, "Exodus");
        exodus1.findViewById(R.id.prev).performClick();
        // The previous chapter is the last chapter of the book before, here Genesis 2 of 2.
        assertChapter(shadowOf(exodus1).getNextStartedActivity(), 1, 2, 2, "Genesis");
        // getNextStartedActivity removes the intent it returns, so the next check sees only the
        // rightward swipe's intent, which matches prev.
        swipeVerses(exodus1.findViewById(android.R.id.list), 200);
        assertChapter(shadowOf(exodus1).getNextStartedActivity(), 1, 2, 2, "Genesis");
    }

    @Test
    public void prevAndNextAreGreyAndStillAtTheFirstAndLastChapter() throws Exception {
        int grey = RuntimeEnvironment.getApplication().getColor(R.color.colorGray);
        int primary = RuntimeEnvironment.getApplication().getColor(R.color.colorPrimary);
        ChildrenClothed first = open(1, 1, 2, "Genesis");
        // At the first chapter prev is tinted grey and next keeps the primary colour. The prev
        // click then starts nothing.
        assertEquals(new PorterDuffColorFilter(grey, PorterDuff.Mode.SRC_ATOP), ((ImageView) first.findViewById(R.id.prev)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_ATOP), ((ImageView) first.findViewById(R.id.next)).getColorFilter());
        first.findViewById(R.id.prev).performClick();
        assertNull(shadowOf(first).getNextStartedActivity());

        ChildrenClothed last = open(66, 1, 1, "Revelation");
        // At the last chapter the roles swap: next is grey and does nothing, while prev keeps the
        // primary colour.
        assertEquals(new PorterDuffColorFilter(grey, PorterDuff.Mode.SRC_ATOP), ((ImageView) last.findViewById(R.id.next)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_ATOP), ((ImageView) last.findViewById(R.id.prev)).getColorFilter());
        last.findViewById(R.id.next).performClick();
        assertNull(shadowOf(last).getNextStartedActivity());
    }
}
