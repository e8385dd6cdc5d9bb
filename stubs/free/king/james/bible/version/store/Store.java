// Stand-in for an app store's billing service: there is none here. It answers unpaid; only a test's
// own call may set it paid.
package free.king.james.bible.version.store;

import android.app.Activity;
import android.content.Context;

public class Store {

    public interface Listener {
        void onResult(boolean paid);
    }

    private static boolean paid;

    /** The only way to make the store answer paid; for tests. */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    public static boolean isPaid(Context context, String productId) {
        return paid;
    }

    public void purchase(Activity activity, String productId, Listener listener) {
        listener.onResult(isPaid(activity, productId));
    }
}
