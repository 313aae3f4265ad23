/*
 * Checks that PickUpTimeAdapter labels a time on the current day with the time alone and a later
 * day with a formatted date, and that tapping a row's button reports that row's index to the
 * callback.
 */
package app.ui.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.FrameLayout;

import app.helper.FormatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class PickUpTimeAdapterTest {

    @Test
    public void rowsShowTimesAndReportTheirIndex() {
        Context context = RuntimeEnvironment.getApplication();
        // The current time from Robolectric's controlled clock.
        long today = ShadowSystem.currentTimeMillis();
        // Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
        long nextWeek = today + 7L * 24 * 3600 * 1000;
        List<Integer> picked = new ArrayList<>();
        PickUpTimeAdapter adapter = new PickUpTimeAdapter(context, Arrays.asList(today, nextWeek), picked::add);
        FrameLayout parent = new FrameLayout(context);

        Button first = adapter.getView(0, null, parent).findViewById(R.id.selectBtn);
        Button second = adapter.getView(1, null, parent).findViewById(R.id.selectBtn);

        // Today's entry uses the locale's time format, while next week's entry uses
        // FormatUtils.formatDate.
        assertEquals(DateFormat.getTimeFormat(context).format(today), first.getText().toString());
        assertEquals(FormatUtils.formatDate(context, nextWeek), second.getText().toString());
        second.performClick();
        // The callback receives position 1 for the second row.
        assertEquals(Arrays.asList(1), picked);
    }
}
