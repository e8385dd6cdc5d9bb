package free.king.james.bible.version;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import org.junit.Test;

/** Job 8: search in a chapter, with the rules of the match highlight and of the empty result. */
public class SearchTest extends AppTest {
    private ChildrenClothed reader;
    private ListView list;
    private MenuItem searchItem;

    /** Opens Genesis 1, opens the search in the action bar and submits the query. */
    private void search(String query) throws InterruptedException {
        reader = ReaderSettingsTest.open(ReaderSettingsTest.genesis1());
        list = reader.findViewById(android.R.id.list);
        searchItem = ((Toolbar) reader.findViewById(R.id.action_bar)).getMenu().findItem(R.id.search);
        searchItem.expandActionView();
        // The count before the query is the baseline: the wait ends once the filtered result
        // changes it, or after 200 rounds (about 2 s of sleeping), when the asserts below meet the
        // old count.
        int before = list.getAdapter().getCount();
        ((SearchView) searchItem.getActionView()).setQuery(query, true);
        // The adapter's filter runs on its own thread and posts the result to the main looper.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == before; i++) {
            Thread.sleep(10);
            idle(10);
        }
    }

    @Test
    public void searchListsTheMatchingVersesWithTheMatchHighlighted() throws Exception {
        search("VERSE 3");
        // Row 0 is not a verse; the one verse that matches sits at position 1.
        assertEquals(1 + 1, list.getAdapter().getCount());
        TextView text = list.getAdapter().getView(1, null, list).findViewById(R.id.ver_texto);
        assertEquals("Sample verse 3 of Genesis 1.", text.getText().toString());
        // The match is highlighted in the verse's own letters, whatever the query's case.
        Spanned shown = (Spanned) text.getText();
        BackgroundColorSpan[] marks = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals("verse 3", shown.subSequence(shown.getSpanStart(marks[0]), shown.getSpanEnd(marks[0])).toString());
        // Alpha is forced to opaque on both sides, so only the red, green and blue parts of the
        // colour are compared.
        assertEquals(ContextCompat.getColor(reader, R.color.colorMark) | 0xFF000000, marks[0].getBackgroundColor() | 0xFF000000);
    }

    @Test
    public void noMatchShowsNoVerseAndClosingTheSearchBringsTheChapterBack() throws Exception {
        // "e." matches no verse literally (as a pattern it would match every one).
        search("e.");
        // Only the non-verse row is left, so the count is 1.
        assertEquals(1, list.getAdapter().getCount());
        // The list gives way to its empty view: no verse and no stale result stays on screen.
        assertEquals(View.GONE, list.getVisibility());

        searchItem.collapseActionView();
        // The idle lets the adapter refill after the collapse: the non-verse row plus the
        // chapter's five verses gives 1 + 5.
        idle(500);
        assertEquals(1 + 5, list.getAdapter().getCount());
    }
}
