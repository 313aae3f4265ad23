/*
 * Robolectric tests that drive two fragments inside a bare FragmentActivity. One test adds the
 * register prompt and checks where each of its three buttons leads. The other shows the date
 * picker dialog, sets a date on it, confirms with the positive button and checks that the listener
 * got exactly that date. JUnit builds a new test instance for each test method, so each test gets
 * its own activity.
 */
package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.registration.RegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromptAndPickerFragmentTest {
    /**
     * The field initializer runs once per test instance, so each test has a fresh activity with an
     * empty queue of started activities.
     */
    private final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

    @Test
    public void promptOpensRegistrationOrLogin() {
        // commitNow attaches the fragment synchronously, so its buttons can be found by
        // findViewById straight after this call.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, RegisterPromptFragment.newInstance()).commitNow();

        activity.findViewById(R.id.register_button).performClick();
        // getNextStartedActivity removes the intent it returns, so the login check below sees only
        // the intent from the login button.
        assertEquals(RegistrationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.login_button).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppStartActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(13, login.getIntExtra("appStartActivityNextStage", 0));
        activity.findViewById(R.id.back_button).performClick();
        // The back button finishes the host activity itself rather than just removing the
        // fragment.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedDateReachesTheListener() {
        List<Calendar> picked = new ArrayList<>();
        DatePickerFragment picker = new DatePickerFragment();
        picker.setDateListener(picked::add);
        picker.show(activity.getSupportFragmentManager(), "date");
        // show() commits the fragment asynchronously, so the main looper is idled before getDialog
        // is read; otherwise the dialog would not exist yet.
        shadowOf(Looper.getMainLooper()).idle();

        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // Calendar months are zero-based, which is why the month is given as Calendar.MARCH and
        // not a plain number.
        dialog.updateDate(2027, Calendar.MARCH, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled again so any callback posted by the click has reached the listener;
        // a size of one then proves it was called exactly once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, picked.size());
        assertEquals(2027, picked.get(0).get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, picked.get(0).get(Calendar.MONTH));
        assertEquals(15, picked.get(0).get(Calendar.DAY_OF_MONTH));
    }
}
