/*
 * Hosts the registration pages in a CustomViewPager with swiping turned off, driven by a
 * RegistrationViewModel. Pages are created on demand by tag, kept in the fragments map and
 * numbered in creation order, and the pager adapter finds them by that number. Observers on the
 * view model's registration state, requested page name and consumer result turn state codes into
 * page selection, finishing, or a hand-off to AppStartActivity for activation. Server responses
 * become state changes or error dialogs. Back and Next move one position at a time, leaving for
 * app start before the first page and finishing after the last.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.registration;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import app.dialog.MessageDialog;
import app.helper.ErrorHandler;
import app.helper.ImageLoader;
import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;

import session.AppSession;
import errors.LoginErrorBuilder;

import java.util.HashMap;
import java.util.Map;

import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.valdeza.turunjoukkoliikenne.utils.CustomViewPager;
import net.payiq.korsisaari.R;

import shop.model.ApiResponse;

/**
 * RegistrationActivity handles app registration
 * See {@link RegistrationViewModel} class for further stage handling needed to complete registration process.
 * This part contains registration fragments and UI.
 **/
public class RegistrationActivity extends AppCompatActivity
{
    private static final String TAG = "RegistrationActivity";
    private FragmentPagerAdapter pagerAdapter;
    private CustomViewPager viewPager;
    /**
     * Next pager position to hand out. Each created page takes the current value and increments
     * it, so positions run 0, 1, 2 in creation order.
     */
    private int fragmentCount = 0;
    private RegistrationViewModel viewModel;
    /**
     * Cleared when the consumer page is selected, so the back key does nothing there. It is set
     * again when any other page is selected.
     */
    private boolean backEnabled = true;
    /**
     * Pages keyed by tag. The adapter searches the values by their stored position.
     */
    private final HashMap<String, PagedFragment> fragments = new HashMap<>();

    public class RegistrationPagerAdapter extends FragmentPagerAdapter
    {
        RegistrationPagerAdapter(FragmentManager fm)
        {
            // Behavior 1 is FragmentPagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only
            // the page on screen reaches the resumed state.
            super(fm, 1);
        }

        @Override
        public Fragment getItem(int position)
        {
            for (Map.Entry<String, PagedFragment> entry : fragments.entrySet())
            {
                PagedFragment fragment = entry.getValue();
                if (fragment.getPosition() == position)
                    return fragment;
            }

            return new Fragment();
        }

        @Override
        public int getCount() {
            // With positions numbered from 0 in creation order, a count of n covers positions 0 to
            // n-1.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every position returns the same title: the one most recently set in the view model.
            return viewModel.getPageTitle().getValue();
        }
    }

    /**
     * Maps a tag to a newly built page. Each create method also stores the page and numbers it.
     * fragmentPhoneNumber builds a RegistrationFragment stored under fragmentRegisterConsumer.
     * fragmentPhoneVerify and unlisted tags give null.
     */
    private PagedFragment createFragment(String tag) {
        if (tag.equals("fragmentRegisterLogin"))
        {
            return createLoginFragment();
        }

        if (tag.equals("fragmentRegisterConsumer"))
        {
            return createConsumerFragment();
        }

        if (tag.equals("fragmentPhoneNumber"))
        {
            return createConsumerFragment();
        }

        if (tag.equals("fragmentPhoneVerify"))
        {
            return null;
        }

        return null;
    }

    /**
     * A null tag is ignored. "fragmentNone" is not selected; -2 is passed to the registration state
     * instead.
     */
    private void onFragmentRequested(String tag)
    {
        if (tag == null)
            return;

        if (!tag.equals("fragmentNone")) {
            selectFragment(tag);
        } else {
            // handleStateUpdate logs -2 as an unknown state and then finishes the activity.
            viewModel.getRegistrationState().setValue(-2);
        }
    }

    /**
     * Returns the stored page for the tag when there is one. Otherwise createFragment builds one,
     * which may be null for tags it does not handle.
     */
    private PagedFragment getFragment(String tag) {

        PagedFragment fragment = fragments.get(tag);
        if (fragment == null) {
            fragment = createFragment(tag);
        }

        return fragment;
    }

    /**
     * Moves the pager to the page's position. Position -1 means the page was never numbered, and a
     * missing pager is skipped.
     */
    private void selectFragment(String tag) {
        PagedFragment fragment = getFragment(tag);
        int position = fragment.getPosition();

        if (position > -1 && viewPager != null) {
            // Select fragment in view pager:
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * The order of these calls fixes the positions. Without confirmation, login gets 0 and
     * consumer gets 1. With confirmation, login gets 0 and the phone-number tag's page gets 1. The
     * phone-verify tag adds nothing.
     */
    private void addInitialFragments() {
        // Compares by reference with Boolean.TRUE. A value autoboxed from true, as
        // readIntentExtras stores it, matches. Null counts as not confirmed.
        boolean confirmed = viewModel.getConfirmed().getValue() == Boolean.TRUE;

        getFragment("fragmentRegisterLogin");

        if (confirmed)
        {
            getFragment("fragmentPhoneNumber");
            getFragment("fragmentPhoneVerify");
        }

        getFragment("fragmentRegisterConsumer");
    }

    /**
     * Wires Next to goNext and Cancel to goBack. It stores the page under its tag, gives it the
     * next position and tells the adapter the count changed.
     */
    private PagedFragment createLoginFragment()
    {
        EmailRegistrationFragment loginFragment = new EmailRegistrationFragment();
        loginFragment.setValidListener(this::goNext);
        loginFragment.setCancelListener(this::goBack);
        fragments.put("fragmentRegisterLogin", loginFragment);
        loginFragment.setPosition(fragmentCount ++);
        // pagerAdapter must already exist, which is why onCreate builds it before
        // addInitialFragments.
        pagerAdapter.notifyDataSetChanged();
        return loginFragment;
    }

    private PagedFragment createConsumerFragment()
    {
        RegistrationFragment registerFragment = new RegistrationFragment();
        // The consumer page's listener triggers the view model's register call.
        registerFragment.setListener(this::startRegistration);
        fragments.put("fragmentRegisterConsumer", registerFragment);
        registerFragment.setPosition(fragmentCount ++);
        pagerAdapter.notifyDataSetChanged();
        return registerFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);

        // NetworkPolicy.OFFLINE makes Picasso serve the background only from its cache, without a
        // network request.
        ImageLoader.loadImage(this,
                findViewById(R.id.registrationBackgroundImage),
                "background_login",
                com.squareup.picasso.NetworkPolicy.OFFLINE
                );

        // Get viewmodel of this activity
        viewModel = new ViewModelProvider(this).get(RegistrationViewModel.class);
        // The observers are registered before the state is set to 0, so that initial value reaches
        // handleStateUpdate once the activity is started.
        viewModel.getRegistrationState().observe(this, this::handleStateUpdate);
        viewModel.getLoginName().observe(this, this::onFragmentRequested);
        viewModel.getConsumerResult().observe(this, this::handleResponse);

        // Copies askPhone into the confirmed flag before addInitialFragments uses it to choose
        // pages.
        readIntentExtras();

        // Start the registration by updating the state:
        viewModel.getRegistrationState().setValue(0);

        pagerAdapter = new RegistrationPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        // With paging off, pages change only through setCurrentItem calls.
        viewPager.setPagingEnabled(false);

        addInitialFragments();
        setupPager();
        viewPager.setCurrentItem(0);
    }

    /**
     * Sets the adapter and a page-change listener that finds the page at each selected position.
     * Selecting the consumer page starts its login and disables back, and selecting any other page
     * enables back.
     */
    private void setupPager()
    {
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position)
            {
                for (Map.Entry<String, PagedFragment> entry : fragments.entrySet())
                {
                    PagedFragment pagedFragment = entry.getValue();
                    if (pagedFragment.getPosition() == position)
                    {
                        if (pagedFragment instanceof RegistrationFragment)
                        {
                            RegistrationFragment registerFragment = (RegistrationFragment) pagedFragment;
                            registerFragment.startLogin();
                            backEnabled = false;
                        }
                        else
                        {
                            backEnabled = true;
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 1, OK runs setupPager again and a cancel finishes the activity. Other
        // result codes and request codes are ignored.
        if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                setupPager();
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                finish();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context context)
    {
        // Wraps the base context with LanguageHelper's current language before any resources of
        // this activity are read.
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(context));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    /**
     * Returns to AppStartActivity at stage 7 and closes this screen.
     */
    private void restartAppStart()
    {
        Intent intent = new Intent(this, AppStartActivity.class);
        intent.putExtra("appStartActivityNextStage", 7);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Maps the register status. 0 shows the register error and clears registering. 1 sets state -1
     * and then runs case 16. 16 clears the session's login flag and sets state 3. 64 shows the
     * field error dialog. Any other status is ignored.
     */
    void handleResponse(ApiResponse response)
    {
        int code = response.getStatus();
        switch (code) {
            case 0: {
                Log.e(TAG, "registerConsumer - onComplete: ERROR");
                viewModel.getRegistering().setValue(Boolean.FALSE);
                showRegisterError(response);
                break;
            }
            // Falls through: status 1 sets -1, so handleStateUpdate finishes the activity, and
            // then sets 3, which calls goToActivation.
            case 1:
                viewModel.getRegistrationState().setValue(-1);
                // fall through
            case 16:
                AppSession.getInstance().setLoginInProgress(false);
                viewModel.getRegistrationState().setValue(3);
                break;
            case 64:
                viewModel.getRegistering().setValue(Boolean.FALSE);
                showRegistrationError(response);
                break;
        }
    }

    private void openAppStart() {
        Intent intent = new Intent(this, AppStartActivity.class);
        intent.putExtra("is_back_press", true);
        startActivity(intent);
    }

    /**
     * Builds the app start intent from the last consumer result. A response that requires
     * activation and lists smsverify goes to stage 11 with code validation; any other response
     * goes to stage 6. A null result starts app start with no extras.
     */
    private void goToActivation()
    {
        ApiResponse apiResponse = viewModel.getConsumerResult().getValue();

        Intent intent = new Intent(this, AppStartActivity.class);

        if (apiResponse != null) {

            boolean shouldValidateWithSms = apiResponse.isActivationRequired() && apiResponse.hasOption("smsverify");

            if (shouldValidateWithSms)
            {
                intent.putExtra("validateActivationCode", true);
                intent.putExtra("appStartActivityNextStage", 11);
            }
            else
            {
                intent.putExtra("appStartActivityNextStage", 6);
            }

            String phoneNumber = apiResponse.getJson().optString("consumer_str_telephone");
            if (!phoneNumber.isEmpty())
            {
                intent.putExtra("registrationPhoneNumber", phoneNumber);
            }

            intent.putExtra("consumerPendingList", apiResponse.getPendingList());
        }

        // finish only schedules the close, so startActivity after it still launches app start.
        finish();
        startActivity(intent);
    }

    private boolean handleCancelRedirect()
    {
        restartAppStart();
        return true;
    }

    /**
     * Logs out through AppSession, and its callback restarts app start.
     */
    private void logoutAndExit() {
        AppSession.getInstance().logout(this::handleCancelRedirect);
    }

    /**
     * Asks for confirmation before leaving. The positive button logs out first while the view
     * model reports loading, and otherwise just finishes; other buttons do nothing here.
     */
    public void confirmReturnToLoginSelection() {
        String title = getString(R.string.registration_dlg_activation_close_title);
        String text = getString(R.string.registration_dlg_activation_close_message);
        MessageDialog.showTitledWithListener(getSupportFragmentManager(), title, text, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
                Boolean loading = viewModel.getLoading().getValue();
                // Only an explicit TRUE counts, so null or FALSE closes without a logout.
                boolean logoutRequired = loading == Boolean.TRUE;
                if (logoutRequired) {
                    logoutAndExit();
                } else {
                    closeRegistrationActivity();
                }
            }
        });
    }

    private void closeRegistrationActivity() {
        finish();
    }

    /**
     * A null response shows nothing. Error 7 offers the login page (positive) or a restart of app
     * start. Any other error shows the failure text plus the error message and restarts app start
     * on any button.
     */
    public void showRegisterError(ApiResponse apiResponse)
    {
        if (apiResponse != null)
        {
            String text = getString(R.string.registration_dlg_failure_message) + " \n" + apiResponse.getError().getMessage();
            if (apiResponse.getErrorCode() == 7) {
                MessageDialog.showMessageFull(getSupportFragmentManager(),
                        R.string.registration_dlg_consumer_exist_title,
                        R.string.registration_dlg_consumer_exist_message,
                        R.string.registration_dlg_consumer_exist_btn_positive,
                        R.string.registration_dlg_consumer_exist_btn_negative,
                        (dialog, which) -> {
                            if (which != DialogInterface.BUTTON_POSITIVE) {
                                restartAppStart();
                            } else {
                                // Select login fragment
                                selectFragment("fragmentRegisterLogin");
                            }
                        });
            } else {
                MessageDialog.showTitledWithListener(getSupportFragmentManager(), getString(R.string.registration_dlg_failure_title), text, (dialog, which) -> restartAppStart());
            }
        }
    }

    /**
     * Used for status 64. Error 27 with a field name in args[0] sets, on the positive button,
     * state 2 for the telephone field, 1 for email and -2 for anything else; other buttons set -1.
     * For example, consumer_str_email with OK sets 1, which selects the login page. Error 27 with
     * no args sets -2 at once.
     */
    private void showRegistrationError(ApiResponse apiResponse) {

        LoginErrorBuilder.ApiError apiError = apiResponse.getError();
        if (apiError != null)
        {
            if (apiError.getCode() == 27)
            {
                String text = ErrorHandler.getErrorMessage(apiError, this);
                String[] args = apiError.getArgs();
                if (args.length > 0)
                {
                    boolean consumerStrTelephone = "consumer_str_telephone".equals(args[0]);
                    boolean consumerStrEmail = "consumer_str_email".equals(args[0]);
                    MessageDialog.showTitledWithListener(getSupportFragmentManager(), getString(R.string.registration_dlg_failure_title), text, (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (consumerStrTelephone) {
                                viewModel.getRegistrationState().setValue(2);
                            } else {
                                viewModel.getRegistrationState().setValue(consumerStrEmail ? 1 : -2);
                            }
                        } else {
                            viewModel.getRegistrationState().setValue(-1);
                        }
                    });
                }
                else {
                    viewModel.getRegistrationState().setValue(-2);
                }
            }
            else {
                // Any error other than 27 offers the login page on the positive button, and
                // otherwise restarts app start.
                MessageDialog.showMessageFull(getSupportFragmentManager(),
                        R.string.registration_dlg_failure_title,
                        R.string.registration_dlg_failure_message,
                        R.string.dlg_common_button_ok,
                        R.string.registration_dlg_cancel_registration,
                        (dialog, which) -> {
                            if (which != DialogInterface.BUTTON_POSITIVE) {
                                restartAppStart();
                            } else {
                                // Select login fragment
                                selectFragment("fragmentRegisterLogin");
                            }
                        });
            }
        }
        else {
            // With no error object, a titled dialog with empty text restarts app start on any
            // button.
            String title = getString(R.string.registration_dlg_failure_title);
            MessageDialog.showTitledWithListener(getSupportFragmentManager(), title, "", (dialog, which) -> restartAppStart());
        }
    }

    /**
     * Moves one page forward. From the last position, fragmentCount - 1, it finishes instead. With
     * two pages, Next on page 0 shows page 1 and Next on page 1 closes the activity.
     */
    public void goNext()
    {
        viewPager.getCurrentItem();
        int nextPosition = getCurrentPosition() + 1;
        int lastPosition = fragmentCount - 1;

        if (viewPager != null)
        {
            if (nextPosition <= lastPosition) {
                viewPager.setCurrentItem(nextPosition);
            }
            else {
                closeRegistrationActivity();
            }
        }
    }

    /**
     * Moves one page back. From position 0 it opens app start with is_back_press set, without
     * finishing this activity.
     */
    public void goBack()
    {
        viewPager.getCurrentItem();
        int previousPosition = getCurrentPosition() - 1;

        if (viewPager != null) {
            if (previousPosition >= 0) {
                viewPager.setCurrentItem(previousPosition);
            } else {
                openAppStart();
            }
        }
    }

    /**
     * Returns -1 when there is no pager.
     */
    private int getCurrentPosition() {
        if (viewPager != null) {
            return viewPager.getCurrentItem();
        } else {
            return -1;
        }
    }

    /**
     * Dispatches view model states. 0 clears loading. -2 logs and falls through to -1, which
     * finishes. 1 selects the email page, 2 the phone page, and 3 hands over to activation. Null
     * and any other value are logged and ignored.
     */
    public void handleStateUpdate(Integer state)
    {
        if (state == null) {
            Log.e(TAG, "handleStateUpdate: NULL state!");
            return;
        }

        // The bracketed form is used only in the log line for state -2.
        String strState = "[" + state + "]";

        switch (state) {
            case 0: {
                // Initial state
                viewModel.getLoading().setValue(Boolean.FALSE);
                break;
            }
            case -2:
                Log.e(TAG, "handleStateUpdate: Unknown fragment state " + strState);
                // fall through
            case -1: {
                // Finish activity
                finish();
                break;
            }
            case 2: {
                // Enter phone number
                selectFragment("fragmentPhoneNumber");
                break;
            }
            case 1: {
                // Email and password
                selectFragment("fragmentRegisterLogin");
                break;
            }
            case 3: {
                // Go to activation code
                goToActivation();
                break;
            }
            default:
                Log.e(TAG, "handleStateUpdate: Undefined state update!");
                return;
        }
    }

    /**
     * Only a present askPhone key changes the confirmed flag. Without it, the view model keeps its
     * current value.
     */
    private void readIntentExtras()
    {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("askPhone")) {
                boolean askPhone = extras.getBoolean("askPhone", false);
                viewModel.getConfirmed().setValue(askPhone);
            }
        }
    }

    /**
     * Called by the consumer page. handleResponse observes the view model's consumer result.
     */
    private void startRegistration()
    {
        viewModel.register();
    }

    /**
     * Every exit through this handler goes through the confirmation dialog.
     */
    public void onCancelClick(View view)
    {
        confirmReturnToLoginSelection();
    }

    @Override
    public void onBackPressed()
    {
        // While back is disabled, the key press is swallowed: neither goBack nor the default
        // handling runs.
        if (backEnabled) {
            goBack();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }
}
