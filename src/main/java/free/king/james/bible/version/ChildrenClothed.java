/*
 * Shows one chapter of a book as a list of verses and lets the reader mark, favourite, annotate,
 * share, hear and search them, while a footer tries several ad sources in turn. onCreate reads the
 * book, chapter and verse from the launching intent and starts cursor loader 112, whose rows the
 * VerseCursorAdapter subclass renders. It also wires the toolbar icons, swipes and the context
 * menu, and mark and favourite changes restart that loader so the rows redraw from the database.
 * The colour bottom sheet learns which verse it acts on through shared preferences that
 * showMarkDialog writes and onColorSelected reads back. Speech output is rebuilt in onResume and
 * torn down by stopSpeech in onPause, onStop, onBackPressed and onDestroy.
 */
package free.king.james.bible.version;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Activity for a single chapter; it is also the loader callback for the verse cursor and the query
 * listener for the toolbar SearchView. Moving to another chapter starts a fresh instance of this
 * same class with new extras rather than reloading in place.
 */
public class ChildrenClothed extends BaseActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Preference store from helper.getPreferences, holding display toggles, font size, the last
     * chapter read per book, and the scratch values that pass the tapped verse to the mark bottom
     * sheet.
     */
    private SharedPreferences prefs;
    private BibleDatabaseHelper bibleDb;
    /**
     * Book, chapter, chapter count and verse come from the intent extras in onCreate;
     * Bundle.getInt yields 0 for any extra that is missing, so a missing Ver means no verse to
     * scroll to.
     */
    private Integer bookId;
    private String bookName;
    /**
     * Value returned by bibleDb.getBookNumber(bookId); it, not bookId, keys the subheading,
     * commentary and note lookups made in getView.
     */
    private Integer bookRef;
    private Integer chapterNumber;
    private Integer chapterCount;
    private Integer verseNumber;
    /**
     * Daily extra; 1 saves the position and clears the notification in onCreate and highlights the
     * requested verse, and any non-zero value makes chapter navigation finish this screen before
     * opening the next one.
     */
    private Integer dailyFlag;
    private ListView verseList;
    private VerseCursorAdapter verseAdapter;
    private Context context;
    /**
     * Count of books read from the bookTotal preference (default 0); navigateChapter uses it as
     * the upper bound when stepping past a book's last chapter.
     */
    private int bookTotal;
    private int whiteColor;
    private int blackColor;
    private int markColor;
    private int accentColor;
    private int yellowColor;
    /**
     * fontSize preference; 0 keeps the layout sizes, while a positive value becomes the base from
     * which verse, number, heading, comment and note sizes are derived in getView.
     */
    private int fontSize;
    private ImageView soundIcon;
    private ImageView numbersIcon;
    private ImageView commentsIcon;
    private ImageView notesIcon;
    private String versionCode;
    private boolean showComments;
    private boolean showNotes;
    private boolean showNumbers;
    private int imageBackground;
    private TextView titleView;
    private RelativeLayout loadingLayout;
    private TextToSpeech tts;
    /**
     * Set only by the TextToSpeech init callback; while false, speakVerse and speakChapter return
     * without speaking.
     */
    private boolean ttsReady;
    /**
     * True while the search action view is expanded or after a query is submitted; it blocks
     * speech and is cleared when the search view collapses.
     */
    private boolean searchActive;
    private SpeechProgressListener ttsListener;
    /**
     * speechRate and speechPitch are derived in onResume from integer preferences scaled by a
     * tenth, with fallbacks when the stored value is 0.
     */
    private double speechRate;
    private String audioVoices;
    private double speechPitch;
    private String audioLanguage;
    /**
     * The activity itself, kept so anonymous listeners can call LoaderManager.getInstance with the
     * owner rather than with the listener object.
     */
    private AppCompatActivity loaderOwner;
    private LinearLayout topMenu;
    private LinearLayout adLayout;
    private LinearLayout fbAdView;
    private UnifiedNativeAdView admobNativeView;
    private AdView admobBannerView;
    private NativeAdLayout fbAdContainer;
    private NativeBannerAd fbBannerAd;
    private BottomSheetDialog bottomSheet;
    /**
     * Ad waterfall counter starting at 1; each failed or skipped ad source adds one, and once it
     * exceeds 6 the loaders stop trying networks and fall back to loadWebBanner.
     */
    private int adStage = 1;
    private final FontSizeDialog fontSizeDialog = new FontSizeDialog(this);
    private final ChapterDialog chapterDialog = new ChapterDialog(this);
    private final NoteDialog noteDialog = new NoteDialog(this);
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppHelper helper = AppHelper.INSTANCE;
    private WebView bannerWebView;
    private MediaView adMediaView;
    /**
     * Cursor columns bound by the adapter; each entry maps by index to the view id at the same
     * index in viewIds, so texto lands in ver_texto and mark in ver_mark.
     */
    private final String[] projection = {
            "_id",
            "numero",
            "texto",
            "mark",
            "bis"
    };
    /**
     * Target views for the projection columns; ver_id and ver_mark hold the row id and mark value
     * that click handlers and the context menu later read back as text.
     */
    private final int[] viewIds = new int[]{
            R.id.ver_id,
            R.id.ver_numero,
            R.id.ver_texto,
            R.id.ver_mark,
            R.id.ver_bis
    };

    /**
     * Connects each asset view of the inflated native layout to the ad and fills them; setNativeAd
     * must come last, after every asset view is registered and populated.
     */
    private void populateAdmobNativeView(UnifiedNativeAd nativeAd, UnifiedNativeAdView nativeAdView) {
        adMediaView = nativeAdView.findViewById(R.id.admobnativead_media);
        nativeAdView.setMediaView(adMediaView);

        // Set other ad assets.
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.appinstall_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.appinstall_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.appinstall_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.appinstall_app_icon));
        // With no icon asset, the first entry of the ad's image list is shown in the icon view; if
        // the list is empty, the icon view keeps whatever the layout gave it.
        if (nativeAd.getIcon() == null) {
            // If no icon image is returned, add the first image in Images array to
            // the icon ImageView.
            List<NativeAd.Image> images = nativeAd.getImages();
            if (images.size() > 0) {
                ((ImageView) nativeAdView.getIconView()).setImageDrawable(images.get(0).getDrawable());
            }
        } else {
            ((ImageView) nativeAdView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.getBody() == null) {
            // INVISIBLE rather than GONE keeps the body's space in the layout, so the ad card does
            // not change height when an asset is absent.
            nativeAdView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            nativeAdView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            nativeAdView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        nativeAdView.setNativeAd(nativeAd);
    }

    //Admob--------------------------------------------------------------------------------------------------------------------
    private void loadAdmobBanner() {
        // Shows an adaptive banner while adStage is 6 or less; otherwise hands over to the web
        // banner. When the banner network is disabled or there is no ad container, it moves
        // straight to the other network's native ad without bumping adStage.
        if (adStage <= 6) {
            if (CaptivityNebuchadnezzar.admobEnabled && adLayout != null) {
                // The banner is built on the application context and added to adLayout before
                // loading, so a successful load needs no further view work in onAdLoaded.
                admobBannerView = new AdView(context.getApplicationContext());
                admobBannerView.setAdSize(adaptiveBannerSize());
                admobBannerView.setAdUnitId(getString(R.string.admob_banner));
                adLayout.setGravity(Gravity.CENTER);
                AdRequest.Builder adBuilder = new AdRequest.Builder();
                // The last location held in CaptivityNebuchadnezzar, when present, is attached to
                // the request.
                Location userLocation = CaptivityNebuchadnezzar.lastLocation;
                if (userLocation != null)
                    adBuilder.setLocation(userLocation);
                adLayout.addView(admobBannerView);
                admobBannerView.loadAd(adBuilder.build());
                admobBannerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // On failure the banner view is removed, the error logged, the stage
                        // advanced and the chain continues with the other network's native ad,
                        // which may in turn come back here until adStage passes 6.
                        adLayout.removeView(admobBannerView);
                        analytics.logEvent(context, "Admob", "Banner", "Error: " + adError.toString());
                        incrementAdStage();
                        loadFacebookNative();
                    }

                    @Override
                    public void onAdOpened() {

                    }

                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(context, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }


                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(context, "Admob", "Banner", "Closed");
                    }
                });
            } else {
                loadFacebookNative();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Stops and shuts down the speech engine and drops both the engine and its progress listener;
     * because tts becomes null, speech stays off until onResume builds a new engine.
     */
    private void stopSpeech() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (ttsListener != null)
            ttsListener = null;

    }

    private void incrementAdStage() {
        this.adStage++;
    }

    /**
     * Computes the anchored adaptive banner size for the current orientation from the screen width
     * in density-independent pixels.
     */
    private AdSize adaptiveBannerSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Width in dp is pixels divided by density, truncated: 1080 pixels at density 2.625 gives
        // 411.43, passed on as 411.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Loads a unified native ad when the helper reports native ad type 1, or falls to
     * loadAdmobBanner for any other type. A disabled network or missing container advances adStage
     * and tries the other network, and a stage above 6 goes to the web banner.
     */
    @SuppressLint("InflateParams")
    private void loadAdmobNative() {
        if (adStage <= 6) {
            if (CaptivityNebuchadnezzar.admobEnabled && adLayout != null) {
                if (helper.getNativeAdType(context) == 1) {
                    AdLoader nativeLoader = new AdLoader.Builder(context.getApplicationContext(), getString(R.string.admob_native))
                            .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                    // The native layout is inflated without a parent because the
                                    // loaded ad view is appended to adLayout directly after being
                                    // populated.
                                    admobNativeView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.abimelech_pomegranates, null);
                                    populateAdmobNativeView(unifiedNativeAd, admobNativeView);
                                    adLayout.addView(admobNativeView);
                                }

                            }).withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    // A failed native load logs the error, advances the stage and
                                    // tries the banner from the same network next.
                                    adLayout.removeView(admobNativeView);
                                    analytics.logEvent(context, "Admob", "Native", "Error: " + adError.toString());
                                    incrementAdStage();
                                    loadAdmobBanner();
                                }

                                @Override
                                public void onAdClicked() {
                                    analytics.logEvent(context, "Admob", "Native", "Click");
                                }

                                @Override
                                public void onAdClosed() {
                                    analytics.logEvent(context, "Admob", "Native", "Closed");
                                }
                            })
                            .withNativeAdOptions(new NativeAdOptions.Builder()
                                    .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                                    .build())
                            .build();
                    AdRequest.Builder adBuilder = new AdRequest.Builder();
                    Location userLocation = CaptivityNebuchadnezzar.lastLocation;
                    if (userLocation != null)
                        adBuilder.setLocation(userLocation);
                    nativeLoader.loadAd(adBuilder.build());
                } else {
                    loadAdmobBanner();
                }
            } else {
                // Each skip increments adStage, so with both networks unavailable the calls
                // alternate, for example stage 1 to 2 to 3 and on, until the stage reaches 7 and
                // the next loader shows the web banner instead of looping.
                incrementAdStage();
                loadFacebookNative();
            }
        } else {
            loadWebBanner();
        }
    }

    //Facebooke Native-------------------------------------------------------------------------------------------------------------------
    private void loadFacebookNative() {
        // Requests a native banner ad and, when it loads, inflates its card into the container
        // view, sets title, body and button text, adds the ad choices icon and registers the
        // clickable views. Failure, lack of network permission or a disabled network moves on to
        // the other network's native ad.
        if (adStage <= 6) {
            if (helper.isNetworkAllowed(this) && CaptivityNebuchadnezzar.facebookEnabled && adLayout != null) {
                fbBannerAd = new NativeBannerAd(context.getApplicationContext(), getString(R.string.fb_native));
                NativeAdListener nativeAdListener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Errors are logged with the SDK message; the inflated card, if any, is
                        // removed and the stage advanced before trying the other network.
                        analytics.logEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        adLayout.removeView(fbAdView);
                        incrementAdStage();
                        loadAdmobNative();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        if (fbBannerAd != null) {
                            // Any earlier interaction registration is released before the new card
                            // is inflated and registered.
                            fbBannerAd.unregisterView();
                            // Add the Ad view into the ad container.
                            fbAdContainer = findViewById(R.id.native_banner_ad_container);
                            fbAdContainer.setVisibility(View.VISIBLE);
                            LayoutInflater inflater = LayoutInflater.from(ChildrenClothed.this);
                            // Inflate the Ad view.
                            fbAdView = (LinearLayout) inflater.inflate(R.layout.midianites_wilderness, fbAdContainer, false);
                            // Only when both the inflated card and its container exist is the card
                            // filled, so a layout without the container skips the ad without an
                            // exception.
                            if (fbAdView != null && fbAdContainer != null) {
                                fbAdContainer.addView(fbAdView);
                                // Create native UI using the ad metadata.
                                com.facebook.ads.MediaView nativeAdIcon = fbAdView.findViewById(R.id.native_ad_icon);
                                TextView nativeAdTitle = fbAdView.findViewById(R.id.native_ad_title);
                                TextView nativeAdBody = fbAdView.findViewById(R.id.native_ad_body);
                                Button nativeAdCallToAction = fbAdView.findViewById(R.id.native_ad_call_to_action);

                                // Set the Text.
                                nativeAdTitle.setText(fbBannerAd.getAdvertiserName());
                                nativeAdBody.setText(fbBannerAd.getAdBodyText());
                                nativeAdCallToAction.setText(fbBannerAd.getAdCallToAction());

                                // Add the AdChoices icon
                                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                                // The ad choices view is created against the ad and its container,
                                // coloured with the primary colour at a 14 dp single icon, and
                                // placed first in a container emptied beforehand so repeated loads
                                // do not stack icons.
                                AdOptionsView adOptionsView = new AdOptionsView(ChildrenClothed.this, fbBannerAd, fbAdContainer);
                                adOptionsView.setIconColor(ContextCompat.getColor(context, R.color.colorPrimary));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(14);
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);

                                // Register the icon, texts and CTA button to listen for clicks.
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(nativeAdIcon);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);
                                // The whole card is the interaction root with the icon as media
                                // view; taps on the icon, title, body or button count as ad
                                // clicks.
                                fbBannerAd.registerViewForInteraction(fbAdView, nativeAdIcon, clickableViews);
                            }
                        } else {
                            // A load callback arriving after fbBannerAd was cleared logs an error,
                            // removes the card and asks for the other network's native ad; unlike
                            // the error path, this branch does not change adStage.
                            analytics.logEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                            adLayout.removeView(fbAdView);
                            loadAdmobNative();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        analytics.logEvent(context, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // Native ad impression
                    }
                };

                // Request an ad
                fbBannerAd.loadAd(fbBannerAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
            } else {
                incrementAdStage();
                loadAdmobNative();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Last step of the ad chain: when the helper says ads are enabled, it shows the iframe_banner
     * WebView and loads a per-package banner page from the configured server address.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBanner() {
        if (helper.areAdsEnabled(this)) {
            bannerWebView = findViewById(R.id.iframe_banner);
            if (bannerWebView != null) {
                bannerWebView.setVisibility(View.VISIBLE);
                // Hardware layers are used from KitKat onward and software layers before it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bannerWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    bannerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings webSettings = bannerWebView.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies can only be enabled per WebView from Lollipop onward, so
                    // older versions skip this call.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(bannerWebView, true);
                }
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);

                bannerWebView.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Links with http, https or market schemes are handed to helper.openUrl
                        // and reported as handled, so they leave the banner view; any other
                        // scheme, or a null URL, loads inside the WebView.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                            helper.openUrl(context, url);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                // The page address is the server_url string, then the literal path part, the
                // package name and the banner suffix, so each app package serves its own banner
                // page.
                bannerWebView.loadUrl(getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * Routes the toolbar's up arrow through onBackPressed so speech is stopped and the slide-back
     * animation plays just as with the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Opens the colour bottom sheet for one verse; its buttons are handled by onColorSelected,
     * which also dismisses the sheet afterwards.
     */
    public void showMarkDialog(String verId, int vPosition, int priorColor, String number, String text) {
        SharedPreferences.Editor editor = prefs.edit();
        // The tapped verse's id, list position, current background colour, number and text are
        // saved to preferences. The bottom-sheet buttons call onColorSelected, which reads
        // these values back instead of receiving them directly.
        editor.putString("ver_id_color", verId).putInt("ver_position_color", vPosition).putInt("ver_prior_color", priorColor).putString("ver_number", number).putString("ver_text", text).apply();

        int layout;
        // Lollipop and later use one sheet layout and older versions another; both must supply
        // buttons whose ids onColorSelected recognises.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            layout = R.layout.shall_fountains;
        else
            layout = R.layout.sinner_bullock;

        View sheetView = getLayoutInflater().inflate(layout, null);
        bottomSheet = new BottomSheetDialog(this);
        bottomSheet.setContentView(sheetView);
        bottomSheet.show();
    }

    /**
     * Opens the previous or next chapter as a new instance of this activity, crossing book
     * boundaries when needed, and records that chapter as the last one read for its book. Any
     * other direction string does nothing.
     */
    public void navigateChapter(String direction) {
        Intent chapterIntent;
        switch (direction) {
            case "prev":
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }
                // At chapter 1 the previous step goes to the last chapter of the book before; book
                // 1 chapter 1 returns early, so neither a new screen nor the transition animation
                // is started.
                if (chapterNumber == 1) {
                    int bookBack = bookId - 1;
                    if (bookBack == 0) {
                        return;
                    } else {
                        // Example: bookId 3, chapter 1 opens book 2 at chapter getChapterCount(2),
                        // passing that same count as ChapQuant because the last chapter equals the
                        // number of chapters.
                        String bookNamePrev = helper.decode(bibleDb.getBookName(bookBack), versionCode);
                        int chapterPrev = bibleDb.getChapterCount(bookBack);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The preference key is last followed by the decoded book name, with the
                        // chapter stored as a string.
                        editor.putString("last" + bookNamePrev, String.valueOf(chapterPrev)).apply();
                        chapterIntent = new Intent(this, ChildrenClothed.class);
                        chapterIntent.putExtra("Book", bookBack).putExtra("Chap", chapterPrev).putExtra("ChapQuant", chapterPrev).putExtra("BookName", bookNamePrev);

                        // A daily-opened screen (dailyFlag non-zero) is finished before the new
                        // one starts, so it is not left on the back stack; otherwise each chapter
                        // step adds one screen.
                        if (dailyFlag != 0)
                            finish();
                        this.startActivity(chapterIntent);
                    }
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookName, String.valueOf(chapterNumber - 1)).apply();
                    chapterIntent = new Intent(this, ChildrenClothed.class);
                    chapterIntent.putExtra("Book", bookId).putExtra("Chap", chapterNumber - 1).putExtra("ChapQuant", chapterCount).putExtra("BookName", bookName);

                    if (dailyFlag != 0)
                        finish();
                    this.startActivity(chapterIntent);
                }
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case "next":
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }
                // At the last chapter the next step opens chapter 1 of the following book, unless
                // bookId + 1 exceeds bookTotal; with bookTotal left at its default 0 this check
                // always ends the step.
                if (chapterNumber.equals(chapterCount)) {
                    int bookNext = bookId + 1;
                    if (bookNext > bookTotal) {
                        return;
                    } else {
                        String bookNameNext = helper.decode(bibleDb.getBookName(bookNext), versionCode);
                        int chapterNext = bibleDb.getChapterCount(bookNext);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("last" + bookNameNext, String.valueOf(1)).apply();
                        chapterIntent = new Intent(this, ChildrenClothed.class);
                        chapterIntent.putExtra("Book", bookNext).putExtra("Chap", 1).putExtra("ChapQuant", chapterNext).putExtra("BookName", bookNameNext);

                        if (dailyFlag != 0)
                            finish();
                        this.startActivity(chapterIntent);
                    }
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last" + bookName, String.valueOf(chapterNumber + 1)).apply();
                    chapterIntent = new Intent(this, ChildrenClothed.class);
                    chapterIntent.putExtra("Book", bookId).putExtra("Chap", chapterNumber + 1).putExtra("ChapQuant", chapterCount).putExtra("BookName", bookName);

                    if (dailyFlag != 0)
                        finish();
                    this.startActivity(chapterIntent);
                }
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            default:
                break;
        }
    }

    /**
     * Reads one verse aloud: a spoken reference of book, chapter and verse number, one second of
     * silence, then the verse text. A second call while the engine is speaking stops it, so the
     * same action starts and stops playback.
     */
    public void speakVerse(String text, String number) {
        // The muted-volume snackbar is shown before the readiness check, so it appears even when
        // no speech follows.
        if (helper.isVolumeMuted(context)) {
            helper.showSnackbar(
                    context,
                    findViewById(android.R.id.content),
                    String.valueOf(getResources().getText(R.string.volume_up)),
                    "SHORT"
            );
        }

        if (!ttsReady || searchActive) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        // Only the verse text is queued with an utterance id; SpeechProgressListener.onDone uses
        // that to turn the sound icon back to the primary colour.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");

        // While speaking, the icon is black; stopping resets it to the primary colour immediately
        // instead of waiting for onDone.
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
            soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
        } else if (tts != null) {
            String begin = bookName + " " + chapterNumber + " " + number;
            tts.speak(begin, TextToSpeech.QUEUE_ADD, null);
            tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
            tts.speak(text, TextToSpeech.QUEUE_ADD, params);
            soundIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        }
    }

    /**
     * Flips the showNumbers preference and recreates the activity, so onCreate and getView redraw
     * every row with the new setting.
     */
    public void toggleNumbers() {
        boolean toggle = true;
        if (showNumbers) {
            numbersIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
            toggle = false;
        }
        prefs.edit().putBoolean("showNumbers", toggle).apply();
        recreate();
    }

    /**
     * Hides the white loading cover added in onCreate and gives the new cursor to the adapter;
     * swapCursor leaves closing the old cursor to the loader.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loadingLayout.setVisibility(View.INVISIBLE);
        verseAdapter.swapCursor(data);
    }

    /**
     * Flips the showComments preference and recreates the activity so rows and icons are rebuilt
     * with the new value.
     */
    public void toggleComments() {
        boolean toggle = true;
        if (showComments) {
            commentsIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
            toggle = false;
        }
        prefs.edit().putBoolean("showComments", toggle).apply();
        recreate();
    }

    /**
     * Reads the whole chapter aloud from the adapter's current cursor: the book and chapter, one
     * second of silence, then each verse's texto column followed by 800 ms of silence. When speech
     * is already playing it stops instead.
     */
    public void speakChapter(Cursor cursor) {
        // Analytics
        if (analytics != null) {
            analytics.logEvent(context, "Chapter", "TTS", bookName + " " + chapterNumber);
        }

        if (helper.isVolumeMuted(context)) {
            helper.showSnackbar(
                    context,
                    findViewById(android.R.id.content),
                    String.valueOf(getResources().getText(R.string.volume_up)),
                    "SHORT"
            );
        }

        if (!ttsReady || searchActive) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id");

        if (tts != null && tts.isSpeaking()) {
            tts.stop();
            soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
        } else {
            soundIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
            String chapter = bookName + " " + chapterNumber;
            tts.speak(chapter, TextToSpeech.QUEUE_ADD, null);
            tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
            // A null or closed cursor still speaks the book and chapter header but no verses;
            // after a search filter, the cursor holds only the matching verses.
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {
                    do {
                        String verseString = cursor.getString(cursor.getColumnIndex("texto"));
                        tts.speak(verseString, TextToSpeech.QUEUE_ADD, params);
                        tts.playSilence(800, TextToSpeech.QUEUE_ADD, null);
                    } while (cursor.moveToNext());
                }
            }
        }
    }

    /**
     * Handles every button of the bottom sheet: the colour buttons set or clear a verse mark, and
     * the other buttons copy, share, favourite or annotate the verse that showMarkDialog saved in
     * preferences. Each call ends by restarting loader 112 and dismissing the sheet.
     */
    public void onColorSelected(View view) {
        // Fallbacks are used only if showMarkDialog never ran: verse id 1, number 1, empty text,
        // position 0 and white as the prior colour.
        String verId = prefs.getString("ver_id_color", "1");
        String verNumber = prefs.getString("ver_number", "1");
        String verText = prefs.getString("ver_text", "");
        int verPosition = prefs.getInt("ver_position_color", 0);
        int verPriorColor = prefs.getInt("ver_prior_color", whiteColor);
        // The row view is looked up by the saved list position so its background can be animated
        // before the reloaded cursor redraws it.
        View vView = helper.getViewByPosition(verPosition, verseList);
        String other = helper.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber), verNumber, verText);

        int grayColor = getResources().getColor(R.color.nstraightVisited);
        int blueColor = getResources().getColor(R.color.gmourningDelivered);
        int greenColor = getResources().getColor(R.color.ctrespassThee);
        int skyColor = getResources().getColor(R.color.lforestFainteth);
        int blueSkyColor = getResources().getColor(R.color.epeaceWhereunto);
        int pinkColor = getResources().getColor(R.color.funleavenedBecause);
        int yellowMarkColor = getResources().getColor(R.color.fsufferethFeared);
        int orangeColor = getResources().getColor(R.color.cthereinLevites);
        int violetColor = getResources().getColor(R.color.aboastedPersia);
        int brownColor = getResources().getColor(R.color.jinnocentGallant);

        // A stored mark animates the row to the new color; otherwise the row animates back to its prior color
        switch (view.getId()) {
            case R.id.blue:
                // toggleMark returning true animates from the old colour to the chosen one and
                // confirms. Returning false animates back to the saved prior colour.
                if (bibleDb.toggleMark(verId, blueColor)) {
                    helper.animateBackgroundColor(context, vView, verPriorColor, blueColor, 300, dailyFlag);
                    helper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, vView, blueColor, verPriorColor, 300, dailyFlag);
                }
                break;
            case R.id.brown:
                if (bibleDb.toggleMark(verId, brownColor)) {
                    helper.animateBackgroundColor(context, vView, verPriorColor, brownColor, 300, dailyFlag);
                    helper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, vView, brownColor, verPriorColor, 300, dailyFlag);
                }
                break;
            case R.id.green:
                if (bibleDb.toggleMark(verId, greenColor)) {
                    helper.animateBackgroundColor(context, vView, verPriorColor, greenColor, 300, dailyFlag);
                    helper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, vView, greenColor, verPriorColor, 300, dailyFlag);
                }
                break;
            case R.id.skyblue:
                if (bibleDb.toggleMark(verId, skyColor)) {
                    helper.animateBackgroundColor(context, vView, verPriorColor, skyColor, 300, dailyFlag);
                    helper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, vView, skyColor, verPriorColor, 300, dailyFlag);
                }
                break;
            case R.id.marineblue:
                if (bibleDb.toggleMark(verId, blueSkyColor)) {
                    helper.animateBackgroundColor(context, vView, verPriorColor, blueSkyColor, 300, dailyFlag);
                    helper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, vView, blueSkyColor, verPriorColor, 300, dailyFlag);
                }
                break;
            case R.id.pink:
                if (bibleDb.toggleMark(verId, pinkColor)) {
                    helper.animateBackgroundColor(context, vView, verPriorColor, pinkColor, 300, dailyFlag);
                    helper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, vView, pinkColor, verPriorColor, 300, dailyFlag);
                }
                break;
            case R.id.yellow:
                if (bibleDb.toggleMark(verId, yellowMarkColor)) {
                    helper.animateBackgroundColor(context, vView, verPriorColor, yellowMarkColor, 300, dailyFlag);
                    helper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, vView, yellowMarkColor, verPriorColor, 300, dailyFlag);
                }
                break;
            case R.id.orange:
                if (bibleDb.toggleMark(verId, orangeColor)) {
                    helper.animateBackgroundColor(context, vView, verPriorColor, orangeColor, 300, dailyFlag);
                    helper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, vView, orangeColor, verPriorColor, 300, dailyFlag);
                }
                break;
            case R.id.gray:
                if (bibleDb.toggleMark(verId, grayColor)) {
                    helper.animateBackgroundColor(context, vView, verPriorColor, grayColor, 300, dailyFlag);
                    helper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, vView, grayColor, verPriorColor, 300, dailyFlag);
                }
                break;
            case R.id.violet:
                if (bibleDb.toggleMark(verId, violetColor)) {
                    helper.animateBackgroundColor(context, vView, verPriorColor, violetColor, 300, dailyFlag);
                    helper.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    helper.animateBackgroundColor(context, vView, violetColor, verPriorColor, 300, dailyFlag);
                }
                break;
            // This copy puts only the bare verse text on the clipboard, while the context-menu
            // copy puts the formatted share text.
            case R.id.btn_copy:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Copy");
                }

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (null != clipboard) {
                    clipboard.setText(verText);
                    helper.showSnackbar(
                            context,
                            findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.copy_ok)),
                            "SHORT"
                    );
                }
                break;

            case R.id.btn_img:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share as img");
                }

                // setAction with the current time in milliseconds gives each image intent a
                // distinct action string, so two requests never compare equal as intents.
                Intent createImageIntent = new Intent(context, ShallThing.class);
                createImageIntent
                        .putExtra("ChapQuant", chapterCount)
                        .putExtra("v_text", verText)
                        .putExtra("b_name", bookName)
                        .putExtra("v_number", Integer.parseInt(verNumber))
                        .putExtra("c_number", chapterNumber)
                        .putExtra("b_id", bookId)
                        .putExtra("imgBg", imageBackground)
                        .putExtra("ref", "Verses")
                        .putExtra("from", "verse")
                        .setAction(java.lang.Long.toString(java.lang.System.currentTimeMillis()));
                this.startActivity(createImageIntent);
                break;

            case R.id.btn_share:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share");
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
                sendIntent.putExtra(Intent.EXTRA_TEXT, other);
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.share));
                startActivity(shareIntent);
                break;

            case R.id.btn_favorites:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Bottom menu", "Favorites");
                }

                // toggleFavorite returning true shows the added message and false the removed
                // message.
                if (bibleDb.toggleFavorite(verId)) {
                    helper.showSnackbar(
                            context,
                            findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok)),
                            "SHORT"
                    );
                } else {
                    helper.showSnackbar(
                            context,
                            findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok_del)),
                            "SHORT"
                    );
                }
                break;

            case R.id.btn_note:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Bottom menu", "Notes");
                }

                noteDialog.show(Integer.parseInt(verId));
                break;

            default:
                break;
        }

        // Restarting loader 112 reloads the chapter so the mark or favourite just changed is read
        // back from the database; the sheet is dismissed last, after every action including the
        // non-colour buttons.
        view.setSelected(true);
        LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
        if (bottomSheet != null)
            bottomSheet.dismiss();
    }

    /**
     * Flips the showNotes preference and recreates the activity to rebuild rows and icons.
     */
    public void toggleNotes() {
        boolean toggle = true;
        if (showNotes) {
            notesIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
            toggle = false;
        }
        prefs.edit().putBoolean("showNotes", toggle).apply();
        recreate();
    }

    //------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Speech is stopped before leaving, and the slide-right animation mirrors the one used
        // when stepping back a chapter.
        stopSpeech();
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Runs the context-menu action for a verse row. It reads id, number, text and mark from the
     * row's bound views and builds the three share-text variants up front, even for actions that
     * use none of them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int listPosition = info.position;
        RelativeLayout holder = (RelativeLayout) info.targetView;
        TextView idView = holder.findViewById(R.id.ver_id);
        TextView number = holder.findViewById(R.id.ver_numero);
        TextView text = holder.findViewById(R.id.ver_texto);
        TextView mark = holder.findViewById(R.id.ver_mark);
        TextView bis = holder.findViewById(R.id.ver_bis);
        // Mark text 0 means the verse has no mark; any other value is either 1 or a stored colour,
        // as decoded in getView.
        String markString = String.valueOf(mark.getText());
        String verId = String.valueOf(idView.getText());
        String verNumber = String.valueOf(number.getText());
        String verText = String.valueOf(text.getText());
        String face = helper.buildShareText(context, "FB", bookName, String.valueOf(chapterNumber), verNumber, verText);
        String other = helper.buildShareText(context, "Other", bookName, String.valueOf(chapterNumber), verNumber, verText);
        String whatsApp = helper.buildShareText(context, "WA", bookName, String.valueOf(chapterNumber), verNumber, verText);

        switch (item.getItemId()) {
            case R.id.note:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Notes");
                }

                noteDialog.show(Integer.parseInt(verId));
                return true;

            case R.id.listen:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Listen");
                }

                String verseText = text.getText().toString();
                speakVerse(verseText, verNumber);
                return true;

            case R.id.copy:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Copy");
                }

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (null != clipboard) {
                    // Unlike the bottom sheet's copy, this one copies the Other share text built
                    // by helper.buildShareText, which includes the book and chapter reference.
                    clipboard.setText(other);
                    helper.showSnackbar(
                            context,
                            findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.copy_ok)),
                            "SHORT"
                    );
                }
                return true;

            case R.id.share_as_img:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share with img");
                }

                Intent intent = new Intent(context, ShallThing.class);
                intent.putExtra("ChapQuant", chapterCount)
                        .putExtra("v_text", text.getText().toString())
                        .putExtra("b_name", bookName)
                        .putExtra("v_number", Integer.parseInt(verNumber))
                        .putExtra("c_number", chapterNumber)
                        .putExtra("b_id", bookId)
                        .putExtra("imgBg", imageBackground)
                        .putExtra("ref", "Verses")
                        .putExtra("from", "verse")
                        .setAction(java.lang.Long.toString(java.lang.System.currentTimeMillis()));
                this.startActivity(intent);
                return true;

            case R.id.share:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Share");
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
                sendIntent.putExtra(Intent.EXTRA_TEXT, other);
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.share));
                startActivity(shareIntent);
                return true;

            case R.id.whats:
                // The share intent targets the com.whatsapp package directly; if that package has
                // no matching activity, the exception is swallowed and the menu still reports the
                // item as handled.
                if (helper.isWhatsAppInstalled(context)) {
                    try {
                        // Analytics
                        if (analytics != null) {
                            analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");
                        }
                        Intent whatsIntent = new Intent();
                        whatsIntent.setAction(Intent.ACTION_SEND);
                        whatsIntent.setPackage("com.whatsapp");
                        whatsIntent.putExtra(Intent.EXTRA_TEXT, whatsApp);
                        whatsIntent.setType("text/plain");
                        startActivity(whatsIntent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;

            case R.id.face:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Facebook");
                }

                // Builds a Facebook SDK link share whose quote is the FB share text and whose
                // content URL is the app's store page with referrer parameters, then opens the
                // share dialog.
                ShareLinkContent.Builder fbBuilder = new ShareLinkContent.Builder();
                fbBuilder.setQuote(face);
                fbBuilder.setContentUrl( //google play
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())
                );
                ShareLinkContent fbShare = fbBuilder.build();
                (new ShareDialog(this)).show(fbShare);
                return true;

            case R.id.mark:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Mark");
                }

                // The current background colour is read from the row's ColorDrawable so an
                // animation can start from whatever the row shows now.
                int verPriorColor = ((ColorDrawable) holder.getBackground()).getColor();
                // Unmarked rows open the colour sheet; marked rows are cleared at once with mark
                // value 0 and fade to white over 300 ms, passing 0 instead of dailyFlag to the
                // animation helper.
                if (markString.equals("0")) {
                    showMarkDialog(verId, listPosition, verPriorColor, verNumber, verText);
                } else {
                    bibleDb.toggleMark(verId, 0);
                    helper.animateBackgroundColor(context, holder, verPriorColor, whiteColor, 300, 0);
                    helper.showSnackbar(
                            context,
                            findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.mark_ok_del)),
                            "SHORT"
                    );
                }
                // Reloading the cursor makes the ver_mark text match the database before the next
                // tap reads it.
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;

            case R.id.fav:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Menu", "Favorites");
                }

                if (bibleDb.toggleFavorite(verId)) {
                    helper.showSnackbar(
                            context,
                            findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok)),
                            "SHORT"
                    );
                } else {
                    helper.showSnackbar(
                            context,
                            findViewById(android.R.id.content),
                            String.valueOf(getResources().getText(R.string.fav_ok_del)),
                            "SHORT"
                    );
                }
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the chapter screen: window and toolbar setup, preferences, the shortcut prompt, ad
     * selection, then, only when intent extras exist, the verse list, header, adapter, toolbar
     * icons and click handling. The filter, title click and swipe wiring after that block use
     * verseAdapter, titleView and verseList, which the block assigns.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.departed_wealth);
        // context and loaderOwner both point at this activity and are used by the listeners and
        // helper calls below.
        context = this;
        loaderOwner = this;
        ActionBar actionBar = getSupportActionBar();
        helper.setupWindow(context, getWindow());
        topMenu = findViewById(R.id.menuTop);
        adLayout = this.findViewById(R.id.adLayout);
        helper.prepareActivity(this);
        imageBackground = helper.getBackgroundIndex(context);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = LayoutInflater.from(this);
            View customView = inflater.inflate(R.layout.commanded_countries, null);
            titleView = customView.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // versionCode is the key helper.decode uses for book names in navigateChapter.
        prefs = helper.getPreferences(context);
        versionCode = helper.getDecodeKey(context);
        fontSize = prefs.getInt("fontSize", 0);
        bookTotal = prefs.getInt("bookTotal", 0);
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);
        boolean goBan = prefs.getBoolean("noBanner", false);
        int theme = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        boolean pur = prefs.getBoolean("isPurchased", false);
        int installedShort = prefs.getInt("ShorcutInstalled", 0);
        // The static open counter rises on every create; from the second open on, the shortcut is
        // installed when the stored installed version differs from helper.getShortcutVersion and
        // the helper allows it.
        CaptivityNebuchadnezzar.openCount++;
        if (CaptivityNebuchadnezzar.openCount >= 2) {
            if (installedShort != helper.getShortcutVersion(context)) {
                if (helper.canInstallShortcut(context)) {
                    helper.installShortcut(context, analytics);
                }
            }
        }
        if (analytics != null) {
            analytics.logScreenView(this, "Verses");
        }
        LinearLayout footer = findViewById(R.id.footer);
        LinearLayout contenido = findViewById(R.id.contenido);
        // Ads load only when the helper enables them and neither noBanner nor isPurchased is set;
        // the banner type picks the first source of the waterfall.
        if (helper.areAdsEnabled(context)) {
            if (!goBan && !pur) {
                int bannerType = helper.getBannerType(this);
                switch (bannerType) {
                    case 3:
                        loadWebBanner();
                        break;
                    case 2:
                        loadAdmobNative();
                        break;
                    case 1:
                        loadFacebookNative();
                        break;
                    // Type 0 empties the ad area, hides the footer and removes the content
                    // padding, yet still starts the native-ad chain, whose ad is then placed in
                    // the hidden footer.
                    case 0:
                        if(adLayout != null){
                            adLayout.removeAllViews();
                            footer.setVisibility(View.GONE);
                            contenido.setPadding(0, 0, 0, 0);
                        }
                        loadFacebookNative();
                        break;
                }
            }
        }
        // With ads switched off by preference or purchase, the footer is hidden and the bottom
        // padding reserved for it is removed.
        if (goBan || pur) {
            footer.setVisibility(View.GONE);
            contenido.setPadding(0, 0, 0, 0);
        }

        whiteColor = getResources().getColor(R.color.colorWhite);
        blackColor = getResources().getColor(R.color.colorBlack);
        markColor = getResources().getColor(R.color.colorMark);
        accentColor = getResources().getColor(R.color.colorPrimary);
        yellowColor = getResources().getColor(R.color.colorYellow);

        AppCompatDelegate.setDefaultNightMode(theme);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bookId = extras.getInt("Book");
            chapterNumber = extras.getInt("Chap");
            verseNumber = extras.getInt("Ver");
            chapterCount = extras.getInt("ChapQuant");
            bookName = extras.getString("BookName");
            dailyFlag = extras.getInt("Daily");
            // A daily open records this chapter as the book's last-read chapter, stores the book
            // as lastBook and cancels the daily notification by its id.
            if (dailyFlag == 1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last" + bookName, String.valueOf(chapterNumber)).putInt("lastBook", bookId).apply();

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if(mNotificationManager != null) {
                    mNotificationManager.cancel(SleepethBecause.NOTIFICATION_ID);
                }
            }

            verseList = findViewById(android.R.id.list);
            verseList.setTextFilterEnabled(true);

            // A white full-screen layer with a 100 by 100 centred spinner covers the content until
            // onLoadFinished hides it.
            loadingLayout = new RelativeLayout(this);
            loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            progressBar.setIndeterminate(true);
            verseList.setEmptyView(progressBar);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingLayout.addView(progressBar, lp);
            ViewGroup root = findViewById(android.R.id.content);
            root.addView(loadingLayout);

            // Loader 112 queries through the content provider, not through bibleDb; every later
            // restartLoader call reuses the same id, so it reloads this same query.
            LoaderManager.getInstance(this).initLoader(112, null, this);

            // acquire here is paired with release in onDestroy; getView relies on this helper for
            // subheadings, commentaries and notes.
            bibleDb = new BibleDatabaseHelper(this);
            bibleDb.acquire();
            titleView.setText(bookName + " " + chapterNumber);

            bookRef = bibleDb.getBookNumber(bookId);

            // HEADER ITEM AT THE TOP
            LinearLayout hrLayout = new LinearLayout(this);
            hrLayout.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText(bookName + " " + chapterNumber);
            // Header title size is fontSize + 13 when a size is set, else 34; for example fontSize
            // 18 gives 31.
            title.setTextSize(fontSize > 0 ? fontSize + 13 : 34);
            title.setTextColor(getResources().getColor(R.color.colorPrimary));
            title.setPadding(helper.dpToPx(context, 15), helper.dpToPx(context, 15), 0, helper.dpToPx(context, 15));
            title.setGravity(Gravity.START);
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) hrLayout.getLayoutParams();
            if (params != null) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                params = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }
            hrLayout.setPadding(0, helper.dpToPx(context, 10), 0, 0);
            hrLayout.setLayoutParams(params);
            hrLayout.addView(title);
            // The header is added as a non-selectable list item, so it occupies list position 0
            // and verse rows start at position 1.
            verseList.addHeaderView(hrLayout, null, false);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chapterDialog.show(bookId, chapterCount, bookName);
                }
            });

            // END OF HEADER ITEM AT TOP
            verseAdapter = new VerseCursorAdapter(
                    this,
                    R.layout.brother_amalekites,
                    null,
                    projection,
                    viewIds,
                    0
            ) {
                // Customises each bound row: renders the verse HTML, shows the optional heading,
                // commentary and note, picks the background from the daily highlight or the mark,
                // applies italics and font sizes, and attaches note, menu and share click
                // listeners.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView verseId = v.findViewById(R.id.ver_id);
                    TextView verseText = v.findViewById(R.id.ver_texto);
                    TextView verseNumber = v.findViewById(R.id.ver_numero);
                    TextView verseMark = v.findViewById(R.id.ver_mark);
                    TextView verseBis = v.findViewById(R.id.ver_bis);
                    TextView verseComment = v.findViewById(R.id.ver_com);
                    TextView verseNote = v.findViewById(R.id.ver_nota);
                    TextView verseHeading = v.findViewById(R.id.ver_head);
                    ImageView verseMenu = v.findViewById(R.id.ver_menu);
                    ImageView faceIcon = v.findViewById(R.id.share_fb);
                    final String verseHtml = String.valueOf(verseText.getText());

                    // The cursor adapter has already written raw texto into the view; it is read
                    // back and replaced with its HTML rendering.
                    Spanned textVerse = Html.fromHtml(verseHtml);
                    verseText.setText(textVerse);

                    verseMenu.setColorFilter(getResources().getColor(R.color.colorPrimary));
                    faceIcon.setColorFilter(getResources().getColor(R.color.colorFB));

                    String mark = String.valueOf(verseMark.getText());
                    String bis = String.valueOf(verseBis.getText());
                    // Number and id are parsed from the freshly bound text, before numbers are
                    // hidden further down, so they stay correct when showNumbers is off.
                    final int number = Integer.parseInt(verseNumber.getText().toString());
                    final int verId = Integer.parseInt(verseId.getText().toString());
                    final String fbText = helper.buildShareText(context, "FB", bookName, String.valueOf(chapterNumber), String.valueOf(number), verseHtml);

                    // Each optional part is enabled by a string resource equal to 1: headers for
                    // subheadings, commentaries for commentary and notary for notes.
                    String sHeading = "1";
                    String aHeading = getResources().getString(R.string.headers);
                    if (aHeading.equals(sHeading)) {
                        String vHeading = bibleDb.getSubheading(bookRef, chapterNumber, number);
                        if (vHeading != null) {
                            verseHeading.setVisibility(View.VISIBLE);
                            verseHeading.setText(vHeading);
                            if (fontSize > 0) {
                                verseHeading.setTextSize(fontSize + 3);
                            }
                        } else {
                            verseHeading.setVisibility(View.GONE);
                        }

                    } else {
                        verseHeading.setVisibility(View.GONE);
                    }

                    String sCommentary = "1";
                    String aCommentary = getResources().getString(R.string.commentaries);
                    if (aCommentary.equals(sCommentary)) {
                        verseComment.setMovementMethod(VerseLinkMovementMethod.getInstance());
                        String vCommentary = bibleDb.getCommentary(bookRef, chapterNumber, number);
                        if (vCommentary != null && showComments) {
                            verseComment.setVisibility(View.VISIBLE);
                            Spanned textComment = Html.fromHtml(vCommentary);
                            verseComment.setText(textComment);
                            if (fontSize > 0) {
                                verseComment.setTextSize(fontSize - 4);
                            }
                        } else {
                            verseComment.setVisibility(View.GONE);
                        }
                    } else {
                        verseComment.setVisibility(View.GONE);
                    }

                    String hNote = "1";
                    String aNote = getResources().getString(R.string.notary);
                    if (aNote.equals(hNote)) {
                        String vNote = bibleDb.getNote(bookRef, chapterNumber, number);
                        if (vNote != null && showNotes) {
                            verseNote.setVisibility(View.VISIBLE);
                            // Only the part of the note before the first | is shown in the row.
                            String noteText = vNote.split("\\|")[0];
                            verseNote.setText(noteText);
                            if (fontSize > 0) {
                                verseNote.setTextSize(fontSize - 4);
                            }
                        } else {
                            verseNote.setVisibility(View.GONE);
                        }
                    } else {
                        verseNote.setVisibility(View.GONE);
                    }

                    // The daily verse is highlighted with the accent background only when it is
                    // unmarked; a marked daily verse shows its mark colour like any other row.
                    if (dailyFlag == 1 && number == ChildrenClothed.this.verseNumber && mark.equals("0")) {
                        v.setBackgroundColor(accentColor);
                        verseText.setTextColor(whiteColor);
                        verseNumber.setTextColor(yellowColor);
                        verseMenu.setColorFilter(yellowColor);
                        faceIcon.setColorFilter(getResources().getColor(R.color.colorSoft));
                    } else {
                        v.setBackgroundColor(whiteColor);
                        verseText.setTextColor(blackColor);
                        verseNumber.setTextColor(accentColor);
                        verseMenu.setColorFilter(accentColor);
                        faceIcon.setColorFilter(getResources().getColor(R.color.colorFB));
                        // Mark 0 gives white, 1 gives colorMark, and any other value is used
                        // directly as the colour int; a non-numeric mark text would make parseInt
                        // throw.
                        int markedColor = Integer.parseInt(mark);
                        markedColor = markedColor == 1 ? markColor : markedColor;
                        v.setBackgroundColor(mark.equals("0") ? whiteColor : markedColor);
                    }

                    if (bis.equals("1")) {
                        verseText.setTypeface(null, Typeface.ITALIC);
                    } else {
                        verseText.setTypeface(null, Typeface.NORMAL);
                    }

                    // With a set size, numbers are fontSize + 2 and verse text fontSize; for
                    // fontSize 16 that is 18 and 16, while headings get 19 and comments and notes
                    // 12.
                    if (fontSize > 0) {
                        verseNumber.setTextSize(fontSize + 2);
                        verseText.setTextSize(fontSize);
                    }

                    // The number is replaced with 0 and made INVISIBLE, so the space stays and the
                    // layout does not shift; later readers of this view get 0.
                    if (!showNumbers) {
                        verseNumber.setText("0");
                        verseNumber.setVisibility(View.INVISIBLE);
                    }

                    verseNote.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            noteDialog.show(verId);
                        }
                    });

                    verseMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row's menu icon opens the same context menu as a long press,
                            // since registerForContextMenu covers the list.
                            openContextMenu(v);
                        }
                    });
                    faceIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Analytics
                            if (analytics != null) {
                                analytics.logEvent(context, "Verse", "Menu", "Facebook");
                            }

                            ShareLinkContent.Builder fbBuilder = new ShareLinkContent.Builder();
                            fbBuilder.setQuote(fbText);
                            fbBuilder.setContentUrl( //google play
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())
                            );
                            ShareLinkContent fbShare = fbBuilder.build();
                            (new ShareDialog(ChildrenClothed.this)).show(fbShare);
                        }
                    });

                    return v;
                }
            };
            verseList.setAdapter(verseAdapter);

            // Scrolling waits until after the current layout pass; because the header sits at
            // position 0, setSelection(verseNumber) targets the row one below verseNumber - 1 in
            // the adapter.
            if (verseNumber != 0) {
                verseList.post(new Runnable() {
                    @Override
                    public void run() {
                        verseList.setSelection(verseNumber);
                    }
                });
            }

            // TOP BUTTONS
            ImageView homeIcon = findViewById(R.id.home);
            homeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent homeIntent = new Intent(ChildrenClothed.this, IsaacBullocks.class);
                    ChildrenClothed.this.startActivity(homeIntent);
                }
            });

            ImageView prevIcon = findViewById(R.id.prev);
            ImageView nextIcon = findViewById(R.id.next);
            // Previous is grey only at book 1 chapter 1, and next is grey only at the last chapter
            // of book bookTotal; both stay clickable, and navigateChapter ignores steps past
            // either end.
            prevIcon.setColorFilter(
                    (bookId == 1 && chapterNumber.equals(1)) ?
                            getResources().getColor(R.color.colorGray) :
                            getResources().getColor(R.color.colorPrimary)
            );
            nextIcon.setColorFilter(
                    (bookId == bookTotal &&
                            chapterNumber.equals(chapterCount)) ?
                            getResources().getColor(R.color.colorGray) :
                            getResources().getColor(R.color.colorPrimary)
            );

            prevIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateChapter("prev");
                }
            });

            nextIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateChapter("next");
                }
            });

            soundIcon = findViewById(R.id.sound);
            soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            soundIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Cursor cursor = verseAdapter.getCursor();
                    speakChapter(cursor);
                }
            });

            // The comments and notes icons are hidden when their resource flag is 0; otherwise
            // primary means shown and black means hidden.
            commentsIcon = findViewById(R.id.comments);
            String hCommentary = "0";
            String aCommentary = getResources().getString(R.string.commentaries);
            if (aCommentary.equals(hCommentary)) {
                commentsIcon.setVisibility(View.GONE);
            } else {
                if (showComments) {
                    commentsIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                } else {
                    commentsIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                }
                commentsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleComments();
                    }
                });
            }

            notesIcon = findViewById(R.id.notes);
            String hNote = "0";
            String aNote = getResources().getString(R.string.notary);
            if (aNote.equals(hNote)) {
                notesIcon.setVisibility(View.GONE);
            } else {
                if (showNotes) {
                    notesIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                } else {
                    notesIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                }
                notesIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleNotes();
                    }
                });
            }

            numbersIcon = findViewById(R.id.numbers);

            if (showNumbers) {
                numbersIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else {
                numbersIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
            }
            numbersIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleNumbers();
                }
            });
            ImageView txtIcon = findViewById(R.id.text);
            txtIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            txtIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Analytics
                    if (analytics != null) {
                        analytics.logEvent(context, "Chapter", "Click", "Font");
                    }

                    fontSizeDialog.showFontDialog(verseNumber, bookId, chapterNumber, chapterCount, bookName, dailyFlag);
                }
            });

            // Long press and the row menu icon both open the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(verseList);
            // The entire verse list
            verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    RelativeLayout vHolder = view.findViewById(R.id.ver_holder);
                    TextView idView = vHolder.findViewById(R.id.ver_id);
                    TextView markStatus = vHolder.findViewById(R.id.ver_mark);
                    TextView textView = vHolder.findViewById(R.id.ver_texto);
                    TextView numberView = vHolder.findViewById(R.id.ver_numero);
                    String verId = String.valueOf(idView.getText());
                    String markStatusString = String.valueOf(markStatus.getText());
                    String verText = String.valueOf(textView.getText());
                    String verNumber = String.valueOf(numberView.getText());
                    // The row's current background colour is saved as the prior colour so
                    // onColorSelected can animate from it, or back to it when toggleMark returns
                    // false.
                    int verPriorColor = ((ColorDrawable) view.getBackground()).getColor();
                    // A tap on an unmarked verse opens the colour sheet; a tap on a marked verse
                    // removes its mark at once and fades the row to white.
                    if (markStatusString.equals("0")) {
                        showMarkDialog(verId, position, verPriorColor, verNumber, verText);
                    } else {
                        bibleDb.toggleMark(verId, 0);
                        helper.animateBackgroundColor(context, vHolder, verPriorColor, whiteColor, 300, dailyFlag);
                        helper.showSnackbar(
                                context,
                                findViewById(android.R.id.content),
                                String.valueOf(getResources().getText(R.string.mark_ok_del)),
                                "SHORT"
                        );
                    }
                    view.setSelected(true);
                    LoaderManager.getInstance(loaderOwner).restartLoader(112, null, ChildrenClothed.this);
                }
            });
        }

        // The filter runs on submit: an empty query returns the current cursor, a single character
        // returns the whole chapter again, and two or more characters search the chapter; for
        // example l lists all verses, lo searches.
        verseAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null || constraint.length() == 0) {
                    return verseAdapter.getCursor();
                } else {
                    if (constraint.length() > 1) {
                        return bibleDb.searchVerses(bookId, chapterNumber, constraint.toString());
                    } else {
                        return bibleDb.getVerses(bookId, chapterNumber);
                    }
                }
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chapterDialog.show(bookId, chapterCount, bookName);
            }
        });

        // Horizontal swipes on the list change chapter (right goes back, left goes forward);
        // vertical swipes hide or show the top icon bar.
        verseList.setOnTouchListener(new SwipeTouchListener(ChildrenClothed.this) {
            public void onSwipeRight() {
                navigateChapter("prev");
            }

            public void onSwipeLeft() {
                navigateChapter("next");
            }

            public void onSwipeUp() {
                topMenu.setVisibility(View.GONE);
            }

            public void onSwipeDown() {
                topMenu.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Builds the verse context menu and adjusts it for the pressed row: the note item hides when
     * notes are disabled, the share item follows helper.isWhatsAppInstalled, the favourite title
     * follows bibleDb.isFavorite, and the mark title follows the row colour.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cometh_written, menu);
        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout holder = (RelativeLayout) info.targetView;
        TextView idView = holder.findViewById(R.id.ver_id);
        String verId = String.valueOf(idView.getText());

        String sNote = "0";
        String aNote = getResources().getString(R.string.notary);
        if (aNote.equals(sNote)) {
            note.setVisible(false);
        }

        if (helper.isWhatsAppInstalled(context)) {
            whats.setVisible(true);
        } else {
            whats.setVisible(false);
        }

        if (bibleDb.isFavorite(verId)) {
            fav.setTitle(getResources().getText(R.string.fav_del));
        }

        int verPriorColor = ((ColorDrawable) holder.getBackground()).getColor();

        // The mark title is chosen by comparing the row background with white rather than by
        // reading the mark column.
        mark.setTitle((verPriorColor == whiteColor) ? getResources().getText(R.string.mark) : getResources().getText(R.string.mark_del));

    }

    /**
     * Inflates both toolbar menus and sets up the search view scoped to this chapter, titles the
     * comments, notes and numbers toggles by their current state, and tracks search expansion to
     * block speech.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.things_carcass, menu);
        inflater.inflate(R.menu.mountain_whither, menu);
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.search_verse) + " " + bookName + " " + chapterNumber + "...");
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }

        MenuItem commentsToggle = menu.findItem(R.id.comen);
        MenuItem notesToggle = menu.findItem(R.id.note);
        MenuItem numbersToggle = menu.findItem(R.id.numbers);
        if (showComments) {
            commentsToggle.setTitle(getResources().getString(R.string.menu_hide_com));
        }
        if (showNotes) {
            notesToggle.setTitle(getResources().getString(R.string.menu_hide_note));
        }
        if (showNumbers) {
            numbersToggle.setTitle(getResources().getString(R.string.hide_num));
        }

        // Expanding search sets searchActive and greys the sound icon; collapsing clears it and
        // restarts loader 112, which puts the full chapter back after a filtered cursor replaced
        // it.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Click", "Search");
                }

                searchActive = true;
                soundIcon.setColorFilter(getResources().getColor(R.color.colorGray));
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchActive = false;
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, ChildrenClothed.this);
                return true;
            }
        });
        return true;
    }

    /**
     * Stops speech, destroys every ad view that was created, empties the ad container and media
     * view, and releases the database helper acquired in onCreate, before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        stopSpeech();
        if (fbBannerAd != null) {
            fbBannerAd.destroy();
        }
        if(admobNativeView != null) {
            admobNativeView.destroy();
        }
        if(admobBannerView != null) {
            admobBannerView.destroy();
        }
        if(bannerWebView != null) {
            bannerWebView.destroy();
        }
        if(adLayout != null) {
            adLayout.removeAllViews();
        }
        if(adMediaView != null) {
            adMediaView.removeAllViews();
        }
        if (bibleDb != null) {
            bibleDb.release();
        }
        super.onDestroy();
    }

    /**
     * Dispatches toolbar menu items: navigation to other screens, the font dialog, reading the
     * chapter aloud, the chapter picker and the three display toggles, each after logging an
     * analytics event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.init:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Home");
                }

                i = new Intent(this, IsaacBullocks.class);
                startActivity(i);
                return true;
            case R.id.text_size:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Text size");
                }

                fontSizeDialog.showFontDialog(verseNumber, bookId, chapterNumber, chapterCount, bookName, dailyFlag);
                return true;
            case R.id.listen:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Listen");
                }

                Cursor cursor = verseAdapter.getCursor();
                speakChapter(cursor);
                return true;
            case R.id.chapters:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Chap modal");
                }

                chapterDialog.show(bookId, chapterCount, bookName);
                return true;
            case R.id.comen:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Show comments");
                }

                toggleComments();
                return true;
            case R.id.note:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Show notes");
                }

                toggleNotes();
                return true;
            case R.id.numbers:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Show numbers");
                }

                toggleNumbers();
                return true;
            case R.id.notes:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Notes");
                }

                i = new Intent(this, CommandmentMessengers.class);
                startActivity(i);
                return true;
            case R.id.highlighted:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Highlighted");
                }

                i = new Intent(this, HighlightedActivity.class);
                startActivity(i);
                return true;
            case R.id.favorites:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Favorites");
                }

                i = new Intent(this, FavoritesActivity.class);
                startActivity(i);
                return true;
            case R.id.menu_settings:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Settings");
                }

                startActivity(new Intent(this, ChariotContemptible.class));
                return true;
            case R.id.menu_ads:
                // Analytics
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Top Menu", "Remove ads");
                }

                Intent donateIntent = new Intent(this, GideonPriest.class);
                startActivity(donateIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Speech is shut down on every pause, and the web and banner ad views are paused with the
     * activity.
     */
    @Override
    public void onPause() {
        stopSpeech();
        if (helper.areAdsEnabled(this)) {
            if (bannerWebView != null)
                bannerWebView.onPause();
        }
        if (admobBannerView != null)
            admobBannerView.pause();
        super.onPause();
    }

    /**
     * Resumes the ad views and builds a new speech engine from the audio preferences; because
     * onPause destroys the engine, every visible period uses a fresh one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (admobBannerView != null) {
            admobBannerView.resume();
        }
        if (helper.areAdsEnabled(this)) {
            if (bannerWebView != null) {
                bannerWebView.onResume();
            }
        }

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        audioLanguage = defaultPrefs.getString("pref_audio_lang", getString(R.string.tts_lang));
        audioVoices = defaultPrefs.getString("pref_audio_voices", null);
        speechRate = defaultPrefs.getInt("pref_audio_speed", 0);
        speechPitch = defaultPrefs.getInt("pref_audio_voice", 0);
        // A stored 0 means unset: rate falls back to 1.1 and pitch to 0.8; otherwise the integer
        // is divided by ten, so 12 gives rate 1.2 and 9 gives pitch 0.9.
        speechRate = speechRate == 0 ? 1.1 : (float) speechRate / 10;
        speechPitch = speechPitch == 0 ? 0.8 : (float) speechPitch / 10;
        // The engine is created on the application context for the engine package named in the
        // last argument; language, pitch, voice and rate are applied in the init callback once it
        // reports success.
        this.tts = new TextToSpeech(
                context.getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            ttsReady = true;
                            try {
                                // The language preference uses underscores, as in en_US, and is
                                // turned into a language tag with a hyphen before being applied.
                                tts.setLanguage(Locale.forLanguageTag(audioLanguage.replace('_', '-')));
                                tts.setPitch((float) speechPitch);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    if (audioVoices != null) {
                                        // A saved voice is applied only from Lollipop onward and
                                        // only when the stored string contains a semicolon;
                                        // otherwise the engine keeps the default voice for the
                                        // chosen language.
                                        if (audioVoices.contains(";")) {
                                            // Saved voice: name;language_country;quality;latency;network;[features]
                                            String voiceFields[] = audioVoices.split(";");
                                            String localeParts[] = voiceFields[1].split("_");
                                            // The sixth field holds the features wrapped in
                                            // brackets; the first and last characters are cut and
                                            // the rest split on commas, so [a,b] gives the set a,
                                            // b.
                                            String features[] = voiceFields[5].substring(1, voiceFields[5].length() - 1).split(",");
                                            Set<String> featureSet = new HashSet<>(Arrays.asList(features));
                                            // female is tested before male because any name
                                            // containing female also contains male; the first
                                            // match is added as an extra feature.
                                            if (voiceFields[0].contains("female")) {
                                                featureSet.add("female");
                                            } else if (voiceFields[0].contains("male")) {
                                                featureSet.add("male");
                                            }

                                            Voice newVoice = new Voice(
                                                    voiceFields[0],
                                                    new Locale(localeParts[0], localeParts[1]),
                                                    Integer.parseInt(voiceFields[2]),
                                                    Integer.parseInt(voiceFields[3]),
                                                    Boolean.parseBoolean(voiceFields[4]),
                                                    featureSet
                                            );

                                            tts.setVoice(newVoice);
                                        }
                                    }
                                }
                                // Rate is set after the voice, and any NullPointerException in the
                                // block is swallowed, leaving the engine with whatever settings
                                // were applied so far.
                                tts.setSpeechRate((float) speechRate);
                            } catch (NullPointerException ignored) {
                            }
                        }
                    }
                },
                "com.google.android.tts"

        );
        ttsListener = new SpeechProgressListener();
        tts.setOnUtteranceProgressListener(ttsListener);
    }

    /**
     * Adds nothing beyond the superclass; speech start and stop are handled in onResume and
     * onPause.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Speech is stopped again on stop.
     */
    @Override
    protected void onStop() {
        stopSpeech();
        super.onStop();
    }

    /**
     * Submitting a query marks search active, which blocks speech, and filters the adapter through
     * the FilterQueryProvider set in onCreate.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        searchActive = true;
        verseAdapter.getFilter().filter(query);
        return true;
    }

    /**
     * The provider receives the chapter number in the selection argument and the book id in the
     * sort-order argument, with no projection, so it gets both values it needs through these two
     * slots.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri;
        baseUri = free.king.james.bible.version.ShowedBrethren.CONTENT_URI;
        return new CursorLoader(
                this,
                baseUri,
                null,
                String.valueOf(chapterNumber),
                null,
                String.valueOf(bookId)
        );
    }

    /**
     * Typing does not filter; returning false leaves the default handling, and only a submit runs
     * the query.
     */
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Clears the adapter's cursor when the loader is reset so rows stop reading from it.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        verseAdapter.swapCursor(null);
    }

    /**
     * Progress callbacks for the speech engine; only onDone acts, restoring the sound icon's
     * primary colour when an utterance with an id finishes.
     */
    public class SpeechProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            // The engine calls back off the main thread, so the icon change is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
        }
    }

}
