package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;

import backend.BackendServer;
import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.registration.RegistrationActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.shareable.ShareableActivity;
import session.AppSession;
import session.MainLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start jobs a new user takes from AppStartActivity, against the backend stand-in (the login with a new PIN is AppStartRunTest). */
@RunWith(RobolectricTestRunner.class)
public class AppStartFlowTest {
    private AppStartActivity activity;
    private AppStartViewModel vm;

    @Before
    public void start() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
    }

    private void launch(Intent intent) {
        ActivityController<AppStartActivity> c = Robolectric.buildActivity(AppStartActivity.class, intent).setup();
        activity = c.get();
        vm = new ViewModelProvider(activity).get(AppStartViewModel.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String current() { return vm.getLastFragment(); }

    private void awaitScreen(String tag) throws InterruptedException {
        MainLooper.idleUntil(() -> tag.equals(current()));
    }

    private void type(int id, String text) {
        ((TextInputLayout) activity.findViewById(id)).getEditText().setText(text);
    }

    private void toLoginSelect() throws InterruptedException {
        launch(new Intent(Intent.ACTION_MAIN));
        awaitScreen("permission");
        activity.findViewById(R.id.permissionSkipButton).performClick();
        awaitScreen("loginSelect");
    }

    @Test
    public void wrongPasswordShowsErrorThenLogin() throws Exception {
        toLoginSelect();
        activity.findViewById(R.id.loginSelectLogin).performClick();
        awaitScreen("login");
        type(R.id.loginUsername, "anna@example.com");
        type(R.id.loginPassword, "wrong11");
        activity.findViewById(R.id.loginButton).performClick();
        MainLooper.idleUntil(() -> activity.findViewById(R.id.error_view) != null && activity.findViewById(R.id.error_view).isShown());
        assertEquals(activity.getString(R.string.dlg_login_failed_message), ((TextView) activity.findViewById(R.id.errorDesc)).getText().toString());
        activity.findViewById(R.id.errorOkButton).performClick();
        awaitScreen("login");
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
        assertTrue(login.startsWith("guest-"));
        assertEquals(login, AppSession.getInstance().getUserData().getLoginVirtual());
        assertNotNull(BackendServer.consumer(login));
    }

    @Test
    public void activationBySmsCode() throws Exception {
        toLoginSelect();
        activity.findViewById(R.id.loginSelectLogin).performClick();
        awaitScreen("login");
        type(R.id.loginUsername, "ben@example.com");
        type(R.id.loginPassword, "secret2");
        activity.findViewById(R.id.loginButton).performClick();
        awaitScreen("activationCode");
        MainLooper.idleUntil(() -> BackendServer.sentCode("+358407654321") != null);
        type(R.id.code_input_layout, BackendServer.sentCode("+358407654321"));
        activity.findViewById(R.id.btnNext).performClick();
        awaitScreen("newPin");
        assertEquals(0, BackendServer.consumer("ben@example.com").getJSONArray("verification").length());
    }

    @Test
    public void registerThroughTermsMakesANewConsumer() throws Exception {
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
        ((TextInputLayout) a.findViewById(R.id.edRegistrationEmail)).getEditText().setText("new.rider@example.com");
        ((TextInputLayout) a.findViewById(R.id.edRegistrationPassword)).getEditText().setText("rider-pass");
        a.findViewById(R.id.btnNext).performClick();
        MainLooper.idleUntil(a::isFinishing);
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(AppStartActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(6, back.getIntExtra("appStartActivityNextStage", 0));
        assertNotNull(BackendServer.consumer("new.rider@example.com"));
    }

    @Test
    public void shareLinkReachesSession() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("citytransport://sharecode/ABC123")));
        assertEquals("ABC123", AppSession.getInstance().getUserData().getShareCode());
        session.TestLogin.logIn("anna@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().topActivityResumed(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // the start it posts
        MainLooper.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareableActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("ABC123", shown.getStringExtra("SHARECODE"));
    }

    @Test
    public void notificationOpensMainWhenLoggedInElseTheStart() throws Exception {
        NotificationProcessActivity out = Robolectric.buildActivity(NotificationProcessActivity.class).setup().get();
        assertEquals(AppStartActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        assertTrue(out.isFinishing());
        session.TestLogin.logIn("anna@example.com", "secret1");
        NotificationProcessActivity in = Robolectric.buildActivity(NotificationProcessActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(in).getNextStartedActivity().getComponent().getClassName());
    }
}
