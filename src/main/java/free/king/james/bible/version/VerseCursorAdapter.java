/*
 * A SimpleCursorAdapter that passes its arguments straight through, binding the cursor columns
 * named in from to the view ids in to.
 */
package free.king.james.bible.version;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

public class VerseCursorAdapter extends SimpleCursorAdapter {

    public VerseCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }
}
