/*
 * Shows a list of stored verses that the activity loads from a content URI through loader 112, and
 * lets the user open, share, copy, favourite, colour-mark or annotate each one. onCreate sets up
 * the action bar, a loading overlay, a header and a cursor adapter, then starts the loader.
 * onLoadFinished hides the overlay and swaps the cursor into the adapter. In the adapter's getView
 * each row is rewritten: the book number becomes a decoded book name, the verse text is decoded,
 * and the mark value picks the background colour. Every action that changes the database restarts
 * loader 112 so the rows are rebuilt from stored values. The colour picker passes the chosen verse
 * id and list position to onColorSelected through shared preferences, and the database helper is
 * acquired in onCreate and released in onDestroy.
 */
package free.king.james.bible.version;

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
 * Acts as its own loader callback for loader id 112, which is initialised once in onCreate and
 * restarted after each change.
 */
public class CommandmentMessengers extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Full-screen overlay placed over the content view while the first load runs, and made
	 * invisible in onLoadFinished.
	 */
	private RelativeLayout loadingLayout; // Loading
	/**
	 * The row fields are reassigned on every getView call, so they only point at the most recently
	 * bound row. Click handlers therefore read from the row they receive instead.
	 */
	private TextView idText, verseText, verseNumText, markText, chapterText, bookText, bookIdText, bisText, toolbarTitle;
	private final AppHelper appHelper = AppHelper.INSTANCE;
	private ListView verseList; // El listview
	/**
	 * Acquired in onCreate and released in onDestroy, and used by the adapter and the menu
	 * handlers in between.
	 */
	private BibleDatabaseHelper database;
	private SharedPreferences prefs; // Preferencias
	/**
	 * Built at field initialisation with this activity, and opened from the note entry of the
	 * context menu with the verse id.
	 */
	private NoteDialog noteManager = new NoteDialog(this); // Dialogo de notas
	/**
	 * Key passed to appHelper.decode for both book names and verse text, so both come out in the
	 * same form.
	 */
	private String translation;
    public Context context;
    float verseTextScale;
    float referenceTextScale;
    /**
     * Read from the "fontSize" preference. The default of 0 keeps the sizes set in the row layout.
     */
    int fontSize;

	private final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
	
	// Loaders
    private AppCompatActivity loaderOwner; 
    
    // Cursor
    private VerseCursorAdapter adapter;
      
    /**
     * Cursor columns bound by the adapter, paired by index with viewIds: column i is written into
     * view i, so both arrays must stay the same length and in the same order.
     */
    String [] projection = new String[] { "_id", "texto", "numero", "capitulo", "libro", "mark", "bis", "notas", "date" };
	/**
	 * Nine views, one per projection column. ver_mark receives the raw mark value and ver_book the
	 * raw book number, and getView later reads and rewrites both.
	 */
	int[] viewIds = new int[]{ R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark, R.id.ver_bis, R.id.ver_nota, R.id.note_date };

    // Colors
    int whiteColor;
    /**
     * Colour shown when a stored mark is exactly 1. Any other non-zero mark is used directly as a
     * colour int.
     */
    int markColor;
    /**
     * Holds the most recent picker sheet so onColorSelected can dismiss it after a colour is
     * applied.
     */
    private BottomSheetDialog colorPickerSheet;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call below.
		setContentView(R.layout.manifest_overcome); // Layout

		//----- ACTION BAR Y COLOR DE STATUS BAR
		context = this;
		// Stored so listeners inside anonymous classes can reach the activity's LoaderManager.
		loaderOwner = this;
		appHelper.setupWindow(this, this.getWindow());

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			//----- CUSTOM ACTIONBAR
			LayoutInflater actionBarInflater = LayoutInflater.from(this);
			// Inflated without a parent and then handed to the action bar as its custom view; its
			// toolbar_title view carries the screen title.
			View actionBarView = actionBarInflater.inflate(R.layout.commanded_countries, null);

			toolbarTitle = actionBarView.findViewById(R.id.toolbar_title);
			actionBar.setCustomView(actionBarView);

			actionBar.setDisplayShowCustomEnabled(true);

		}
		//----- ACTION BAR Y COLOR DE STATUS BAR

		// Registrar analiticas
		if (tracker != null) {
			tracker.logScreenView(this, "Notes");
		}

		toolbarTitle.setText(this.getResources().getString(R.string.notes));

		// Preferences, decode key and font size are read here because the adapter below uses all
		// three on every row.
		prefs = appHelper.getPreferences(context);
		translation = appHelper.getDecodeKey(context);
		fontSize = prefs.getInt("fontSize", 0);

		// Results are delivered to onLoadFinished on the main thread. That method uses the adapter
		// created further down in this method.
		LoaderManager.getInstance(this).initLoader(112, null, this); // Iniciamos el loader
		
		whiteColor = this.getResources().getColor(R.color.colorWhite);
		markColor = this.getResources().getColor(R.color.colorMark);

		// Must be acquired before the adapter runs, because getView calls getBookName for each
		// row.
		database = new BibleDatabaseHelper(this);
		database.acquire();

		verseList = findViewById(R.id.versiculosList);

		// Loading
		loadingLayout = new RelativeLayout(this);
		loadingLayout.setBackgroundColor(this.getResources().getColor(R.color.colorWhite));

		ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		progressBar.setIndeterminate(true);

		// The progress bar is the list's empty view while the adapter has no rows, and it is also
		// placed inside the overlay below.
		verseList.setEmptyView(progressBar);

		// Fixed 100 by 100 pixel box, centred in the overlay.
		RelativeLayout.LayoutParams parametros = new RelativeLayout.LayoutParams(100, 100);
		parametros.addRule(RelativeLayout.CENTER_IN_PARENT);
				
		loadingLayout.addView(progressBar, parametros);
		
		ViewGroup vg = findViewById(android.R.id.content);
		// Adds the overlay above the activity content, covering the list until loading finishes.
		vg.addView(loadingLayout);
		//----- LOADING

		// Header
		TextView textView = new TextView(this);
		textView.setText(this.getResources().getString(R.string.notes));
		// 34 sp header text in the primary colour.
		textView.setTextSize(34);
		textView.setTextColor(this.getResources().getColor(R.color.colorPrimary));
		textView.setPadding(appHelper.dpToPx(context, 15), appHelper.dpToPx(context, 15), 0, appHelper.dpToPx(context, 15));
		textView.setGravity(Gravity.LEFT | Gravity.START);

		// Asegúrate de que el tamaño del TextView se ajuste a su contenido.
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) textView.getLayoutParams();
		if (params != null) {
		    params.width = AbsListView.LayoutParams.MATCH_PARENT;
		    params.height = AbsListView.LayoutParams.WRAP_CONTENT;
		} else {
		    params = new AbsListView.LayoutParams(
		        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		}
		textView.setLayoutParams(params);
		// The header is not selectable and takes list position 0. Every list position, including
		// those from the context menu, is therefore one higher than the matching cursor row.
		verseList.addHeaderView(textView, null, false);
		// Header
		
		adapter = new VerseCursorAdapter(this, R.layout.uzziah_servants, null, projection, viewIds, 0) {

			// super.getView binds the raw column values first, so each recycled row starts again
			// from numeric book, mark and bis strings before they are converted below.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View result = super.getView(position, convertView, parent);

				idText = result.findViewById(R.id.ver_id);
				verseText = result.findViewById(R.id.ver_texto);
				verseNumText = result.findViewById(R.id.ver_num);
				markText = result.findViewById(R.id.ver_mark);
				chapterText = result.findViewById(R.id.ver_chap);
				bookText = result.findViewById(R.id.ver_book);
				bookIdText = result.findViewById(R.id.book_id);
				ImageView verseMenu = result.findViewById(R.id.ver_menu);
				bisText = result.findViewById(R.id.ver_bis);
				
				// Datos traidos desde el cursor
				int bookNumber = Integer.parseInt(bookText.getText().toString());
					
				// Obtenemos el nombre real del libro
				String bookNameS = database.getBookName(bookNumber);
					
				// El capitulo
				String chapterS = chapterText.getText().toString();

				// El nombre del libro traducido
				String bookNameTranslated = appHelper.decode(bookNameS, translation);
					
		     	// El texto del versiculo traducido
				String verseTextTranslated = appHelper.decode(verseText.getText().toString(), translation);

				// El bis del versiculo
				String vBis = String.valueOf(bisText.getText());
				
				// Color del versiculo
				String vColor = String.valueOf(markText.getText());
					
				// Copies the raw book number into book_id before the book view is overwritten with
				// the name. The click handler parses book_id, not the name.
				bookIdText.setText(bookText.getText().toString());
				
				// Seteamos el texto con los datos
				verseText.setText(Html.fromHtml(verseTextTranslated));
				bookText.setText(bookNameTranslated);

				// The chapter is shown with a trailing colon, such as "3:". Both the click handler
				// and the share text depend on that format.
				chapterText.setText(chapterS + ":");
				
				// Color del versiculo
				int vColorInt = Integer.parseInt(vColor); // Pasarlo a INT
				// Example: a stored mark of "0" gives white, "1" gives markColor, and any other
				// number, such as a colour saved by onColorSelected, is used as that colour int.
				if(vColorInt == 1) { vColorInt = markColor; }
				
				result.setBackgroundColor(vColor.equals("0") ? whiteColor : vColorInt);
				
				// The else branch is needed because recycled rows keep the typeface from their
				// previous verse.
				if(vBis.equals("1")) {
					verseText.setTypeface(null, Typeface.ITALIC);	
				} else {
					verseText.setTypeface(null, Typeface.NORMAL);
				}

	     		// Dividing the pixel size by scaledDensity turns it back into sp.
	     		verseTextScale = (verseText.getTextSize()/getResources().getDisplayMetrics().scaledDensity);
				referenceTextScale = (bookText.getTextSize()/getResources().getDisplayMetrics().scaledDensity);
		     	
		     	// Example: a fontSize of 16 sets the verse text to 16 sp and the book, chapter and
		     	// verse number to 18 sp. A value of 0 leaves the layout sizes.
		     	if(fontSize>0) {
		     		
		     		bookText.setTextSize((fontSize + 2));
		     		chapterText.setTextSize((fontSize + 2));
		     		verseNumText.setTextSize((fontSize + 2));

		     		verseText.setTextSize(fontSize);
		     	}

		     	// Ir a un versiculo
				result.setOnClickListener(new View.OnClickListener() {
		        	
					// Reads from the tapped row rather than the shared fields, which may belong to
					// a different row.
					public void onClick(View row) {
						
						TextView verseNum = row.findViewById(R.id.ver_num);
						TextView book = row.findViewById(R.id.ver_book);
						TextView chapter = row.findViewById(R.id.ver_chap);
						TextView bookNumber = row.findViewById(R.id.book_id);
						
						String bookName = book.getText().toString();
						// The chapter view holds text such as "3:" from the step above, so the
						// number is extracted from it before parsing.
						int chapterNumber = Integer.parseInt(appHelper.extractNumber(chapter.getText().toString())); // Necesario modificarlo
						int bookId = Integer.parseInt(bookNumber.getText().toString());
						int verse = Integer.parseInt(verseNum.getText().toString());
						
						// Passes the book's chapter count from the database along with the book,
						// chapter and verse, with a final argument of 0.
						appHelper.openVerse(context, bookName, chapterNumber, bookId, verse, database.getChapterCount(bookId), 0);
						
					} 
				});

				// Abrir el menu contextual
				verseMenu.setOnClickListener(new View.OnClickListener() {
		        	
					public void onClick(View v) {
						// Shows the list's context menu for this row. The list, registered below,
						// supplies the AdapterContextMenuInfo that both menu callbacks cast and
						// read.
						openContextMenu(v);
					}
				});
		     	
		     	return result;
			}
		
		};				

		// Aplicar el Adapter
		verseList.setAdapter(adapter);
		// Enables the context menu whose titles are set in onCreateContextMenu.
		registerForContextMenu(verseList);

		// Marks the tapped row as selected and reloads the list through loader 112.
		verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				RelativeLayout selectedRow = view.findViewById(R.id.ver_holder);
				TextView selectedId = selectedRow.findViewById(R.id.ver_id);

				// Seleccionar row
				view.setSelected(true);

				// Resetear loader
				LoaderManager.getInstance(loaderOwner).restartLoader(112, null, CommandmentMessengers.this);

			}
		});
		
	}

	/**
	 * Reads the verse id and list position that showColorPicker saved, then maps the tapped view's
	 * id to one of ten colours. toggleMark returning true animates white to the colour and shows a
	 * snackbar, while false animates the colour back to white.
	 */
	public void onColorSelected(View v) {

		// Falls back to id "1" and position 0 when no values have been stored.
		String ver_id = prefs.getString("ver_id_color", "1"); // Id del versiculo seleccionado
		int ver_position = prefs.getInt("ver_position_color", 0); // Position del versiculo seleccionado

		// The position counts the header, matching info.position from the context menu, so it
		// finds the same row.
		View row = appHelper.getViewByPosition(ver_position, verseList); // Row del versiculo seleccionado

		// Mover color mientras se aplica
		int grayColor = this.getResources().getColor(R.color.nstraightVisited);
		int blueColor = this.getResources().getColor(R.color.gmourningDelivered);
		int greenColor = this.getResources().getColor(R.color.ctrespassThee);
		int skyBlueColor = this.getResources().getColor(R.color.lforestFainteth);
		int oceanColor = this.getResources().getColor(R.color.epeaceWhereunto);
		int pinkColor = this.getResources().getColor(R.color.funleavenedBecause);
		int yellowColor = this.getResources().getColor(R.color.fsufferethFeared);
		int orangeColor = this.getResources().getColor(R.color.cthereinLevites);
		int violetColor = this.getResources().getColor(R.color.aboastedPersia);
		int brownColor = this.getResources().getColor(R.color.jinnocentGallant);

        // A view id outside these cases changes nothing in the database, but the loader is still
        // restarted and the sheet dismissed.
        switch (v.getId()) {
            case R.id.blue:

                // Example: tapping the blue swatch on an unmarked verse stores the blue colour int
                // as its mark. getView then shows that int as the background after the reload.
                if (database.toggleMark(ver_id, blueColor)) {
                    appHelper.animateBackgroundColor(this.context, row, whiteColor, blueColor, 300, 0);

                    appHelper.showSnackbar(this.context, findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(this.context, row, blueColor, whiteColor, 300, 0);
                }
                break;
            case R.id.brown:

                if (database.toggleMark(ver_id, brownColor)) {
                    appHelper.animateBackgroundColor(this.context, row, whiteColor, brownColor, 300, 0);

                    appHelper.showSnackbar(this.context, findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(this.context, row, brownColor, whiteColor, 300, 0);
                }
                break;
            case R.id.pink:

                if (database.toggleMark(ver_id, pinkColor)) {
                    appHelper.animateBackgroundColor(this.context, row, whiteColor, pinkColor, 300, 0);

                    appHelper.showSnackbar(this.context, findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(this.context, row, pinkColor, whiteColor, 300, 0);
                }
                break;
            case R.id.green:

                if (database.toggleMark(ver_id, greenColor)) {
                    appHelper.animateBackgroundColor(this.context, row, whiteColor, greenColor, 300, 0);

                    appHelper.showSnackbar(this.context, findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(this.context, row, greenColor, whiteColor, 300, 0);
                }
                break;
            case R.id.orange:

                if (database.toggleMark(ver_id, orangeColor)) {
                    appHelper.animateBackgroundColor(this.context, row, whiteColor, orangeColor, 300, 0);

                    appHelper.showSnackbar(this.context, findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(this.context, row, orangeColor, whiteColor, 300, 0);
                }
                break;
            case R.id.yellow:

                if (database.toggleMark(ver_id, yellowColor)) {
                    appHelper.animateBackgroundColor(this.context, row, whiteColor, yellowColor, 300, 0);

                    appHelper.showSnackbar(this.context, findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(this.context, row, yellowColor, whiteColor, 300, 0);
                }
                break;
            case R.id.gray:

                if (database.toggleMark(ver_id, grayColor)) {
                    appHelper.animateBackgroundColor(this.context, row, whiteColor, grayColor, 300, 0);

                    appHelper.showSnackbar(this.context, findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(this.context, row, grayColor, whiteColor, 300, 0);
                }
                break;
            case R.id.violet:

                if (database.toggleMark(ver_id, violetColor)) {
                    appHelper.animateBackgroundColor(this.context, row, whiteColor, violetColor, 300, 0);

                    appHelper.showSnackbar(this.context, findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(this.context, row, violetColor, whiteColor, 300, 0);
                }
                break;
            case R.id.marineblue:

                if (database.toggleMark(ver_id, oceanColor)) {
                    appHelper.animateBackgroundColor(this.context, row, whiteColor, oceanColor, 300, 0);

                    appHelper.showSnackbar(this.context, findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(this.context, row, oceanColor, whiteColor, 300, 0);
                }
                break;
            case R.id.skyblue:

                if (database.toggleMark(ver_id, skyBlueColor)) {
                    appHelper.animateBackgroundColor(this.context, row, whiteColor, skyBlueColor, 300, 0);

                    appHelper.showSnackbar(this.context, findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appHelper.animateBackgroundColor(this.context, row, skyBlueColor, whiteColor, 300, 0);
                }
                break;
        }
		
		v.setSelected(true); // Seleccionar color
		
		// Resetear loader
		LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);

		if(colorPickerSheet != null){
			colorPickerSheet.dismiss();
		}
	}

	  @Override
	  public void onBackPressed() {

		  super.onBackPressed();
		  // Slide animation applied after the default back handling.
		  overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	  }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		getMenuInflater().inflate(R.menu.cometh_written, menu);

		MenuItem fav = menu.findItem(R.id.fav);
		MenuItem mark = menu.findItem(R.id.mark);
		MenuItem whats = menu.findItem(R.id.whats);
		MenuItem listen = menu.findItem(R.id.listen);

		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo) menuInfo;
		// Relies on the row's root being a RelativeLayout and on the list supplying the menu info.
		RelativeLayout row = (RelativeLayout) info.targetView;

		TextView vid = row.findViewById(R.id.ver_id);

		String ver_id = String.valueOf(vid.getText());
		
		// The listen entry is hidden on every row of this screen.
		listen.setVisible(false); // Ocultar listen
		
		// The entry that shares to a single app package is shown only when appHelper reports that
		// app as installed, so its handler has a target.
		if(appHelper.isWhatsAppInstalled(context)) {
			whats.setVisible(true);	
		} else {
			whats.setVisible(false);	
		}
		
		// Only favourites get the remove title. Other verses keep the title from the menu
		// resource.
		if(database.isFavorite(ver_id)) {
			fav.setTitle(this.getResources().getText(R.string.fav_del));	
		}
		
		// Relies on getView having set a ColorDrawable background. A white background means
		// unmarked, so the menu offers mark; any other colour offers remove.
		if(((ColorDrawable)row.getBackground()).getColor() == whiteColor) {
			mark.setTitle(this.getResources().getText(R.string.mark));	
		} else {
			mark.setTitle(this.getResources().getText(R.string.mark_del));	
		}		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the acquire call in onCreate.
		database.release();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Info del menu contextual
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Counts the header row. It is passed on unchanged to showColorPicker.
		int select_num = info.position; // Position
		RelativeLayout selectedRow = (RelativeLayout) info.targetView;

		TextView UI_ver_id = selectedRow.findViewById(R.id.ver_id);
		TextView UI_ver_num = selectedRow.findViewById(R.id.ver_num);
		TextView UI_ver_text = selectedRow.findViewById(R.id.ver_texto);
		TextView UI_ver_chapter = selectedRow.findViewById(R.id.ver_chap);
		TextView UI_ver_book = selectedRow.findViewById(R.id.ver_book);
		TextView UI_ver_mark = selectedRow.findViewById(R.id.ver_mark);

		String ver_id = String.valueOf(UI_ver_id.getText());
		String ver_num = String.valueOf(UI_ver_num.getText());
		String ver_chapter = String.valueOf(UI_ver_chapter.getText());
		String ver_text = String.valueOf(UI_ver_text.getText());
		String ver_book = String.valueOf(UI_ver_book.getText());
		String ver_color = String.valueOf(UI_ver_mark.getText());

		// Built from the displayed values. Example: book "Genesis", chapter "1:" and number "1"
		// give "✝ Genesis 1:1", then the quoted verse, the app title and a store address made from
		// the package name.
		String text = "✝ " + ver_book + " " + ver_chapter + ver_num + "\n\n\"" + ver_text + "\"\n\n" + this.getResources().getString(R.string.title) + "\n\n" + "https://play.google.com/store/apps/details?id=" + this.getPackageName();

		switch (item.getItemId()) {

		case R.id.share:

			Intent send = new Intent();
			send.setAction(Intent.ACTION_SEND);
			send.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.share_text));
			send.putExtra(Intent.EXTRA_TEXT, text);
			send.setType("text/plain");
			startActivity(Intent.createChooser(send, this.getResources().getString(R.string.share)));

			return true;

		case R.id.whats:

			Intent whatsIntent = new Intent(); // Share in Whatsapp
			whatsIntent.setAction(Intent.ACTION_SEND);
			// Restricts the send intent to one package. The menu item is visible only when that
			// app is installed.
			whatsIntent.setPackage("com.whatsapp");
			whatsIntent.putExtra(Intent.EXTRA_TEXT, text);
			whatsIntent.setType("text/plain");
			startActivity(whatsIntent);

			return true;
			
		case R.id.copy:

			// The legacy text clipboard service; setText stores the plain share text.
			ClipboardManager clipboard = (ClipboardManager)
					getSystemService(CLIPBOARD_SERVICE);
			if (clipboard != null) {
				clipboard.setText(text);
				appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.copy_ok)), "SHORT");
			}

			return true;

		case R.id.fav:

			// True means the verse is now a favourite, false means it was removed. The snackbar
			// text follows that result.
			if(database.toggleFavorite(ver_id)) {
				appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.fav_ok)), "SHORT");
			} else {
				appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.fav_ok_del)), "SHORT");
			}

			LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
				
			return true;
			
		case R.id.mark:

			// Captured before clearing so the animation starts from the row's current colour.
			int colorActual = ((ColorDrawable)selectedRow.getBackground()).getColor();
			 
			// ver_color is the raw stored mark, since getView never rewrites the ver_mark view.
			// "0" opens the picker, and any other value clears the mark by passing 0.
			if(ver_color.equals("0")) {
				showColorPicker(ver_id, select_num);
			} else {
				database.toggleMark(ver_id, 0);
				appHelper.animateBackgroundColor(this.context, selectedRow, colorActual, whiteColor, 300, 0);

				appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.mark_ok_del)), "SHORT");
			}

			// Also runs while the picker is open. onColorSelected restarts the loader again once a
			// colour is chosen.
			LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);

			return true;

		// Dialogo editar nota
		case R.id.note:

			// The displayed id is parsed to an int, so it must hold a plain number.
			noteManager.show(Integer.parseInt(ver_id));
			
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// Finishes on the up button and still lets the superclass handle the item.
			case android.R.id.home:
				finish();
				break;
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

		// Clears the "ExtraData" preference each time this screen returns to the foreground.
		prefs.edit().putString("ExtraData", "").apply(); // Reset Extra Data
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Saves the verse id and list position to preferences before showing the sheet, because
	 * onColorSelected reads them from there rather than taking them as arguments.
	 */
	public void showColorPicker(String ver_id, int ver_position) {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("ver_id_color", ver_id); // Pasar el ID del versiculo
		editor.putInt("ver_position_color", ver_position); // Pasar position del versiculo
		editor.apply();

		View sheetView = getLayoutInflater().inflate(R.layout.shall_fountains, null);
		// The new sheet replaces the previous reference, so only the latest one is dismissed
		// later.
		colorPickerSheet = new BottomSheetDialog(this);
		colorPickerSheet.setContentView(sheetView);
		colorPickerSheet.show();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The overlay is only hidden, not removed, so its views stay in the hierarchy.
        loadingLayout.setVisibility(View.INVISIBLE); // Ocultar loading
        
		// swapCursor hands the new cursor to the adapter without closing the old one, which stays
		// owned by the loader.
		adapter.swapCursor(data);

		// An empty result leaves the list showing only the header and shows a long snackbar.
		if(data.getCount()==0) {

            appHelper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(this.getResources().getText(R.string.notes_empty)), "LONG");
		}
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri CONTENT_URI = ShowedBrethren.CONTENT_URI;
		
		// A null projection, selection and sort order load all columns in the provider's default
		// order. The adapter's projection columns must be among them.
		return new CursorLoader(this, CONTENT_URI, null, null, null, null); 
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor reference when the loader's data is no longer valid.
		adapter.swapCursor(null);
	}

}
