/*
 * Robolectric tests of custom views: a RecyclerView with SnappingLinearLayoutManager scrolls an
 * item to the top, CustomViewPagers changes page on a horizontal drag, and
 * ValidatorTextInputLayout shows a validation error without touching the field background's colour
 * filter. Each test builds its views in an Activity set up per test instance and runs the main
 * looper by hand so layout, animation and input take effect; shownList is the shared list fixture.
 */
package net.valdeza.turunjoukkoliikenne.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import validation.EmptyFieldRule;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void smoothScrollStopsWithTheItemAtTheTop() {
        // Ten items of 300 px make 3000 px of content in a 1000 px window, so the list can scroll
        // at most 2000 px; item 5 starts at 1500 px and can therefore reach the very top.
        RecyclerView list = shownList(activity, new SnappingLinearLayoutManager(activity, RecyclerView.VERTICAL, false));

        list.smoothScrollToPosition(5);
        // Five seconds of looper time lets the smooth scroll's animation finish; the snapping
        // manager must then leave item 5's top at exactly 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, list.getLayoutManager().findViewByPosition(5).getTop());
    }

    @Test
    public void pagerPagesBySwipe() {
        CustomViewPagers pager = new CustomViewPagers(activity, null);
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 2; }
            public boolean isViewFromObject(View view, Object object) { return view == object; }
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(activity);
                container.addView(page);
                return page;
            }
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Lays the pager out at 400 by 400 px; the idle then runs that layout so the adapter's
        // pages exist before any touch arrives.
        activity.setContentView(pager, new ViewGroup.LayoutParams(400, 400));
        shadowOf(Looper.getMainLooper()).idle();

        // A drag along y 200 from x 350 to 50, one move per 50 px at 50 ms steps: 300 px in 300
        // ms, three quarters of the page width, which must end on page 1.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 350, 200, 0));
        for (int x = 300; x >= 50; x -= 50) {
            pager.dispatchTouchEvent(MotionEvent.obtain(0, 350 - x, MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 50, 200, 0));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void errorLeavesTheFieldColour() {
        ValidatorTextInputLayout layout = new ValidatorTextInputLayout(activity, null, 0);
        EditText field = new EditText(activity);
        field.setBackground(new ColorDrawable(Color.WHITE));
        layout.addView(field);
        activity.setContentView(layout);
        ColorFilter green = new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        // The filter is set after the field is in the layout, so the last assert can check that
        // showing the error keeps this same filter object.
        field.getBackground().setColorFilter(green);

        // The empty field fails the rule, which puts the rule's message on the layout as its
        // error.
        assertFalse(new EmptyFieldRule("Required").validate(layout));
        assertEquals("Required", layout.getError());
        assertSame(green, DrawableCompat.getColorFilter(field.getBackground()));
    }

    /** A list of ten 300 px items, shown 1000 px high. */
    public static RecyclerView shownList(Activity activity, RecyclerView.LayoutManager manager) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(manager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View item = new View(activity);
                item.setLayoutParams(new RecyclerView.LayoutParams(100, 300));
                return new RecyclerView.ViewHolder(item) { };
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            public int getItemCount() { return 10; }
        });
        activity.setContentView(list, new ViewGroup.LayoutParams(100, 1000));
        // Runs layout so the first items are bound before the caller scrolls or measures.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }
}
