/*
 * Detects taps on one compound drawable of a TextView. The drawable is picked by index at
 * construction, each ACTION_DOWN is tested against a hit box from the subclass, and a hit hands
 * the event to onDrawableTouched, whose result decides whether the touch is consumed.
 */
package app.helper;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class DrawableTouchListener implements View.OnTouchListener {

    private final int slop;

    private Drawable drawable = null;

    public DrawableTouchListener(TextView textView, int drawableIndex) {
        // Uses a tolerance of 10 pixels around the drawable.
        this(textView, drawableIndex, 10);
    }

    public DrawableTouchListener(TextView textView, int drawableIndex, int slop) {
        this.slop = slop;
        Drawable[] drawables = textView.getCompoundDrawables();
        if ( drawables != null && drawables.length == 4 ) {
            // getCompoundDrawables orders left, top, right, bottom, so the index picks a side; the
            // drawable is captured once, and a later change on the view is not seen.
            drawable = drawables[drawableIndex];
        }
    }

    public abstract boolean onDrawableTouched();

    public abstract boolean isTouchOnDrawable(int x, int y, View view, Rect bounds, int slop);

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
            if ( isTouchOnDrawable((int)event.getX(), (int)event.getY(), v, drawable.getBounds(), slop)) {
                return onDrawableTouched();
            }
        }

        // Misses and other actions return false so the TextView still handles them normally.
        return false;
    }

    public static abstract class RightDrawableTouchListener extends DrawableTouchListener {
        public RightDrawableTouchListener(TextView textView) {
            super(textView, 2);
        }

        @Override
        public boolean isTouchOnDrawable(int x, int y, View view, Rect bounds, int slop) {
            // Example: width 500, right padding 20, drawable width 48 and slop 10 give a hit range
            // of x 422 to 490, spanning the padded height plus slop.
            return x >= (view.getWidth()-view.getPaddingRight()-bounds.width()-slop)
                    &&  x <= (view.getWidth()-view.getPaddingRight()+slop)
                    && y >= (view.getPaddingTop()-slop)
                    &&  y <= (view.getHeight()-view.getPaddingBottom()+slop);
        }
    }
}
