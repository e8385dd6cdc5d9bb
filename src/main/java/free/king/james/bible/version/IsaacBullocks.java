/*
 * Drives the home screen that lists books in a grid split into three tabs (all, old, new), each
 * tab mapping to a content URI that feeds a single CursorLoader. onCreate reads stored counters
 * and flags from the helper's preferences and writes permission states into the default
 * preferences. It runs launch-only work when the Ref extra names Splash or IntroActivity, then
 * wires up the tabs, grid clicks and swipes. Each tab switch stores the tab name, sets
 * currentTabUri through selectTab and restarts loader 112, so onCreateLoader always builds its
 * query from the URI that selectTab last set. onResume consumes the ExtraData preference to open
 * another screen, and the back key shows an exit dialog that either shows an ad or closes the
 * whole task.
 */
package free.king.james.bible.version;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import pub.devrel.easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Home activity that serves as its own loader callbacks, so loader 112 delivers book cursors
 * straight into booksAdapter.
 */
public class IsaacBullocks extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Static, so every instance shares one value. onCreate sets it from a string resource, and
     * selectTab uses it as the boundary between the old and new tabs.
     */
    public static int lastOldTestamentBook;
    private AppCompatActivity activity;
    private Context context;
    private GridView booksList;
    private TextView selectedBookIdView;
    private TextView selectedBookNameView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Book id read from prefs in onCreate. Grid clicks write the new id to prefs but not to this
     * field, so tab scrolling uses the value loaded at creation until the activity is rebuilt.
     */
    int lastBook;
    int themeMode;
    /**
     * Stays 0 until the launch path schedules the notification alarm and stores isAlarm=1, after
     * which later launches skip scheduling.
     */
    int alarmSet;
    /**
     * Read from the exits key with the exit_inter resource as fallback. The exit dialog considers
     * an ad only when this is above 0.
     */
    int exitCounter;
    /**
     * Dialog returned by the delayed loadPendingDialog call. It may stay null, and onDestroy
     * dismisses it only when it has been set.
     */
    private Dialog pendingDialog;
    private TextView toolbarTitle;
    private TextView allBooksTab;
    private TextView oldBooksTab;
    private TextView newBooksTab;
    /**
     * Compared by reference in clickNavButton against the three ShowedBrethren constants, so it
     * must hold one of those exact objects. selectTab is the only place that assigns it.
     */
    private Uri currentTabUri;
    /**
     * onCreate replaces a missing or empty Ref extra with this default, so the later equals checks
     * never run on null.
     */
    private String referrer = "nulo";
    /**
     * Screen name read from prefs in onCreate. onResume consumes it and clears it both here and in
     * prefs.
     */
    private String extraData;
    private boolean purchased;
    int runCount;
    /**
     * Kept in a field so onPause and onDestroy can cancel the delayed pending-dialog task.
     */
    private Runnable loadDelayTask;

    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppHelper appHelper = AppHelper.INSTANCE;
    private VerseCursorAdapter booksAdapter;
    /**
     * Parallel to viewIds by index: _id is bound to the lseparateSwearing view and nombre to
     * libro_name. The grid click parses that id text back to an int.
     */
    private final String[] columns = {"_id", "nombre"};
    private final int[] viewIds = {R.id.lseparateSwearing, R.id.libro_name};
    /**
     * Built with Handler's no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity.
     */
    private final WeakActivityHandler handler = new WeakActivityHandler(this);

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        // Runs BaseActivity setup first, so the layout and the helper calls below come after it.
        super.onCreate(savedInstanceState);
        // Actualizar UI con el estado
        this.setContentView(R.layout.greatest_neither);
        context = this;
        activity = this;

        // Activar Immersive Mode
        appHelper.enableImmersiveMode(this, getWindow());

        // Controles del Top Nav
        allBooksTab = findViewById(R.id.allBooks);
        oldBooksTab = findViewById(R.id.oldBooks);
        newBooksTab = findViewById(R.id.newBooks);

        // Parsed with Integer.parseInt, so a non-numeric resource throws here. A value below 30
        // hides the whole tab row.
        lastOldTestamentBook = Integer.parseInt(context.getString(R.string.last_nt_book));
        LinearLayout menu = findViewById(R.id.topMenu);
        if (lastOldTestamentBook < 30) menu.setVisibility(View.GONE);

// Actualizar las Prefs
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Two stores are used. The helper's preferences hold the counters, tab, theme and
        // ExtraData, while defaultPrefs hold the notification time and permission flags.
        prefs = appHelper.getPreferences(context);
        lastBook = prefs.getInt("lastBook", 0);

// Actualizar el tab viewed
        String lastActiveTab = prefs.getString("lastTab", "allBooks");

// Contar ejecuciones
        runCount = prefs.getInt("numRun", 0);
        // Non-zero once the notification alarm has been scheduled.
        alarmSet = prefs.getInt("isAlarm", 0);

// Tema
        themeMode = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);

// Notificaciones
        String alarmTime = defaultPrefs.getString("verTime", appHelper.getDefaultVerseTime());

// Exits
        exitCounter = prefs.getInt("exits", Integer.parseInt(getString(R.string.exit_inter)));

// Compra
        purchased = prefs.getBoolean("isPurchased", false);

// ExtraData
        extraData = prefs.getString("ExtraData", "");

// Verificar permisos

        boolean coarsePermission = EasyPermissions.hasPermissions(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        // Each flag is rewritten on every creation, so these prefs mirror the current grant state.
        // The overlay flag stays false below API 23, where canDrawOverlays does not exist.
        boolean phoneStatePermission = EasyPermissions.hasPermissions(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        boolean overlayPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            overlayPermission = Settings.canDrawOverlays(context);

// Actualizar las Prefs con el estado de los permisos
        defaultPrefs.edit().putBoolean("pref_perm_location", coarsePermission).apply();
        defaultPrefs.edit().putBoolean("pref_perm_state", phoneStatePermission).apply();
        defaultPrefs.edit().putBoolean("pref_perm_overlay", overlayPermission).apply();

        // With readAgain false, this fills in defaults from R.xml.pref only the first time and
        // leaves user-set values alone. Note that alarmTime was read above, so on a first run it
        // came from getDefaultVerseTime.
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);

        // A single editor is shared by the listeners below, and each use is followed by apply.
        prefsEditor = prefs.edit();

        // Actualizar los Iconos Tema
        AppCompatDelegate.setDefaultNightMode(themeMode);

        Intent fromIntent = getIntent();
        Bundle extras = fromIntent.getExtras();
        // getString returns null when Ref is absent, and the next line replaces that null.
        if (extras != null && !extras.isEmpty()) {
            referrer = extras.getString("Ref");
        }
        if (referrer == null || referrer.isEmpty()) referrer = "nulo";

        if (analytics != null) {
            analytics.logScreenView(this, "Home");
		}

        // Launch-only work runs only when Ref names one of these two screens.
        if (referrer.equals("Splash") || referrer.equals("IntroActivity")) {

            appHelper.trackLaunch(context, analytics, "tool");

            // Pre-increment: a stored 2 becomes 3 both in last and in prefs, so the first counted
            // launch is 1.
            int last = ++runCount;
            prefs.edit().putInt("numRun", runCount).apply();

			// Codigo tiempo alarma
            if (alarmSet == 0) {

                if (getResources().getString(R.string.notification).equals("1")) {

					// alarmTime must have the form H:M, with index 0 as the hour and index 1 as
					// the minute. A missing colon or non-numeric part throws. Re-joining drops
					// leading zeros, so 08:05 is passed on as 8:5.
					String[] timeParts = alarmTime.split(":");
					int minute = Integer.parseInt(timeParts[1]);
					int hour = Integer.parseInt(timeParts[0]);

                    // Establecer tiempo de Notificaciones
                    appHelper.scheduleAlarm(1, hour + ":" + minute, context, "day", "SleepethBecause", 1, "verTime");

                    // Marks the alarm as scheduled so later launches skip this block. If the
                    // notification resource is not 1, the flag stays 0 and the check repeats on
                    // each launch.
                    prefs.edit().putInt("isAlarm", 1).apply();
                    
            	}
            	
            }

            // The promotion runs only on these exact run counts and only while online. For
            // example, the 3rd and 5th launches qualify but the 4th does not, and nothing runs
            // after the 38th.
            if ((last == 3) || (last == 5) || (last == 7) || (last == 9) || (last == 12) || (last == 15) || (last == 18) || (last == 22) || (last == 27) || (last == 33) || (last == 38)) {

                if (appHelper.isConnected(context)) {

                    if (referrer != null) {
                        if (analytics != null) {
                            appHelper.showPromotion(analytics, context, this);
                        }
                    }
                }
            }
        }

        // The custom view replaces the default title. toolbarTitle is assigned only inside this
        // branch, and the title click listener further down uses it.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            View customView = LayoutInflater.from(this).inflate(R.layout.commanded_countries, null);
            toolbarTitle = customView.findViewById(R.id.toolbar_title);

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setElevation(0);

            toolbarTitle.setText(getResources().getString(R.string.title));
        }

        // The grid must be found before selectTab below posts a scroll on it. selectTab must also
        // run before initLoader, so that onCreateLoader reads a currentTabUri that is already set.
        booksList = findViewById(R.id.librosList);

        // Controles aparte de Todos los Libros
        booksList.setTextFilterEnabled(true);

        // Preferir el último tab visto.
        selectTab(lastActiveTab);

        // Preparar el loader. Ya sea por reconexión o un nuevo loader
        LoaderManager loader = LoaderManager.getInstance(activity);
        //if loader with specified id already exists it will be re-used
        //this is useful when you have more than one loader in your
        //activity
        loader.initLoader(112, null, this);

        // Starts with no cursor until onLoadFinished swaps one in. getView lets the base class
        // bind the row, then rewrites the name with appHelper.decode using the key from
        // getDecodeKey. Because of this, the grid click reads the rewritten text rather than the
        // raw column value.
        booksAdapter = new VerseCursorAdapter(this, R.layout.israel_pharaoh, null, columns, viewIds, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView nameView = view.findViewById(R.id.libro_name);
                String str = nameView.getText().toString();
                str = appHelper.decode(str, appHelper.getDecodeKey(context));
                nameView.setText(str);

                return view;
            }
        };
        booksList.setAdapter(booksAdapter);

        // Each tab listener animates the grid, stores the tab name, calls selectTab to set
        // currentTabUri and restarts loader 112. A restart is needed because initLoader would
        // reuse the loader created for the previous URI.
        allBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.animateList(booksList, 1000);

                // Update the stored value
                prefsEditor.putString("lastTab", "allBooks").apply();

                // Obtener de nuevo el cursor

                selectTab("allBooks");
                LoaderManager loader = LoaderManager.getInstance(activity);
                loader.restartLoader(112, null, IsaacBullocks.this);
            }
        });

        oldBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.animateList(booksList, 1000);

                // Update the stored value
                prefsEditor.putString("lastTab", "oldBooks").apply();

                // Obtener de nuevo el cursor
                selectTab("oldBooks");
                LoaderManager loader = LoaderManager.getInstance(activity);
                loader.restartLoader(112, null, IsaacBullocks.this);
            }
        });

        newBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appHelper.animateList(booksList, 1000);

                // Update the stored value
                prefsEditor.putString("lastTab", "newBooks").apply();

                // Get the cursor again
                selectTab("newBooks");
                LoaderManager loader = LoaderManager.getInstance(activity);
                loader.restartLoader(112, null, IsaacBullocks.this);
            }
        });

        // The id view's text must parse as an int. The book id is saved as lastBook in prefs, then
        // passed along with the shown name to ChaptersActivity.
        booksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedBookIdView = view.findViewById(R.id.lseparateSwearing);
                int book = Integer.parseInt(selectedBookIdView.getText().toString());
                selectedBookNameView = view.findViewById(R.id.libro_name);
                String name = selectedBookNameView.getText().toString();
                prefsEditor.putInt("lastBook", book);
                prefsEditor.apply();
                view.setSelected(true);
                Intent chaptersIntent = new Intent(IsaacBullocks.this, ChaptersActivity.class);
                chaptersIntent.putExtra("Book", book);
                chaptersIntent.putExtra("BookName", name);
                startActivity(chaptersIntent);

            }
        });

        // Title taps log an event and show the promotion, but only when the analytics instance is
        // non-null.
        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (analytics != null) {
                    analytics.logEvent(context, "Home title", "Click", "Play");
					appHelper.showPromotion(analytics, context, IsaacBullocks.this);
                }

            }
        });

        // A left swipe moves next and a right swipe moves previous through the cycle all, old,
        // new, all. Both go through performClick, so the tab listeners' saving and reloading run
        // unchanged.
        booksList.setOnTouchListener(new SwipeTouchListener(IsaacBullocks.this) {

            @Override
            public void onSwipeLeft() {
                clickNavButton("next");
            }

            @Override
            public void onSwipeRight() {

                clickNavButton("prev");
            }
        });

        // Fires after 7000 ms unless onPause or onDestroy removes it first. Nothing reposts it, so
        // it runs only if the activity stays in the foreground that long after creation.
        handler.postDelayed(loadDelayTask = new Runnable() {
            public void run() {
                pendingDialog = appHelper.loadPendingDialog(context);
            }
        }, 7000);
    }

    private static class WeakActivityHandler extends Handler {
        public WeakActivityHandler(IsaacBullocks activity) { new WeakReference<>(activity); }
    }

    /**
     * Hides store and video unless isFeatureEnabled allows them. While night mode is on, the night
     * item is retitled to menu_day, so its label names the mode it would switch to.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.elders_thereof, menu);

        // Controles al Menú

        MenuItem nightItem = menu.findItem(R.id.menu_night);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem video = menu.findItem(R.id.menu_video);

        if(!appHelper.isFeatureEnabled(context, "str")) store.setVisible(false);
        if(!appHelper.isFeatureEnabled(context, "vid")) video.setVisible(false);

        // In night mode the item offers switching back to day.
        if(themeMode == AppCompatDelegate.MODE_NIGHT_YES)
        {
            nightItem.setTitle(getResources().getString(R.string.menu_day));
        }

        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Manejar los eventos de los botones del menú
        Intent intent;
        // Every branch returns true, including unknown ids, so no item is passed on to the
        // superclass.
        switch (item.getItemId()) {

            case R.id.menu_night:

                if (analytics != null) {
                    analytics.logEvent(context, "Home menu", "Click", "Night");
                }

                // Activar o desactivar Tema
                if (themeMode != AppCompatDelegate.MODE_NIGHT_NO) {
                    // Actualizar los Iconos Tema
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

                    themeMode = AppCompatDelegate.MODE_NIGHT_NO;

                    // Update the stored value
                    prefs.edit().putInt("modType", themeMode).apply();
                    recreate();
                } else {

                    // Actualizar los Iconos Tema
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

                    themeMode = AppCompatDelegate.MODE_NIGHT_YES;

                    // Actualizar las Prefs
                    prefs.edit().putInt("modType", themeMode).apply();
                    recreate();
                }
                return true;
            case R.id.menu_fav:
                if (analytics != null) {
                    analytics.logEvent(context, "Home menu", "Click", "Favorites");
                }
                intent = new Intent(this, FavoritesActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_high:
                if (analytics != null) {
                    analytics.logEvent(context, "Home menu", "Click", "Marked");
                }
                intent = new Intent(this, HighlightedActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_notes:
                if (analytics != null) {
                    analytics.logEvent(context, "Home menu", "Click", "Notes");
                }
                intent = new Intent(this, CommandmentMessengers.class);
                startActivity(intent);
                return true;
            case R.id.menu_share:
                if (analytics != null) {
                    analytics.logEvent(context, "Home menu", "Click", "Share app");
                }
                // Shares plain text whose body ends with a store address built from this package
                // name, shown through a chooser.
                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_title));
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_body) + "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.menu_share)));
                return true;
            case R.id.menu_settings:
                if (analytics != null) {
                    analytics.logEvent(context, "Home menu", "Click", "Settings");
                }
                intent = new Intent(this, ChariotContemptible.class);
                startActivity(intent);
                return true;
            case R.id.menu_feedback:
                if (analytics != null) {
                    analytics.logEvent(context, "Home menu", "Click", "Feedback");
                }
                // The message/rfc822 type limits the chooser to mail apps. The subject includes
                // the package name.
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.email)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_title) + ": " + getPackageName());
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.feedback_client)));
                return true;
            case R.id.menu_more:
                if (analytics != null) {
                    analytics.logEvent(context, "Home menu", "Click", "More apps");
                }
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getResources().getString(R.string.exit_url)));
                startActivity(intent);
                return true;
            case R.id.menu_ads:
                if (analytics != null) {
                    analytics.logEvent(context, "Home menu", "Click", "Remove ads");
                }
                // Opens the purchase screen only when both the product and merchant ids are
                // non-empty; otherwise the click only logs.
                if (!getResources().getString(R.string.product_id).equals("") && !getResources().getString(R.string.merchant_id).equals("")) {
                    intent = new Intent(this, GideonPriest.class);
                    startActivity(intent);
                }
                return true;
            case R.id.menu_rateus:
                if (analytics != null) {
                    analytics.logEvent(context, "Home menu", "Click", "Rate Us");
                }

                // Rating is handed entirely to the helper.
                appHelper.rateApp(context);

                return true;
            case R.id.menu_store:
                if (analytics != null) {
                    analytics.logEvent(context, "Home menu", "Click", "Store");
                }

                // The str and vid keys match the ones onCreateOptionsMenu checks, so these items
                // are reachable only when that check passed.
                appHelper.openFeature(context, "str");

                return true;
            case R.id.menu_video:
                if (analytics != null) {
                    analytics.logEvent(context, "Home menu", "Click", "Video");
                }

                appHelper.openFeature(context, "vid");

                return true;
            default:
                return true;
        }

    }

    /**
     * Replaces the default back behaviour: back never finishes the activity directly, it only
     * shows the three-button dialog.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onBackPressed() {

        // Construir el cuadro de diálogo
        final Dialog dialog = new Dialog(IsaacBullocks.this, R.style.popupRationaleStyle);
        // Must be requested before setContentView, or the window feature cannot be changed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Eliminar el título por defecto
        dialog.setCancelable(true); // Use this if you want your user to be able to close it
        // Configurar el cuadro de diálogo con el layout personalizado
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.healing_against, null);
        Button yesButton = linearLayout.findViewById(R.id.yes);
        Button moreButton = linearLayout.findViewById(R.id.more);
        Button noButton = linearLayout.findViewById(R.id.no);
        dialog.setContentView(linearLayout);

        // Show the alert
        dialog.show();

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // An ad is shown only when exitCounter is above 0, the device is online, the app
                // is not purchased and the session count is above 1, and that branch does not
                // finish here. Every other path clears the running flag, and finishAffinity closes
                // every activity in the task.
                if (exitCounter > 0)
                {
                    if(appHelper.isConnected(context)) {
                        if (!purchased && ((CaptivityNebuchadnezzar) getApplication()).getSessionCount() > 1) {
                            appHelper.showExitAd(exitCounter, context);
                        } else
                        {
                            appHelper.setAppRunning(getApplicationContext(), false);
                            finishAffinity();
                        }
                    } else {
                        appHelper.setAppRunning(getApplicationContext(), false);
                        finishAffinity();
                    }
                } else
                {
                    appHelper.setAppRunning(getApplicationContext(), false);
				    finishAffinity();
                }
            }
        });
        // Opens the exit_url page and then closes the task the same way the yes button does.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (analytics != null) {
                    analytics.logEvent(context, "Exit menu", "Button", "More");
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.exit_url)));
                startActivity(intent);

                appHelper.setAppRunning(getApplicationContext(), false);
                finishAffinity();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Clears ExtraData both in memory and in the BiblePreferences file, and dismisses the pending
     * dialog so it is not left attached to a destroyed window.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        // Desactivar Immersive Mode
        appHelper.setImmersiveMode(false, this);

        extraData = null;

        if(pendingDialog != null) pendingDialog.dismiss();

        // Also runs here in case the activity is destroyed without passing through onPause.
        handler.removeCallbacks(loadDelayTask); // Remove pending task

        getApplicationContext().getSharedPreferences("BiblePreferences", MODE_MULTI_PROCESS).edit().putString("ExtraData", "").apply();

    }

    /**
     * Cancels the delayed dialog task so it cannot run while the activity is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        handler.removeCallbacks(loadDelayTask); // Remove pending task if not already run
    }

    /**
     * The finish call only schedules closing, and the method continues. This means the ExtraData
     * jump below can still start an activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (appHelper.shouldFinish(this))finish();

        // ExtraData names a screen to jump to on resume. Values not listed leave screen at -1,
        // intent stays null, and the method returns without clearing the value.
        if ((extraData != null) && !extraData.equals("")) {

            int screen = -1;
            Intent intent = null;
            switch (extraData) {
                case "Favorites":
                    screen = 0;
                    break;
                case "Notes":
                    screen = 1;
                    break;
                case "Daily":
                    screen = 2;
                    break;
                case "Random":
                    screen = 3;
                    break;
                case "Settings":
                    screen = 4;
                    break;
            }
            // Daily and Random both open ShallThing, but only Daily (2) gets the verse extras
            // below.
            switch (screen) {
                case 0:
                    intent = new Intent(context, FavoritesActivity.class);
                    break;
                case 1:
                    intent = new Intent(context, CommandmentMessengers.class);
                    break;
                case 2:
                    intent = new Intent(context, ShallThing.class);
                    break;
                case 3:
                    intent = new Intent(context, ShallThing.class);
                    break;
                case 4:
                    intent = new Intent(context, ChariotContemptible.class);
                    break;
            }

            if (intent == null) {
                return;
            }

            if (screen == 2) {
                // A non-empty result must hold at least eight entries: count, text, book id, name,
                // verse, chapter, version and background. Indexes 0, 2, 4, 5, 6 and 7 must parse
                // as ints. An empty list opens ShallThing without extras.
                ArrayList<String> data = appHelper.getDailyVerse(context);
                int chapQuant = 0, book = 0, number_c = 0, number_v = 0, back = 0;
                String text;
                String book_name;
                if (data.size() > 0) {
                    chapQuant = Integer.parseInt(data.get(0));
                    text = data.get(1);
                    book = Integer.parseInt(data.get(2));
                    book_name = data.get(3);
                    number_v = Integer.parseInt(data.get(4));
                    number_c = Integer.parseInt(data.get(5));
                    int version = Integer.parseInt(data.get(6));
                    back = Integer.parseInt(data.get(7));

                    intent.putExtra("ChapQuant", chapQuant);
                    intent.putExtra("v_text", text);
                    intent.putExtra("b_name", book_name);
                    intent.putExtra("v_number", number_v);
                    intent.putExtra("c_number", number_c);
                    intent.putExtra("b_id", book);
                    intent.putExtra("imgBg", back);
                    intent.putExtra("from", "daily");
                }
            }
            // Cleared before starting, so returning to this screen does not reopen the same
            // target.
            extraData = null;
            prefs.edit().putString("ExtraData", "").apply();
            // Adds NEW_TASK to the target intent before starting it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Repeats the finish check on every start.
     */
    @Override
    public void onStart() {

        super.onStart();

        if (appHelper.shouldFinish(this)) finish();
    }

    /**
     * Ignores id and args. The null projection, selection and sort load every column and row of
     * the current tab URI in the provider's order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Crear un CursorLoader para la URI del tab actual
        Uri baseUri = currentTabUri;

        String select = null;

        return new CursorLoader(activity, baseUri, null,
                select, null, null);
    }

    /**
     * Skips a closed cursor. swapCursor hands back the previous cursor instead of closing it,
     * leaving its closing to the loader.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Swap the new cursor in.  (The framework will take care of closing the old cursor once we return.)
        if (!data.isClosed()) booksAdapter.swapCursor(data);

    }

    /**
     * Drops the adapter's cursor so the grid stops reading one that is about to close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        booksAdapter.swapCursor(null);

    }

    /**
     * Posts the scroll 200 ms later, after the selectTab or click that called it. The position is
     * 1-based: 5 selects and checks item 4 and smooth-scrolls item 2 to the top over 120 ms. A
     * position of 0 skips the selection and passes -3 to the scroll.
     */
    public void scrollGridToPosition(final GridView gridView, final int position) {
        gridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (position > 0) {
                    gridView.setSelection(position - 1);
                    gridView.setItemChecked(position - 1, true);
                }
                gridView.smoothScrollToPositionFromTop(position - 3, 0, 120);
            }
        }, 200);
    }

    /**
     * An unknown direction, or a currentTabUri other than the three constants, does nothing.
     * Otherwise a click is simulated so the tab listener does the work.
     */
    public void clickNavButton(String direction) {
        switch (direction) {
            case "prev":

                if (currentTabUri == ShowedBrethren.ALL_BOOKS_URI) {

                    newBooksTab.performClick();

                } else if (currentTabUri == ShowedBrethren.OLD_BOOKS_URI) {

                    allBooksTab.performClick();

                } else if (currentTabUri == ShowedBrethren.NEW_BOOKS_URI) {

                    oldBooksTab.performClick();

                } else {
                    return;
                }
                break;
            case "next":

                if (currentTabUri == ShowedBrethren.ALL_BOOKS_URI) {

                    oldBooksTab.performClick();

                } else if (currentTabUri == ShowedBrethren.OLD_BOOKS_URI) {

                    newBooksTab.performClick();

                } else if (currentTabUri == ShowedBrethren.NEW_BOOKS_URI) {

                    allBooksTab.performClick();

                } else {
                    return;
                }
                break;
        }
    }


    /**
     * Highlights one tab in yellow, sets currentTabUri, and scrolls toward lastBook converted to
     * that tab's own numbering. An unknown name changes nothing, leaving currentTabUri as it was.
     */
    public void selectTab(String activeTab) {

        switch (activeTab) {
            case "allBooks":
                allBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                oldBooksTab.setBackgroundResource(0);
                newBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                oldBooksTab.setTextColor(Color.WHITE);
                newBooksTab.setTextColor(Color.WHITE);
                currentTabUri = ShowedBrethren.ALL_BOOKS_URI;
                scrollGridToPosition(booksList, lastBook);
                break;
            case "oldBooks":
                oldBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                allBooksTab.setBackgroundResource(0);
                newBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(Color.WHITE);
                oldBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                newBooksTab.setTextColor(Color.WHITE);
                currentTabUri = ShowedBrethren.OLD_BOOKS_URI;
                // The old tab keeps the global number. A book past the boundary falls back to 0,
                // which skips the selection.
                if (lastBook <= lastOldTestamentBook) {
                    scrollGridToPosition(booksList, lastBook);
                } else {
                    scrollGridToPosition(booksList, 0);
                }
                break;

            case "newBooks":
                newBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                allBooksTab.setBackgroundResource(0);
                oldBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(Color.WHITE);
                newBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                oldBooksTab.setTextColor(Color.WHITE);
                currentTabUri = ShowedBrethren.NEW_BOOKS_URI;
                // New-tab positions restart after the boundary. With a boundary of 10, lastBook 14
                // scrolls to position 4, while lastBook equal to the boundary gives 0.
                if (lastBook >= lastOldTestamentBook) {
                    scrollGridToPosition(booksList, lastBook - lastOldTestamentBook);
                } else {
                    scrollGridToPosition(booksList, 0);
                }
                break;
        }

    }

}
