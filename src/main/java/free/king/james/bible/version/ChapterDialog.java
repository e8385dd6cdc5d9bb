/*
 * Builds a dialog without a title that the user can cancel, holding a grid of chapter numbers. A
 * tap dismisses it and hands the chosen chapter to ChaptersActivity.openChapter, which saves it
 * and starts the reader.
 */
package free.king.james.bible.version;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

/**
 * The reader's chapter picker: numbers 1..chapterCount; the chosen one opens like a chapter of
 * ChaptersActivity.
 */
public class ChapterDialog {

    private final Context context;

    public ChapterDialog(Context context) {
        this.context = context;
    }

    public void show(final int book, final int chapterCount, final String bookName) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_chapters);

        // Labels are one-based: with chapterCount 3 the grid shows "1", "2", "3". A chapterCount
        // of 0 gives an empty grid, and a negative one throws NegativeArraySizeException.
        String[] numbers = new String[chapterCount];
        for (int i = 0; i < chapterCount; i++)
            numbers[i] = String.valueOf(i + 1);

        // The grid can only be found on the dialog because setContentView ran above.
        GridView grid = dialog.findViewById(R.id.chaptersGrid);
        grid.setAdapter(new ArrayAdapter<>(context, R.layout.item_chapter, R.id.chapter_number, numbers));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // position + 1 turns grid position 0 back into chapter 1, matching the labels.
                ChaptersActivity.openChapter(context, book, position + 1, chapterCount, bookName);
            }
        });
        dialog.show();
    }
}
