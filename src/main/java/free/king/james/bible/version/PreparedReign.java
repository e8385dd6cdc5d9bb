package free.king.james.bible.version;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The verse text of the image screen (ShallThing, @id/verseTitle).
 */
public class PreparedReign extends AppCompatTextView {

    public PreparedReign(Context context) {
        super(context);
    }

    public PreparedReign(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreparedReign(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
