/*
 * Robolectric test of the option picker dialog. The dialog gets a zone group with two values and a
 * list of available combinations that holds only zone B. The test checks that tapping the
 * unavailable row does nothing, while tapping the available one reports "key=value" to the
 * listener and dismisses the dialog.
 */
package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseOptionFragmentTest {
    @Test
    public void onlyAvailableOptionCanBeChosen() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        JSONObject group = new JSONObject("{\"name\":\"Zone\",\"key\":\"zone\",\"values\":["
                + "{\"name\":\"Zone A\",\"value\":\"A\"},{\"name\":\"Zone B\",\"value\":\"B\"}]}");
        List<String> chosen = new ArrayList<>();
        PurchaseOptionFragment f = new PurchaseOptionFragment();
        // The third argument lists the allowed option combinations. With only {"zone":"B"}
        // present, the first row (Zone A) must be refused.
        f.setData(group, null, new JSONArray("[{\"zone\":\"B\"}]"));
        f.setOnOptionSelectedListener((g, option) -> chosen.add(g.optString("key") + "=" + option.optString("value")));
        f.show(activity.getSupportFragmentManager(), "options");
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = f.getDialog().findViewById(R.id.list);
        // Position 0 is Zone A. The still empty list shows that the listener was not called for an
        // unavailable value.
        list.performItemClick(null, 0, 0);
        assertEquals(List.of(), chosen);

        // Position 1 is Zone B, which matches the only available combination, so the listener
        // receives "zone=B".
        list.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("zone=B"), chosen);
        // A null lookup by the "options" tag shows that the fragment removed itself after the
        // valid choice.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("options"));
    }
}
