/*
 * Robolectric tests that coarse location, granted either on the intro slides or in settings,
 * starts location updates and that the fix reaches the ads. The config instruments the ads package
 * so that RecordingAdLoader can replace AdLoader.loadAd and keep the last AdRequest in a static
 * field. The location state is held in statics and a singleton that outlive a single test, so
 * freshProcess clears them first. Each test then plays the user with grant and the fused provider
 * with deliverLocation, in that order, and checks identity with assertSame.
 */
package free.king.james.bible.version;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** Job 24: location granted on the slides or in settings goes into the ad requests. */
@Config(instrumentedPackages = "com.google.android.gms.ads", shadows = LocationTest.RecordingAdLoader.class)
public class LocationTest extends AppTest {

    /** Keeps the request the reader hands to the AdMob stand-in's native loader. */
    @Implements(AdLoader.class)
    public static class RecordingAdLoader {
        /**
         * Static, so it holds the most recent request from any reader. The first test reads it
         * only after opening its own reader and idling.
         */
        static AdRequest request;

        /**
         * As a shadow implementation this replaces the real load. No ad is fetched; the request is
         * only kept.
         */
        @Implementation
        protected void loadAd(AdRequest adRequest) {
            request = adRequest;
        }
    }

    @Before
    public void freshProcess() {
        // Without this reset, a location delivered in an earlier test could satisfy the assertSame
        // checks.
        CaptivityNebuchadnezzar.lastLocation = null;
        LocationHelper.getInstance().stopUpdates();
    }

    /** The user grants the permission the screen asked for. */
    static void grant(Activity activity) {
        // The result is answered with the screen's own request code and permission list. The grant
        // on the next line comes first, so a permission check made in the callback sees it
        // granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The fused provider answers through the callback LocationHelper registered with it. */
    static Location deliverLocation() {
        // The coordinates are arbitrary. The tests compare this exact object, not its values.
        Location here = new Location("fused");
        here.setLatitude(31.77);
        here.setLongitude(35.21);
        // Reading the private field by reflection reaches the callback LocationHelper registered,
        // so renaming that field breaks these tests.
        LocationCallback registered = ReflectionHelpers.getField(LocationHelper.getInstance(), "softCallback");
        registered.onLocationResult(LocationResult.create(Collections.singletonList(here)));
        return here;
    }

    @Test
    public void grantedOnTheSlidesTheLocationGoesIntoAdRequests() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.introPager);
        // Moving to page 1 and idling lets the pager build the neighbouring slides. The loop then
        // finds the location slide by its subtitle text, since child order need not match page
        // order.
        pager.setCurrentItem(1);
        idle(1000);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View slide = pager.getChildAt(i);
            if (((android.widget.TextView) slide.findViewById(R.id.subTitle)).getText().toString().equals(intro.getString(R.string.location_title)))
                slide.findViewById(R.id.allowButton).performClick();
        }
        grant(intro);
        Location here = deliverLocation();

        // The reader opens on Genesis 1. Idling afterwards lets it build its ad request, which the
        // shadow records.
        Intent chapter = new Intent().putExtra("Book", 1).putExtra("Chap", 1).putExtra("ChapQuant", 50).putExtra("BookName", "Genesis");
        Robolectric.buildActivity(ChildrenClothed.class, chapter).setup();
        idle(1000);
        assertSame(here, RecordingAdLoader.request.getLocation());
    }

    @Test
    public void grantedInSettingsTheLocationUpdatesStart() {
        SettingsFragment settings = SettingsTest.openSettings();
        // Clicking this preference makes the settings activity ask for the permission that grant
        // then answers.
        settings.findPreference("pref_perm_location").performClick();
        grant(settings.requireActivity());
        assertSame(deliverLocation(), CaptivityNebuchadnezzar.lastLocation);
    }
}
