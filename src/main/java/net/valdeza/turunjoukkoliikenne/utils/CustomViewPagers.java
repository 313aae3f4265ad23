/*
 * A ViewPager with the same touch gating as CustomViewPager but with no setter. pagingEnabled
 * stays true, so both handlers always defer to ViewPager and behave as stock paging.
 */
package net.valdeza.turunjoukkoliikenne.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPagers extends ViewPager {
    private boolean pagingEnabled = true;

    public CustomViewPagers(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.pagingEnabled && super.onInterceptTouchEvent(event);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.pagingEnabled && super.onTouchEvent(event);
    }
}
