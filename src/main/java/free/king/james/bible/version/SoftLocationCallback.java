package free.king.james.bible.version;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.ref.SoftReference;

/**
 * Holds the wrapped callback softly, so the location client does not keep it reachable. Once it is
 * collected, events are ignored.
 */
public class SoftLocationCallback extends LocationCallback {
    private final SoftReference<LocationCallback> callbackRef;

    public SoftLocationCallback(LocationCallback callback) {
        callbackRef = new SoftReference<>(callback);
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        super.onLocationAvailability(locationAvailability);

        // The reference is read twice, so the callback can be cleared between the check and the
        // call.
        if (callbackRef.get() != null) {
            callbackRef.get().onLocationAvailability(locationAvailability);
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);

        if (callbackRef.get() != null) {
            callbackRef.get().onLocationResult(locationResult);
        }
    }
}
