/*
 * Runs the start-up flow as a state machine driven by an integer navigation code held in
 * AppStartViewModel. handleStateUpdate observes that code, and each case either swaps the fragment
 * shown in R.id.appStartFragment, runs a step such as region setup or the permission check, or
 * leaves for another activity. onResume seeds the flow with code 1, which leads through initRegion
 * and handleExtras to the splash or a login screen. Result callbacks move the flow on by setting
 * new codes. The view model holds the shared state, including the last shown fragment tag that
 * activateFragment, onBackPressed and onResume all read.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.squareup.picasso.NetworkPolicy;

import app.helper.AssetsPropertyReader;
import app.helper.BrightnessHelper;
import app.helper.ImageLoader;
import app.helper.LanguageHelper;
import app.helper.PermissionUtils;
import app.helper.StatusBarColorHelper;
import app.helper.ThemeUtils;

import sync.DataSyncUtils;
import session.AppSession;
import navigation.Navigator;
import base.BaseFragment;
import shop.model.ApiResponse;
import features.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

import net.valdeza.turunjoukkoliikenne.activities.ChangePasswordActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.phonechange.PhoneChangeActivity;
import net.payiq.korsisaari.R;

public class AppStartActivity extends AppCompatActivity {

    private AppStartViewModel viewModel ;
    /**
     * True from onCreate until onDestroy; finishIfAlive checks it so that a finish posted by
     * scheduleFinish does nothing once the activity is gone.
     */
    private boolean activityAlive = false;
    /**
     * This flag and languageChanged are set by handleExtras when the launch extras contain
     * reloadTransactions or languageChange, and startMainActivity turns them into extras for
     * MainActivity.
     */
    private boolean reloadTransactions = false;
    private boolean languageChanged = false;
    /**
     * Read from the is_back_press launch extra in onCreate. It stays null when the intent has no
     * extras, and when true every onResume jumps to code 9.
     */
    Boolean isBackPress;
    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the activity is started. launchPhoneChange uses it, and the result goes to
     * onPhoneChangeResult.
     */
    private final ActivityResultLauncher<Intent> phoneChangeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onPhoneChangeResult
    );
    /**
     * Set once the coarse-plus-fine request has been re-sent in onRequestPermissionsResult, so
     * that retry happens at most once per activity instance.
     */
    boolean locationPermissionRequested;


    /**
     * Shows the fragment for a tag and hides the previous one in a single transaction, creating
     * the fragment on first use. commitNow applies the change synchronously, so the
     * onActivate(false) and onActivate(true) calls that follow reach fragments that are already
     * hidden or shown. Exceptions are caught and logged.
     */
    private void activateFragment(String tag) {
        if (tag != null && tag.length() > 0) {
            try {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction tr = fm.beginTransaction();

                BaseFragment currentFragment = findFragment(tag);
                if (currentFragment == null) {
                    // Create and add new fragment
                    Log.d("AppStart", "activateFragment  create new " + tag + " fragment");
                    // createFragment adds the new fragment to this same transaction; for a tag it
                    // does not know it returns null.
                    currentFragment = createFragment(tag, tr);
                }

                String oldFragmentTag = viewModel.getLastFragment();
                // A fragment already on screen is not shown again. For example, if the last tag is
                // splash and splash is requested again, the method returns here.
                if (oldFragmentTag != null && oldFragmentTag.equals(tag)) {
                    return;
                }

                BaseFragment oldFragment = null;
                if (oldFragmentTag != null && !oldFragmentTag.isEmpty()) {
                    oldFragment = findFragment(oldFragmentTag);

                    if (oldFragment != null) {
                        // The tag being left is stored as the current fragment unless it is the
                        // loading screen, so leaving loading does not overwrite that value here.
                        if (!oldFragmentTag.equals("loading")) {
                            viewModel.setCurrentFragment(oldFragmentTag);
                        }
                        Log.d("AppStart", "activateFragment  hide " + oldFragment.getTag() + " fragment");
                        tr.hide(oldFragment);
                    }
                }

                // setCustomAnimations only applies to operations added after it, so the slide runs
                // for the show below and not for the hide above.
                tr.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

                Log.d("AppStart", "show " + tag + " fragment");
                tr.show(currentFragment);

                tr.commitNow();
                // Recorded only after the commit succeeds, so a transaction that throws keeps the
                // previous tag.
                viewModel.setLastFragment(tag);

                // Inform fragments that they're hidden or active
                if (oldFragment != null) {
                    oldFragment.onActivate(false);
                }
                currentFragment.onActivate(true);
            } catch (Exception ex) {
                Log.e("AppStart", "Exception, could not activate fragment", ex);
            }

        } else {
            Log.e("AppStart", "activateFragment: fragment's tag missing");
        }
    }

    /**
     * Maps a tag to a new fragment instance and adds it to the given transaction under a tag, so
     * findFragment can locate it later. Nothing is committed here. For an unknown tag it returns
     * null and adds nothing.
     */
    private BaseFragment createFragment(String tag, FragmentTransaction tr) {
        BaseFragment currentFragment = null;
        Log.i("AppStart", "createFragment " + tag);

        if (tag.equals("splash")) {
            currentFragment = SplashFragment.newInstance();
            tr.add(R.id.appStartFragment, currentFragment, "splash");
        } else if (tag.equals("loading")) {
            currentFragment = LoadingFragment.newInstance();
            tr.add(R.id.appStartFragment, currentFragment, tag);
        } else if (tag.equals("region")) {
            currentFragment = RegionFragment.newInstance();
            tr.add(R.id.appStartFragment, currentFragment, tag);
        } else if (tag.equals("permission")) {
            currentFragment = PermissionFragment.newInstance();
            tr.add(R.id.appStartFragment, currentFragment, tag);
        } else if (tag.equals("consuLogin")) {
            currentFragment = ConsumerLoginFragment.newInstance();
            tr.add(R.id.appStartFragment, currentFragment, tag);
        } else if (tag.equals("terms")) {
            currentFragment = TermsFragment.newInstance();
            tr.add(R.id.appStartFragment, currentFragment, tag);
        } else if (tag.equals("loginSelect")) {
            currentFragment = LoginSelectFragment.newInstance();
            tr.add(R.id.appStartFragment, currentFragment, tag);
        } else if (tag.equals("newPin")) {
            currentFragment = NewPinFragment.newInstance();
            tr.add(R.id.appStartFragment, currentFragment, tag);
        } else if (tag.equals("activationCode")) {
            currentFragment = ActivationCodeFragment.newInstance();
            tr.add(R.id.appStartFragment, currentFragment, tag);
        } else if (tag.equals("login")) {
            currentFragment = LoginFragment.newInstance();
            tr.add(R.id.appStartFragment, currentFragment, tag);
        } else if (tag.equals("virtuLogin")) {
            currentFragment = VirtualLoginFragment.newInstance();
            tr.add(R.id.appStartFragment, currentFragment, tag);
        } else if (tag.equals("virtuLoginAfterTerms")) {
            // Uses the same VirtualLoginFragment as virtuLogin but with terms_accepted set. It is
            // kept under its own tag, so both fragments can exist in the manager at once.
            Bundle args = new Bundle();
            args.putBoolean("terms_accepted", true);
            currentFragment = VirtualLoginFragment.newInstance(args);
            tr.add(R.id.appStartFragment, currentFragment, tag);
        }

        return currentFragment;
    }

    /**
     * Returns the fragment added under the tag, or null when there is none or it is not a
     * BaseFragment.
     */
    private BaseFragment findFragment(String tag) {
        BaseFragment fragment = null;
        Fragment foundFromList = getSupportFragmentManager().findFragmentByTag(tag);
        if (foundFromList instanceof BaseFragment) {
            fragment = (BaseFragment) foundFromList;
        }
        return fragment;
    }

    /**
     * Takes a share code from a VIEW intent and stores it in the session user data, where
     * startMainActivity later passes it to Navigator. Nothing is stored when neither URI form
     * below matches or the path is empty. Any exception is logged and ignored.
     */
    private void handleDeepLink(Intent intent) {
        try {
            final String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                final Uri data = intent.getData();
                if (data != null) {
                    Log.d("AppStart", "Startup uri is " + data.toString());
                    String host = data.getHost();
                    String scheme = data.getScheme();
                    String appScheme = getString(R.string.app_start_uri);

                    if (host != null && !host.isEmpty() && scheme != null && !scheme.isEmpty()) {
                        String shareCode = "";
                        // With the app's own scheme and host sharecode the first path segment is
                        // used: a path of /AB12/x gives AB12.
                        if (scheme.equals(appScheme) && host.equals("sharecode")) {
                            List<String> path = data.getPathSegments();
                            if (path.size() > 0) {
                                shareCode = path.get(0);
                            }
                        }

                        // For an https host containing both strings, the last path segment is used
                        // instead: a path of /s/AB12 gives AB12.
                        if (scheme.equals("https") && host.contains("fareway.example") && host.contains("share")) {
                            List<String> path = data.getPathSegments();
                            if (path.size() > 0) {
                                shareCode = data.getLastPathSegment();
                            }
                        }
                        if (!shareCode.isEmpty()) {
                            AppSession.getInstance().getUserData().setShareCode(shareCode);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("AppStart", "Exception with url-schemes", ex);
        }
    }

    /**
     * Uses the saved region, or shows the region picker and stops when no region is saved and more
     * than one config is bundled. With at most one config and no saved region, an empty name is
     * set. After the region is set for data sync, the flow moves on to code 2, which reads the
     * launch extras.
     */
    private void initRegion() {
        String region = AppSession.getInstance().getRegionName();
        if (region == null || region.length() <= 0) {
            if (AssetsPropertyReader.getInstance().getConfigs().size() > 1) {
                activateFragment("region");
                return; // Will continue when user selects region
            }
            region = "";
        } else {
            Log.i("AppStart", "initRegion: Region is " + region);
        }

        DataSyncUtils.setRegion(this, region);
        viewModel.getNavigationCode().setValue(2);
    }

    private void finishIfAlive() {
        try {
            if (activityAlive) {
                finish();
            }
        } catch (Exception e) {
            Log.e("AppStart", "Exception in finishing appStart");
        }
    }

    /**
     * RESULT_OK maps to code -1, which restarts through NotificationProcessActivity. Any other
     * result, including a cancel, maps to 17, which shows the loading fragment and calls
     * onLoginCancelled.
     */
    private void onPhoneChangeResult(ActivityResult result) {
        int state = 17;
        if (result.getResultCode() == Activity.RESULT_OK) {
            state = -1;
        }
        viewModel.getNavigationCode().setValue(state);
    }

    private void onLocaleChanged(ApiResponse response) {
        // The response argument is not read; the locale is the consumer's language, and an empty
        // one leaves the language as it is.
        String locale = AppSession.getInstance().getUser().getLanguage();
        if (locale != null) {
            Log.d("AppStart", "consumerLoginResponse - onChanged: Set new locale to " + locale);
            LanguageHelper.setLanguageContext(this, locale);
        }
    }

    private static void logStateChange(Integer newState) {
        Log.d("AppStart", "View Model state - onChanged: " + newState);
    }

    private static void logExitAllowed(Boolean allowExit) {
        Log.d("AppStart", "exitOnBackPressed. Allow exit " + allowExit);
    }

    /**
     * Hands the share code to Navigator, then opens MainActivity with NEW_TASK and CLEAR_TASK,
     * which ask the system to clear the existing task first. The extras tell MainActivity about a
     * pending auto-login, a transaction reload or a language restart. When auto-login is pending,
     * this activity also schedules its own finish.
     */
    private void startMainActivity() {
        Navigator.navigate(this, AppSession.getInstance().getUserData().getShareCode());
        Intent intent = new Intent(AppStartActivity.this, MainActivity.class);
        if (viewModel.isAutoLoginPending()) {
            intent.putExtra("FAST_LOGIN", true);
        }
        if (reloadTransactions) {
            intent.putExtra("RELOAD_TRANSACTIONS", true);
        }
        if (languageChanged) {
            intent.putExtra("LANGUAGE_CHANGE_RESTART", true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if (viewModel.isAutoLoginPending()) {
            scheduleFinish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here makes the resources this activity loads use the stored
        // language from the start.
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    /**
     * Posts to the main looper, so the finish runs on the UI thread about 500 ms later, and only
     * if the activity has not been destroyed by then.
     */
    public void scheduleFinish() {
        new Handler(getMainLooper()).postDelayed(
                () -> finishIfAlive(),
                500);
    }

    /**
     * Works out which requested permissions are still missing and stores the full list, the
     * missing ones and a flag in the view model. When the service is available it goes to code 5
     * if anything is missing and to 6 otherwise; both end on consuLogin unless the permission
     * screen is needed. When the service is not available, the view model's login flow starts
     * instead.
     */
    private synchronized void initializeApp() {
        String[] permissionList = PermissionUtils.getRequestedPermissions(getApplication());
        viewModel.getPermissionList().setValue(permissionList);

        List<String> neededPermissions = PermissionUtils.getNeededPermissions(getApplication(), permissionList);
        viewModel.getNeededPermissions().setValue(neededPermissions);
        boolean permissionsNeeded = neededPermissions.size() > 0;
        viewModel.getPermissionsNeeded().setValue(permissionsNeeded);

        Log.d("AppStart", "startFareway: neededPermissions: size " + neededPermissions.size());
        if (viewModel.isServiceAvailable()) {
            if (permissionsNeeded) {
                viewModel.getNavigationCode().setValue(5);
            } else {
                viewModel.getNavigationCode().setValue(6);
            }
        } else {
            viewModel.startLoginFlow();
        }
    }

    private void launchPhoneChange() {
        Intent intent = new Intent(AppStartActivity.this, PhoneChangeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The result arrives in onPhoneChangeResult through this launcher, not in
        // onActivityResult.
        phoneChangeLauncher.launch(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 819 is handled. OK marks the user logged in and, when a non-empty
        // email extra came back, passes it to setPendingPhone and moves to code 13, the manual
        // login screen. Any other result marks the user logged out.
        switch (requestCode) {
            // Sign-in result, carries the user's e-mail address
            case 819:
                if (resultCode == Activity.RESULT_OK) {
                    viewModel.getLoggedIn().setValue(true);

                    if (data != null) {
                        String email = data.getStringExtra("email");
                        if (email != null && !email.isEmpty()) {
                            viewModel.setPendingPhone(email);
                            viewModel.getNavigationCode().setValue(13);
                        }
                    }
                } else {
                    viewModel.getLoggedIn().setValue(false);
                }
                break;
        }
    }

    /**
     * Logs the fragments held by the manager, then lets the fragment named by the last shown tag
     * run prepareLogin. With no fragments at all, the default back runs at once. Exceptions are
     * logged and swallowed.
     */
    @Override
    public synchronized void onBackPressed() {
        try {
            FragmentManager fm = getSupportFragmentManager();

            List<Fragment> list = fm.getFragments();
            Log.i("AppStart", "amount of fragus in manager " + list.size() + " :");

            for (Fragment fra : list) {
                Log.i("AppStart", "" + fra.getTag() + " isVisible " + fra.isVisible());
            }

            if (list.size() == 0) {
                super.onBackPressed();
                return;
            }

            String currentTag = viewModel.getLastFragment();
            if (currentTag == null || currentTag.equals("noneFragment")) {
                Log.e("AppStart", "current fragment is null..");
            } else {
                Fragment fragment = fm.findFragmentByTag(currentTag);
                if (fragment instanceof BaseFragment) {
                    BaseFragment baseFragment = (BaseFragment) fragment;
                    Log.d("AppStart", "onBackPressed, tag: " + currentTag);
                    baseFragment.prepareLogin();
                }
            }

            // Default back handling runs only when allowExit is true. onCreate sets it false, so
            // back only calls prepareLogin until something sets it true.
            if (viewModel.getAllowExit().getValue()) {
                super.onBackPressed();
            }
        } catch (Exception ex) {
            Log.e("AppStart", "Exception in back", ex);
        }
    }

    // Activity lifecycle callbacks
    //---------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityAlive = true;

        // requestWindowFeature has to be called before setContentView, which comes a few lines
        // below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } catch (Exception ex) {
            Log.i("AppStart", "" + ex);
        }
        setContentView(R.layout.activity_app_start);
        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);

        // ImageLoader is initialised before its first use. NetworkPolicy.OFFLINE makes Picasso
        // take the background from its cache and skip the network.
        ImageLoader.init(this);
        ImageView backgroundImage = findViewById(R.id.appStartBackgroundImage);
        ImageLoader.loadImage(this, backgroundImage, "background_login", NetworkPolicy.OFFLINE);

        Intent intent = getIntent();
        // The share code is captured before any state runs, so it is in the session by the time
        // startMainActivity passes it on.
        handleDeepLink(intent);

        Bundle bundle = intent.getExtras();
        try {
            // getExtras returns null when the intent has no extras. The resulting
            // NullPointerException is caught, isBackPress stays null, and onResume treats null as
            // false.
            isBackPress = bundle.getBoolean("is_back_press");
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        // Initialize view model
        AppStartViewModelFactory factory = new AppStartViewModelFactory();
        // ViewModelProvider keeps the same view model across configuration changes, so the
        // navigation code and the last fragment tag survive a rotation.
        viewModel = new ViewModelProvider(this, factory).get(AppStartViewModel.class);
        viewModel.setUserPhone(getString(R.string.dlg_login_failed_message));

        SharedPreferences sharedPreferences = getSharedPreferences("appFirstStart", MODE_PRIVATE);
        // Preferences from the appFirstStart file are loaded before any observer can run a state.
        viewModel.loadPreferences(sharedPreferences);

        // Observers are registered before allowExit is reset, so that value reaches
        // logExitAllowed as well.
        viewModel.getNavigationCode().observe(this, this::handleStateUpdate);
        viewModel.getOperationResult().observe(this, response -> onLocaleChanged(response));
        viewModel.getFragmentTarget().observe(this, tag -> activateFragment(tag));
        viewModel.getStartStep().observe(this, stepId -> logStateChange(stepId));
        viewModel.getAllowExit().observe(this, allowExit -> logExitAllowed(allowExit));
        viewModel.getAllowExit().setValue(false);

        Log.i("AppStart", "AppStart activityState: " + viewModel.getNavigationCode().getValue());
    }

    @Override
    protected void onDestroy() {
        activityAlive = false;
        super.onDestroy();
    }

    /**
     * Dispatches one navigation code. Many cases just show a fragment, while others set the next
     * code themselves, and that code comes back here through the observer. For example, 1 runs
     * initRegion, which sets 2; with no launch extras, 2 sets 3, which shows the splash. Unknown
     * codes are logged and ignored.
     */
    public void handleStateUpdate(Integer state) {
        if (state == null) {
            Log.e("AppStart", "handleStateUpdate: NULL state!");
            return;
        }

        switch (state) {
            case -2:
                Log.i("AppStart", "handleStateUpdate: Finish activity [" + state + "]");
                // As task root there is nothing behind this activity, so MainActivity is started;
                // otherwise finishing returns to the activity underneath.
                if (isTaskRoot()) {
                    startMainActivity();
                } else {
                    finish();
                }
                break;
            case -1:
                Log.i("AppStart", "handleStateUpdate: Re-start activity [" + state + "]");
                // NotificationProcessActivity routes to MainActivity or a fresh AppStartActivity
                // depending on login state. finishAffinity then closes this activity and those
                // below it in the task that share its affinity.
                Intent intent = new Intent(this, NotificationProcessActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                ActivityCompat.finishAffinity(this);
                break;
            case 0:
                Log.i("AppStart", "handleStateUpdate: initial [" + state + "]");
                break;
            case 1:
                Log.i("AppStart", "handleStateUpdate: Initialize with region [" + state + "]");
                initRegion();
                break;
            case 2:
                Log.i("AppStart", "handleStateUpdate: Starting up [" + state + "]");
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    handleExtras(extras);
                } else {
                    viewModel.getNavigationCode().setValue(3);
                }
                break;
            case 3:
                Log.i("AppStart", "handleStateUpdate: Splash screen [" + state + "]");
                activateFragment("splash");
                break;
            case 4:
                Log.i("AppStart", "handleStateUpdate: Initialize Fareway [" + state + "]");
                initializeApp();
                break;
            case 5:
                Log.i("AppStart", "handleStateUpdate: Check needed permissions [" + state + "]");
                // Comparing against Boolean.TRUE treats a null value as false.
                boolean permissionsNeeded = viewModel.getPermissionsNeeded().getValue() == Boolean.TRUE;
                if (permissionsNeeded) {
                    activateFragment("permission");
                } else {
                    activateFragment("consuLogin");
                }
                break;
            case 6:
                Log.i("AppStart", "handleStateUpdate: Start consumer login [" + state + "]");
                activateFragment("consuLogin");
                break;
            case 7:
                Log.i("AppStart", "handleStateUpdate: Login selection view [" + state + "]");
                // With the HIDE_VIRTUAL_LOGIN flag on, the selection screen is skipped and manual
                // login is shown directly.
                if (FeatureFlags.getInstance().isEnabled("HIDE_VIRTUAL_LOGIN")) {
                    activateFragment("login");
                } else {
                    activateFragment("loginSelect");
                }
                break;
            case 8:
                Log.i("AppStart", "handleStateUpdate: Terms of use for user login [" + state + "]");
                // Codes 8 and 9 show the same terms fragment, and nothing in this method tells
                // them apart.
                activateFragment("terms");
                break;
            case 9:
                Log.i("AppStart", "handleStateUpdate: Terms of use for registration [" + state + "]");
                activateFragment("terms");
                break;
            case 10:
                Log.i("AppStart", "handleStateUpdate: Enter new pin [" + state + "]");
                activateFragment("newPin");
                break;
            case 11:
                Log.i("AppStart", "handleStateUpdate: Registration activation code [" + state + "]");
                activateFragment("activationCode");
                break;
            case 12:
                Log.i("AppStart", "handleStateUpdate: Change region [" + state + "]");
                viewModel.setDataReady(true);
                activateFragment("region");
                break;
            case 13:
                Log.i("AppStart", "handleStateUpdate: User manual login [" + state + "]");
                activateFragment("login");
                break;
            case 14:
                Log.i("AppStart", "handleStateUpdate: Virtual user login [" + state + "]");
                activateFragment("virtuLogin");
                break;
            case 20:
                Log.i("AppStart", "handleStateUpdate: Virtual user login [" + state + "]");
                activateFragment("virtuLoginAfterTerms");
                break;
            case 15:
                Intent passwordIntent = new Intent(this, ChangePasswordActivity.class);
                passwordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(passwordIntent);
                break;
            case 16:
                Log.i("AppStart", "handleStateUpdate: Start MainActivity [" + state + "]");
                startMainActivity();
                break;
            case 17:
                Log.i("AppStart", "handleStateUpdate: Cancel login [" + state + "]");
                // Codes 17 and 18 both show the loading fragment before handing off to the view
                // model.
                activateFragment("loading");
                viewModel.onLoginCancelled();
                break;
            case 18:
                Log.i("AppStart", "handleStateUpdate: Logout and restart[" + state + "]");
                activateFragment("loading");
                viewModel.onLoginAborted();
                break;
            case 19:
                Log.i("AppStart", "handleStateUpdate: Start Phone setting [" + state + "]");
                launchPhoneChange();
                break;
            default:
                Log.e("AppStart", "handleStateUpdate: Undefined state update!");
                break;
        }
    }

    /**
     * Reads the launch extras into the view model and picks the next code. Later checks win:
     * appStartActivityNextStage beats virtualAutoLogin (14), which beats validateActivationCode
     * (11), which beats loginLostPasswordUsed (13). With none of these keys the code is 3, the
     * splash. For example, extras holding both validateActivationCode and virtualAutoLogin lead to
     * 14.
     */
    private void handleExtras(@NonNull Bundle extras) {
        int nextState = 3;

        if (extras.containsKey("validateActivationCode")) {
            ArrayList<String> pendingList = extras.getStringArrayList("consumerPendingList");
            viewModel.getPhoneOptions().setValue(pendingList);
        }

        // A missing key reads as false, so every call writes setDataReady and the sign-in value
        // even when the extras do not mention them.
        boolean regionLogoutOnFinish = extras.getBoolean("regionLogoutOnFinish", false);
        viewModel.setDataReady(regionLogoutOnFinish);

        boolean otpRotten = extras.getBoolean("consumerOTPRotten", false);
        viewModel.getGoogleSignedIn().setValue(otpRotten);
        Log.d("AppStart", "handleExtrasAndStartFragment: otpRotten: " + otpRotten);

        if (extras.containsKey("registrationPhoneNumber")) {
            String phoneNumber = extras.getString("registrationPhoneNumber", "");
            viewModel.getPhoneNumber().setValue(phoneNumber);
        }

        if (extras.containsKey("loginLostPasswordUsed")) {
            nextState = 13;
        }

        if (extras.containsKey("validateActivationCode")) {
            nextState = 11;
        }

        if (extras.containsKey("virtualAutoLogin"))
            nextState = 14;

        if (extras.containsKey("appStartActivityNextStage")) {
            // getInt returns 0 when the value is missing or not an int, and code 0 only logs.
            nextState = extras.getInt("appStartActivityNextStage");
        }

        // These flags depend only on the key being present, not on its value.
        if (extras.containsKey("reloadTransactions")) {
            reloadTransactions = true;
        }

        if (extras.containsKey("languageChange")) {
            languageChanged = true;
        }

        viewModel.getNavigationCode().setValue(nextState);
    }

    /**
     * Handles location results only. If coarse location was granted but fine was not, both are
     * requested once more; after that retry, a fine location that is still denied is marked
     * never-ask. When both are denied, both are marked never-ask, but only if
     * shouldShowRequestPermissionRationale returns false for fine location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);

        boolean locationFinePermissionAllowed = false;
        boolean locationCoarsePermissionAllowed = false;
        // Each permission's result sits at the same index in grantResult.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                String permission = permissions[i];
                if (grantResult.length > 0) {
                    Log.d("AppStart", "onRequestPermissionsResult: " + permission + " grant " + grantResult[i]);
                    locationFinePermissionAllowed = (grantResult[i] == PackageManager.PERMISSION_GRANTED);
                }
            } else if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String permission = permissions[i];
                if (grantResult.length > 0) {
                    Log.d("AppStart", "onRequestPermissionsResult: " + permission + " grant " + grantResult[i]);
                    locationCoarsePermissionAllowed = (grantResult[i] == PackageManager.PERMISSION_GRANTED);
                }
            }
        }

        // For example, a first callback with fine denied and coarse granted re-requests both. If
        // the second callback reports the same, the flag sends it to the last branch.
        if (locationFinePermissionAllowed == false && locationCoarsePermissionAllowed == true && !locationPermissionRequested) {
            List<String> permissionRequest = new ArrayList<>();
            permissionRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);

            locationPermissionRequested = true;
            PermissionUtils.requestPermissions(this, permissionRequest);
        } else if (locationFinePermissionAllowed == false && locationCoarsePermissionAllowed == false) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                PermissionUtils.setNeverAskPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION, true);
                PermissionUtils.setNeverAskPermission(getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION, true);
            }
        } else if (locationFinePermissionAllowed == false) {
            PermissionUtils.setNeverAskPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION, true);
        }

        Log.d("AppStart", "onRequestPermissionsResult: Location " + locationFinePermissionAllowed);

        // Only fine location counts as allowed, and permissionsNeeded is reset whatever the outcome.
        viewModel.getLocationPermissionAllowed().setValue(locationFinePermissionAllowed);
        viewModel.getPermissionsNeeded().setValue(false);
    }

    /**
     * Runs on every resume. A true isBackPress always jumps to code 9, the registration terms. If
     * the view model reports a forced refresh, only the splash fragment, and only when it is the
     * last shown one, gets onActivate(true). Otherwise forceRefresh is called and code 1 starts
     * the flow through initRegion.
     */
    @Override
    public void onResume() {
        super.onResume();
        BrightnessHelper.getInstance().storeOriginalBrightness(this);
        if(isBackPress != null && isBackPress) {
            viewModel.getNavigationCode().setValue(9);
        } else if (viewModel.isForceRefresh()) {
            FragmentManager fm = getSupportFragmentManager();
            String currentTag = viewModel.getLastFragment();
            if (currentTag != null && !currentTag.equals("noneFragment")) {
                Fragment fragment = fm.findFragmentByTag(currentTag);
                if (fragment instanceof BaseFragment) {
                    if (currentTag.equals("splash")) {
                        BaseFragment baseFragment = (BaseFragment) fragment;
                        baseFragment.onActivate(true);
                    }
                }
            }
        } else {
            viewModel.forceRefresh();
            viewModel.getNavigationCode().setValue(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ThemeUtils.isNightMode();

        // Data sync starts and the stored language is applied each time the activity becomes
        // visible.
        DataSyncUtils.startSync(this);
        LanguageHelper.applyCurrentLanguage(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
