// Stand-in for Google's AdMob SDK (no ad network here): only the members this app calls.
// Every ad request reports no fill, so the app's own fallback chain runs.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {

    private final Location location;

    private AdRequest(Builder builder) {
        this.location = builder.location;
    }

    public Location getLocation() {
        return location;
    }

    public static class Builder {

        private Location location;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
