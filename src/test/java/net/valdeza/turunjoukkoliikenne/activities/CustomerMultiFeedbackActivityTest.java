/*
 * Tests the feedback choice screen. When given ext_url and ext_description, its web button shows
 * the description. Pressing the button starts CustomerFeedbackActivity with the same ext_url and
 * finishes this screen.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerMultiFeedbackActivityTest {

    @Test
    public void theOperatorsFormOpensInTheFeedbackScreen() {
        // as NativeSettingsFragment opens it when the operator has its own feedback form
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerMultiFeedbackActivity.class)
                .putExtra("ext_url", "http://127.0.0.1:18080/pages/feedback")
                .putExtra("ext_description", "Feedback to the bus operator");
        CustomerMultiFeedbackActivity activity = Robolectric.buildActivity(CustomerMultiFeedbackActivity.class, intent).setup().get();
        Button web = activity.findViewById(R.id.feedback_web_button);
        // The button label comes straight from the "ext_description" extra.
        assertEquals("Feedback to the bus operator", web.getText().toString());

        web.performClick();

        // Robolectric records the started intent rather than starting the activity, so the test
        // reads its target and extras from the recording.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomerFeedbackActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/pages/feedback", next.getStringExtra("ext_url"));
        // The choice screen closes itself once it has handed over to the feedback screen.
        assertTrue(activity.isFinishing());
    }
}
