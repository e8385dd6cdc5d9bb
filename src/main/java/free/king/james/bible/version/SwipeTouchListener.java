package free.king.james.bible.version;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A fling counts only on its dominant axis, and only when both distance and velocity on that axis
 * exceed 100.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new FlingListener());
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // A view that does not take the down event would get none of the rest of the swipe.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && !view.isClickable()) {
            view.setClickable(true);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Calls performClick so click listeners and accessibility still see a click even when
            // the detector consumes the gesture.
            view.performClick();
        }
        // A sideways swipe ends the view's own gesture, so the row under the finger is not tapped or long pressed.
        if (gestureDetector.onTouchEvent(motionEvent)) motionEvent.setAction(MotionEvent.ACTION_CANCEL);
        return false;
    }

    /**
     * The base left/right hooks throw, so any subclass that gets horizontal swipes must override
     * them. The catch in onFling prints the exception.
     */
    public void onSwipeLeft() {
        throw null;
    }

    public void onSwipeRight() {
        throw null;
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                // Example: a drag from x=300 to x=150 gives distanceX = -150. With |velocityX| >
                // 100, that is a left swipe.
                final float distanceX = e2.getX() - e1.getX();
                final float distanceY = e2.getY() - e1.getY();

                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    if (Math.abs(distanceX) > 100 && Math.abs(velocityX) > 100) {
                        if (distanceX > 0) onSwipeRight();
                        else onSwipeLeft();
                        return true;
                    }
                } else {
                    if (Math.abs(distanceY) > 100 && Math.abs(velocityY) > 100) {
                        if (distanceY > 0) onSwipeDown();
                        else onSwipeUp();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Vertical swipes leave the gesture to the view, which scrolls and takes no tap.
            return false;
        }
    }
}
