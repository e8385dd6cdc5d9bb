/*
 * Forwards location availability and result events to a wrapped LocationCallback held only through
 * a SoftReference. The location client can keep this wrapper without keeping the real callback
 * strongly reachable. Once the garbage collector clears the reference, events are dropped.
 */
package free.king.james.bible.version;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.ref.SoftReference;

public class SoftLocationCallback extends LocationCallback {
    private final SoftReference<LocationCallback> callbackRef;

    public SoftLocationCallback(LocationCallback callback) {
        callbackRef = new SoftReference<>(callback);
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        super.onLocationAvailability(locationAvailability);

        // The reference is read once, so the callback cannot be cleared between the check and
        // the call.
        LocationCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onLocationAvailability(locationAvailability);
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);

        // The same single read as in onLocationAvailability.
        LocationCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onLocationResult(locationResult);
        }
    }
}
