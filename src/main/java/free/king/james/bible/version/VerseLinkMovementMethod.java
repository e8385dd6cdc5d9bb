package free.king.james.bible.version;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method of the commentary text: its links open like LinkMovementMethod's, and a link no
 * app can open is ignored instead of closing the reader.
 */
public class VerseLinkMovementMethod extends LinkMovementMethod {

    private static VerseLinkMovementMethod instance;

    public static VerseLinkMovementMethod getInstance() {
        if (instance == null)
            instance = new VerseLinkMovementMethod();
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            // The touch counts as handled, so a link no app can open does nothing and the
            // exception does not reach the view.
            return true;
        }
    }
}
