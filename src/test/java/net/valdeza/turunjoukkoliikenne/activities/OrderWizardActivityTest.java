/*
 * Checks that the order wizard screen sets exactly one content view and paints the window's status
 * bar with the app's statusBarColor resource.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderWizardActivityTest {

    @Test
    public void showsItsLayoutUnderTheAppsStatusBarColour() {
        OrderWizardActivity activity = Robolectric.setupActivity(OrderWizardActivity.class);

        // android.R.id.content holds whatever setContentView added, so one child means a single
        // layout was set.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertEquals(ContextCompat.getColor(activity, R.color.statusBarColor), activity.getWindow().getStatusBarColor());
    }
}
