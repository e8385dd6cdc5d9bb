/*
 * Keeps one shared location request running through the fused provider. requestUpdates first stops
 * any earlier request and wraps the caller's Callback in a LocationCallback. It wraps that in a
 * SoftLocationCallback and registers the wrapper at balanced power on the main looper. stopUpdates
 * removes the registered wrapper and clears all three fields, so a later request starts clean.
 */
package free.king.james.bible.version;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Location updates through the fused provider. The client gets a SoftLocationCallback; the inner
 * callback is held here while updates run.
 */
public class LocationHelper {

    public interface Callback {
        void onLocationResult(LocationResult result);
    }

    /**
     * Created lazily under the class lock by getInstance, giving one instance per process.
     */
    private static LocationHelper instance;
    private FusedLocationProviderClient client;
    private LocationCallback innerCallback;
    private SoftLocationCallback softCallback;

    public static synchronized LocationHelper getInstance() {
        if (instance == null)
            instance = new LocationHelper();
        return instance;
    }

    public void requestUpdates(Context context, final Callback callback) {
        // Without this step, a second request would leave the earlier wrapper registered and both
        // callers would keep receiving results.
        stopUpdates();
        client = LocationServices.getFusedLocationProviderClient(context.getApplicationContext());
        innerCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                callback.onLocationResult(locationResult);
            }
        };
        softCallback = new SoftLocationCallback(innerCallback);
        // 60000 ms asks for an update about once a minute.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(60000);
        try {
            // Results arrive on the main thread because of the main looper. Without location
            // permission the call throws SecurityException, and stopUpdates clears the fields so
            // no half-started request is kept.
            client.requestLocationUpdates(request, softCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            stopUpdates();
        }
    }

    public void stopUpdates() {
        if (client != null && softCallback != null)
            client.removeLocationUpdates(softCallback);
        client = null;
        softCallback = null;
        innerCallback = null;
    }
}
