// Stand-in for Google's AdMob SDK (no ad network here): only the members this app calls.
// Every ad request reports no fill, so the app's own fallback chain runs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports no fill to the listener that is set when the post runs (none once destroyed). */
    public void loadAd(AdRequest request) {
        // Size and unit id go unchecked here; the SDK throws if either is unset.
        NoFill.post(new NoFill.Target() {
            @Override
            public AdListener currentListener() {
                return adListener;
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }
}
