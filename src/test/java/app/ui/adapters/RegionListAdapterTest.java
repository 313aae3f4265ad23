/*
 * Checks that RegionListAdapter marks only the row for the region passed as its last constructor
 * argument. Two empty Properties objects are equal under equals, so the test can only pass if the
 * adapter tells them apart by reference.
 */
package app.ui.adapters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegionListAdapterTest {

    @Test
    public void onlyTheSelectedRegionIsMarked() {
        Properties first = new Properties();
        Properties second = new Properties();
        // Both rows are built with no convertView, so each getView call inflates its own row.
        RegionListAdapter adapter = new RegionListAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(first, second)), first, second);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        RadioButton row0 = adapter.getView(0, null, parent).findViewById(R.id.regionRadio);
        RadioButton row1 = adapter.getView(1, null, parent).findViewById(R.id.regionRadio);

        assertFalse(row0.isChecked());
        assertTrue(row1.isChecked());
    }
}
