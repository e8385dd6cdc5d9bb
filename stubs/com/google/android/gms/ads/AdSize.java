// Stand-in for Google's AdMob SDK (no ad network here): only the members this app calls.
// Every ad request reports no fill, so the app's own fallback chain runs.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** A banner as wide as asked (in dp), with a plain 50 dp height. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The SDK derives this height from the device instead.
        return new AdSize(width, 50);
    }
}
