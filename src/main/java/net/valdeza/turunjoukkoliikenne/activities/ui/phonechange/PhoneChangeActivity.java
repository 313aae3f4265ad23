/*
 * Runs the phone-number change flow by reacting to status values from the shared
 * RegistrationViewModel. onCreate starts observing the status, and every change runs handleStatus.
 * handleStatus switches between a number-entry fragment and a code-entry fragment, shows or hides
 * one progress dialog, and ends the activity through a message dialog. Fragments are built lazily,
 * cached by tag, and swapped in by selectFragment, which skips the fragment already showing.
 * Numbers typed in the number fragment reach viewModel.sendPhoneNumber through its listener. The
 * activity result stays RESULT_CANCELED unless the success dialog is confirmed.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.phonechange;

import app.dialog.OkDialog;
import app.dialog.ProgressDialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import app.helper.ErrorHandler;

import java.util.HashMap;

import net.payiq.korsisaari.R;

import net.valdeza.turunjoukkoliikenne.activities.ui.registration.EnterCodeFragment;
import net.valdeza.turunjoukkoliikenne.activities.ui.registration.RegistrationViewModel;

import session.AppSession;

public class PhoneChangeActivity extends AppCompatActivity
{
    private final static String logTag = "PhoneChangeActivity";

    private RegistrationViewModel viewModel;    // state machine

    /**
     * Set once in onCreate and shown in the status-5 dialog, so it reflects the session's phone
     * number at the moment the activity was created.
     */
    private int resultMessage;                          // resulting message based on the current phone number

    /**
     * Holds the progress dialog only while one is showing; ensureLoadingDialog and
     * dismissLoadingDialog together keep at most one dialog open.
     */
    private DialogFragment loadingDialog;               // loading dialog

    /* fragments are created the first time they are needed, cached,
    *  and later reactivated from the cache
    */
    private String currentFragmentTag = "fragmentNone";
    private final HashMap<String, Fragment> fragments = new HashMap<>();

    /**
     * Utility method to replace the container content with the given fragment.
     * Slide animations are set as well.
     */
    private void showFragment(Fragment fragment)
    {
        try
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            transaction.replace(R.id.container, fragment);
            transaction.show(fragment);
            // Allows the fragment to move all the way to RESUMED, so its onResume runs and resets
            // the input each time it is shown.
            transaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED);
            transaction.commit();
        }
        catch (Exception e)
        {
            // A failed transaction is logged and swallowed; selectFragment still records the new
            // tag afterwards.
            Log.e(logTag, "Exception, could not activate fragment", e);
        }
    }

    /**
     * Only the two known tags produce a fragment, and each factory also stores its fragment in the
     * cache; any other tag gives null.
     */
    private Fragment createFragment(final String fragmentTag)
    {
        if (fragmentTag != null && !fragmentTag.isEmpty())
        {
            if (fragmentTag.equals("fragmentPhoneChange"))
                return createPhoneChangeFragment();
            if (fragmentTag.equals("fragmentEnterCode"))
                return createEnterCodeFragment();
        }
        return null;
    }

    private void dismissLoadingDialog()
    {
        if (loadingDialog != null)
            loadingDialog.dismiss();
        loadingDialog = null;
    }

    private void selectFragment(final String fragmentTag)
    {
        // A tag equal to the current one is ignored, so statuses 2 and 3 arriving in sequence do
        // not replay the transaction and slide animation.
        if (fragmentTag == null || fragmentTag.isEmpty() || currentFragmentTag.equals(fragmentTag))
        {
            Log.e(logTag, "fragmentSelector: fragmentBundle null!");
            return;
        }
        Fragment fragment = fragments.get(fragmentTag);
        if (fragment == null)
        {
            fragment = createFragment(fragmentTag);
        }
        showFragment(fragment);
        currentFragmentTag = fragmentTag;
    }

    private Fragment createEnterCodeFragment()
    {
        EnterCodeFragment fragment = EnterCodeFragment.newInstance();
        fragments.put("fragmentEnterCode", fragment);
        return fragment;
    }

    private Fragment createPhoneChangeFragment()
    {
        PhoneNumberFragment fragment = PhoneNumberFragment.newInstance();
        // Submissions from the fragment go straight to the view model, whose status changes then
        // come back through handleStatus.
        fragment.setListener(this::submitPhoneNumber);
        fragments.put("fragmentPhoneChange", fragment);
        return fragment;
    }

    private void finishWithSuccess(DialogInterface dialogInterface, int i)
    {
        setResult(RESULT_OK);
        finish();
    }

    private void finishOnDismiss(DialogInterface dialogInterface, int i)
    {
        finish();
    }

    private void submitPhoneNumber(final String phoneNumber)
    {
        viewModel.sendPhoneNumber(phoneNumber);
    }

    private void onStatusChanged(Integer status)
    {
        handleStatus();
    }

    /**
     * Creating a dialog only when none is held means repeated status 4 values do not stack several
     * progress dialogs.
     */
    private void ensureLoadingDialog()
    {
        if (loadingDialog == null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager != null)
                loadingDialog = ProgressDialog.showProgress(fragmentManager);
        }
    }

    public void handleStatus()
    {
        // The value is read from the LiveData rather than from the observer's argument, so the
        // method can be called from anywhere.
        Integer status = viewModel.getStatus().getValue();
        if (status == null)
            return;
        switch (status)
        {
            // On an activation error, closing the dialog finishes the activity, and the result is
            // left as RESULT_CANCELED.
            case -2:
            {
                dismissLoadingDialog();
                OkDialog.showMessageWithListener(getSupportFragmentManager(),
                        0, R.string.registration_dlg_activation_error_message,
                        (dialogInterface, i) -> finishOnDismiss(dialogInterface, i));
                break;
            }
            // Only the dialog is cleared; the error message for this status is shown by
            // PhoneNumberFragment's own status observer.
            case -1:
            {
                dismissLoadingDialog();
                break;
            }
            case 1:                                                         // show phone change fragment
            {
                selectFragment("fragmentPhoneChange");
                dismissLoadingDialog();
                break;
            }
            // Statuses 2 and 3 both lead to the code-entry screen.
            case 2:
            case 3:
            {
                selectFragment("fragmentEnterCode");
                dismissLoadingDialog();
                break;
            }
            // Keeps the current fragment on screen and only shows the progress dialog.
            case 4:
                ensureLoadingDialog();
                break;

            // Success returns RESULT_OK only after the user confirms the dialog.
            case 5:
            {
                dismissLoadingDialog();
                OkDialog.showMessageWithListener(getSupportFragmentManager(),
                        resultMessage, 0,
                        (dialogInterface, i) -> finishWithSuccess(dialogInterface, i));
                break;
            }
            // Goes back to number entry and shows the error carried by the last response.
            case 6:
            {
                selectFragment("fragmentPhoneChange");
                dismissLoadingDialog();
                ErrorHandler.showErrorDialog(getSupportFragmentManager(),
                        this, viewModel.getLastResponse());
                break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // super.onBackPressed may already finish the activity, so the progress dialog is dismissed
        // as well.
        dismissLoadingDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Scoping the view model to the activity lets PhoneNumberFragment, which asks via
        // getActivity(), share the same instance and status.
        viewModel = new ViewModelProvider(this).get(RegistrationViewModel.class);
        setContentView(R.layout.phone_change_activity);
        viewModel.init(this);
        // LiveData delivers its current value once the activity is started, so handleStatus also
        // runs for a status that was set before observing began.
        viewModel.getStatus().observe(this, this::onStatusChanged);

        resultMessage = R.string.phone_number_changed;
        // An empty session phone means a number is being added rather than replaced, which changes
        // the success message.
        if (AppSession.getInstance().getUser().getSessionState().getPhone().isEmpty())         // check if old or new number from session
            resultMessage = R.string.phone_added;
        // Sets the default result, so backing out or finishing on an error reports cancellation.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

}
