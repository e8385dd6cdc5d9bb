/*
 * Shows the book picker: a dialog that lists books read from BibleDatabaseHelper through a cursor
 * adapter, with the current book checked and tinted. Picking a row saves it as "lastBook",
 * dismisses the dialog and opens ChaptersActivity for that book. The database helper is released
 * as soon as the cursor is handed to the adapter, while the cursor itself stays open until the
 * dialog's dismiss listener closes it.
 */
package free.king.james.bible.version;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class BookList {

    private Context context;
    private SharedPreferences prefs;
    private final AppHelper helper = AppHelper.INSTANCE;
    private ListView bookListView;
    private TextView bookIdView, bookNameView;

    public BookList(Context context) {
        this.context = context;
    }

    /**
     * currentBook is compared with each row's "_id" value to mark that row, and is also used as
     * the list position scrolled to.
     */
    public void showBookList(final int currentBook) {
        final BibleDatabaseHelper databaseHelper = new BibleDatabaseHelper(context);
        databaseHelper.acquire();
        final Cursor cursor = databaseHelper.getBooksInRange(0, 100);

        prefs = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        RelativeLayout dialogView = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.shallum_remnant, null);
        // The minimum height shrinks as font scaling grows: it is 4000 divided by scaledDensity,
        // so 2.0 gives 2000 px and 3.0 gives 1333 after the int cast.
        dialogView.setMinimumHeight((int)(400 * 10 / context.getResources().getDisplayMetrics().scaledDensity));
        dialog.setContentView(dialogView);

        final String[] from = {"_id", "nombre"};
        final int[] to = {R.id.lseparateSwearing, R.id.libro_name};

        final TextView headerView = new TextView(context);
        headerView.setText(context.getResources().getString(R.string.book_list));
        headerView.setTextSize(32);
        headerView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        headerView.setGravity(Gravity.START);
        headerView.setBackgroundResource(R.drawable.border_bottom);
        headerView.setPadding(helper.dpToPx(context, 15), helper.dpToPx(context, 15), 0, helper.dpToPx(context, 15));

        // A newly built TextView has no layout params yet, so p is null here and list-type params
        // are created that fill the width and wrap the text height.
        AbsListView.LayoutParams p = (AbsListView.LayoutParams) headerView.getLayoutParams();
        if (p != null) {
            p.width = AbsListView.LayoutParams.MATCH_PARENT;
            p.height = AbsListView.LayoutParams.WRAP_CONTENT;
        } else {
            p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        }
        headerView.setLayoutParams(p);

        bookListView = dialogView.findViewById(R.id.librosListing);
        // Passing false makes the header unselectable. The header also takes list position 0, so
        // every adapter row sits one position higher in the ListView.
        bookListView.addHeaderView(headerView, null, false);
        bookListView.setDivider(null);
        // Built with a null cursor; the real cursor is swapped in only after the click listener
        // has been set.
        final SimpleCursorAdapter adapter = new VerseCursorAdapter(context,
                R.layout.israel_pharaoh,
                null,
                from,
                to,
                0) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                final TextView book = view.findViewById(R.id.lseparateSwearing);
                final TextView bookName = view.findViewById(R.id.libro_name);
                final ImageView bookIcon = view.findViewById(R.id.book);
                // The id text comes from the "_id" column bound by super.getView, so it must parse
                // as an int.
                int thisBook = Integer.parseInt(book.getText().toString());
                // The "nombre" column is stored encoded. The shown name is replaced by its decoded
                // form, and onItemClick later reads and passes on that decoded text.
                bookName.setText(helper.decode(bookName.getText().toString(), helper.getDecodeKey(context)));

                if (thisBook == currentBook) {
                    // position + 1 skips the header, so adapter row 0 is ListView row 1.
                    bookListView.setItemChecked(position + 1, true);
                    bookIcon.setColorFilter(context.getResources().getColor(R.color.colorDarkGray));
                } else {
                    // Recycled row views keep their old filter, so rows that are not current must
                    // be reset to the primary colour here.
                    bookIcon.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
                }

                return view;
            }
        };

        bookListView.setAdapter(adapter);
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bookIdView = view.findViewById(R.id.lseparateSwearing);
                final int thisBook = Integer.parseInt(bookIdView.getText().toString());
                bookNameView = view.findViewById(R.id.libro_name);
                final String thisBookName = bookNameView.getText().toString();

                // Stored with apply before the dialog closes, so the choice is written in the
                // background while the next screen starts.
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("lastBook", thisBook);
                editor.apply();

                view.setSelected(true);

                // Dismissing fires the dismiss listener below, which closes the cursor.
                dialog.dismiss();

                Intent intent = new Intent(context, ChaptersActivity.class);

                // NEW_TASK lets startActivity work when context is not an Activity; CLEAR_TOP
                // removes any activities above an existing ChaptersActivity in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Book", thisBook);
                intent.putExtra("BookName", thisBookName);

                context.startActivity(intent);
            }
        });

        adapter.swapCursor(cursor);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                cursor.close();
            }
        });

        // The helper is released here while the adapter's cursor stays open; the cursor is closed
        // only when the dialog is dismissed.
        databaseHelper.release();

        // Posted so the selection is applied after the list has laid out its rows. Because the
        // header is position 0, currentBook is counted from the header.
        bookListView.post(new Runnable() {
            @Override
            public void run() {
                bookListView.setSelection(currentBook);
            }
        });

        dialog.show();
    }
}
