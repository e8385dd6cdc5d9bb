/*
 * Shows one Bible verse over a background, lets the user share it as a captured image, and fills
 * an ad slot below it through a chain of fallbacks between ad sources. onCreate takes the verse
 * from the launching intent, else from the saved state, else from a random database pick. It then
 * starts the ad chain chosen by appUtils.getBannerType and posts a runnable that picks ad layouts
 * from the container height. loadFacebookNativeAd, loadAdmobNativeAd and loadAdmobBanner hand off
 * to one another on failure through the shared adAttempts counter, and once it passes 6 each of
 * them loads the web banner instead. Share buttons check write-storage permission through
 * EasyPermissions, and request codes 12 to 15 carry the chosen share type back into the permission
 * callbacks.
 */
package free.king.james.bible.version;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class ShallThing extends BaseActivity implements
        EasyPermissions.PermissionCallbacks {
    /**
     * Set only when neither extras nor saved state existed and the verse came from the database.
     * The reload button then starts the new screen without verse extras, so a fresh random verse
     * is drawn.
     */
    private boolean randomVerse;
    /**
     * referrer comes from the "ref" extra or saved state; when it is null or empty, onBackPressed
     * opens IsaacBullocks before finishing. shareFileName is built once in onCreate and passed to
     * saveShareImage.
     */
    private String verseText, verseReference, bookName, referrer, shareFileName;
    /**
     * backgroundIndex selects the drawable returned by appUtils.getBackgroundDrawable and is saved
     * and restored, so a recreated screen keeps the same background.
     */
    private int backgroundIndex, verseNumber, chapterNumber, bookId, chapterCount;
    /**
     * Assigned to the activity itself at the start of onCreate, before any ad loader, listener or
     * click handler reads it.
     */
    private Context appContext;
    private RelativeLayout verseImageLayout;
    private final AnalyticsTracker analyticsTracker = AnalyticsTracker.INSTANCE;
    private final AppHelper appUtils = AppHelper.INSTANCE;
    private LinearLayout adContainer, fbNativeAdView;
    private UnifiedNativeAdView admobNativeAdView;
    private AdView admobBannerView;
    private NativeAd fbNativeAd;
    private NativeAdLayout fbAdLayout;
    private WebView webView;
    private NativeAdListener fbAdListener;
    private com.facebook.ads.MediaView fbAdIconView, fbAdMediaView;
    private MediaView admobMediaView;
    private Runnable layoutRunnable;
    /**
     * adAttempts starts at 1 and is raised on failure handoffs; each of the three ad loaders
     * compares it with 6 and switches to the web banner above that, which ends the chain. The two
     * layout ids are read only when an ad is inflated, so layoutRunnable can still change them
     * until then.
     */
    private int adAttempts = 1, fbAdLayoutId, nativeAdLayoutId;
    /**
     * Base size handed to appUtils.computeTextSize together with the quoted verse.
     */
    private int verseTextSize;

    private void increaseAdAttempts() {
        adAttempts++;
    }

    /**
     * Builds the rationale dialog for one permission. The request code is what
     * onPermissionsGranted and onPermissionsDenied switch on, so each share button passes its own
     * code.
     */
    private PermissionRequest createPermissionDialog(int requestCode, String permission) {
        PermissionRequest.Builder builder =
                new PermissionRequest.Builder(this, requestCode, permission);
        builder.setRationale(appContext.getString(R.string.no_permission));
        builder.setPositiveButtonText(appContext.getString(R.string.exit_yes));
        builder.setNegativeButtonText(appContext.getString(R.string.exit_no));
        builder.setTheme(R.style.popupRationaleStyle);
        return builder.build();
    }

    // Adaptive banner size for the full screen width in dp
    private AdSize getBannerAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Example: widthPixels 1080 at density 2.75 gives 392.7, and the int cast truncates it to
        // 392 dp.
        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBanner() {
        // Offline, or when the layout has no iframe_view, nothing is set up and webView stays
        // null, so the lifecycle methods skip it.
        if (appUtils.isConnected(this)) {
            webView = findViewById(R.id.iframe_view);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    // chromium, enable hardware acceleration
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    // older android versions, disable hardware acceleration
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                WebSettings webSettings = webView.getSettings();
                // Third-party cookies are turned on only from Lollipop, the level at which this
                // per-WebView setter is called here.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }

                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Links with an http, https or market scheme go to appUtils.openUrl, and
                        // returning true keeps the WebView from loading them itself. Any other
                        // URL, and a null one, returns false and loads inside the WebView.
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                            appUtils.openUrl(appContext, url);
                            return true;
                        }
                        return false;
                    }
                });
                // The address is server_url followed by "a/", the package name and ".banner.html".
                // For example, a package com.example.app gives a path ending in
                // a/com.example.app.banner.html.
                String webUrl = getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html";
                webView.loadUrl(webUrl);
            }
        }
    }

    private void loadAdmobBanner() {
        // The attempt cap is checked before anything else; above 6 the web banner takes the place
        // of this ad.
        if (adAttempts <= 6) {
            // Unlike loadAdmobNativeAd, this branch moves on to the Facebook native ad without
            // counting an attempt.
            if (CaptivityNebuchadnezzar.admobEnabled && adContainer != null) {
                admobBannerView = new AdView(getApplicationContext());
                admobBannerView.setAdSize(getBannerAdSize());
                admobBannerView.setAdUnitId(appContext.getString(R.string.admob_banner));
                adContainer.setGravity(Gravity.CENTER);

                AdRequest.Builder admobAdBuilder = new AdRequest.Builder();
                // The last known location, when CaptivityNebuchadnezzar holds one, is attached to
                // the request; otherwise the request goes out without it.
                Location loc = CaptivityNebuchadnezzar.lastLocation;
                if (loc != null) {
                    admobAdBuilder.setLocation(loc);
                }
                // The view joins the container before the load, so a filled ad shows in place; the
                // failure callback takes it out again.
                adContainer.addView(admobBannerView);
                admobBannerView.loadAd(admobAdBuilder.build());
                admobBannerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // On failure the empty banner leaves the container and the error is
                        // logged. One attempt is counted and the Facebook native ad is tried next,
                        // which continues the rotation.
                        adContainer.removeView(admobBannerView);
                        analyticsTracker.logEvent(appContext, "Admob", "Banner", "Error: " + loadAdError.toString());
                        //call facebook native
                        increaseAdAttempts();
                        loadFacebookNativeAd();
                    }

                    @Override
                    public void onAdOpened() {

                    }

                    @Override
                    public void onAdClicked() {
                        analyticsTracker.logEvent(appContext, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdClosed() {
                        analyticsTracker.logEvent(appContext, "Admob", "Banner", "Closed");
                    }
                });
            } else {
                loadFacebookNativeAd();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Wires the inflated layout's child views to the ad's assets. The layout must contain
     * admobnativead_media and the appinstall_* views with ImageView, TextView and Button types,
     * because the casts below assume them.
     */
    private void bindAdmobNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Set other ad assets.
        admobMediaView = adView.findViewById(R.id.admobnativead_media);
        adView.setMediaView(admobMediaView);
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));

        // With no icon, the first of the ad's images stands in; if the list is empty too, the icon
        // view stays blank.
        if (nativeAd.getIcon() == null) {
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = nativeAd.getImages();
            if (images.size() > 0) {
                ((ImageView) adView.getIconView()).setImageDrawable(images.get(0).getDrawable());
            }
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // A null body or call to action leaves its view INVISIBLE, so it still holds its space in
        // the layout instead of collapsing.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        admobMediaView.setMediaContent(nativeAd.getMediaContent());
        admobMediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        // Called last, after every asset view has been filled and the media content and scale type
        // set.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Native AdMob ad, used only when getNativeAdType returns 1. Any other provider value goes
     * to the AdMob banner without counting an attempt. When AdMob is off or there is no container,
     * an attempt is counted and the Facebook native ad is tried.
     */
    @SuppressLint("InflateParams")
    private void loadAdmobNativeAd() {
        if (adAttempts <= 6) {
            if (CaptivityNebuchadnezzar.admobEnabled && adContainer != null) {
                int adProvider = appUtils.getNativeAdType(appContext);
                if (adProvider == 1) {
                    AdLoader.Builder builder = new AdLoader.Builder(getApplicationContext(),
                            appContext.getString(R.string.admob_native));
                    AdLoader adLoader = builder.forUnifiedNativeAd(
                            new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                @Override
                                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                    // Inflated without a parent from nativeAdLayoutId as it stands
                                    // when the ad arrives, so a value set by layoutRunnable before
                                    // then is the one used.
                                    admobNativeAdView = (UnifiedNativeAdView) getLayoutInflater()
                                            .inflate(nativeAdLayoutId, null);
                                    bindAdmobNativeAd(unifiedNativeAd, admobNativeAdView);
                                    adContainer.addView(admobNativeAdView);
                                }
                            })
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdClicked() {
                                    analyticsTracker.logEvent(appContext, "Admob", "Native", "Click");
                                }

                                @Override
                                public void onAdClosed() {
                                    analyticsTracker.logEvent(appContext, "Admob", "Native", "Closed");
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    // Removes a view left by an earlier success of this loader, if
                                    // any, logs the error, counts an attempt and falls to the
                                    // AdMob banner.
                                    adContainer.removeView(admobNativeAdView);
                                    analyticsTracker.logEvent(appContext, "Admob", "Native", "Error: " + loadAdError.toString());
                                    //call admob banner on failed to load
                                    increaseAdAttempts();
                                    loadAdmobBanner();
                                }
                            })
                            .withNativeAdOptions(new NativeAdOptions.Builder()
                                    // Methods in the NativeAdOptions.Builder class can be
                                    // used here to specify individual options settings.
                                    .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                                    .build())
                            .build();
                    AdRequest.Builder admobAdBuilder = new AdRequest.Builder();
                    Location loc = CaptivityNebuchadnezzar.lastLocation;
                    if (loc != null) {
                        admobAdBuilder.setLocation(loc);
                    }
                    adLoader.loadAd(admobAdBuilder.build());
                } else {
                    loadAdmobBanner();
                }
            } else {
                increaseAdAttempts();
                loadFacebookNativeAd();
            }
        } else {
            loadWebBanner();
        }
    }

    private void loadFacebookNativeAd() {
        if (adAttempts <= 6) {
            // The Facebook native ad needs appUtils.isNetworkAllowed, the facebookEnabled flag and
            // a container. If any is missing, an attempt is counted and the AdMob native ad is
            // tried.
            if (appUtils.isNetworkAllowed(this) && CaptivityNebuchadnezzar.facebookEnabled && adContainer != null) {

                fbNativeAd = new NativeAd(this, getString(R.string.fb_native));

                fbAdListener = new NativeAdListener() {

                    @Override
                    public void onMediaDownloaded(Ad ad) {
                        // Native ad finished downloading all assets
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        analyticsTracker.logEvent(appContext, "Facebook", "Native", "Error: " + adError.getErrorMessage());

                        // The error path logs, clears the last Facebook ad view from adContainer,
                        // counts an attempt and passes to the AdMob native ad.
                        adContainer.removeView(fbNativeAdView);
                        //call admob native
                        increaseAdAttempts();
                        loadAdmobNativeAd();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        if (fbNativeAd != null) {
                            // Drops any earlier view binding of this ad before it is bound to a
                            // newly inflated layout.
                            fbNativeAd.unregisterView();

                            // Add the Ad view into the ad container.
                            fbAdLayout = findViewById(R.id.native_banner_ad_container);
                            fbAdLayout.setVisibility(View.VISIBLE);
                            LayoutInflater inflater = LayoutInflater.from(ShallThing.this);
                            // Inflate the Ad view.
                            fbNativeAdView = (LinearLayout) inflater.inflate(fbAdLayoutId, fbAdLayout, false);
                            if (fbNativeAdView != null) {
                                if (fbAdLayout != null) {
                                    fbAdLayout.addView(fbNativeAdView);
                                    fbAdIconView = fbNativeAdView.findViewById(R.id.native_ad_icon);
                                    TextView nativeAdTitle = fbNativeAdView.findViewById(R.id.native_ad_title);
                                    TextView nativeAdBody = fbNativeAdView.findViewById(R.id.native_ad_body);
                                    fbAdMediaView = fbNativeAdView.findViewById(R.id.native_ad_media);

                                    Button nativeAdCallToAction = fbNativeAdView.findViewById(R.id.native_ad_call_to_action);

                                    // Set the Text.
                                    nativeAdTitle.setText(fbNativeAd.getAdvertiserName());
                                    nativeAdBody.setText(fbNativeAd.getAdBodyText());
                                    nativeAdCallToAction.setText(fbNativeAd.getAdCallToAction());

                                    // Add the AdOptionsView
                                    LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                                    AdOptionsView adOptionsView = new AdOptionsView(ShallThing.this, fbNativeAd, fbAdLayout);
                                    adOptionsView.setIconColor(ContextCompat.getColor(appContext, R.color.colorPrimary));
                                    adOptionsView.setSingleIcon(true);
                                    adOptionsView.setIconSizeDp(15);
                                    adChoicesContainer.removeAllViews();
                                    adChoicesContainer.addView(adOptionsView, 0);
                                    // Icon, title, body and call to action are registered as
                                    // clickable, and the media and icon views are also passed on
                                    // their own to registerViewForInteraction.
                                    List<View> clickableViews = new ArrayList<>();
                                    clickableViews.add(fbAdIconView);
                                    clickableViews.add(nativeAdTitle);
                                    clickableViews.add(nativeAdBody);
                                    clickableViews.add(nativeAdCallToAction);
                                    fbNativeAd.registerViewForInteraction(fbNativeAdView, fbAdMediaView, fbAdIconView, clickableViews);
                                }
                            }
                        } else {
                            // Logs the case and moves to the AdMob native ad without counting an
                            // attempt.
                            analyticsTracker.logEvent(appContext, "Facebook", "Native", "Error: null onAdLoaded");
                            adContainer.removeView(fbNativeAdView);
                            //call admob native
                            loadAdmobNativeAd();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        analyticsTracker.logEvent(appContext, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                };

                // The listener travels in the load config; every handoff above happens inside its
                // callbacks.
                fbNativeAd.loadAd(fbNativeAd.buildLoadAdConfig()
                        .withAdListener(fbAdListener)
                        .build());
            } else {
                increaseAdAttempts();
                loadAdmobNativeAd();
            }
        } else {
            loadWebBanner();
        }
    }

    private void shareImage(View verseImgLayout, boolean doBackup, String shareType) {
        // The view is captured to a bitmap and written out by saveShareImage with the verse
        // reference, text and shareFileName. A null Uri skips everything below, so no share is
        // started.
        Bitmap bitmap = appUtils.captureView(verseImgLayout);
        Uri imageUri = appUtils.saveShareImage(appContext, bitmap, doBackup, verseReference, verseText, shareFileName, "", true);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("image/jpeg");
        if (imageUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));

            // "all" matches no case, so the intent has no package and the chooser lists every app
            // that takes JPEG images. For "wp" and "ig" a package is set only when that app is
            // detected. "fb" needs network use allowed and sets the first of four package names
            // that is installed.
            switch (shareType) {
                case "wp":
                    if (appUtils.isWhatsAppInstalled(appContext)) {
                        try {
                            if (analyticsTracker != null)
                                analyticsTracker.logEvent(appContext, "After", "Share image", "Whatsapp");
                            shareIntent.setPackage("com.whatsapp");
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                    break;
                case "fb":
                    if (appUtils.isNetworkAllowed(appContext)) {
                        if (analyticsTracker != null)
                            analyticsTracker.logEvent(appContext, "After", "Share image", "Facebook");
                        if (appUtils.isPackageInstalled(appContext, "com.facebook.katana"))
                            shareIntent.setPackage("com.facebook.katana");
                        else if (appUtils.isPackageInstalled(appContext, "com.facebook.orca"))
                            shareIntent.setPackage("com.facebook.orca");
                        else if (appUtils.isPackageInstalled(appContext, "com.facebook.android"))
                            shareIntent.setPackage("com.facebook.android");
                        else if (appUtils.isPackageInstalled(appContext, "com.facebook.lite"))
                            shareIntent.setPackage("com.facebook.lite");
                    }
                    break;
                case "ig":
                    if (appUtils.isInstagramInstalled(appContext)) {
                        try {
                            if (analyticsTracker != null)
                                analyticsTracker.logEvent(appContext, "After", "Share image", "Instagram");
                            shareIntent.setPackage("com.instagram.android");
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                    break;
            }

            // The chooser wraps the intent even when a package has been set above.
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Opened without a referrer, back starts IsaacBullocks with NEW_TASK and CLEAR_TOP, so an
        // existing instance is brought forward and those above it are cleared. With a referrer the
        // activity only finishes, returning to its caller.
        if (referrer == null || referrer.equals("")) {
            Intent backIntent = new Intent(this, IsaacBullocks.class);
            backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(backIntent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        analyticsTracker.logEvent(appContext, "Permission", "Write external", "Granted");
        // Codes 12 to 15 map back to the share types "all", "fb", "wp" and "ig" used in
        // afterClick. doBackup is false here, unlike the true passed when the permission was
        // already held.
        switch (requestCode) {
            case 12:
                shareImage(verseImageLayout, false, "all");
                break;
            case 13:
                shareImage(verseImageLayout, false, "fb");
                break;
            case 14:
                shareImage(verseImageLayout, false, "wp");
                break;
            case 15:
                shareImage(verseImageLayout, false, "ig");
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        analyticsTracker.logEvent(appContext, "Permission", "Write external", "Denied");
        // The share still goes ahead on denial with the same code mapping and doBackup false; only
        // the logged event differs from the granted path.
        switch (requestCode) {
            case 12:
                shareImage(verseImageLayout, false, "all");
                break;
            case 13:
                shareImage(verseImageLayout, false, "fb");
                break;
            case 14:
                shareImage(verseImageLayout, false, "wp");
                break;
            case 15:
                shareImage(verseImageLayout, false, "ig");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this call stays above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        appContext = this;
        int layoutId;
        // Lollipop and newer use churches_jehoram, older versions thee_shall; both layouts must
        // hold every id looked up below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutId = R.layout.churches_jehoram;
        } else {
            layoutId = R.layout.thee_shall;
        }
        setContentView(layoutId);

        ActionBar actionBar = getSupportActionBar();
        appUtils.setupWindow(appContext, getWindow());

        verseImageLayout = findViewById(R.id.verseImg);
        adContainer = findViewById(R.id.afterAds);
        TextView bibleVerse = findViewById(R.id.verseTitle);
        TextView verseNumberView = findViewById(R.id.verseNumber);

        TextView pkgName = findViewById(R.id.pkgName);
        pkgName.setText(appContext.getPackageName());

        // Defaults that apply until layoutRunnable has measured the ad container.
        nativeAdLayoutId = R.layout.enemy_judah;
        fbAdLayoutId = R.layout.nations_build;
        verseTextSize = 12;

        verseTextSize = 15;

        if (actionBar != null) actionBar.hide();
        if (analyticsTracker != null)
            analyticsTracker.logScreenView(this, "After");
        SharedPreferences sharedPreferences = appUtils.getPreferences(appContext);
        boolean isPurchased = sharedPreferences.getBoolean("isPurchased", false);
        boolean showBanner = !sharedPreferences.getBoolean("noBanner", false);
        // Ads load only when connected, the noBanner preference is unset and isPurchased is false.
        // getBannerType 0 and 1 both start with the Facebook native ad, and 0 also empties the
        // container first. 2 starts with AdMob native and 3 goes straight to the web banner. Any
        // other value shows no ad.
        if (appUtils.isConnected(appContext)) {
            if (showBanner && !isPurchased) {
                int adPlacement = appUtils.getBannerType(this);
                switch (adPlacement) {
                    case 1: //Facebook Native
                        loadFacebookNativeAd();
                        break;
                    case 2: //Admob Native
                        loadAdmobNativeAd();
                        break;
                    case 3: //Web Banner
                        loadWebBanner();
                        break;
                    case 0: //Facebook Native | Admob Native
                        if (adContainer != null)
                            adContainer.removeAllViews();
                        loadFacebookNativeAd();
                        break;
                }
            }
        }
        // Intent extras win over the saved bundle. A recreated activity keeps its launching
        // intent, so the saved bundle is read only when the activity started without extras, as a
        // random-verse reload does.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            verseText = extras.getString("v_text");
            bookName = extras.getString("b_name");
            verseNumber = extras.getInt("v_number");
            chapterNumber = extras.getInt("c_number");
            bookId = extras.getInt("b_id");
            chapterCount = extras.getInt("ChapQuant");
            backgroundIndex = extras.getInt("imgBg");
            referrer = extras.getString("ref");
            extras.getString("from");
        } else if (savedInstanceState != null) {
            verseText = savedInstanceState.getString("v_text");
            bookName = savedInstanceState.getString("b_name");
            verseNumber = savedInstanceState.getInt("v_number");
            chapterNumber = savedInstanceState.getInt("c_number");
            bookId = savedInstanceState.getInt("b_id");
            chapterCount = savedInstanceState.getInt("ChapQuant");
            backgroundIndex = savedInstanceState.getInt("imgBg");
            referrer = savedInstanceState.getString("ref");
        } else {
            randomVerse = true;
            // The helper is acquired before and released after both queries. The blessing list
            // holds the verse number at 0, the book id at 1, the chapter at 2, the book name at 3
            // and the text at 4. An empty list leaves the text and name null and the numbers 0.
            BibleDatabaseHelper db = new BibleDatabaseHelper(appContext);
            db.acquire();
            ArrayList<String> randomBlessing = db.getRandomBlessing();
            if (randomBlessing.size() > 0) {
                verseText = randomBlessing.get(4);
                bookName = randomBlessing.get(3);
                // Entries 0 to 2 must be numeric text, or parseInt throws NumberFormatException
                // and onCreate stops here.
                verseNumber = Integer.parseInt(randomBlessing.get(0));
                chapterNumber = Integer.parseInt(randomBlessing.get(2));
                bookId = Integer.parseInt(randomBlessing.get(1));
                chapterCount = db.getChapterCount(bookId);
                backgroundIndex = appUtils.getBackgroundIndex(appContext);
            }
            db.release();
        }
        // Book, chapter and verse are appended as text with no separator. For example, package p
        // with book 1, chapter 12 and verse 3 gives "p_1123".
        shareFileName = getPackageName() + "_" + bookId + chapterNumber + verseNumber;
        verseImageLayout.setBackground(appUtils.getBackgroundDrawable(appContext, backgroundIndex));

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        verseImageLayout.startAnimation(animation);

        String verseQuoted = "\"" + verseText + "\"";
        // Example: book "John", chapter 3 and verse 16 give "John 3:16", which labels the screen
        // and goes into the saved image.
        verseReference = bookName + " " + chapterNumber + ":" + verseNumber;
        // The size in sp comes from computeTextSize applied to the base size and the quoted text,
        // quotes included.
        bibleVerse.setTextSize(TypedValue.COMPLEX_UNIT_SP, appUtils.computeTextSize(verseTextSize, verseQuoted));
        bibleVerse.setText(verseQuoted);
        verseNumberView.setText(verseReference);

        // Tapping the verse or its reference opens the same place through openVerse with identical
        // arguments.
        bibleVerse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appUtils.openVerse(appContext, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });
        verseNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appUtils.openVerse(appContext, bookName, chapterNumber, bookId, verseNumber,
                        chapterCount, 1);
            }
        });

        // The runnable reads the container height, so it must run after layout; it only sets the
        // ids and size that later ad inflation reads.
        layoutRunnable = new Runnable() {
            public void run() {
                // Picks the ad layouts and verse text size from the ad container height
                int adHeight = adContainer.getHeight();

                int adHeightDp = appUtils.pxToDp(appContext, adHeight);
                // Ranges in dp: up to 150 gives the smallest layouts and 9, 151 to 190 gives 12,
                // 191 to 200 gives 13, and above 200 gives 17. Example: 170 dp selects
                // enemy_judah, nations_build and 12, the same as the onCreate defaults.
                if (adHeightDp <= 150) {
                    nativeAdLayoutId = R.layout.receive_together;
                    fbAdLayoutId = R.layout.hundred_again;
                    verseTextSize = 9;
                } else if (adHeightDp > 150 && adHeightDp <= 190) {
                    nativeAdLayoutId = R.layout.enemy_judah;
                    fbAdLayoutId = R.layout.nations_build;
                    verseTextSize = 12;
                } else if (adHeightDp > 190 && adHeightDp <= 200) {
                    nativeAdLayoutId = R.layout.because_bathsheba;
                    fbAdLayoutId = R.layout.beersheba_servants;
                    verseTextSize = 13;
                } else {
                    verseTextSize = 17;
                    nativeAdLayoutId = R.layout.neither_wherefore;
                    fbAdLayoutId = R.layout.generation_priests;
                }
            }
        };
        // post defers the measurement until after onCreate returns; called directly here,
        // getHeight would still be 0 because layout has not run yet.
        adContainer.post(layoutRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each ad and web resource is released only if it was created, since which of them exist
        // depends on the path the ad chain took.
        if (admobNativeAdView != null) {
            admobNativeAdView.destroy();
        }
        if (admobBannerView != null) {
            admobBannerView.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
        if (admobMediaView != null) {
            admobMediaView.removeAllViews();
        }
        if (adContainer != null) {
            // Removing the pending runnable keeps it from running after the screen is gone.
            adContainer.removeCallbacks(layoutRunnable);
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        if (fbNativeAd != null) {
            fbNativeAd.destroy();
            fbNativeAd.unregisterView();
            fbNativeAd = null;
        }
        if (fbAdLayout != null) {
            fbAdLayout.removeAllViews();
            fbAdLayout = null;
        }
        if (fbAdListener != null) {
            fbAdListener = null;
        }
        if (fbAdIconView != null) {
            fbAdIconView.destroy();
        }
        if (fbAdMediaView != null) {
            fbAdMediaView.destroy();
        }
    }

    @Override
    public void onPause() {
        // The WebView is paused only while connected, matching onResume, which resumes it under
        // the same check.
        if (appUtils.isConnected(this)) {
            if (webView != null) {
                webView.onPause();
            }
        }
        if (admobBannerView != null)
            admobBannerView.pause();
        if (adContainer != null) {
            // A measurement still pending at pause is dropped here, and onResume does not post it
            // again.
            adContainer.removeCallbacks(layoutRunnable);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (admobBannerView != null)
            admobBannerView.resume();
        if (appUtils.isConnected(this)) {
            if (webView != null) {
                webView.onResume();
            }
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as the launching extras, so the savedInstanceState branch of onCreate
        // can read them back.
        outState.putInt("ChapQuant", chapterCount);
        outState.putString("v_text", verseText);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", backgroundIndex);
        outState.putString("ref", referrer);
    }

    public void afterClick(View view) {
        switch (view.getId()) {
            case R.id.btn_share: //Share all
                // With the permission already held, the image is shared with doBackup true.
                // Otherwise the request carries this button's code, and the callback shares
                // instead.
                if (EasyPermissions.hasPermissions(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "all");
                } else {
                    EasyPermissions.requestPermissions(
                            createPermissionDialog(12, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;
            case R.id.btn_face: //Share on FB
                if (EasyPermissions.hasPermissions(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "fb");
                } else {
                    EasyPermissions.requestPermissions(
                            createPermissionDialog(13, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;
            case R.id.btn_whats: //Share on whatsapp
                if (EasyPermissions.hasPermissions(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "wp");
                } else {
                    EasyPermissions.requestPermissions(
                            createPermissionDialog(14, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;
            case R.id.btn_ig: //Share on instagram
                if (EasyPermissions.hasPermissions(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shareImage(verseImageLayout, true, "ig");
                } else {
                    EasyPermissions.requestPermissions(
                            createPermissionDialog(15, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
                break;
            case R.id.btn_reload: //Reload this screen
                // CLEAR_TOP with this same class starts a new screen and finish closes the current
                // one, so only the reloaded screen stays.
                Intent reloadIntent = new Intent(this, ShallThing.class);
                reloadIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                //if not a random verse
                if (!randomVerse) {
                    reloadIntent.putExtra("ChapQuant", chapterCount);
                    reloadIntent.putExtra("v_text", verseText);
                    reloadIntent.putExtra("b_name", bookName);
                    reloadIntent.putExtra("v_number", verseNumber);
                    reloadIntent.putExtra("c_number", chapterNumber);
                    reloadIntent.putExtra("b_id", bookId);
                    reloadIntent.putExtra("imgBg", appUtils.getBackgroundIndex(appContext));
                }
                startActivity(reloadIntent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.bibleName:
            case R.id.imgVerse:
                // Both ids open IsaacBullocks without clearing the stack and without finishing
                // this activity.
                Intent intent = new Intent(this, IsaacBullocks.class);
                startActivity(intent);
                overridePendingTransition(
                        R.anim.slide_in_left, R.anim.slide_out_right);
                break;
        }
    }
}
