/*
 * Checks that the date and time step shows the given start and destination names and reports the
 * picked moment as epoch milliseconds. It also checks which step each place button asks to reopen.
 * Both listeners append to lists, so the assertions also prove each button fired exactly once and
 * in click order.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.helper.GeoJsonHelper;
import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateTimeFragmentTest {

    @Test
    @SuppressWarnings("deprecation")
    public void chosenTimeGoesToTheQueryAndTheButtonsReopenTheirPickers() {
        List<Long> times = new ArrayList<>();
        List<Integer> steps = new ArrayList<>();
        DateTimeFragment fragment = DateTimeFragment.newInstance(
                GeoJsonHelper.createAddress("Harbour", "Harbour", "Stop 2", 60.435, 22.221),
                GeoJsonHelper.createAddress("Castle Street 5", "", "", 60.452, 22.270));
        fragment.setTimeListener(times::add);
        fragment.setStepListener(steps::add);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();
        // A day ahead keeps 10:30 in the future at any run time. DatePicker counts months from
        // zero, hence getMonthValue() - 1 on the next line.
        LocalDate tomorrow = LocalDate.now().plusDays(1);

        ((DatePicker) view.findViewById(R.id.datePicker)).updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        TimePicker timePicker = view.findViewById(R.id.timePicker);
        timePicker.setCurrentHour(10);
        timePicker.setCurrentMinute(30);
        view.findViewById(R.id.btnSearch).performClick();
        view.findViewById(R.id.btnSelectFrom).performClick();
        view.findViewById(R.id.btnSelectTo).performClick();

        assertEquals("Harbour", ((TextView) view.findViewById(R.id.fromPlace)).getText().toString());
        assertEquals("Castle Street 5", ((TextView) view.findViewById(R.id.toPlace)).getText().toString());
        // The expected value is tomorrow at 10:30 in the device's default zone as epoch
        // milliseconds. The one-element list shows that only btnSearch reported a time.
        assertEquals(Arrays.asList(tomorrow.atTime(10, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()), times);
        // btnSelectFrom reports step 2 and btnSelectTo step 3, in the order they were clicked.
        assertEquals(Arrays.asList(2, 3), steps);
    }
}
