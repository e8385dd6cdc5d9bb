// Stand-in for Google's AdMob SDK (no ad network here): only the members this app calls.
// Every ad request reports no fill, so the app's own fallback chain runs.
package com.google.android.gms.ads;

/** The media of a native ad; the stand-in never serves one. */
public interface MediaContent {
}
