/*
 * Shows the user's favorite verses in a list filled by a CursorLoader, and lets each row be
 * opened, annotated, color-marked, unfavorited, shared or copied. onCreate builds the toolbar, a
 * loading overlay, a title header and the adapter, then starts the loader. onLoadFinished swaps
 * the cursor into the adapter, whose getView decodes each verse and book name and paints the row's
 * mark color. Context-menu actions change the database through BibleDatabaseHelper and restart the
 * same loader so the list redraws. Marking takes two steps: showColorSheet saves the verse id and
 * row position to shared preferences, and onColorSelected reads them back when a color is tapped.
 */
package free.king.james.bible.version;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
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
 * Implements the loader callbacks itself, so every restartLoader call in this class passes this
 * activity to receive the new cursor.
 */
public class FavoritesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

  private BibleDatabaseHelper database;
  private ListView verseList;
  private VerseCursorAdapter adapter;
  private SharedPreferences prefs;
  /**
   * These row views are reassigned on every getView call, so they only ever refer to the most
   * recently bound row, not to a particular verse.
   */
  private TextView verseText, verseIdView, numberView, chapterView,
          bookNameView, bookIdView, verseMark;
  private TextView toolbarTitle;
  /**
   * Both context and owner are set to this activity in onCreate; owner is the LoaderManager host
   * used by every restartLoader call.
   */
  public Context context;
  private AppCompatActivity owner;
  private String language;
  /**
   * Paired by index with toViewIds: "_id" fills ver_id, "texto" fills ver_texto, and so on. The
   * "libro" column lands in ver_book as a book number, which getView later replaces with the
   * decoded book name.
   */
  String[] fromColumns = {"_id", "texto", "numero", "capitulo",
          "libro", "mark"};
  int[] toViewIds = {R.id.ver_id, R.id.ver_texto, R.id.ver_num,
          R.id.ver_chap, R.id.ver_book, R.id.ver_mark};
  /**
   * Built at field initialization with this activity, before onCreate runs; it is only shown later
   * from the note context-menu action.
   */
  private NoteDialog noteDialog = new NoteDialog(this);
  /**
   * Kept as a field so onColorSelected can dismiss the sheet once a color is chosen; it stays null
   * until showColorSheet first runs.
   */
  private BottomSheetDialog colorSheet;
  private final AnalyticsTracker analyticsTracker = AnalyticsTracker.INSTANCE;
  private final AppHelper appHelper = AppHelper.INSTANCE;
  /**
   * Read from preferences in onCreate; 0 means the layout's own text sizes are kept.
   */
  private int fontSize;
  private float verseTextSize;
  private float bookTextSize;
  /**
   * whiteColor is the unmarked row background, and onCreateContextMenu compares a row's background
   * against it to title the mark action.
   */
  private int whiteColor, markColor;
  private RelativeLayout loadingOverlay;

  // Marks the verse saved by showColorSheet with the picked color, or removes the mark if it already has it.
  public void onColorSelected(View view) {
    // These defaults apply only when showColorSheet has not stored values yet; normally it writes
    // both keys just before the sheet opens.
    String verId = prefs.getString("ver_id_color", "1");
    int position = prefs.getInt("ver_position_color", 0);

    // The position comes from the context menu info, so it counts the non-selectable title header
    // as row 0, the same counting the ListView uses.
    final View viewSelected = appHelper.getViewByPosition(position, verseList);

    int colorGray = getResources().getColor(R.color.colorGray);
    int colorBlue = getResources().getColor(R.color.colorBlue);
    int colorGreen = getResources().getColor(R.color.colorGreen);
    int colorSkyBlue = getResources().getColor(R.color.colorSkyBlue);
    int colorMarineBlue = getResources().getColor(R.color.colorMarineBlue);
    int colorPink = getResources().getColor(R.color.colorPink);
    int colorYellow = getResources().getColor(R.color.fsufferethFeared);
    int colorOrange = getResources().getColor(R.color.colorOrange);
    int colorViolet = getResources().getColor(R.color.colorViolet);
    int colorBrown = getResources().getColor(R.color.colorBrown);

    // Each case follows one pattern: toggleMark with that color, then animate white to color and
    // show a confirmation when it returns true, or animate back from the color to white when it
    // returns false.
    switch (view.getId()) {
      case R.id.gray:
        if (database.toggleMark(verId, colorGray)) {
          // The animation runs for 300 ms from white to the picked color, giving feedback before
          // the reload repaints the row from the database.
          appHelper.animateBackgroundColor(context, viewSelected, whiteColor, colorGray, 300, 0);

          appHelper.showSnackbar(context, findViewById(android.R.id.content),
                  String.valueOf(getResources().getText(R.string.mark_ok)),
                  "SHORT");
        } else {
          // A false result animates the row back to white instead, with no snackbar.
          appHelper.animateBackgroundColor(context, viewSelected, colorGray, whiteColor, 300, 0);
        }
        break;
      case R.id.blue:
        if (database.toggleMark(verId, colorBlue)) {
          appHelper.animateBackgroundColor(context, viewSelected, whiteColor, colorBlue, 300, 0);

          appHelper.showSnackbar(context, findViewById(android.R.id.content),
                  String.valueOf(getResources().getText(R.string.mark_ok)),
                  "SHORT");
        } else {
          appHelper.animateBackgroundColor(context, viewSelected, colorBlue, whiteColor, 300, 0);
        }
        break;
      case R.id.skyblue:
        if (database.toggleMark(verId, colorSkyBlue)) {
          appHelper.animateBackgroundColor(context, viewSelected, whiteColor, colorSkyBlue, 300, 0);

          appHelper.showSnackbar(context, findViewById(android.R.id.content),
                  String.valueOf(getResources().getText(R.string.mark_ok)),
                  "SHORT");
        } else {
          appHelper.animateBackgroundColor(context, viewSelected, colorSkyBlue, whiteColor, 300, 0);
        }
        break;
      case R.id.pink:
        if (database.toggleMark(verId, colorPink)) {
          appHelper.animateBackgroundColor(context, viewSelected, whiteColor, colorPink, 300, 0);

          appHelper.showSnackbar(context, findViewById(android.R.id.content),
                  String.valueOf(getResources().getText(R.string.mark_ok)),
                  "SHORT");
        } else {
          appHelper.animateBackgroundColor(context, viewSelected, colorPink, whiteColor, 300, 0);
        }
        break;
      case R.id.violet:
        if (database.toggleMark(verId, colorViolet)) {
          appHelper.animateBackgroundColor(context, viewSelected, whiteColor, colorViolet, 300, 0);

          appHelper.showSnackbar(context, findViewById(android.R.id.content),
                  String.valueOf(getResources().getText(R.string.mark_ok)),
                  "SHORT");
        } else {
          appHelper.animateBackgroundColor(context, viewSelected, colorViolet, whiteColor, 300, 0);
        }
        break;
      case R.id.brown:
        if (database.toggleMark(verId, colorBrown)) {
          appHelper.animateBackgroundColor(context, viewSelected, whiteColor, colorBrown, 300, 0);

          appHelper.showSnackbar(context, findViewById(android.R.id.content),
                  String.valueOf(getResources().getText(R.string.mark_ok)),
                  "SHORT");
        } else {
          appHelper.animateBackgroundColor(context, viewSelected, colorBrown, whiteColor, 300, 0);
        }
        break;
      case R.id.orange:
        if (database.toggleMark(verId, colorOrange)) {
          appHelper.animateBackgroundColor(context, viewSelected, whiteColor, colorOrange, 300, 0);

          appHelper.showSnackbar(context, findViewById(android.R.id.content),
                  String.valueOf(getResources().getText(R.string.mark_ok)),
                  "SHORT");
        } else {
          appHelper.animateBackgroundColor(context, viewSelected, colorOrange, whiteColor, 300, 0);
        }
        break;
      case R.id.green:
        if (database.toggleMark(verId, colorGreen)) {
          appHelper.animateBackgroundColor(context, viewSelected, whiteColor, colorGreen, 300, 0);

          appHelper.showSnackbar(context, findViewById(android.R.id.content),
                  String.valueOf(getResources().getText(R.string.mark_ok)),
                  "SHORT");
        } else {
          appHelper.animateBackgroundColor(context, viewSelected, colorGreen, whiteColor, 300, 0);
        }
        break;
      case R.id.yellow:
        if (database.toggleMark(verId, colorYellow)) {
          appHelper.animateBackgroundColor(context, viewSelected, whiteColor, colorYellow, 300, 0);

          appHelper.showSnackbar(context, findViewById(android.R.id.content),
                  String.valueOf(getResources().getText(R.string.mark_ok)),
                  "SHORT");
        } else {
          appHelper.animateBackgroundColor(context, viewSelected, colorYellow, whiteColor, 300, 0);
        }
        break;
      case R.id.marineblue:
        if (database.toggleMark(verId, colorMarineBlue)) {
          appHelper.animateBackgroundColor(context, viewSelected, whiteColor, colorMarineBlue, 300, 0);

          appHelper.showSnackbar(context, findViewById(android.R.id.content),
                  String.valueOf(getResources().getText(R.string.mark_ok)),
                  "SHORT");
        } else {
          appHelper.animateBackgroundColor(context, viewSelected, colorMarineBlue, whiteColor, 300, 0);
        }
        break;

    }

    view.setSelected(true);

    // Restarting the loader id passed to initLoader reruns the favorites query, so getView
    // repaints every row from the stored mark values.
    LoaderManager.getInstance(owner).restartLoader(112, null, this);
    // The sheet is null if a color callback arrives before showColorSheet has ever created one.
    if (colorSheet != null) {
      colorSheet.dismiss();
    }

  }

  @Override
  public void onBackPressed() {
    // The transition is set after super's finish, so the screen slides out to the right.
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu info is an AdapterContextMenuInfo because the menu was registered on the ListView
    // in onCreate.
    AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

    int position = info.position;

    // The row root must be a RelativeLayout; any other item root would make this cast throw.
    RelativeLayout viewCreated = (RelativeLayout) info.targetView;

    TextView idView = viewCreated.findViewById(R.id.ver_id);
    TextView numView = viewCreated.findViewById(R.id.ver_num);
    TextView textView = viewCreated.findViewById(R.id.ver_texto);
    TextView chapView = viewCreated.findViewById(R.id.ver_chap);
    TextView bookView = viewCreated.findViewById(R.id.ver_book);
    TextView markView = viewCreated.findViewById(R.id.ver_mark);

    // These strings are read from the row's displayed text, after getView has rewritten them, so
    // the book is the decoded name and the chapter already ends in a colon.
    final String verId = String.valueOf(idView.getText());
    final String verNum = String.valueOf(numView.getText());
    final String chapter = String.valueOf(chapView.getText());
    final String verTexto = String.valueOf(textView.getText());
    final String book = String.valueOf(bookView.getText());
    final String isMarked = String.valueOf(markView.getText());
    // A fixed sign character that is placed at the front of the shared text.
    final String iconSign = "\u271D";
    final String appTitle = getResources().getString(R.string.title);
    final String link = "\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName();
    // With book "John", chapter text "3:" and verse "16", the heading becomes the sign, a space
    // and "John 3:16", followed by the quoted verse, the app title and the store link.
    final String params = iconSign + " " + book + " " + chapter + verNum + "\n\n" + "\"" +
            verTexto + "\"" + "\n\n" + appTitle + "" + link;

    switch (item.getItemId()) {

      case R.id.note:

        // The id text is parsed as a number; a non-numeric id would throw NumberFormatException
        // here.
        noteDialog.show(Integer.parseInt(verId));
        return true;

      case R.id.mark:
        // The cast holds because getView always sets a plain color background on the row.
        ColorDrawable rowBackground = (ColorDrawable) viewCreated.getBackground();
        int backgroundColor = rowBackground.getColor();

        // An unmarked verse opens the color picker, and the mark is written later by
        // onColorSelected; a marked one is cleared right here by toggling with color 0.
        if (isMarked.equals("0")) {
          showColorSheet(verId, position);
        } else {
          database.toggleMark(verId, 0);
          // The animation starts from the row's current color, so the fade to white begins from
          // whatever mark is showing.
          appHelper.animateBackgroundColor(context, viewCreated, backgroundColor, whiteColor, 300, 0);
          appHelper.showSnackbar(context, findViewById(android.R.id.content),
                  String.valueOf(getResources().getText(R.string.mark_ok_del)),
                  "SHORT");
        }

        // This reload runs at once, even while the color sheet is still open; onColorSelected
        // restarts the loader again after the pick.
        LoaderManager.getInstance(owner).restartLoader(112, null, this);
        return true;

      case R.id.fav:

        // A true result shows the "added" message and false the "removed" one; either way the
        // favorites query is rerun below.
        if (database.toggleFavorite(verId)) {
          appHelper.showSnackbar(context, findViewById(android.R.id.content),
                  String.valueOf(getResources().getText(R.string.fav_ok)),
                  "SHORT");

        } else {
          appHelper.showSnackbar(context, findViewById(android.R.id.content),
                  String.valueOf(getResources().getText(R.string.fav_ok_del)),
                  "SHORT");
        }

        LoaderManager.getInstance(owner).restartLoader(112, null, this);

        return true;

      case R.id.whats:
        Intent sendIntent1 = new Intent();
        sendIntent1.setAction(Intent.ACTION_SEND);
        // setPackage limits the send to one messaging app, and onCreateContextMenu hides this item
        // when that app is not installed.
        sendIntent1.setPackage("com.whatsapp");
        sendIntent1.putExtra(Intent.EXTRA_TEXT, params);
        sendIntent1.setType("text/plain");
        startActivity(sendIntent1);

        return true;

      case R.id.share:
        Intent sendIntent2 = new Intent();
        sendIntent2.setAction(Intent.ACTION_SEND);
        sendIntent2.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
        sendIntent2.putExtra(Intent.EXTRA_TEXT, params);
        sendIntent2.setType("text/plain");
        // The chooser lets the user pick any app that accepts plain text, with R.string.share as
        // its title.
        startActivity(Intent.createChooser(sendIntent2,
                getResources().getString(R.string.share)));

        return true;

      case R.id.copy:

        // The clipboard service object also implements this older text ClipboardManager type, so
        // the cast succeeds; the null check skips the copy and its message.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null) {
          clipboard.setText(params);
          appHelper.showSnackbar
                  (context, findViewById(android.R.id.content),
                          String.valueOf(getResources().getText(R.string.copy_ok)),
                          "SHORT");
        }

        return true;

      default:
        return super.onContextItemSelected(item);

    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_favorites);

    context = FavoritesActivity.this;
    owner = FavoritesActivity.this;

    // Window setup is done by AppHelper before the action bar and content views are used.
    appHelper.setupWindow(this, getWindow());

    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);

      // The title is shown in a custom toolbar view instead of the default title; toolbarTitle is
      // only assigned when an action bar exists.
      LayoutInflater inflater =
              LayoutInflater.from(this);
      View v =
              inflater.inflate(R.layout.toolbar_custom_view, null);

      toolbarTitle =
              v.findViewById(R.id.toolbar_title);

      actionBar.setCustomView(v);
      actionBar.setDisplayShowCustomEnabled(true);

    }

    AnalyticsTracker tracker = analyticsTracker;
    if (tracker != null) {
      tracker.logScreenView(this, "Favorites");
    }

    // This uses toolbarTitle, which is assigned only inside the action bar branch above.
    toolbarTitle.setText(getResources().getString(R.string.favorites));

    // The same preference file holds the font size, the pending mark target and the ExtraData key
    // cleared in onResume.
    prefs = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);

    // The key returned here is passed to appHelper.decode in getView for both the book name and
    // the verse text.
    language = appHelper.getDecodeKey(context);
    fontSize = prefs.getInt("fontSize", 0);


    // Loader results arrive after onCreate returns, so the adapter and overlay created further
    // down already exist when onLoadFinished runs.
    LoaderManager.getInstance(this).initLoader(112, null, this);

    whiteColor = getResources().getColor(R.color.colorWhite);
    markColor = getResources().getColor(R.color.colorMark);

    database = new BibleDatabaseHelper(this);
    // acquire here is paired with release in onDestroy.
    database.acquire();

    verseList = findViewById(R.id.versiculosList);

    loadingOverlay = new RelativeLayout(this);
    loadingOverlay.setBackgroundColor(getResources().getColor(R.color.colorWhite));

    // The same spinner is set as the list's empty view and is also placed, centered at 100 by 100
    // pixels, inside the white overlay.
    ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
    progress.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    progress.setIndeterminate(true);

    verseList.setEmptyView(progress);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    loadingOverlay.addView(progress, params);

    // The overlay sits on top of the content until the first cursor arrives in onLoadFinished,
    // which hides it.
    ViewGroup container = findViewById(android.R.id.content);
    // The overlay sits on top of the content until the first cursor arrives in onLoadFinished, which hides it.
    container.addView(loadingOverlay);

    TextView tvTitle = new TextView(this);
    String textTitle = getResources().getString(R.string.favorites);
    tvTitle.setText(textTitle);
    tvTitle.setTextSize(34f);
    tvTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
    tvTitle.setPadding(
            appHelper.dpToPx(context, 15), appHelper.dpToPx(context, 15), 0, appHelper.dpToPx(context, 15));
    tvTitle.setGravity(Gravity.START);


    // A freshly built TextView normally has no layout params, so the else branch usually creates
    // full-width, wrap-height list params.
    AbsListView.LayoutParams titleParams = (AbsListView.LayoutParams) tvTitle.getLayoutParams();
    if (titleParams != null) {
      titleParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      titleParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    } else {
      titleParams = new AbsListView.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    tvTitle.setLayoutParams(titleParams);

    // Passing false makes the title header non-selectable, but it still occupies list position 0
    // and shifts every verse row down by one.
    verseList.addHeaderView(tvTitle, null, false);

    // The adapter starts without a cursor; onLoadFinished supplies one and onLoaderReset removes
    // it.
    adapter = new VerseCursorAdapter(
            this, R.layout.item_verse,
            null, fromColumns, toViewIds, 0) {

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

        // super.getView binds the cursor columns to the text views first, so the lines below read
        // raw database values and then replace them.
        View view = super.getView(position, convertView, parent);

        verseIdView = view.findViewById(R.id.ver_id);
        verseText = view.findViewById(R.id.ver_texto);
        numberView = view.findViewById(R.id.ver_num);
        verseMark = view.findViewById(R.id.ver_mark);
        chapterView = view.findViewById(R.id.ver_chap);
        bookNameView = view.findViewById(R.id.ver_book);
        bookIdView = view.findViewById(R.id.book_id);
        ImageView verseOptionMenu = view.findViewById(R.id.ver_menu);

        // At this point ver_book still holds the numeric "libro" value, so it is parsed to look up
        // the book name.
        String bookNumber = bookNameView.getText().toString();
        int bookNumberInt = Integer.parseInt(bookNumber);
        String bookName = database.getBookName(bookNumberInt);
        String chapter = chapterView.getText().toString();
        String newBookName = appHelper.decode(bookName, language);
        String verse = appHelper.decode(verseText.getText().toString(), language);
        String Marked = String.valueOf(verseMark.getText());

        // The book number is copied into book_id before ver_book is overwritten with the name,
        // because the row click handler needs the number.
        bookIdView.setText(bookNameView.getText().toString());
        // The decoded verse is treated as HTML, so tags in the text are rendered instead of shown.
        verseText.setText(Html.fromHtml(verse));
        bookNameView.setText(newBookName);
        // The colon is added here, so "3" is shown as "3:"; the share text and the row click
        // handler both work from this form.
        chapterView.setText(chapter + ":");

        // A mark value of 1 stands for the default mark color; other non-zero values are the color itself.
        int markValue = Integer.parseInt(Marked);
        // For example, a stored value of 1 paints markColor, while a stored value equal to a color
        // integer from onColorSelected paints that exact color.
        int color = 0;
        if (markValue == 1) {
          color = markColor;
        } else {
          color = markValue;
        }

        // A stored "0" is checked as text and restores white, which matters because rows are
        // recycled and would otherwise keep a previous row's color.
        view.setBackgroundColor(Marked.equals("0") ? whiteColor : color);

        verseTextSize = verseText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
        bookTextSize = bookNameView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

        // With fontSize 16, the book name, chapter and verse number use 18 sp and the verse text
        // uses 16 sp.
        if (fontSize > 0) {
          bookNameView.setTextSize(fontSize + 2);
          chapterView.setTextSize(fontSize + 2);
          numberView.setTextSize(fontSize + 2);
          verseText.setTextSize(fontSize);
        }

        // A fresh listener is set on each bind, so it always reads the values of the verse the
        // recycled row currently shows.
        view.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            TextView numberTextView = v.findViewById(R.id.ver_num);
            TextView bookNameTextView = v.findViewById(R.id.ver_book);
            TextView chapterNameTextView = v.findViewById(R.id.ver_chap);
            TextView bookNumberTextView = v.findViewById(R.id.book_id);

            final String bookName = bookNameTextView.getText().toString();
            // The book number comes from book_id because ver_book now holds the decoded name.
            final int bookNumbInt = Integer.parseInt(bookNumberTextView.getText().toString());
            final int verNumbInt = Integer.parseInt(numberTextView.getText().toString());
            final int chaptersCount = database.getChapterCount(bookNumbInt);

            final String chapterText = String.valueOf(chapterNameTextView.getText());
            // The chapter view shows text such as "3:", which Integer.parseInt would reject, so
            // extractNumber is applied before parsing.
            final String result = appHelper.extractNumber(chapterText);
            final int chapterNumber = Integer.parseInt(result);

            appHelper.openVerse(context, bookName, chapterNumber, bookNumbInt,
                    verNumbInt, chaptersCount, 0);
          }
        });

        // Tapping the row's menu icon opens the same verse context menu as a long press.
        verseOptionMenu.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            openContextMenu(v);
          }
        });

        return (view);
      }
    };

    verseList.setAdapter(adapter);

    // Registering the ListView makes long presses deliver AdapterContextMenuInfo to
    // onCreateContextMenu and onContextItemSelected.
    registerForContextMenu(verseList);

    verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        RelativeLayout viewClick = view.findViewById
                (R.id.ver_holder);

        final TextView idView = viewClick.findViewById(R.id.ver_id);

        view.setSelected(true);

        // A plain item click only marks the row as selected and reloads the list.
        LoaderManager.getInstance(owner).restartLoader(112, null, FavoritesActivity.this);
      }
    });
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // targetView is the row that was long-pressed, or the row that owns the menu icon.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.verse_context, menu);

    MenuItem fav = menu.findItem(R.id.fav);
    MenuItem mark = menu.findItem(R.id.mark);
    MenuItem whats = menu.findItem(R.id.whats);
    MenuItem listen = menu.findItem(R.id.listen);

    RelativeLayout viewCreated = (RelativeLayout) info.targetView;

    final TextView idView = viewCreated.findViewById(R.id.ver_id);
    final String verId = String.valueOf(idView.getText());

    // The listen action is always hidden on this screen.
    listen.setVisible(false);

    boolean isInstalled =
            appHelper.isWhatsAppInstalled(context);

    if (isInstalled) {
      whats.setVisible(true);
    } else {
      whats.setVisible(false);
    }

    // The favorite item keeps its title from the menu resource unless the verse is already a
    // favorite.
    if (database.isFavorite(verId)) {
      fav.setTitle(getResources().getText(R.string.fav_del));
    }

    // The mark title comes from the painted background: white means unmarked and gets "mark", and
    // any other color gets the remove title.
    ColorDrawable rowBackground = (ColorDrawable) viewCreated.getBackground();
    int backgroundColor = rowBackground.getColor();
    mark.setTitle(backgroundColor == whiteColor ? getResources().getText(R.string.mark) :
            getResources().getText(R.string.mark_del));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the database helper acquired in onCreate.
    database.release();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up navigation just finishes the activity; super is still called for every item.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // ExtraData is cleared to an empty string each time the screen returns to the foreground.
    prefs.edit().putString("ExtraData", "").apply();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // No projection, selection or sort order is given, so columns and row order are whatever the
    // favorites URI's provider returns.
    return new CursorLoader(this, ShowedBrethren.FAVORITES_URI, null, null,
            null, null);
  }

  /**
   * Persisting the verse id and list position lets onColorSelected, which only receives the tapped
   * color view, know which verse to mark.
   */
  public void showColorSheet(String verId, int position) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("ver_id_color", verId);
    editor.putInt("ver_position_color", position);
    editor.apply();

    // The sheet's layout supplies the color views that onColorSelected tells apart by id.
    View view = getLayoutInflater().inflate(R.layout.sheet_mark_colors, null);
    colorSheet = new BottomSheetDialog(this);
    colorSheet.setContentView(view);
    colorSheet.show();
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

    // INVISIBLE hides the overlay but keeps its space in the content frame.
    loadingOverlay.setVisibility(View.INVISIBLE);

    // swapCursor leaves closing the previous cursor to the loader, which owns the cursors it
    // delivers.
    adapter.swapCursor(data);

    int size = data.getCount();

    // An empty result still installs the empty cursor, then shows a long notice that there are no
    // favorites.
    if (size == 0) {
      appHelper.showSnackbar
              (context, findViewById(android.R.id.content),
                      String.valueOf(getResources().getText(R.string.favorites_empty)),
                      "LONG");
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Dropping the cursor here stops the adapter from reading a cursor the loader is about to
    // close.
    adapter.swapCursor(null);
  }
}
