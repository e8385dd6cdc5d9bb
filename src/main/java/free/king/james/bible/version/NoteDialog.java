/*
 * Loads a verse and its existing note from BibleDatabaseHelper, shows them in a dialog and saves
 * the edited text. show reads everything it needs up front and releases the database before the
 * dialog appears. It acquires the database again only for the save. After a save, reload restarts
 * loader 112 on the host, which happens only when the context is a FragmentActivity that also
 * implements the loader callbacks.
 */
package free.king.james.bible.version;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

/**
 * Writes or edits the note of a verse, then reloads the calling screen's loader 112.
 */
public class NoteDialog {

    private final Context context;
    private final AppHelper helper = AppHelper.INSTANCE;

    public NoteDialog(Context context) {
        this.context = context;
    }

    public void show(int verseId) {
        final BibleDatabaseHelper db = new BibleDatabaseHelper(context);
        db.acquire();
        Cursor verse = db.getVerseById(verseId);
        // An unknown verse id shows nothing. The cursor and the database are released before
        // returning so neither stays open.
        if (verse == null || verse.getCount() == 0) {
            if (verse != null)
                verse.close();
            db.release();
            return;
        }
        // The columns are read at the cursor's current position, and no move is made here.
        int book = verse.getInt(verse.getColumnIndex("libro"));
        final int chapter = verse.getInt(verse.getColumnIndex("capitulo"));
        final int number = verse.getInt(verse.getColumnIndex("numero"));
        // Both the verse text and the book name are decoded with this one key.
        String key = helper.getDecodeKey(context);
        String text = helper.decode(verse.getString(verse.getColumnIndex("texto")), key);
        verse.close();
        // The note is looked up by the book number from getBookNumber, not by the verse row's
        // libro value.
        final int bookNumber = db.getBookNumber(book);
        String bookName = helper.decode(db.getBookName(book), key);
        final String note = db.getNote(bookNumber, chapter, number);
        db.release();

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_note);

        TextView verseView = dialog.findViewById(R.id.note_verse);
        final EditText noteText = dialog.findViewById(R.id.note_text);
        Button save = dialog.findViewById(R.id.note_save);
        Button cancel = dialog.findViewById(R.id.note_cancel);

        verseView.setText(bookName + " " + chapter + ":" + number + " " + text);
        // Only the part before the first '|' goes into the editor. Example: a stored note "My
        // note|x" shows "My note".
        if (note != null)
            noteText.setText(note.substring(0, note.indexOf("|")));

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newNote = noteText.getText().toString();
                // The dialog closes first, so the write happens after it is gone.
                dialog.dismiss();
                // An empty note is only written over an existing one.
                if (newNote.trim().isEmpty() && note == null)
                    return;
                // Example: blank text with no earlier note writes nothing and skips the reload,
                // while blank text over an existing note is saved in its place. The database was
                // released after loading, so it is acquired again just around the write.
                db.acquire();
                db.saveNote(bookNumber, chapter, number, newNote);
                db.release();
                reload();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @SuppressWarnings("unchecked")
    private void reload() {
        // Both checks are needed for the unchecked cast. From any other context the note is still
        // saved, but the screen is not refreshed.
        if (context instanceof FragmentActivity && context instanceof LoaderManager.LoaderCallbacks) {
            LoaderManager.getInstance((FragmentActivity) context)
                    .restartLoader(112, null, (LoaderManager.LoaderCallbacks<Cursor>) context);
        }
    }
}
