/*
 * Copies a prepackaged SQLite file from the app's assets on first use, then serves the verse,
 * book, note, commentary, subheading, mark and favorite queries from it. prepare() runs
 * initDatabase. A missing file is copied and flagged upgraded. An existing file goes through
 * importBlessings, which loads bless.sql once and records that in the "isUpgraded" preference. All
 * queries use the shared sqLiteDatabase handle, which only acquire() assigns, so callers must hold
 * an acquire()/release() pair around them; openCount counts nested holders. Stored texts,
 * commentaries, subheadings and book names pass through util.decode with the key read from
 * AppHelper.
 */
package free.king.james.bible.version;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class BibleDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "bible.db";
    private static final int DATABASE_VERSION = 1;
    private static final String BLESS_DB = "bless.sql";
    private final AppHelper util;
    /**
     * Decode key from AppHelper, passed to util.decode for stored texts; getVerses reloads it on
     * every call.
     */
    private String key;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Mirrors the "isUpgraded" preference and is true once the bless data is in place;
     * getRandomBlessing returns nothing while it is false.
     */
    private boolean upgraded;
    /**
     * Counts recursive retries inside getRandomBlessing and is reset to 0 whenever that method
     * returns.
     */
    private int blessingTries;

    /**
     * Shared handle that acquire() opens and release() or close() closes; it stays null until the
     * first acquire().
     */
    private SQLiteDatabase sqLiteDatabase;
    /**
     * Number of acquire() calls not yet matched by release(); the handle opens on the step to 1
     * and closes on the step back to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();

    public BibleDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        util = AppHelper.INSTANCE;
        this.context = context;
        // This preferences file holds the one-time import flag that the next line reads.
        this.prefs = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        this.upgraded = prefs.getBoolean("isUpgraded", false);
        this.key = util.getDecodeKey(context);

        final File databaseFile = context.getDatabasePath(DATABASE_NAME);

        if (databaseFile != null) {
            databaseFile.toString();
        }
    }

    /**
     * Reads the whole stream as UTF-8 text in 2048-character chunks; the finally block closes the
     * stream even when reading throws.
     */
    private static String readStream(InputStream is) throws IOException {
        Writer writer = new StringWriter();

        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }

        return writer.toString();
    }

    /**
     * Copies the bundled asset byte for byte into the databases directory in 1024-byte chunks. Any
     * IOException is rethrown as an Error, so a failed copy is not silently ignored.
     */
    private void copyDatabaseFromAssets() {
        try {
            InputStream inputStream = this.context.getAssets().open(DATABASE_NAME);
            String outputFileName = "data/data/free.king.james.bible.version/databases/" + DATABASE_NAME;
            OutputStream outputStream = new FileOutputStream(outputFileName);
            byte[] buffer = new byte[1024];
            int length;

            // read returns -1 at the end of the stream, so the > 0 test ends the loop there.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Runs only while upgraded is false. The bless table is created if missing, and then each line
     * of the bless.sql asset runs as one statement inside one transaction. The asset must
     * therefore hold exactly one complete SQL statement per line.
     */
    private void importBlessings() {
        if (!upgraded) {
            try {
                // acquire opens the handle if nobody holds it, and the matching release in finally
                // closes it again when this was the only holder.
                acquire();
                sqLiteDatabase.beginTransactionNonExclusive();
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");
                String str = readStream(context.getResources().getAssets().open(BLESS_DB));
                Scanner scanner = new Scanner(str);

                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    sqLiteDatabase.execSQL(line);
                }
                scanner.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // The transaction is marked successful and the flag is set even after an
                // IOException. Statements that already ran are committed, and the import is not
                // attempted again.
                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();
                release();
                upgraded = true;
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * A fresh copy is flagged upgraded at once, so importBlessings never runs on it. An existing
     * file goes through importBlessings, which returns immediately after its first pass.
     */
    private void initDatabase() {
        if (!databaseExists()) {
            copyDatabaseFromAssets();
            upgraded = true;
            prefs.edit().putBoolean("isUpgraded", true).apply();
        } else {
            importBlessings();
        }
    }

    /**
     * Returns true only when the file exists, is not a directory, and opens as a read-write SQLite
     * database. A missing path returns false at once, and an SQLiteException leaves checkDB null,
     * which also yields false.
     */
    private boolean databaseExists() {
        boolean exists = true;
        SQLiteDatabase checkDB = null;

        try {
            File databaseFile = new File("data/data/free.king.james.bible.version/databases/" + DATABASE_NAME);
            exists = databaseFile.exists() && !databaseFile.isDirectory();

            if (exists) {
                checkDB = SQLiteDatabase.openDatabase("data/data/free.king.james.bible.version/databases/" + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
                checkDB.setLocale(Locale.getDefault());
                checkDB.setLockingEnabled(true);
                // The user version is set to DATABASE_VERSION, so SQLiteOpenHelper
                // calls neither onCreate nor onUpgrade for this file.
                checkDB.setVersion(DATABASE_VERSION);
            } else {
                return false;
            }
        } catch (SQLiteException e) {
            Log.e("SqlHelper", "database not found");
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * Returns the note as "text|date", or null when the verse has no note. For example, text
     * "Pray" and stored date D give "Pray|D". book is the value saveNote writes into
     * notas.book_number.
     */
    public String getNote(int book, int chapter, int verse) {
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT text,date FROM notas WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse, null);

        if (cursor != null && cursor.moveToFirst()) {
            String result = cursor.getString(0) + "|" + cursor.getString(1);
            cursor.close();

            return result;
        }

        if (cursor != null) {
            cursor.close();
        }

        return null;
    }

    /**
     * Returns verses with any nonzero mark color, positioned on the first row; the caller closes
     * the cursor.
     */
    public Cursor getMarkedVerses() {
        String[] allColumns = new String[] {
                "_id", "numero", "capitulo", "libro", "texto", "bis", "mark"
        };
        String selection = "mark != 0";
        Cursor cursor = sqLiteDatabase.query(
                "versiculos",
                allColumns,
                selection,
                null,
                null,
                null,
                null
        );

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Returns the first matching commentary decoded with key, or null when there is none.
     */
    public String getCommentary(int book, int chapter, int verse) {
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT text FROM comentarios WHERE book_number = " + book + " AND chapter_number_from = " + chapter + " AND verse_number_from = " + verse, null);

        if (cursor != null && cursor.moveToFirst()) {
            String result = util.decode(cursor.getString(0), key);
            cursor.close();

            return result;
        }

        if (cursor != null) {
            cursor.close();
        }

        return null;
    }

    /**
     * Looks up one verse by versiculos._id and positions the cursor on its row; unlike getVerse,
     * the result has no mark column.
     */
    public Cursor getVerseById(int id) {
        String[] allColumns = new String[] {
                "_id", "numero", "capitulo", "libro", "texto", "bis"
        };
        String selection = "_id = " + id;
        Cursor cursor = sqLiteDatabase.query(
                "versiculos",
                allColumns,
                selection,
                null,
                null,
                null,
                null
        );

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * book is a libros.book_number, which getBookId turns into the libros._id held in
     * versiculos.libro. An unknown book gives id 0, so the query then matches libro = 0.
     */
    public Cursor getVerse(int book, int chapter, int verse) {
        int bookNumber = getBookId(book);
        String[] allColumns = new String[] {
                "_id", "numero", "capitulo", "libro", "texto", "bis", "mark"
        };
        String whereClause = "libro = " + bookNumber + " AND capitulo = " + chapter + " AND numero = " + verse;
        Cursor cursor = sqLiteDatabase.query(
                "versiculos",
                allColumns,
                whereClause,
                null,
                null,
                null,
                null
        );

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Either inserts a new notas row or overwrites the verse's existing one; getNoteId returning 0
     * picks the insert. The date is stored as "yyyy-MM-dd HH:mm:ss", and getAllNotes formats it
     * again for display.
     */
    public void saveNote(int book, int chapter, int verse, String note) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        int noteId = getNoteId(book, chapter, verse);
        ContentValues contentValues = new ContentValues();

        contentValues.put("book_number", book);
        contentValues.put("chapter", chapter);
        contentValues.put("verse", verse);
        contentValues.put("text", note);
        contentValues.put("date", formatter.format(date));

        if (noteId == 0) {
            sqLiteDatabase.insert("notas", null, contentValues);
        } else {
            sqLiteDatabase.update("notas", contentValues, "_id = " + noteId, null);
        }
    }

    /**
     * Returns [verse number, libro id, chapter, decoded book name, decoded verse text] for one
     * blessing, or an empty list.
     */
    public ArrayList<String> getRandomBlessing() {
        ArrayList<String> list = new ArrayList<>();

        if (upgraded) {
            // Picks the lowest sent count first and breaks ties at random. With sent values 0, 0
            // and 1, one of the two 0 rows is chosen and then raised to 1, so every row is shown
            // before any repeats.
            String query = "SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1";
            Cursor cursor = sqLiteDatabase.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Column positions follow the CREATE TABLE in importBlessings: id, book, chapter,
                // verse, sent. The bless book value goes through getVerse, so it must be a
                // book_number.
                Cursor verseCursor = getVerse(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));

                if (verseCursor != null && verseCursor.moveToFirst()) {
                    list.add(verseCursor.getString(verseCursor.getColumnIndex("numero")));
                    list.add(verseCursor.getString(verseCursor.getColumnIndex("libro")));
                    list.add(verseCursor.getString(verseCursor.getColumnIndex("capitulo")));
                    // libro holds a libros._id, which is the key getBookName looks up.
                    list.add(util.decode(getBookName(Integer.parseInt(verseCursor.getString(verseCursor.getColumnIndex("libro")))), key));
                    list.add(util.decode(verseCursor.getString(verseCursor.getColumnIndex("texto")), key));

                    ContentValues contentValues = new ContentValues();
                    // Raising sent moves this row behind the unsent ones for the next pick.
                    contentValues.put("sent", cursor.getInt(4) + 1);
                    String[] args = new String[] {
                        String.valueOf(cursor.getInt(0))
                    };

                    try {
                        sqLiteDatabase.beginTransaction();
                        sqLiteDatabase.update("bless", contentValues, "id=?", args);
                        sqLiteDatabase.setTransactionSuccessful();
                    } finally {
                        sqLiteDatabase.endTransaction();
                    }

                    verseCursor.close();
                }

                cursor.close();
            }
        }

        // The method retries up to three times to produce a row. The list stays empty when the
        // database is not upgraded, the bless table is empty, or the verse lookups never match.
        if (list.isEmpty() && ++blessingTries < 3) {
            return getRandomBlessing();
        }

        // Resetting here gives the next call a fresh retry budget.
        blessingTries = 0;
        return list;
    }

    /**
     * Joins each notas row with its verse into a MatrixCursor ordered by note _id. Each row holds
     * the verse columns, then the note text under "notas", then the formatted date in parentheses:
     * formatDate output X becomes "(X)". Verse text is left as stored, not decoded.
     */
    public Cursor getAllNotes() {
        MatrixCursor matrixCursor = new MatrixCursor(new String[] {
                "_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"
        });

        String[] columns = new String[] {
                "_id", "book_number", "chapter", "verse", "text", "date"
        };

        Cursor cursor = sqLiteDatabase.query("notas", columns, null, null, null, null, "_id");

        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // getVerse expects a book_number, which is what notas.book_number holds, and
                // translates it to a libro id.
                Cursor verseCursor = getVerse(cursor.getInt(cursor.getColumnIndex("book_number")), cursor.getInt(cursor.getColumnIndex("chapter")), cursor.getInt(cursor.getColumnIndex("verse")));
                // This assumes that every note points to an existing verse. verseCursor is read without
                // checking moveToFirst's result.
                int id = verseCursor.getInt(verseCursor.getColumnIndex("_id"));
                int verse = verseCursor.getInt(verseCursor.getColumnIndex("numero"));
                int chapter = verseCursor.getInt(verseCursor.getColumnIndex("capitulo"));
                int book = verseCursor.getInt(verseCursor.getColumnIndex("libro"));
                String text = verseCursor.getString(verseCursor.getColumnIndex("texto"));
                int favorite = verseCursor.getInt(verseCursor.getColumnIndex("bis"));
                int mark = verseCursor.getInt(verseCursor.getColumnIndex("mark"));
                verseCursor.close();
                String date = "(" + util.formatDate(cursor.getString(cursor.getColumnIndex("date"))) + ")";
                matrixCursor.addRow(new Object[] {id, verse, chapter, book, text, favorite, mark, cursor.getString(cursor.getColumnIndex("text")), date});
                cursor.moveToNext();
            }

            cursor.close();
        }

        return matrixCursor;
    }

    /**
     * Here book is a libros._id compared directly with versiculos.libro; the result is 0 when the
     * book has no verses.
     */
    public int getChapterCount(int book) {
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + book, null);
        int result = 0;

        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getInt(0);
            cursor.close();
        }

        return result;
    }

    /**
     * Public entry point for the copy-or-import step. It needs no open handle, because
     * importBlessings acquires and releases one itself.
     */
    public void prepare() {
        initDatabase();
    }

    /**
     * Creates the cabezales table first if absent, so the lookup returns null instead of failing
     * on a database without it. A found subheading is decoded with key.
     */
    public String getSubheading(int book, int chapter, int verse) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse, null);

        if (cursor != null && cursor.moveToFirst()) {
            String result = util.decode(cursor.getString(0), key);
            cursor.close();

            return result;
        }

        if (cursor != null) {
            cursor.close();
        }

        return null;
    }

    /**
     * Returns verses whose bis is 1, positioned on the first row.
     */
    public Cursor getFavorites() {
        String[] allColumns = new String[] { "_id", "numero", "capitulo", "libro", "texto", "bis", "mark" };
        String selection = "bis = 1";
        Cursor cursor = sqLiteDatabase.query("versiculos", allColumns, selection, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Returns the _id of the verse's note, or 0 when there is none; saveNote treats 0 as "insert".
     */
    public int getNoteId(int book, int chapter, int verse) {
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT _id FROM notas WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse, null);
        int id = 0;

        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return id;
    }

    /**
     * Counts the distinct _id values in libros, or returns 0 when the query yields no row.
     */
    public int getBookCount() {
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
        int result = 0;

        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getInt(0);
            cursor.close();
        }

        return result;
    }

    /**
     * Maps a libros.book_number to its _id, or 0 when not found; getBookNumber does the reverse.
     */
    public int getBookId(int number) {
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT _id FROM libros WHERE book_number = " + number, null);
        int id = 0;

        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getInt(0);
            cursor.close();
        }

        return id;
    }

    /**
     * Reads mark as text, so any stored value other than "0" counts as marked; a missing row gives
     * false.
     */
    public boolean isMarked(String verseId) {
        String[] allColumns = { "mark" };
        String[] whereArgs = new String[] {
                verseId
        };
        Cursor cursor = sqLiteDatabase.query("versiculos", allColumns, "_id = ?", whereArgs, null, null, null);
        boolean result = false;

        if (cursor != null && cursor.moveToFirst()) {
            result = !cursor.getString(0).equals("0");
            cursor.close();
        }

        return result;
    }

    /**
     * libro = 1 is a libros._id, not a book_number, so this is the first verse of the book whose
     * _id is 1.
     */
    public Cursor getFirstVerse() {
        String[] allColumns = new String[]{
                "_id", "numero", "capitulo", "libro", "texto", "bis"
        };
        String selection = "libro = 1 AND capitulo = 1 AND numero = 1";
        Cursor cursor = sqLiteDatabase.query(
                "versiculos",
                allColumns,
                selection,
                null,
                null,
                null,
                null
        );

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public int getBookNumber(int id) {
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT book_number FROM libros WHERE _id = " + id, null);
        int result = 0;

        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getInt(0);
            cursor.close();
        }

        return result;
    }

    /**
     * BETWEEN is inclusive, so min 1 and max 5 return the books with _id 1 through 5.
     */
    public Cursor getBooksInRange(int min, int max) {
        String[] allColumns = new String[] {
                "_id", "nombre"
        };
        String selection = "_id BETWEEN " + min + " AND " + max;
        Cursor cursor = sqLiteDatabase.query(
                "libros",
                allColumns,
                selection,
                null,
                null,
                null,
                null
        );

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Closes the shared handle regardless of openCount, then lets SQLiteOpenHelper close its own.
     */
    @Override
    public synchronized void close() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }

        super.close();
    }

    /**
     * Grouping by capitulo yields one row per chapter of the book, and libro is a libros._id. The
     * _id in each row comes from one of that chapter's verses, since SQLite takes bare columns in
     * a grouped query from some row of the group.
     */
    public Cursor getChapters(Integer libro) {
        String[] allColumns = new String[] {
                "_id", "capitulo"
        };
        String selection = "libro = " + libro;
        String groupBy = "capitulo";
        Cursor cursor = sqLiteDatabase.query(
                "versiculos",
                allColumns,
                selection,
                null,
                groupBy,
                null,
                null,
                null
        );

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Re-reads the preferences and decode key on every call, so a changed key takes effect. It
     * then copies the chapter's rows into a MatrixCursor with texto already decoded.
     */
    public Cursor getVerses(Integer libro, Integer capitulo) {
        prefs = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        key = util.getDecodeKey(this.context);
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{
                "_id", "numero", "capitulo", "libro", "texto", "bis", "mark"
        });

        String[] columns = new String[] {
                "_id", "numero", "capitulo", "libro", "texto", "bis", "mark"
        };

        String selection = "libro = " + libro + " AND capitulo = " + capitulo;

        Cursor c = sqLiteDatabase.query("versiculos", columns, selection, null, null, null, null);

        if (c != null) {
            c.moveToFirst();

            while (!c.isAfterLast()) {
                String text = util.decode(c.getString(c.getColumnIndex("texto")), key);
                int id = c.getInt(c.getColumnIndex("_id"));
                int verse = c.getInt(c.getColumnIndex("numero"));
                int chapter = c.getInt(c.getColumnIndex("capitulo"));
                int book = c.getInt(c.getColumnIndex("libro"));
                int favorite = c.getInt(c.getColumnIndex("bis"));
                int mark = c.getInt(c.getColumnIndex("mark"));
                matrixCursor.addRow(new Object[] {id, verse, chapter, book, text, favorite, mark});
                c.moveToNext();
            }

            c.close();
        }

        return matrixCursor;
    }

    /**
     * Sets the mark to color when the verse is unmarked and clears it otherwise; returns the new
     * state, with true meaning marked.
     */
    public boolean toggleMark(String id, int color) {
        ContentValues values = new ContentValues();
        boolean result;

        if (!isMarked(id)) {
            values.put("mark", color);
            result = true;
        } else {
            // "0" clears a mark. isMarked, like getMarkedVerses, treats any nonzero color as marked.
            values.put("mark", "0");
            result = false;
        }

        sqLiteDatabase.update("versiculos", values, "_id = ?", new String[]{ id });

        return result;
    }

    /**
     * Flips bis between "1" and "0" as text, matching how isFavorite compares it; returns true
     * when the verse is now a favorite.
     */
    public boolean toggleFavorite(String id) {
        ContentValues values = new ContentValues();
        boolean result;

        if (!isFavorite(id)) {
            values.put("bis", "1");
            result = true;
        } else {
            values.put("bis", "0");
            result = false;
        }

        sqLiteDatabase.update("versiculos", values, "_id = ?", new String[]{ id });

        return result;
    }

    /**
     * Left empty because the tables come from the copied asset and from the CREATE TABLE IF NOT
     * EXISTS statements in importBlessings and getSubheading.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // Returns the chapter's verses containing the query, with each match highlighted in HTML
    public Cursor searchVerses(Integer libro, Integer capitulo, String query) {
        // Masking with 16777215 (0xFFFFFF) drops the alpha byte for the HTML color; for example,
        // 0xFF3F51B5 becomes "3f51b5".
        String color = Integer.toHexString(ContextCompat.getColor(this.context, R.color.colorPrimary) & 16777215);
        String compareColor = Integer.toHexString(ContextCompat.getColor(this.context, R.color.colorMark) & 16777215);
        String[] columns = new String[] {
                "_id", "numero", "capitulo", "libro", "texto", "bis", "mark"
        };
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        Cursor c = this.getVerses(libro, capitulo);

        if (c != null) {
            c.moveToFirst();
            int counter = 0;

            while (!c.isAfterLast()) {
                String orig = c.getString(c.getColumnIndex("texto"));
                // Pattern.quote makes the query literal, (?i) ignores case, and $0 reinserts each
                // match as written. For example, query "lord" turns "The LORD is" into "The <span
                // ...><font ...>LORD</font></span> is".
                String highlighted = orig.replaceAll("(?i)" + Pattern.quote(query), "<span style='background-color: #" + compareColor + "'><font color='#" + color + "'>$0</font></span>");
                int id = c.getInt(c.getColumnIndex("_id"));
                int verse = c.getInt(c.getColumnIndex("numero"));
                int chapter = c.getInt(c.getColumnIndex("capitulo"));
                int book = c.getInt(c.getColumnIndex("libro"));
                int favorite = c.getInt(c.getColumnIndex("bis"));
                int mark = c.getInt(c.getColumnIndex("mark"));

                // An unchanged text means there was no match, so only matching verses are kept.
                if (!highlighted.equals(orig)) {
                    matrixCursor.addRow(new Object[] {id, verse, chapter, book, highlighted, favorite, mark});
                    counter++;
                }

                c.moveToNext();
            }

            // When nothing matches, the cursor is returned already closed, so callers check
            // isClosed before reading it.
            if (counter == 0) {
                matrixCursor.close();
            }
        }

        return matrixCursor;
    }

    // Closes the database once the last acquire() has been released
    public void release() {
        if (openCount.decrementAndGet() == 0) {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
    }

    /**
     * Compares bis as text with "1"; a missing row gives false.
     */
    public boolean isFavorite(String id) {
        String[] allColumns = { "bis" };
        String[] whereArgs = new String[] {
                id
        };
        Cursor cursor = sqLiteDatabase.query("versiculos", allColumns, "_id = ?", whereArgs, null, null, null);
        boolean result = false;

        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getString(0).equals("1");
            cursor.close();
        }

        return result;
    }

    // Opens the database on the first of nested acquire() calls
    public void acquire() {
        // The count is incremented even when opening fails; the SQLiteException is only logged,
        // and sqLiteDatabase keeps its previous value.
        if (openCount.incrementAndGet() == 1) {
            try {
                sqLiteDatabase = SQLiteDatabase.openDatabase("data/data/free.king.james.bible.version/databases/" + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
            } catch (SQLiteException e) {
                Log.e("SqlHelper", "Database not found");
            }
        }
    }

    /**
     * number is a libros._id; returns null when no book has it.
     */
    public String getBookName(int number) {
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT nombre FROM libros WHERE _id = " + number, null);

        if (cursor != null && cursor.moveToFirst()) {
            String result = cursor.getString(0);
            cursor.close();

            return result;
        }

        return null;
    }

    /**
     * book is a libros.book_number; returns null when it is not found.
     */
    public String getBookNameByNumber(int book) {
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT nombre FROM libros WHERE book_number = " + book, null);

        if (cursor != null && cursor.moveToFirst()) {
            String result = cursor.getString(0);
            cursor.close();

            return result;
        }

        return null;
    }
}
