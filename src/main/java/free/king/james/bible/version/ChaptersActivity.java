/*
 * Shows one book's chapters in a grid fed by a database cursor that stays open for the activity's
 * whole life. onCreate acquires the database helper and runs the query; onDestroy closes the
 * cursor and releases the helper, so the two must stay paired. A tapped cell reads its "capitulo"
 * column and goes through openChapter, which ChapterDialog also uses.
 */
package free.king.james.bible.version;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

/**
 * The chapters of one book (extras Book, BookName). A chapter opens the reader; the title opens
 * the book list.
 */
public class ChaptersActivity extends BaseActivity {

    private BibleDatabaseHelper bibleDb;
    private Cursor chapters;
    private int book;
    private String bookName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapters);

        Bundle extras = getIntent().getExtras();
        // Without extras, book stays 0 and bookName null, so the title shows nothing and the
        // chapters are queried for book 0.
        if (extras != null) {
            book = extras.getInt("Book");
            bookName = extras.getString("BookName");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Inflated with no parent, so the root's layout params are dropped; hiding the default
            // title keeps it from showing beside this view.
            View customView = LayoutInflater.from(this).inflate(R.layout.commanded_countries, null);
            TextView toolbarTitle = customView.findViewById(R.id.toolbar_title);
            toolbarTitle.setText(bookName);
            toolbarTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new BookList(ChaptersActivity.this).showBookList(book);
                }
            });
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        bibleDb = new BibleDatabaseHelper(this);
        // acquire comes before any query and is matched by release in onDestroy.
        bibleDb.acquire();
        chapters = bibleDb.getChapters(book);
        // One row per chapter gives the count that the reader receives as ChapQuant and the picker
        // uses for its numbers.
        final int chapterCount = chapters.getCount();

        GridView grid = findViewById(R.id.chaptersList);
        grid.setAdapter(new VerseCursorAdapter(this, R.layout.item_chapter, chapters,
                new String[]{"capitulo"}, new int[]{R.id.chapter_number}, 0));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read as a Cursor at the tapped row, so the chapter comes from its
                // capitulo column, not from the grid position.
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                int chapter = c.getInt(c.getColumnIndex("capitulo"));
                openChapter(ChaptersActivity.this, book, chapter, chapterCount, bookName);
            }
        });

        AnalyticsTracker.INSTANCE.logScreenView(this, "Chapters");
    }

    /**
     * Opens the reader at a chapter and keeps it as the book's last chapter ("last" + book name).
     */
    static void openChapter(Context context, int book, int chapter, int chapterCount, String bookName) {
        // The key joins "last" with the book name, e.g. "lastGenesis" → "3"; two books with the
        // same name would share one entry.
        AppHelper.INSTANCE.getPreferences(context).edit()
                .putString("last" + bookName, String.valueOf(chapter)).apply();
        Intent intent = new Intent(context, ChildrenClothed.class);
        intent.putExtra("Book", book).putExtra("Chap", chapter).putExtra("ChapQuant", chapterCount)
                .putExtra("BookName", bookName);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover an onDestroy reached before the query ran; the cursor is closed
        // before its helper is released.
        if (chapters != null)
            chapters.close();
        if (bibleDb != null)
            bibleDb.release();
    }
}
