/*
 * Serves books, verses, notes, favorites and marked verses to loaders through content URIs. query
 * maps the URI to a code with the UriMatcher, acquires a new BibleDatabaseHelper, picks the data
 * by code and releases the helper in finally. Book ranges are split at the number in
 * R.string.last_nt_book. Cursors passed through copy are rebuilt in memory so that release() can
 * close the originals. insert, update, delete and getType change nothing.
 */
package free.king.james.bible.version;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Read-only provider over bible.db for the screens' loaders. The database is opened per query
 * (after CaptivityNebuchadnezzar has copied it) and closed again before the cursor is returned,
 * so every result is a MatrixCursor.
 */
public class ShowedBrethren extends ContentProvider {
    private static final String AUTHORITY = "free.king.james.bible.version.provider";

    public static final Uri ALL_BOOKS_URI = Uri.parse("content://" + AUTHORITY + "/books");
    public static final Uri OLD_BOOKS_URI = Uri.parse("content://" + AUTHORITY + "/books/old");
    public static final Uri NEW_BOOKS_URI = Uri.parse("content://" + AUTHORITY + "/books/new");
    // With selection = chapter number and sortOrder = book id: that chapter's verses.
    // Without a selection: all notes (the notes screen queries it so).
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/verses");
    public static final Uri FAVORITES_URI = Uri.parse("content://" + AUTHORITY + "/favorites");
    public static final Uri HIGHLIGHTED_URI = Uri.parse("content://" + AUTHORITY + "/highlighted");

    private static final int ALL_BOOKS = 1;
    private static final int OLD_BOOKS = 2;
    private static final int NEW_BOOKS = 3;
    private static final int VERSES = 4;
    private static final int FAVORITES = 5;
    private static final int HIGHLIGHTED = 6;

    /**
     * match returns NO_MATCH for any URI not added below, including one with extra path segments.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "books", ALL_BOOKS);
        MATCHER.addURI(AUTHORITY, "books/old", OLD_BOOKS);
        MATCHER.addURI(AUTHORITY, "books/new", NEW_BOOKS);
        MATCHER.addURI(AUTHORITY, "verses", VERSES);
        MATCHER.addURI(AUTHORITY, "favorites", FAVORITES);
        MATCHER.addURI(AUTHORITY, "highlighted", HIGHLIGHTED);
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here, because each query opens the database itself.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);

        if (match == UriMatcher.NO_MATCH) {
            // Checked before the database is acquired, so an unknown URI never opens it.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        BibleDatabaseHelper db = new BibleDatabaseHelper(getContext());
        db.acquire();

        try {
            // Parsed on every matched query, not only book queries, so the resource must hold a
            // plain integer.
            int lastOldBook = Integer.parseInt(getContext().getString(R.string.last_nt_book));

            switch (match) {
                case ALL_BOOKS:
                    // Example: if getBookCount is 66 and last_nt_book is 39, ALL_BOOKS covers
                    // 1–66, OLD_BOOKS 1–39 and NEW_BOOKS 40–66.
                    return copy(db.getBooksInRange(1, db.getBookCount()));
                case OLD_BOOKS:
                    return copy(db.getBooksInRange(1, lastOldBook));
                case NEW_BOOKS:
                    return copy(db.getBooksInRange(lastOldBook + 1, db.getBookCount()));
                case VERSES:
                    if (selection != null && sortOrder != null) {
                        // sortOrder carries the book id and selection the chapter number, both
                        // parsed with Integer.valueOf, so non-numeric text throws
                        // NumberFormatException. This cursor and the notes cursor below are
                        // returned without copy.
                        return db.getVerses(Integer.valueOf(sortOrder), Integer.valueOf(selection));
                    }
                    // If only one of selection and sortOrder is given, this notes branch is taken
                    // as well.
                    return db.getAllNotes();
                case FAVORITES:
                    return copy(db.getFavorites());
                default:
                    // The default branch handles HIGHLIGHTED, the only matched code left after the
                    // cases above.
                    return copy(db.getMarkedVerses());
            }
        } finally {
            // Runs after the return value is built, so copy has finished reading each cursor
            // before the database is released.
            db.release();
        }
    }

    // Copies a cursor of the database into memory, so it stays readable after release() closes it
    private static Cursor copy(Cursor cursor) {
        MatrixCursor result = new MatrixCursor(cursor.getColumnNames());

        // An empty cursor gives a MatrixCursor with the column names and no rows.
        if (cursor.moveToFirst()) {
            do {
                Object[] row = new Object[cursor.getColumnCount()];

                for (int i = 0; i < row.length; i++) {
                    // Each cell keeps its SQLite storage type: integers become Long, floats
                    // Double, blobs byte[] and anything else String.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row[i] = null;
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row[i] = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row[i] = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row[i] = cursor.getBlob(i);
                            break;
                        default:
                            row[i] = cursor.getString(i);
                    }
                }

                result.addRow(row);
            } while (cursor.moveToNext());
        }

        // The source cursor is closed here, so callers must not use it after copy.
        cursor.close();

        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
