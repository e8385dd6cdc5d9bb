/*
 * Keeps one interstitial ad for the whole app and shows either that ad or an alternative one.
 * loadAd replaces the shared ad with a fresh one whose listener logs analytics events. The
 * listener reloads the ad after each dismissal and retries on errors through a static counter.
 * showAd shows whatever was loaded last.
 */
package free.king.james.bible.version;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public enum InterstitialAdManager {
    INSTANCE;

    private final AppHelper helper;
    private final AnalyticsTracker analytics;
    public InterstitialAd ad;

    InterstitialAdManager() {
        analytics = AnalyticsTracker.INSTANCE;
        helper = AppHelper.INSTANCE;
    }

    /**
     * Returns true when alternative mode handles the request or the loaded ad shows. The
     * short-circuit order means show() is called only on a non-null, loaded ad.
     */
    public boolean showAd(Context context) {
        boolean result = true;

        if (helper.isAlternativeAdMode(context)) {
            helper.showAlternativeAd(context, "");
        } else if (ad == null || !ad.isAdLoaded() || !ad.show()) {
            result = false;
        }

        return result;
    }

    public void loadAd(Context context) {
        // Each call replaces the shared ad instance, so showAd always uses the most recent load.
        // The replaced one is destroyed with its listener.
        if (ad != null) {
            ad.destroy();
        }
        ad = new InterstitialAd(context, context.getResources().getString(R.string.fb_inter));
        InterstitialAdListener listener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                analytics.logEvent(context, "Facebook Ads", "Interstitial", "Closed");

                if (!helper.isAlternativeAdMode(context)) {
                    // The field is reached through InterstitialAdManager.this because the
                    // parameter ad hides it. Reloading keeps an ad ready for the next showAd
                    // unless alternative mode is on.
                    InterstitialAdManager.this.ad.loadAd();
                }
            }

            @Override
            public void onError(Ad ad, AdError error) {
                // Retry loading up to a limited number of times
                if (++CaptivityNebuchadnezzar.interstitialRetries < 3) {
                    loadAd(context);
                }

                analytics.logEvent(context, "Facebook Ads", "Interstitial", "Error: " + error.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {
                analytics.logEvent(context, "Facebook Ads", "Interstitial", "Click");
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };
        ad.loadAd(ad.buildLoadAdConfig().withAdListener(listener).build());
    }
}
