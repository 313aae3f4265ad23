/*
 * Robolectric tests that walk a user through the start activity's screens: permission, login
 * choice, password, guest and Google logins, SMS activation, registration via the terms, share
 * links, notifications, regions, and PIN creation and lock. Each test resets the backend server
 * first. Helpers then launch the activity and wait for screens by the view model's last-fragment
 * tag. They chain into deeper starting points: toLoginSelect, toLogin and toActivationCode.
 * Outcomes are checked through started intents, the server's recorded requests, consumers and sent
 * codes, and the AppSession singleton.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.android.material.textfield.TextInputLayout;

import app.dialog.AppPinDialog;
import app.fragment.NativeSettingsFragment;
import app.helper.AssetsPropertyReader;
import app.helper.PinLockManager;
import backend.BackendServer;
import features.FeatureFlags;
import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.ChangePasswordActivity;
import net.valdeza.turunjoukkoliikenne.activities.LostPasswordActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.registration.RegistrationActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.shareable.ShareableActivity;
import session.AppSession;
import session.MainLooper;
import session.TestLogin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The start jobs a new user takes from AppStartActivity, against the backend stand-in (the login with a new PIN is AppStartRunTest). */
@RunWith(RobolectricTestRunner.class)
public class AppStartFlowTest {
    /**
     * Set by launch and replaced on every launch; helpers that read it or vm need launch to have
     * run first.
     */
    private AppStartActivity activity;
    private AppStartViewModel vm;

    @Before
    public void start() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
    }

    /**
     * setup() takes the activity through create, start and resume. The single idle then runs work
     * posted during setup before the view model is read.
     */
    private void launch(Intent intent) {
        ActivityController<AppStartActivity> c = Robolectric.buildActivity(AppStartActivity.class, intent).setup();
        activity = c.get();
        vm = new ViewModelProvider(activity).get(AppStartViewModel.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Screens are identified only by the tag the view model last recorded.
     */
    private String current() { return vm.getLastFragment(); }

    /**
     * Idles the main looper repeatedly until the tag matches; every screen wait in these tests
     * goes through here.
     */
    private void awaitScreen(String tag) throws InterruptedException {
        MainLooper.idleUntil(() -> tag.equals(current()));
    }

    /**
     * The id must be a TextInputLayout, otherwise the cast fails; text goes into its inner
     * EditText.
     */
    private void type(int id, String text) {
        ((TextInputLayout) activity.findViewById(id)).getEditText().setText(text);
    }

    /**
     * Each start presses Skip on the permission screen, so no test past this point grants
     * location.
     */
    private void start(Intent intent) throws InterruptedException {
        launch(intent);
        awaitScreen("permission");
        activity.findViewById(R.id.permissionSkipButton).performClick();
    }

    private void toLoginSelect() throws InterruptedException {
        start(new Intent(Intent.ACTION_MAIN));
        awaitScreen("loginSelect");
    }

    /**
     * Only the username is typed; callers fill in the password or leave it empty.
     */
    private void toLogin(String user) throws InterruptedException {
        toLoginSelect();
        activity.findViewById(R.id.loginSelectLogin).performClick();
        awaitScreen("login");
        type(R.id.loginUsername, user);
    }

    /** Anna's login saved, then the next start. */
    private void savedLogin(boolean pin, String password) throws Exception {
        // Logs in through the helper and optionally stores PIN 1234.
        TestLogin.logIn("anna@example.com", "secret1");
        if (pin) AppSession.getInstance().setPin("1234");
        // The given value then replaces the saved password through updateOtp. A value that differs
        // from the account's password makes the automatic login at the next start fail, as in
        // refusedSavedLoginLogsOutAndRestarts.
        AppSession.getInstance().getUserData().updateOtp(password);
        start(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Waits until a start is queued, then takes it off the queue with getNextStartedActivity and
     * checks its target class. A later call therefore sees only newer starts.
     */
    private Intent started(Class<?> next) throws InterruptedException {
        MainLooper.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Request bodies with this command, in the order the server recorded them. They are used to
     * count logins and logouts and to read the newest one.
     */
    private static List<JSONObject> sent(String command) {
        List<JSONObject> bodies = new ArrayList<>();
        for (BackendServer.Request r : BackendServer.requests()) if (r.command.equals(command)) bodies.add(r.body);
        return bodies;
    }

    /**
     * Uses an account whose login leads to the activation-code screen. It then waits until the
     * server has recorded a code for that account's phone number and returns that code.
     */
    private String toActivationCode() throws InterruptedException {
        toLogin("ben@example.com");
        type(R.id.loginPassword, "secret2");
        activity.findViewById(R.id.loginButton).performClick();
        awaitScreen("activationCode");
        MainLooper.idleUntil(() -> BackendServer.sentCode("+358407654321") != null);
        return BackendServer.sentCode("+358407654321");
    }

    /**
     * OK on the terms is asserted disabled until the agree box is checked. Robolectric only
     * records the start of RegistrationActivity, so the test builds it from the captured intent.
     * It then fills in email and password and presses Next, leaving the outcome to the caller.
     */
    private RegistrationActivity register(String email) throws InterruptedException {
        toLoginSelect();
        activity.findViewById(R.id.loginSelectRegister).performClick();
        awaitScreen("terms");
        assertFalse(activity.findViewById(R.id.btnOk).isEnabled());
        ((android.widget.CheckBox) activity.findViewById(R.id.cbAgree)).setChecked(true);
        activity.findViewById(R.id.btnOk).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextInputLayout) a.findViewById(R.id.edRegistrationEmail)).getEditText().setText(email);
        ((TextInputLayout) a.findViewById(R.id.edRegistrationPassword)).getEditText().setText("rider-pass");
        a.findViewById(R.id.btnNext).performClick();
        return a;
    }

    /** The dialog with this title shows; OK is pressed. */
    private static void pressOk(int title) throws InterruptedException {
        // another dialog (the progress) may show before or after it
        android.app.Dialog[] found = new android.app.Dialog[1];
        MainLooper.idleUntil(() -> {
            // All recorded dialogs are scanned on every idle round, and only those still showing
            // are considered.
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                TextView text = d.isShowing() ? d.findViewById(R.id.text_title) : null;
                // The title is compared with the resource string resolved through the dialog's own
                // context.
                if (text != null && text.getText().toString().equals(d.getContext().getString(title))) found[0] = d;
            }
            return found[0] != null;
        });
        found[0].findViewById(R.id.buttonOk).performClick();
        // Idles after the click so that work posted by the button runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Index of the registration pager's current page; the failure tests expect 0 after their
     * dialog.
     */
    private static int page(RegistrationActivity a) {
        return ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void wrongPasswordShowsErrorThenLogin() throws Exception {
        toLogin("anna@example.com");
        type(R.id.loginPassword, "wrong11");
        activity.findViewById(R.id.loginButton).performClick();
        // The error view may not exist yet, so it is checked for null before isShown is called.
        MainLooper.idleUntil(() -> activity.findViewById(R.id.error_view) != null && activity.findViewById(R.id.error_view).isShown());
        assertEquals(activity.getString(R.string.dlg_login_failed_message), ((TextView) activity.findViewById(R.id.errorDesc)).getText().toString());
        activity.findViewById(R.id.errorOkButton).performClick();
        awaitScreen("login");
        // The typed username survives the error round trip back to the login screen.
        assertEquals("anna@example.com", ((TextInputLayout) activity.findViewById(R.id.loginUsername)).getEditText().getText().toString());
    }

    @Test
    public void guestLogin() throws Exception {
        toLoginSelect();
        activity.findViewById(R.id.loginSelectVirtual).performClick();
        awaitScreen("virtuLogin");
        activity.findViewById(R.id.virtualLoginButton).performClick();
        awaitScreen("newPin");
        String login = AppSession.getInstance().getUserData().getLogin();
        // A guest login gets a generated name starting with "guest-". The same name is stored as
        // both login and virtual login, and the server has a consumer under it.
        assertTrue(login.startsWith("guest-"));
        assertEquals(login, AppSession.getInstance().getUserData().getLoginVirtual());
        assertNotNull(BackendServer.consumer(login));
    }

    @Test
    public void activationBySmsCode() throws Exception {
        type(R.id.code_input_layout, toActivationCode());
        activity.findViewById(R.id.btnNext).performClick();
        awaitScreen("newPin");
        // After the right code the account's verification list on the server is empty; the
        // wrong-code test expects one entry to remain.
        assertEquals(0, BackendServer.consumer("ben@example.com").getJSONArray("verification").length());
    }

    @Test
    public void registerThroughTermsMakesANewConsumer() throws Exception {
        RegistrationActivity a = register("new.rider@example.com");
        MainLooper.idleUntil(a::isFinishing);
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(AppStartActivity.class.getName(), back.getComponent().getClassName());
        // The default 0 in getIntExtra makes a missing extra fail this check.
        assertEquals(6, back.getIntExtra("appStartActivityNextStage", 0));
        assertNotNull(BackendServer.consumer("new.rider@example.com"));
    }

    @Test
    public void shareLinkReachesSession() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("citytransport://sharecode/ABC123")));
        // The code from the VIEW link is already in the session right after launch, before any
        // login.
        assertEquals("ABC123", AppSession.getInstance().getUserData().getShareCode());
        session.TestLogin.logIn("anna@example.com", "secret1");
        // After a login, MainActivity starts the shareable screen and passes the same code as the
        // SHARECODE extra.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().topActivityResumed(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // the start it posts
        MainLooper.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareableActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("ABC123", shown.getStringExtra("SHARECODE"));
    }

    @Test
    public void notificationOpensMainWhenLoggedInElseTheStart() throws Exception {
        // Without a login the notification activity starts the start activity and finishes itself.
        // After a login it starts MainActivity instead.
        NotificationProcessActivity out = Robolectric.buildActivity(NotificationProcessActivity.class).setup().get();
        assertEquals(AppStartActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        assertTrue(out.isFinishing());
        session.TestLogin.logIn("anna@example.com", "secret1");
        NotificationProcessActivity in = Robolectric.buildActivity(NotificationProcessActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(in).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void severalRegionsAskForOne() throws Exception {
        // A copy of the config with region SE is added to the shared reader's list, which makes
        // the start show the region list.
        AssetsPropertyReader reader = AssetsPropertyReader.getInstance();
        Properties second = reader.loadProperties(AppSession.getInstance().getContext().getAssets(), "config.properties");
        second.setProperty("region", "SE");
        reader.getConfigs().add(second);
        try {
            launch(new Intent(Intent.ACTION_MAIN));
            awaitScreen("region");
            ((ListView) activity.findViewById(R.id.regionList)).performItemClick(null, 1, 1);
            awaitScreen("permission");
            assertEquals("SE", AppSession.getInstance().getRegionName());
        } finally {
            // The reader is shared with later tests, so the extra config is removed even when an
            // assertion fails.
            reader.getConfigs().remove(second);
        }
    }

    @Test
    public void hiddenGuestLoginShowsTheLoginAtOnce() throws Exception {
        // With this flag set on the server, skipping the permission leads straight to the login
        // screen, past the login choice.
        BackendServer.setFeature("HIDE_VIRTUAL_LOGIN", true);
        start(new Intent(Intent.ACTION_MAIN));
        awaitScreen("login");
        FeatureFlags.getInstance().setFeatures(null);
    }

    @Test
    public void emptyLoginIsRefused() throws Exception {
        toLogin("");
        activity.findViewById(R.id.loginButton).performClick();
        // With both fields empty, the password field shows the empty-field message and the
        // username field shows some error.
        assertEquals(activity.getString(R.string.text_validator_field_empty), String.valueOf(((TextInputLayout) activity.findViewById(R.id.loginPassword)).getError()));
        assertNotNull(((TextInputLayout) activity.findViewById(R.id.loginUsername)).getError());
        // Validation stops the attempt before any login request reaches the server.
        assertTrue(sent("login").isEmpty());
    }

    @Test
    public void savedLoginLogsStraightIn() throws Exception {
        // The saved login has a PIN and the right password, so the start goes straight to
        // MainActivity without FAST_LOGIN.
        savedLogin(true, "secret1");
        Intent main = started(MainActivity.class);
        assertFalse(main.hasExtra("FAST_LOGIN"));
        // the start's own task is cleared; no second task is made beside it
        assertEquals(0, main.getFlags() & Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Two logins in all: the helper's own and the start's automatic one.
        assertEquals(2, sent("login").size());
    }

    @Test
    public void refusedSavedLoginLogsOutAndRestarts() throws Exception {
        // A wrong saved password sends one logout and restarts through the notification activity.
        savedLogin(false, "changed-elsewhere");
        started(NotificationProcessActivity.class);
        assertEquals(1, sent("logout").size());
    }

    @Test
    public void temporaryPasswordLoginChangesItFirst() throws Exception {
        toLogin("anna@example.com");
        activity.findViewById(R.id.loginLostPassword).performClick();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        // The lost-password screen is built from the captured intent and its OK pressed; the
        // server then records the password it sends.
        Robolectric.buildActivity(LostPasswordActivity.class, ask).setup().get().findViewById(R.id.buttonOk).performClick();
        MainLooper.idleUntil(() -> BackendServer.sentPassword("anna@example.com") != null);
        // The activity result is delivered by hand, carrying the email extra.
        shadowOf(activity).receiveResult(ask, android.app.Activity.RESULT_OK, new Intent().putExtra("email", "anna@example.com"));
        type(R.id.loginPassword, BackendServer.sentPassword("anna@example.com"));
        activity.findViewById(R.id.loginButton).performClick();
        // Logging in with the sent password leads to the change-password screen first.
        started(ChangePasswordActivity.class);
    }

    @Test
    public void googleLoginSetsAPinAndTheNextStartLogsInWithGoogleAgain() throws Exception {
        toLoginSelect();
        activity.findViewById(R.id.loginSelectGoogle).performClick();
        Intent signIn = started(SignInHubActivity.class);
        SignInHubActivity google = Robolectric.buildActivity(SignInHubActivity.class, signIn).setup().get();
        // The sign-in hub's form is the first child of the content view: an email field at index 0
        // and a button at index 1.
        ViewGroup form = (ViewGroup) ((ViewGroup) google.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("anna@example.com");
        form.getChildAt(1).performClick();
        // The hub's result code and intent are passed back to the start activity by hand.
        shadowOf(activity).receiveResult(signIn, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
        awaitScreen("newPin");
        newPin("1234");
        started(MainActivity.class);
        JSONObject login = sent("login").get(sent("login").size() - 1);
        assertEquals("google", login.getString("provider"));
        assertEquals("anna@example.com", login.getString("username"));

        // A second start with the stored Google login sends provider google again with the same
        // password value as the first login.
        start(new Intent(Intent.ACTION_MAIN));
        started(MainActivity.class);
        JSONObject again = sent("login").get(sent("login").size() - 1);
        assertEquals("google", again.getString("provider"));
        assertEquals(login.getString("password"), again.getString("password"));
    }

    @Test
    public void changeUserInSettingsOpensTheLoginChoice() throws Exception {
        TestLogin.logIn("anna@example.com", "secret1");
        AppSession.getInstance().getServerInfo().remove("languages"); // Robolectric's Spinner would loop
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // The settings fragment is hosted in a plain FragmentActivity. The intent its change-user
        // button starts is then used to launch the start activity.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, NativeSettingsFragment.newInstance()).commitNow();
        host.findViewById(R.id.settings_change_user).performClick();
        launch(shadowOf(host).getNextStartedActivity());
        awaitScreen("loginSelect");
    }

    /**
     * The four PIN boxes in order; indexes 0 to 3 match the PIN's digit positions.
     */
    private static final int[] BOXES = {R.id.otp_edit_box1, R.id.otp_edit_box2, R.id.otp_edit_box3, R.id.otp_edit_box4};

    /** Types the PIN into the new-PIN screen's four boxes; OK is enabled only with all four. */
    private void newPin(String pin) {
        // OK is asserted disabled before each box is filled, so it must stay off after one, two or
        // three digits. The PIN needs at least four characters, or substring throws.
        for (int i = 0; i < 4; i++) {
            assertFalse(activity.findViewById(R.id.new_pin_ok_btn).isEnabled());
            ((EditText) activity.findViewById(BOXES[i])).setText(pin.substring(i, i + 1));
        }
        assertTrue(activity.findViewById(R.id.new_pin_ok_btn).isEnabled());
        activity.findViewById(R.id.new_pin_ok_btn).performClick();
    }

    @Test
    public void newPinNeedsAllFourDigitsAndTheLockAsksItAfterItsTimeout() throws Exception {
        savedLogin(false, "secret1");
        awaitScreen("newPin");
        newPin("1234");
        // checkPin returns 0 for the stored PIN, and the change-PIN tests expect a positive value
        // for a wrong one.
        assertEquals(0, AppSession.getInstance().getUserData().checkPin("1234"));
        started(MainActivity.class);
        // A timeout of 5 plus a reset time stamp makes the lock apply at the next start.
        PinLockManager.getInstance().setLockTimeout(activity, 5);
        PinLockManager.getInstance().resetTimeStamp(); // the last use long ago
        start(new Intent(Intent.ACTION_MAIN));
        Intent main = started(MainActivity.class);
        assertTrue(main.getBooleanExtra("FAST_LOGIN", false));
        // Still two logins: the FAST_LOGIN start adds no login request to the helper's login and
        // the first start's login.
        assertEquals(2, sent("login").size());

        // MainActivity built from the FAST_LOGIN intent shows the PIN dialog, which cannot be
        // cancelled.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().topActivityResumed(true).get();
        MainLooper.idleForUntil(() -> m.getSupportFragmentManager().findFragmentByTag(AppPinDialog.TAG) != null);
        AppPinDialog lock = (AppPinDialog) m.getSupportFragmentManager().findFragmentByTag(AppPinDialog.TAG);
        assertFalse(lock.isCancelable());
        ((EditText) lock.getDialog().findViewById(R.id.pin_input)).setText("4321");
        lock.getDialog().findViewById(R.id.buttonOk).performClick();
        // A wrong PIN keeps the dialog open and shows the wrong-PIN text. The right PIN then shows
        // the loading text until the dialog goes away.
        assertEquals(m.getString(R.string.app_lock_pin_wrong), ((TextView) lock.getDialog().findViewById(R.id.text)).getText().toString());
        ((EditText) lock.getDialog().findViewById(R.id.pin_input)).setText("1234");
        lock.getDialog().findViewById(R.id.buttonOk).performClick();
        assertEquals(m.getString(R.string.dlg_loading_message), ((TextView) lock.getDialog().findViewById(R.id.text)).getText().toString());
        MainLooper.idleUntil(() -> m.getSupportFragmentManager().findFragmentByTag(AppPinDialog.TAG) == null);
    }

    @Test
    public void aDigitTypedIntoAFullBoxReplacesItsDigit() throws Exception {
        savedLogin(false, "secret1");
        awaitScreen("newPin");
        for (int i = 0; i < 4; i++) ((EditText) activity.findViewById(BOXES[i])).setText("1234".substring(i, i + 1));
        ((EditText) activity.findViewById(BOXES[3])).append("9");
        assertEquals("9", ((EditText) activity.findViewById(BOXES[3])).getText().toString());
        assertEquals(0, AppSession.getInstance().getUserData().checkPin("1239"));
    }

    @Test
    public void guestLoginAfterTheTermsIsHiddenByTheNextScreen() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN).putExtra("appStartActivityNextStage", 20));
        awaitScreen("permission");
        // findFragmentByTag must find the fragment, or isHidden throws; it is present but hidden
        // while the permission screen shows.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("virtuLoginAfterTerms").isHidden());
    }

    @Test
    public void consumerWithoutPaymentMethodIsToldSoWhenTheNetworkComesBack() throws Exception {
        // The shared config is changed here and restored in finally so later tests keep ticket
        // sales on.
        Properties config = AssetsPropertyReader.getInstance().getConfig();
        config.setProperty("ticket_sales", "false");
        try {
            TestLogin.logIn("eva@example.com", "secret4");
            launch(new Intent(Intent.ACTION_MAIN).putExtra("appStartActivityNextStage", 6));
            awaitScreen("consuLogin");
            // Every registered network callback is fired by hand with a null network to act as the
            // network coming back.
            shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().forEach(c -> c.onAvailable(null));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.login_no_payment_account), ((TextView) activity.findViewById(R.id.errorDesc)).getText().toString());
        } finally {
            config.setProperty("ticket_sales", "true");
        }
    }

    @Test
    public void wrongActivationCodeIsRefused() throws Exception {
        // Picks a code that cannot equal the sent one: if the sent code is 000000, the test types
        // 111111; any other sent code gets 000000.
        type(R.id.code_input_layout, toActivationCode().equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.btnNext).performClick();
        MainLooper.idleUntil(() -> ((TextInputLayout) activity.findViewById(R.id.code_input_layout)).getError() != null);
        // The refused code leaves the account's one verification entry on the server.
        assertEquals(1, BackendServer.consumer("ben@example.com").getJSONArray("verification").length());
    }

    @Test
    public void existingConsumerGoesToTheEmailPageAndCancelToTheLoginChoice() throws Exception {
        // An address that already has a consumer brings up the exists dialog. After OK the pager
        // is on page 0.
        RegistrationActivity a = register("anna@example.com");
        pressOk(R.string.registration_dlg_consumer_exist_title);
        assertEquals(0, page(a));
        // Cancel brings a close dialog. Confirming it finishes the registration with next stage 7
        // and sends one logout.
        a.onCancelClick(null);
        pressOk(R.string.registration_dlg_activation_close_title);
        MainLooper.idleUntil(a::isFinishing);
        assertEquals(7, shadowOf(a).getNextStartedActivity().getIntExtra("appStartActivityNextStage", 0));
        assertEquals(1, sent("logout").size());
    }

    @Test
    public void emailTheServerRefusesGoesBackToTheEmailPage() throws Exception {
        // The address ends in a space; the server refuses it, and after OK on the failure dialog
        // the pager is on page 0 with the activity still open.
        RegistrationActivity a = register("new.rider@example.com ");
        pressOk(R.string.registration_dlg_failure_title);
        assertEquals(0, page(a));
        assertFalse(a.isFinishing());
    }
}
