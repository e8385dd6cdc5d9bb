/*
 * Shows the user's highlighted verses: a CursorLoader queries ShowedBrethren.HIGHLIGHTED_URI, and
 * a VerseCursorAdapter binds each row, decodes the book name and verse text with the current key,
 * and tints marked rows. onCreate builds the toolbar, list header and a loading overlay, reads the
 * font size and decode key, starts loader 112 and acquires the userData helper, which onDestroy
 * releases. Row clicks and context menu actions read their values back from the row's text views,
 * act through userData or intents, then restart the same loader to refresh the list. Adding a mark
 * takes two steps: showColorPicker saves the verse id and position in SharedPreferences and opens
 * a sheet, and onColorSelected reads them back, writes the mark and animates the row.
 */
package free.king.james.bible.version;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Screen listing highlighted verses loaded from ShowedBrethren.HIGHLIGHTED_URI through a cursor
 * loader, with a per-verse context menu for sharing, copying, favorites, marks and notes.
 */
public class HighlightedActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The "BiblePreferences" store holds the font size, the ExtraData key cleared in onResume, and
     * the ver_id_color and ver_position_color keys passed from showColorPicker to onColorSelected.
     */
    private SharedPreferences prefs;
    /**
     * Supplies book names, chapter counts, favorites and marks; acquired in onCreate and released
     * in onDestroy.
     */
    private BibleDatabaseHelper userData;
    /**
     * Built in a field initializer, so it receives the activity before onCreate runs; it is only
     * shown from the note menu item.
     */
    private NoteDialog noteHelper = new NoteDialog(this);
    private final AppHelper appHelper = AppHelper.INSTANCE;
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private RelativeLayout loadingLayout;
    public Context context;
    /**
     * getView reassigns these on every bound row, so they point at the most recently bound row;
     * the click handlers look their views up again from the clicked row instead of using these
     * fields.
     */
    private TextView textBookId, textVerseId, textVerseText, textVerseNum, textChapter, textVerseMark, textBookName, textToolbarTitle;
    private ListView versesList;
    private VerseCursorAdapter verseAdapter;
    private AppCompatActivity lifecycleOwner;
    /**
     * Set by showColorPicker; onColorSelected dismisses it when it is not null.
     */
    private BottomSheetDialog colorDialog;
    /**
     * Key from appHelper.getDecodeKey, passed to appHelper.decode for each book name and verse
     * text.
     */
    private String currentVersion;
    /**
     * Pixel sizes divided by scaledDensity: a 48 px text at scaledDensity 3.0 gives 16 sp.
     */
    private float verseTextSizeSp, bookTextSizeSp;
    /**
     * A fontSize of 0 keeps the layout's sizes; defaultColor is the unmarked row background that
     * onCreateContextMenu compares against; markColor replaces a stored mark of 1.
     */
    private int fontSize, defaultColor, markColor;
    /**
     * Columns bind to viewIds by index: _id to ver_id, texto to ver_texto, numero to ver_num,
     * capitulo to ver_chap, libro to ver_book, mark to ver_mark, so both arrays must keep the same
     * length and order.
     */
    String [] projection = {"_id","texto","numero","capitulo","libro","mark"};
    int [] viewIds = {R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.returned_zipporah);
        // Both fields hold this activity so the anonymous listeners below can reach it as a
        // Context and as the LoaderManager owner.
        context = this;
        lifecycleOwner = this;
        appHelper.setupWindow(this, getWindow());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            // The custom view replaces the default title; textToolbarTitle is assigned only in
            // this branch and is set to the screen title below.
            final View mCustomView = LayoutInflater.from(this).inflate(R.layout.commanded_countries, null);
            textToolbarTitle = mCustomView.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(mCustomView);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        if (analytics != null) {
            analytics.logScreenView(this, "Highlighted");
        }
        textToolbarTitle.setText(getResources().getString(R.string.highlighted));
        prefs = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        currentVersion = appHelper.getDecodeKey(context);
        // Defaults to 0 when the user never set a size, which makes getView keep the layout's text
        // sizes.
        fontSize = prefs.getInt("fontSize", 0);
        // Id 112 is reused by every restartLoader call in this class, so each refresh reruns this
        // same query through onCreateLoader.
        LoaderManager.getInstance(this).initLoader(112, null, this);
        defaultColor = getResources().getColor(R.color.colorDarkGray);
        markColor = getResources().getColor(R.color.colorMark);
        userData = new BibleDatabaseHelper(this);
        // Paired with userData.release() in onDestroy.
        userData.acquire();
        versesList = findViewById(R.id.versiculosList);
        // A white overlay with a centered spinner is added over the whole content view;
        // onLoadFinished makes it invisible once the first cursor arrives.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // The same spinner is the list's empty view, so the ListView shows it while the adapter
        // has no rows and hides it once rows are bound.
        versesList.setEmptyView(progressBar);
        // These 100 by 100 px centered params replace the MATCH_PARENT params when the spinner is
        // added to the overlay.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, params);
        ((ViewGroup) this.findViewById(android.R.id.content)).addView(loadingLayout);
        // The header is added as a non-selectable first row, so list positions, including
        // info.position in the context menu, count one more than the cursor row index.
        TextView headerView = new TextView(this);
        headerView.setText(getResources().getString(R.string.highlighted));
        headerView.setTextSize(34);
        headerView.setTextColor(getResources().getColor(R.color.colorPrimary));
        headerView.setPadding(appHelper.dpToPx(context, 15), appHelper.dpToPx(context, 15), 0, appHelper.dpToPx(context, 15));
        headerView.setGravity(Gravity.START);
        // A TextView created in code has no layout params yet, so this is normally null and the
        // else branch builds AbsListView.LayoutParams, the type a ListView header needs.
        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) headerView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        headerView.setLayoutParams(layoutParams);
        versesList.addHeaderView(headerView, null, false);
        // Starts with a null cursor and flags 0; onLoadFinished swaps in the loaded cursor.
        verseAdapter = new VerseCursorAdapter(this, R.layout.whether_house, null, projection, viewIds, 0) {
            @SuppressLint("SetTextI18n")
            @Override
            public View getView(final int i, View convertView, ViewGroup parent) {
                // super.getView fills the views with raw cursor values per projection; the steps
                // below rewrite them, so each must read a view before it is overwritten.
                View v = super.getView(i, convertView, parent);
                textVerseId = v.findViewById(R.id.ver_id);
                textVerseText = v.findViewById(R.id.ver_texto);
                textVerseNum = v.findViewById(R.id.ver_num);
                textVerseMark = v.findViewById(R.id.ver_mark);
                textChapter = v.findViewById(R.id.ver_chap);
                textBookName = v.findViewById(R.id.ver_book);
                textBookId = v.findViewById(R.id.book_id);
                ImageView versemenu = v.findViewById(R.id.ver_menu);
                // ver_book still holds the raw book number here; it is parsed and copied into
                // book_id before the label is replaced by the decoded name, so click handlers can
                // still read the number.
                final int bookNumber = Integer.parseInt(textBookName.getText().toString());
                String bookName = userData.getBookName(bookNumber);
                String bookChapter = textChapter.getText().toString();
                String bookFullName = appHelper.decode(bookName, currentVersion);
                String verseText = appHelper.decode(textVerseText.getText().toString(), currentVersion);
                String verseMark = String.valueOf(textVerseMark.getText());
                textBookId.setText(textBookName.getText().toString());
                // The decoded verse text is rendered as HTML, so markup in it is shown as
                // formatting.
                textVerseText.setText(Html.fromHtml(verseText));
                // A stored mark of 1 stands for the default mark color
                int markedColor = Integer.parseInt(verseMark);
                if(markedColor == 1) {markedColor = markColor;}
                // The typeface is set on every bind, because recycled rows may carry state from an
                // earlier verse.
                textBookName.setTypeface(Typeface.DEFAULT);
                // A mark of "0" means unmarked; any other value prefixes a block glyph tinted with
                // markedColor, e.g. mark 1 uses markColor and any other stored value is used
                // directly as a color int.
                if(!verseMark.equals("0")){
                    textBookName.setText(appHelper.highlightText("█ "+bookFullName, "█", markedColor));
                } else {
                    textBookName.setText(bookFullName);
                }
                // The chapter is shown as "3:" so that, followed by the verse number, the row
                // reads "3:16"; the share text relies on this colon too.
                textChapter.setText(bookChapter + ":");
                verseTextSizeSp = textVerseText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                bookTextSizeSp = textBookName.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                // A user size overrides the layout, with labels 2 sp larger: fontSize 16 gives 18
                // sp for book, chapter and number and 16 sp for the text.
                if(fontSize > 0){
                    textBookName.setTextSize(fontSize+2);
                    textChapter.setTextSize(fontSize+2);
                    textVerseNum.setTextSize(fontSize+2);
                    textVerseText.setTextSize(fontSize);
                }
                // The row click reads the verse from the row views rather than the cursor; a
                // marked book label begins with "█ ", which is stripped before the name goes to
                // openVerse.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView vnum = view.findViewById(R.id.ver_num);
                        TextView bookView = view.findViewById(R.id.ver_book);
                        TextView chapterView = view.findViewById(R.id.ver_chap);
                        TextView book_id = view.findViewById(R.id.book_id);
                        String nomeLivro = bookView.getText().toString();
                        // The chapter label carries the colon added in getView, so it goes through
                        // extractNumber before parseInt.
                        int capitulo = Integer.parseInt(appHelper.extractNumber(chapterView.getText().toString()));
                        int livro = Integer.parseInt(book_id.getText().toString());
                        int versiculo = Integer.parseInt(vnum.getText().toString());
                        // The chapter count comes from userData for the numeric book id stored in
                        // book_id.
                        appHelper.openVerse(context, nomeLivro.replace("█ ", ""), capitulo, livro, versiculo, userData.getChapterCount(livro), 0);
                    }
                });
                // The menu icon requests the context menu through openContextMenu on the icon
                // view.
                versemenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });
                return (v);
            }
        };
        versesList.setAdapter(verseAdapter);
        // Registering the list makes long presses deliver AdapterContextMenuInfo, which both
        // context menu methods cast and read.
        registerForContextMenu(versesList);
        // Selecting a row marks its view selected and reloads the list through the shared loader
        // id.
        versesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                RelativeLayout relativeLayout = view.findViewById(R.id.ver_holder);
                TextView vid = relativeLayout.findViewById(R.id.ver_id);
                view.setSelected(true);
                LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, HighlightedActivity.this);
            }
        });
    }

    /**
     * Adjusts the menu to the pressed verse: listen is always hidden, the messaging entry shows
     * only when its app is installed, and the favorite and mark entries switch to their removal
     * titles for a verse that is already a favorite or marked.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cometh_written, menu);
        MenuItem fav_menu = menu.findItem(R.id.fav);
        MenuItem mark_menu = menu.findItem(R.id.mark);
        MenuItem whats_menu = menu.findItem(R.id.whats);
        MenuItem listen_menu = menu.findItem(R.id.listen);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Both context menu methods assume the row root is a RelativeLayout and its background a
        // ColorDrawable; any other background type makes the color casts throw.
        RelativeLayout relativeView = (RelativeLayout) info.targetView;
        TextView vid = relativeView.findViewById(R.id.ver_id);
        String verseId = String.valueOf(vid.getText());
        listen_menu.setVisible(false);
        if(appHelper.isWhatsAppInstalled(context)){
            whats_menu.setVisible(true);
        } else {
            whats_menu.setVisible(false);
        }
        if(userData.isFavorite(verseId)){
            fav_menu.setTitle(getResources().getText(R.string.fav_del));
        }
        // Marked state is judged by the row's background color compared with defaultColor, not by
        // the mark column.
        if(((ColorDrawable) relativeView.getBackground()).getColor() == defaultColor) {
            mark_menu.setTitle(getResources().getText(R.string.mark));
        } else {
            mark_menu.setTitle(getResources().getText(R.string.mark_del));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Counts the header row, so the first verse is position 1; showColorPicker stores this
        // value for getViewByPosition.
        int listPosition = info.position;
        RelativeLayout relativeView = (RelativeLayout) info.targetView;
        TextView vid = relativeView.findViewById(R.id.ver_id);
        TextView vnum = relativeView.findViewById(R.id.ver_num);
        TextView vtext = relativeView.findViewById(R.id.ver_texto);
        TextView chapterView = relativeView.findViewById(R.id.ver_chap);
        TextView bookView = relativeView.findViewById(R.id.ver_book);
        TextView vmark = relativeView.findViewById(R.id.ver_mark);
        String verseId = String.valueOf(vid.getText());
        String verseNumber = String.valueOf(vnum.getText());
        String verseChapter = String.valueOf(chapterView.getText());
        String verseText = String.valueOf(vtext.getText());
        String verseBook = String.valueOf(bookView.getText());
        String verseMark = String.valueOf(vmark.getText());
        // Built from the displayed text, with any mark glyph turned into "✝"; a marked Genesis 1:1
        // gives "✝ Genesis 1:1", the quoted verse, the app title and a store link built from the
        // package name, separated by blank lines.
        String shareText = verseBook.replace("█", "✝") + " " + verseChapter + verseNumber + "\n\n\"" + verseText + "\"\n\n" + getResources().getString(R.string.title) + "\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName();
        switch (item.getItemId()) {
            case R.id.share:
                // Sent through a chooser so the user picks the target app for the plain text.
                Intent send = new Intent();
                send.setAction(Intent.ACTION_SEND);
                send.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                send.putExtra(Intent.EXTRA_TEXT, shareText);
                send.setType("text/plain");
                Intent shareIntent = Intent.createChooser(send, getResources().getString(R.string.share));
                startActivity(shareIntent);
                return true;
            case R.id.whats:
                Intent whatsIntent = new Intent();
                whatsIntent.setAction(Intent.ACTION_SEND);
                // Restricting the intent to a single package means startActivity fails if that app
                // is absent; the menu item is only made visible when isWhatsAppInstalled reports
                // it.
                whatsIntent.setPackage("com.whatsapp");
                whatsIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                whatsIntent.setType("text/plain");
                startActivity(whatsIntent);
                return true;
            case R.id.copy:
                // The android.text ClipboardManager's setText stores the share text as plain text;
                // the confirmation shows only when the service was obtained.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if(clipboard != null){
                    clipboard.setText(shareText);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;
            case R.id.fav:
                // toggleFavorite's result picks the message: true shows fav_ok and false shows
                // fav_ok_del.
                if (userData.toggleFavorite(verseId)) {
                    appHelper.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.fav_ok)),"SHORT");
                } else {
                    appHelper.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.fav_ok_del)),"SHORT");
                }
                // Reloading the query makes the list reflect the changed favorite state.
                LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);
                return true;
            case R.id.mark:
                // The current color is read before the mark is cleared so the animation can fade
                // from it to defaultColor over 300 ms.
                int viewColor = ((ColorDrawable) relativeView.getBackground()).getColor();
                // Unmarked verses open the color picker and the actual write happens later in
                // onColorSelected; marked verses are cleared straight away by storing 0 and fading
                // back to the default color.
                if(verseMark.equals("0")) {
                    showColorPicker(verseId, listPosition);
                } else {
                    userData.toggleMark(verseId, 0);
                    appHelper.animateBackgroundColor(context, relativeView, viewColor, defaultColor, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }
                // Runs in both branches; when the picker was opened nothing is written yet, and
                // onColorSelected restarts the loader again after the write.
                LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);
                return true;
            case R.id.note:
                // The _id text must parse as an int; a non-numeric value throws
                // NumberFormatException here.
                noteHelper.show(Integer.parseInt(verseId));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases the helper acquired in onCreate, after the superclass teardown.
        super.onDestroy();
        userData.release();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Empties the ExtraData preference each time this screen returns to the foreground.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onBackPressed() {
        // The transition is set after super so it applies to the finish that super triggers.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button finishes the screen, and the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // Handles a color chosen in the color picker sheet for the verse stored by showColorPicker
    public void onColorSelected(View view) {
        // Falls back to "1" and position 0 when showColorPicker has not stored values.
        String verseId = prefs.getString("ver_id_color", "1");
        int listPosition = prefs.getInt("ver_position_color", 0);
        // The row to animate is looked up by the stored list position, which includes the header
        // row.
        View relativeView = appHelper.getViewByPosition(listPosition, versesList);
        int markGray = getResources().getColor(R.color.nstraightVisited);
        int markBlue = getResources().getColor(R.color.gmourningDelivered);
        int markGreen = getResources().getColor(R.color.ctrespassThee);
        int markSkyblue = getResources().getColor(R.color.lforestFainteth);
        int markMarineblue = getResources().getColor(R.color.epeaceWhereunto);
        int markPink = getResources().getColor(R.color.funleavenedBecause);
        int markYellow = getResources().getColor(R.color.fsufferethFeared);
        int markOrange = getResources().getColor(R.color.cthereinLevites);
        int markViolet = getResources().getColor(R.color.aboastedPersia);
        int markBrown = getResources().getColor(R.color.jinnocentGallant);
        // Each color button id picks its color; toggleMark returning true animates from
        // defaultColor to that color and shows mark_ok, false animates back to defaultColor. An
        // unmatched id writes nothing, but the steps after the switch still run.
        int viewId = view.getId();
        switch (viewId) {
            case R.id.gray:
                if (userData.toggleMark(verseId, markGray)) {
                    appHelper.animateBackgroundColor(context, relativeView, defaultColor, markGray, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, relativeView, markGray, defaultColor, 300, 0);
                }
                break;
            case R.id.green:
                if (userData.toggleMark(verseId, markGreen)) {
                    appHelper.animateBackgroundColor(context, relativeView, defaultColor, markGreen, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, relativeView, markGreen, defaultColor, 300, 0);
                }
                break;
            case R.id.blue:
                if (userData.toggleMark(verseId, markBlue)) {
                    appHelper.animateBackgroundColor(context, relativeView, defaultColor, markBlue, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, relativeView, markBlue, defaultColor, 300, 0);
                }
                break;
            case R.id.skyblue:
                if (userData.toggleMark(verseId, markSkyblue)) {
                    appHelper.animateBackgroundColor(context, relativeView, defaultColor, markSkyblue, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, relativeView, markSkyblue, defaultColor, 300, 0);
                }
                break;
            case R.id.marineblue:
                if (userData.toggleMark(verseId, markMarineblue)) {
                    appHelper.animateBackgroundColor(context, relativeView, defaultColor, markMarineblue, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, relativeView, markMarineblue, defaultColor, 300, 0);
                }
                break;
            case R.id.pink:
                if (userData.toggleMark(verseId, markPink)) {
                    appHelper.animateBackgroundColor(context, relativeView, defaultColor, markPink, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, relativeView, markPink, defaultColor, 300, 0);
                }
                break;
            case R.id.yellow:
                if (userData.toggleMark(verseId, markYellow)) {
                    appHelper.animateBackgroundColor(context, relativeView, defaultColor, markYellow, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, relativeView, markYellow, defaultColor, 300, 0);
                }
                break;
            case R.id.orange:
                if (userData.toggleMark(verseId, markOrange)) {
                    appHelper.animateBackgroundColor(context, relativeView, defaultColor, markOrange, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, relativeView, markOrange, defaultColor, 300, 0);
                }
                break;
            case R.id.violet:
                if (userData.toggleMark(verseId, markViolet)) {
                    appHelper.animateBackgroundColor(context, relativeView, defaultColor, markViolet, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, relativeView, markViolet, defaultColor, 300, 0);
                }
                break;
            case R.id.brown:
                if (userData.toggleMark(verseId, markBrown)) {
                    appHelper.animateBackgroundColor(context, relativeView, defaultColor, markBrown, 300, 0);
                    appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(context, relativeView, markBrown, defaultColor, 300, 0);
                }
                break;
        }
        // Runs for every tapped view, including ids the switch did not match.
        view.setSelected(true);
        // The reload reflects the newly written mark in the list.
        LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);
        // Closes the sheet opened by showColorPicker so one tap both marks and dismisses.
        if(colorDialog != null){ colorDialog.dismiss();}
    }

    /**
     * The verse id and position go through SharedPreferences instead of fields, so onColorSelected
     * can read them when a color in the sheet is tapped.
     */
    public void showColorPicker(String verseId, int listPosition) {
        // apply() updates the in-memory preferences at once and writes to disk later, so
        // onColorSelected reads the new values from the same prefs object.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ver_id_color", verseId);
        editor.putInt("ver_position_color", listPosition);
        editor.apply();
        final View colorView = getLayoutInflater().inflate(R.layout.shall_fountains, null);
        // Each call creates a new sheet and replaces the field, which onColorSelected later
        // dismisses.
        colorDialog = new BottomSheetDialog(this);
        colorDialog.setContentView(colorView);
        colorDialog.show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No projection, selection or sort is given, so the provider decides the rows and order;
        // its rows must include every column in projection.
        Uri uri = ShowedBrethren.HIGHLIGHTED_URI;
        return new CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The overlay is hidden on every result, including an empty one.
        loadingLayout.setVisibility(View.INVISIBLE);
        // CursorAdapter.swapCursor does not close the previous cursor; the loader manages the
        // cursors it delivers.
        verseAdapter.swapCursor(cursor);
        if(cursor.getCount() == 0) {
            // An empty result shows the highlighted_empty message for a long duration.
            appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.highlighted_empty)), "LONG");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader's cursor becomes invalid.
        verseAdapter.swapCursor(null);
    }
}
