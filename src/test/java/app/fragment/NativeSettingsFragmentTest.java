/*
 * Robolectric tests of the main screen's account tab, driven through MainActivity and a test
 * backend, BackendServer, whose recorded requests and consumer records the tests read back. Most
 * tests log in through TestLogin, build MainActivity, select the account tab and drop the intents
 * started so far. They then tap rows and check the started intent, the saved settings or the
 * dialog shown. The looper advances in 100 ms steps, and idleUntil polls a condition for up to 100
 * rounds before asserting it.
 */
package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.AppPinDialog;
import app.helper.LanguageHelper;
import app.helper.PinLockManager;
import backend.BackendServer;
import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.AboutActivity;
import net.valdeza.turunjoukkoliikenne.activities.ChangePasswordActivity;
import net.valdeza.turunjoukkoliikenne.activities.ConsumerAccountsActivity;
import net.valdeza.turunjoukkoliikenne.activities.CouponCodeActivity;
import net.valdeza.turunjoukkoliikenne.activities.CustomerFeedbackActivity;
import net.valdeza.turunjoukkoliikenne.activities.LostPasswordActivity;
import net.valdeza.turunjoukkoliikenne.activities.SettingsUserInfoActivity;
import net.valdeza.turunjoukkoliikenne.activities.TermsOfUseActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelcardListActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.changepin.ChangePinActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.shareable.ShareableActivity;
import session.AppSession;
import session.TestLogin;

@RunWith(RobolectricTestRunner.class)
public class NativeSettingsFragmentTest {
    /**
     * Set by openTab and replaced by restartedMainScreen; text and click read from whichever
     * MainActivity is current.
     */
    private MainActivity activity;

    // Robolectric's Spinner.setSelection calls onItemSelected each time; the platform's only for a
    // change, on layout.
    @BeforeClass
    public static void platformSpinnerSelection() {
        // Set once before any test, so each setSelection in this class behaves as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void robolectricSpinnerSelection() {
        // Cleared after the class, so other test classes keep Robolectric's default.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static void idle() {
        // Advances 100 ms of virtual time, so posts delayed within that window also run, not only
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of a 10 ms real sleep plus a looper step, giving answers from other
        // threads about a second of wall time; the final assert fails the test if the condition
        // never came true.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static long logins() {
        // Counts the login commands the backend has received so far, so a renewed session shows up
        // as a higher count.
        return BackendServer.requests().stream().filter(r -> r.command.equals("login")).count();
    }

    /** Logged in (loggedIn: through the PIN, as the start leaves it), the main screen's account tab. */
    private void openTab(String login, String password, boolean loggedIn) throws Exception {
        // Set before the activity is built, so MainActivity starts with this session and this
        // logged-in flag already in place.
        TestLogin.logIn(login, password);
        AppSession.getInstance().setLoggedIn(loggedIn);
        // Focus and top-resumed state bring the activity to the state it has in front of a user.
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).topActivityResumed(true).get();
        idle();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menu_account);
        idle();
        // Drops the intents started while opening, so click sees only the one its tap starts.
        shadowOf(activity).clearNextStartedActivities();
    }

    private Intent click(int id, Class<?> screen) {
        activity.findViewById(id).performClick();
        idle();
        // Pops the oldest unread intent, so each tap must start exactly one screen for the
        // following clicks to line up.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Waits for the stand-in without running the main looper, where a night mode change recreates every activity still alive. */
    private static void awaitSavedTheme(int mode) throws Exception {
        // Polls the consumer record for up to 500 rounds of 10 ms, about 5 seconds, sleeping only
        // the test thread so that no pending recreation runs meanwhile.
        for (int i = 0; i < 500 && BackendServer.consumer("anna@example.com").getJSONObject("settings").getInt("consumer_int_theme") != mode; i++) {
            Thread.sleep(10);
        }
        assertEquals(mode, BackendServer.consumer("anna@example.com").getJSONObject("settings").getInt("consumer_int_theme"));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        openTab("anna@example.com", "secret1", true);
        // Change user reopens the start screen at stage 7; the default of 0 would fail the check
        // if the extra were missing.
        assertEquals(7, click(R.id.settings_change_user, AppStartActivity.class).getIntExtra("appStartActivityNextStage", 0));
        click(R.id.settings_manage_user_info, SettingsUserInfoActivity.class);
        click(R.id.settings_ticket_code_button, ShareableActivity.class);
        click(R.id.settings_coupon_code_button, CouponCodeActivity.class);
        click(R.id.settings_manage_travelcards_button, TravelcardListActivity.class);
        click(R.id.settings_payment_methods_button, ConsumerAccountsActivity.class);
        // Feedback opens with no extras at all.
        assertNull(click(R.id.settings_feedback_button, CustomerFeedbackActivity.class).getExtras());
        click(R.id.settings_change_pin_button, ChangePinActivity.class);
        click(R.id.settings_change_password_button, ChangePasswordActivity.class);
        // Lost password carries the logged-in email and asks to go to login afterwards.
        Intent lost = click(R.id.settings_lost_password_button, LostPasswordActivity.class);
        assertEquals("anna@example.com", lost.getStringExtra("email"));
        assertTrue(lost.getBooleanExtra("goto_login", false));
        click(R.id.settings_app_info_button, AboutActivity.class);
        click(R.id.settings_terms_of_use_button, TermsOfUseActivity.class);
    }

    /** The App lock row's dialog: the lock on with its minutes, then off. */
    private Dialog lockDialog() {
        activity.findViewById(R.id.app_lock_pin_button).performClick();
        // Commits the dialog fragment at once, so it is found by AppPinDialog.TAG without idling
        // the looper.
        activity.getSupportFragmentManager().executePendingTransactions();
        return ((AppPinDialog) activity.getSupportFragmentManager().findFragmentByTag(AppPinDialog.TAG)).getDialog();
    }

    @Test
    public void appLockRowTurnsTheLockOnAndOff() throws Exception {
        openTab("anna@example.com", "secret1", true);
        Dialog dialog = lockDialog();
        ((EditText) dialog.findViewById(R.id.pin_input)).setText("5");
        dialog.findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, PinLockManager.getInstance().getLockTimeout());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(AppPinDialog.TAG));
        dialog = lockDialog();
        // Reopened, the field shows the saved 5; Cancel then turns the lock off.
        assertEquals("5", ((EditText) dialog.findViewById(R.id.pin_input)).getText().toString());
        dialog.findViewById(R.id.buttonCancel).performClick();
        assertFalse(PinLockManager.getInstance().hasLockTimeout());
    }

    /** Chooses the language at index in the account tab, confirms, and returns the restart intent. */
    private Intent chooseLanguage(int index) throws Exception {
        ((Spinner) activity.findViewById(R.id.settings_language_spinner)).setSelection(index);
        idle();
        // OK in the confirmation starts the change; the restart intent only comes after the
        // server's answer, hence the polling wait.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The restarted app's main screen: its account tab is open, the tab bar's Tickets title returned. */
    private String restartedMainScreen(Intent restart) throws Exception {
        // Drives the restart as a user would: the start screen with the restart intent, a skipped
        // permission step, then the MainActivity it starts.
        AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class, restart).setup().get();
        idleUntil(() -> start.findViewById(R.id.permissionSkipButton) != null);
        start.findViewById(R.id.permissionSkipButton).performClick();
        idleUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().windowFocusChanged(true).topActivityResumed(true).get();
        idle();
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
        tabs.setSelectedItemId(R.id.menu_account);
        idle();
        // The Tickets tab title shows which language the restarted app runs in.
        return tabs.getMenu().findItem(R.id.menu_products).getTitle().toString();
    }

    @Test
    public void languageChangeIsSavedAndRestartsTheApp() throws Exception {
        // Forces English first, so the spinner starts on English whatever an earlier test left.
        LanguageHelper.setLanguageContext(RuntimeEnvironment.getApplication(), "en"); // as the start's login leaves it
        openTab("anna@example.com", "secret1", true);
        assertEquals("English", ((Spinner) activity.findViewById(R.id.settings_language_spinner)).getSelectedItem());
        // Index 0 is Finnish: both the server's consumer settings and the local user data store
        // fi, and the restart goes to stage 3 flagged as a language change.
        Intent restart = chooseLanguage(0);
        assertEquals(AppStartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(3, restart.getIntExtra("appStartActivityNextStage", 0));
        assertTrue(restart.getBooleanExtra("languageChange", false));
        assertEquals("fi", BackendServer.consumer("anna@example.com").getJSONObject("settings").getString("consumer_str_language"));
        assertEquals("fi", AppSession.getInstance().getUserData().getConsumerLanguage());
        AppSession.getInstance().setPin("1234"); // the saved login that the start leaves
        AppSession.getInstance().getUserData().updateOtp("secret1");
        try {
            // Indices 0, 1 and 2 give the tab titles Liput, Biljetter and Tickets in turn.
            assertEquals("Liput", restartedMainScreen(restart));
            assertEquals("Biljetter", restartedMainScreen(chooseLanguage(1)));
            assertEquals("Tickets", restartedMainScreen(chooseLanguage(2)));
        } finally {
            // Restores English in finally, so a failure does not leave later tests in another
            // language.
            LanguageHelper.setLanguageContext(activity, "en");
        }
    }

    @Test
    public void languageChangeTheServerRefusesShowsWhyAndKeepsTheLanguage() throws Exception {
        LanguageHelper.setLanguageContext(RuntimeEnvironment.getApplication(), "en");
        openTab("anna@example.com", "secret1", true);
        // Clearing the backend drops the session, so the language update is refused with the
        // server's message.
        BackendServer.reset(); // the session has expired
        Spinner languages = activity.findViewById(R.id.settings_language_spinner);
        languages.setSelection(0);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(R.id.text_message) != null && "no valid session".equals(((TextView) d.findViewById(R.id.text_message)).getText().toString())));
        // A refused change starts nothing, puts the spinner back on English and keeps en for the
        // consumer.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("English", languages.getSelectedItem());
        assertEquals("en", AppSession.getInstance().getConsumer().getLanguage());
    }

    @Test
    public void receiptSwitchIsSaved() throws Exception {
        openTab("anna@example.com", "secret1", true);
        activity.findViewById(R.id.settings_send_receipt_button).performClick();
        // Waits on the consumer's flag instead of a fixed time, because the save is only seen once
        // its answer has arrived.
        session.MainLooper.idleUntil(() -> AppSession.getInstance().getConsumer().isReceiptEnabled());
        assertEquals("true", BackendServer.consumer("anna@example.com").getJSONObject("settings").getString("consumer_bool_receipt"));
    }

    /** A finger's tap: the button is still pressed while its click runs. */
    private static void touch(View button) {
        // Pressed first, so the click runs while the button still reports a touch.
        button.setPressed(true);
        button.performClick();
    }

    @Test
    public void themeChoiceIsAppliedAndSaved() throws Exception {
        openTab("anna@example.com", "secret1", true);
        activity.findViewById(R.id.settings_dark_mode_switch_system).performClick();
        // quick taps: the answer to the tap before the moon arrives after it; the stand-in answers nothing later before Save
        Thread.sleep(200);
        // While the test holds BackendServer's class monitor, backend code synchronized on that
        // class cannot run until Save has been tapped.
        synchronized (BackendServer.class) {
            activity.findViewById(R.id.settings_dark_mode_button_moon).performClick();
            idle();
            touch(activity.findViewById(R.id.settings_dark_mode_save_button));
        }
        // Moon gives MODE_NIGHT_YES and restarts through the start screen; the saved theme value
        // is 3.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(AppStartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        awaitSavedTheme(3);
        activity.findViewById(R.id.settings_dark_mode_button_sun).performClick();
        touch(activity.findViewById(R.id.settings_dark_mode_save_button));
        // Sun gives MODE_NIGHT_NO, saved as 2.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        awaitSavedTheme(2);
        // Night mode is process-wide, so it is reset for the tests that follow.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    @Test
    public void paymentViewShowsTheDefaultAccountAndTheBonus() throws Exception {
        openTab("+358409876543", "secret3", true);
        // This account's default payment method is shown with its title and description, and its
        // bonus line is visible.
        assertEquals("Pivo", text(R.id.current_payment_method_title));
        assertEquals("Pay with the Pivo app", text(R.id.current_payment_method_description));
        assertEquals("Bonus left on your account City bonus", text(R.id.settings_iqbonus_left_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_iqbonus_left_text).getVisibility());
    }

    @Test
    public void withoutLoginRowsRefuseAndTheSessionIsRenewed() throws Exception {
        // Logged in but not through the PIN, with the fragment hosted alone in a plain
        // FragmentActivity.
        TestLogin.logIn("anna@example.com", "secret1");
        AppSession.getInstance().setLoggedIn(false);
        androidx.fragment.app.FragmentActivity host = Robolectric.setupActivity(androidx.fragment.app.FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, NativeSettingsFragment.newInstance()).commitNow();
        long before = logins();
        // A row that needs the login starts nothing and instead sends a new login request.
        host.findViewById(R.id.settings_manage_user_info).performClick();
        idleUntil(() -> logins() > before);
        assertNull(shadowOf(host).getNextStartedActivity());
        // About needs no login and opens at once.
        host.findViewById(R.id.settings_app_info_button).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unverifiedEmailRefusesWithItsDialog() throws Exception {
        openTab("eva@example.com", "secret4", true);
        // This account's email is not verified: the PIN change is refused with the
        // pending-verification dialog, while feedback still opens.
        activity.findViewById(R.id.settings_change_pin_button).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.common_emailverify_pending),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_title)).getText().toString());
        click(R.id.settings_feedback_button, CustomerFeedbackActivity.class);
    }
}
