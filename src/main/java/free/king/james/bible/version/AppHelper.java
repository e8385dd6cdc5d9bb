package free.king.james.bible.version;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import pub.devrel.easypermissions.PermissionRequest;

/**
 * Single enum instance with the helpers the screens share: preferences, text, views, actions,
 * the daily verse alarm and the ad / analytics switches.
 */
public enum AppHelper {
    /**
     * The single enum constant is the shared instance, so its fields (random source, screen set,
     * running flag) last as long as the process.
     */
    INSTANCE;

    private static final String PACKAGE = "free.king.james.bible.version";
    /**
     * Must equal the authority the FileProvider is declared with, or getUriForFile throws.
     */
    private static final String FILE_PROVIDER = PACKAGE + ".fileprovider";
    /**
     * The request code the fragment gets back in onActivityResult after the overlay settings
     * screen.
     */
    private static final int OVERLAY_REQUEST = 5469;
    /**
     * Written under "ShorcutInstalled" when a pin request is accepted by the launcher.
     */
    private static final int SHORTCUT_VERSION = 1;
    /**
     * getBackgroundIndex picks 0..length-1, and getBackgroundDrawable wraps any index into range,
     * so resizing the array never throws on an older index.
     */
    private static final int[] BACKGROUNDS = {
            R.drawable.bg_0, R.drawable.bg_1, R.drawable.bg_2, R.drawable.bg_3, R.drawable.bg_4
    };

    /**
     * The vendor screens where the user lets the app start by itself. Callers open the first one
     * that resolves.
     */
    public final Intent[] autostartIntents = {
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
            new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"))
    };

    private final Random random = new Random();
    // Activities seen while the app was running. After an exit, these are the ones that finish.
    private final Set<Activity> runningActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private boolean appRunning = true;

    // Preferences and text ---------------------------------------------------------------------

    public SharedPreferences getPreferences(Context context) {
        // The same file name CaptivityNebuchadnezzar opens directly; the two must stay equal.
        return context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    public String getDecodeKey(Context context) {
        return getPreferences(context).getString("decodeKey", "");
    }

    /**
     * The texts ship plain, so there is nothing to decode: the text comes back unchanged.
     */
    public String decode(String text, String key) {
        return text;
    }

    /**
     * "2024-01-05 10:30:00" becomes the medium date of the device locale, e.g. "Jan 5, 2024". A
     * value that does not parse is returned as it is.
     */
    public String formatDate(String date) {
        if (date == null) return "";
        try {
            // Parsed with Locale.US so the fixed pattern reads the same on every device; only the
            // output follows the device locale.
            Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Keeps only the digits, so the chapter label "3:" gives "3".
     */
    public String extractNumber(String text) {
        // Text without digits gives ""; several numbers are joined, so "3:16" gives "316". A null
        // text throws.
        return text.replaceAll("[^0-9]", "");
    }

    public String getRegionName(String code) {
        // Empty language plus the country code, so the name comes in the device locale, e.g. "DE"
        // gives "Germany" on an English device.
        return new Locale("", code).getDisplayCountry();
    }

    /**
     * The text the list screens share: "✝ Book C:V", the quoted verse, the app title and the store
     * link. The Facebook text leaves out the link, because the Facebook share carries it as its
     * content URL.
     */
    public String buildShareText(Context context, String target, String book, String chapter, String verse, String text) {
        // Book "John", chapter "3", verse "16" starts the text with "✝ John 3:16", then the quoted
        // verse and the title.
        String share = "\u271D " + book + " " + chapter + ":" + verse + "\n\n\"" + text + "\"\n\n"
                + context.getResources().getString(R.string.title);
        // A null target counts as non-Facebook and gets the link.
        if (!"FB".equals(target)) {
            share += "\n\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName();
        }
        return share;
    }

    /**
     * Colours every occurrence of part within text.
     */
    public Spannable highlightText(String text, String part, int color) {
        SpannableString spannable = new SpannableString(text);
        // A null or empty part returns the text uncoloured; an empty part would otherwise match at
        // the same index forever.
        if (part != null && !part.isEmpty()) {
            int start = text.indexOf(part);
            while (start >= 0) {
                spannable.setSpan(new ForegroundColorSpan(color), start, start + part.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after each match, so matches never overlap and are
                // case-sensitive: "aa" in "aaa" is coloured once.
                start = text.indexOf(part, start + part.length());
            }
        }
        return spannable;
    }

    public String getDefaultVerseTime() {
        // The same "H:M" form that scheduleAlarm splits on the colon.
        return "8:00";
    }

    // Views ------------------------------------------------------------------------------------

    public int dpToPx(Context context, int dp) {
        // Density 2.0: 16 dp gives 32 px, rounded to the nearest pixel.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDp(Context context, int px) {
        // Density 3.0: 100 px gives 33 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public void showSnackbar(Context context, View view, String text, String duration) {
        // Any duration other than "LONG", null included, shows a short snackbar.
        Snackbar.make(view, text, "LONG".equals(duration) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Fades the row's background colour from one colour to the other. The background stays a
     * ColorDrawable, which the screens read back.
     */
    public void animateBackgroundColor(Context context, View view, int fromColor, int toColor, int duration, int daily) {
        if (view == null) return;
        // ofArgb blends each channel; a plain int animation would pass through unrelated colours.
        // A null view does nothing.
        ObjectAnimator animator = ObjectAnimator.ofArgb(view, "backgroundColor", fromColor, toColor);
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * The row at a list position. A row outside the visible range is built by the adapter.
     */
    public View getViewByPosition(int position, ListView list) {
        int first = list.getFirstVisiblePosition();
        int last = first + list.getChildCount() - 1;
        if (position < first || position > last) {
            // An off-screen row is a fresh view from the adapter that is not on screen; changes to
            // it are not visible.
            return list.getAdapter().getView(position, null, list);
        }
        // Visible rows are children counted from the first visible position: first 10, position 12
        // is child 2.
        return list.getChildAt(position - first);
    }

    public void setupWindow(Context context, Window window) {
        // setStatusBarColor only takes effect with this flag set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
    }

    public void enableImmersiveMode(Activity activity, Window window) {
        setupWindow(activity, window);
        setImmersiveMode(true, activity);
    }

    /**
     * On hides the navigation bar until the user swipes it back; off shows it again.
     */
    public void setImmersiveMode(boolean enabled, Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        if (enabled) {
            // With STICKY, a navigation bar swiped in is transient and hides again by itself.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every flag set above.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * The volume keys of the screen change the media volume, the one speech uses.
     */
    public void prepareActivity(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Fades the items of the grid in.
     */
    public void animateList(AbsListView grid, int duration) {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(duration);
        grid.setLayoutAnimation(new LayoutAnimationController(animation));
        // The fade plays on the grid's next layout pass.
        grid.scheduleLayoutAnimation();
    }

    /**
     * The view drawn on white into a bitmap. A view not laid out yet is measured first.
     */
    public Bitmap captureView(View view) {
        // Zero width or height means the view has not been laid out; UNSPECIFIED lets it take its
        // natural size.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // At least 1x1, because createBitmap throws on a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White first, so transparent parts of the view come out white.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * The verse text size: the longer the text, the smaller.
     */
    public float computeTextSize(int base, String text) {
        // Base 20: 50 characters give 28, 300 give 17, 500 give 14. A null text counts as empty
        // and gets the largest size.
        int length = text == null ? 0 : text.length();
        if (length <= 60) return base * 1.4f;
        if (length <= 120) return base * 1.2f;
        if (length <= 250) return base;
        if (length <= 400) return base * 0.85f;
        return base * 0.7f;
    }

    public int getBackgroundIndex(Context context) {
        return random.nextInt(BACKGROUNDS.length);
    }

    public Drawable getBackgroundDrawable(Context context, int index) {
        // abs and modulo keep the index in range: 7 gives bg_2, -3 gives bg_3.
        return ContextCompat.getDrawable(context, BACKGROUNDS[Math.abs(index) % BACKGROUNDS.length]);
    }

    // Actions ----------------------------------------------------------------------------------

    public void openVerse(Context context, String bookName, int chapter, int book, int verse, int chapterCount, int daily) {
        // The extra keys match ChaptersActivity.openChapter's, plus Ver and Daily.
        Intent intent = new Intent(context, ChildrenClothed.class);
        intent.putExtra("BookName", bookName)
                .putExtra("Chap", chapter)
                .putExtra("Book", book)
                .putExtra("Ver", verse)
                .putExtra("ChapQuant", chapterCount)
                .putExtra("Daily", daily);
        startActivity(context, intent);
    }

    public void openUrl(Context context, String url) {
        try {
            // A URL that no app can open is dropped silently.
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * The store page of this app, in the store app or else in the browser.
     */
    public void rateApp(Context context) {
        try {
            // Only ActivityNotFoundException falls back to the web page; the market: scheme is
            // tried first.
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    /**
     * "str" (store) and "vid" (video) are on when they have a page.
     */
    public boolean isFeatureEnabled(Context context, String feature) {
        return !getFeatureUrl(context, feature).isEmpty();
    }

    public void openFeature(Context context, String feature) {
        String url = getFeatureUrl(context, feature);
        if (!url.isEmpty()) openUrl(context, url);
    }

    private String getFeatureUrl(Context context, String feature) {
        // Only "vid" defaults to the video URL; any other name, "str" included, defaults to the
        // store URL.
        int defaultUrl = "vid".equals(feature) ? R.string.video_url : R.string.store_url;
        // A stored "<feature>Url" overrides the resource default, and a stored empty value turns
        // the feature off.
        return getPreferences(context).getString(feature + "Url", context.getString(defaultUrl));
    }

    public boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsAppInstalled(Context context) {
        return isPackageInstalled(context, "com.whatsapp");
    }

    public boolean isInstagramInstalled(Context context) {
        return isPackageInstalled(context, "com.instagram.android");
    }

    public boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity manager or no active network counts as offline.
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isVolumeMuted(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // This is the media stream, the one prepareActivity ties to the volume keys.
        return audio != null && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    /**
     * Saves the bitmap as fileName.jpg in the cache folder and returns its Uri (a FileProvider Uri
     * other apps can read when share is true), or null when it cannot be written. With
     * addToGallery, a copy also goes into the gallery under the given title and description.
     */
    public Uri saveShareImage(Context context, Bitmap bitmap, boolean addToGallery, String title, String description,
                              String fileName, String folder, boolean share) {
        if (addToGallery) {
            try {
                MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, description);
            } catch (Exception ignored) {
                // The gallery copy is optional; the shared file below does not depend on it.
            }
        }
        File dir = new File(context.getCacheDir(), folder);
        // Failing to create the folder returns null, the same as a failed write.
        if (!dir.exists() && !dir.mkdirs()) return null;
        File file = new File(dir, fileName + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90. A later save with the same file name overwrites this file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        }
        return share ? FileProvider.getUriForFile(context, FILE_PROVIDER, file) : Uri.fromFile(file);
    }

    /**
     * True when the app may already draw over other apps; otherwise the system screen to grant it
     * opens for a result in the fragment, and the answer is false.
     */
    public boolean requestOverlayPermission(Context context, Fragment fragment) {
        // Below M the overlay permission is granted at install, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        try {
            fragment.startActivityForResult(intent, OVERLAY_REQUEST);
        } catch (ActivityNotFoundException ignored) {
        }
        // False also when no settings screen exists; a grant is only reported through the
        // fragment's result.
        return false;
    }

    public PermissionRequest createPermissionRequest(Context context, Fragment fragment, int requestCode, String permission) {
        PermissionRequest.Builder builder = new PermissionRequest.Builder(fragment, requestCode, permission);
        builder.setRationale(context.getString(R.string.no_permission));
        builder.setPositiveButtonText(context.getString(R.string.exit_yes));
        builder.setNegativeButtonText(context.getString(R.string.exit_no));
        builder.setTheme(R.style.popupRationaleStyle);
        return builder.build();
    }

    /**
     * False after the user exits; the screens that were open then finish when shouldFinish is
     * asked. The next screen that asks marks the app running again.
     */
    public void setAppRunning(Context context, boolean running) {
        appRunning = running;
    }

    /**
     * Each screen calls this as it starts. After an exit, screens already in the set get true and
     * finish. The first screen not in the set ends the exit state and clears the set. Weak keys
     * let destroyed activities drop out by themselves.
     */
    public boolean shouldFinish(Activity activity) {
        if (!appRunning) {
            if (runningActivities.contains(activity)) return true;
            appRunning = true;
            runningActivities.clear();
        }
        runningActivities.add(activity);
        return false;
    }

    public void trackLaunch(Context context, AnalyticsTracker analytics, String source) {
        analytics.logEvent(context, "Launch", "Open", source);
    }

    /**
     * A small dialog asking to rate the app.
     */
    public void showPromotion(final AnalyticsTracker analytics, final Context context, Activity activity) {
        // A dialog on a finishing activity cannot attach its window, so nothing is shown.
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        analytics.logEvent(context, "Promotion", "Click", "Rate");
                        rateApp(context);
                    }
                })
                .setNegativeButton(R.string.exit_no, null)
                .show();
    }

    /**
     * Shows the message waiting in preferences ("pendingMessage") once, or returns null when there
     * is none.
     */
    public Dialog loadPendingDialog(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String message = prefs.getString("pendingMessage", "");
        if (message == null || message.isEmpty()) return null;
        // The message is removed before the dialog shows, so it appears at most once, even if the
        // dialog is dismissed without a tap.
        prefs.edit().remove("pendingMessage").apply();
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // Daily verse, toolbar and shortcut -----------------------------------------------------------

    /**
     * Keeps the "H:M" time under prefKey in the default preferences and sets the daily or weekly
     * alarm of the named receiver at the next occurrence of that time; "never" cancels it.
     */
    public void scheduleAlarm(int id, String time, Context context, String repeat, String receiverName, int type, String prefKey) {
        // The time is saved even for "never", so the setting keeps its value while the alarm is
        // off.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(prefKey, time).apply();

        // receiverName is a simple class name inside PACKAGE.
        Intent intent = new Intent().setClassName(context, PACKAGE + "." + receiverName);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from M; newer Android requires a mutability flag on every
        // PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        // The same id and intent return the same PendingIntent, so cancel and setRepeating replace
        // the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, flags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        if ("never".equals(repeat)) {
            alarmManager.cancel(pendingIntent);
            return;
        }

        // time must be "H:M" digits. A missing colon or non-digits throws, after the preference is
        // already written.
        String[] parts = time.split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time already passed, or equal to now, moves to tomorrow: at 9:15, "8:00" first fires
        // tomorrow at 8:00.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Any repeat other than "week" and "never" repeats daily.
        long interval = "week".equals(repeat) ? 7 * AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_DAY;
        // Repeating alarms are inexact on newer Android and can fire later than the set time.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
    }

    /**
     * The 8 strings the receiver stored (chapQuant, text, book, bookName, verse, chapter, version,
     * background), or an empty list.
     */
    public ArrayList<String> getDailyVerse(Context context) {
        ArrayList<String> list = new ArrayList<>();
        String stored = getPreferences(context).getString("dailyVerse", "");
        if (stored == null || stored.isEmpty()) return list;
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Broken JSON gives an empty list, never a partly filled one.
            list.clear();
        }
        return list;
    }

    public boolean isToolbarEnabled(Context context) {
        // Read from the default preferences, not from BiblePreferences.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_toolbar", false);
    }

    public void startToolbar(Context context) {
        context.startService(new Intent(context, ToolbarService.class));
    }

    public int getShortcutVersion(Context context) {
        return SHORTCUT_VERSION;
    }

    public boolean canInstallShortcut(Context context) {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    /**
     * Asks the launcher to pin a shortcut that opens the daily verse; once asked, the shortcut
     * version is kept under "ShorcutInstalled".
     */
    public void installShortcut(Context context, AnalyticsTracker analytics) {
        Intent intent = new Intent(context, IntroActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .putExtra("ExtraData", "Daily");
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "daily")
                .setShortLabel(context.getString(R.string.daily_verse))
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher))
                .setIntent(intent)
                .build();
        // True means the launcher took the request, not that the user pinned the shortcut.
        if (ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)) {
            getPreferences(context).edit().putInt("ShorcutInstalled", getShortcutVersion(context)).apply();
            analytics.logEvent(context, "Shortcut", "Install", "Daily");
        }
    }

    // Ads and analytics ------------------------------------------------------------------------

    public boolean areAdsEnabled(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Either the purchase flag or noBanner turns ads off.
        return !prefs.getBoolean("isPurchased", false) && !prefs.getBoolean("noBanner", false);
    }

    /**
     * 0 Facebook native without footer, 1 Facebook native, 2 AdMob native, 3 web banner.
     */
    public int getBannerType(Context context) {
        // A stored value wins. Otherwise the resource string must parse as an int, or this throws.
        return getPreferences(context).getInt("bannerType", Integer.parseInt(context.getString(R.string.banner_type)));
    }

    /**
     * 1 requests an AdMob native ad; any other value goes to the AdMob banner.
     */
    public int getNativeAdType(Context context) {
        return getPreferences(context).getInt("nativeType", Integer.parseInt(context.getString(R.string.native_type)));
    }

    /**
     * Whether Facebook (its ads and its share target) may be used.
     */
    public boolean isNetworkAllowed(Context context) {
        // The resource default counts as allowed only when it is exactly "1".
        return getPreferences(context).getBoolean("fbAllowed", "1".equals(context.getString(R.string.fb_allowed)));
    }

    public boolean isAlternativeAdMode(Context context) {
        return getPreferences(context).getBoolean("altAds", false);
    }

    public void showAlternativeAd(Context context, String label) {
        AnalyticsTracker.INSTANCE.logEvent(context, "Alternative Ad", "Show", label);
        // The address is server_url + "a/" + package + ".alt.html", so server_url must end with
        // "/".
        openUrl(context, context.getString(R.string.server_url) + "a/" + context.getPackageName() + ".alt.html");
    }

    /**
     * Every counter-th exit shows the interstitial (if it does not show, nothing else is tried),
     * then the app closes.
     */
    public void showExitAd(int counter, Context context) {
        SharedPreferences prefs = getPreferences(context);
        int exitNumber = prefs.getInt("exitNumber", 0) + 1;
        prefs.edit().putInt("exitNumber", exitNumber).apply();
        // The count persists across launches: with counter 3, exits 3, 6 and 9 show the ad. A
        // counter of 0 or less never shows it and avoids dividing by zero.
        if (counter > 0 && exitNumber % counter == 0) {
            InterstitialAdManager.INSTANCE.showAd(context);
        }
        // Set before finish, so screens still in the back stack finish when they next call
        // shouldFinish.
        setAppRunning(context, false);
        if (context instanceof Activity) ((Activity) context).finish();
    }

    public boolean isAnalyticsEnabled(Context context) {
        // A null context counts as off; analytics is on by default.
        return context != null && getPreferences(context).getBoolean("analytics", true);
    }

    private void startActivity(Context context, Intent intent) {
        // Starting an activity from a non-Activity context without NEW_TASK throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
