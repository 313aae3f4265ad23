/*
 * Runs the two registration pages inside a bare FragmentActivity against BackendServer, with one
 * RegistrationViewModel taken from that activity. setUp makes sure the server is running, resets
 * it and builds the activity and model before each test. The email page is added through a helper
 * that hooks its valid listener to the valid flag. Text goes into its TextInputLayouts, and Next
 * is clicked. The consumer page, or a direct register() call, then sends the account. The tests
 * block on the main looper until the model's consumer result holds a value and read the outcome
 * from that result and from AppSession.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;

import backend.BackendServer;
import callback.RequestCallback;
import net.payiq.korsisaari.R;
import session.AppSession;
import session.MainLooper;
import shop.model.ApiResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The registration pages in a plain activity, which does what RegistrationActivity will: the email
 * page's Next moves on, the consumer page logs in and its listener registers.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationPagesTest {
    private FragmentActivity activity;
    private RegistrationViewModel viewModel;
    /**
     * Set only by the email page's valid listener. JUnit builds a new test object for each test
     * method, so every test starts with false.
     */
    private final AtomicBoolean valid = new AtomicBoolean();

    @Before
    public void setUp() throws Exception {
        // startOnce comes before reset, so reset always acts on a running server. reset is called
        // before every test, so each test meets the backend in the same state.
        BackendServer.startOnce();
        BackendServer.reset();
        activity = Robolectric.setupActivity(FragmentActivity.class);
        // The model is scoped to the activity. The checks after the pages act only hold if the
        // pages write into this same activity-scoped instance.
        viewModel = new ViewModelProvider(activity).get(RegistrationViewModel.class);
    }

    private EmailRegistrationFragment showEmailPage() {
        EmailRegistrationFragment page = new EmailRegistrationFragment();
        page.setValidListener(() -> valid.set(true));
        // commitNow adds the fragment synchronously, so requireView() in field() already has a
        // view to search.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    /**
     * Returns the layout as well as filling its EditText, so a caller can later read the error the
     * page put on it.
     */
    private TextInputLayout field(EmailRegistrationFragment page, int id, String text) {
        TextInputLayout layout = page.requireView().findViewById(id);
        layout.getEditText().setText(text);
        return layout;
    }

    /**
     * Precondition: the consumer result must be null before the call. A value left over from an
     * earlier register() would end the wait at once and be returned as if it were the new answer.
     */
    private ApiResponse register() throws InterruptedException {
        viewModel.register();
        MainLooper.idleUntil(() -> viewModel.getConsumerResult().getValue() != null);
        return viewModel.getConsumerResult().getValue();
    }

    @Test
    public void typedAccountIsRegisteredAfterTheLogin() throws Exception {
        EmailRegistrationFragment emailPage = showEmailPage();
        field(emailPage, R.id.edRegistrationEmail, "new.rider@example.com");
        field(emailPage, R.id.edRegistrationPassword, "rider-pass");
        // The valid flag is checked right after the click with no looper idle, so the page must
        // call its listener synchronously from Next.
        emailPage.requireView().findViewById(R.id.btnNext).performClick();
        assertTrue(valid.get());

        RegistrationFragment consumerPage = new RegistrationFragment();
        // The consumer page's listener calls register() on the shared model, which is the step the
        // containing activity is expected to take after the login.
        consumerPage.setListener(() -> viewModel.register());
        // replace rather than add leaves only the consumer page in android.R.id.content, in the
        // same way as moving to the next page.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, consumerPage).commitNow();
        consumerPage.startLogin();
        MainLooper.idleUntil(() -> viewModel.getConsumerResult().getValue() != null);

        assertEquals(1, viewModel.getConsumerResult().getValue().getStatus());
        // The session's email is the one typed on the email page, which shows that the typed value
        // went through the view model into the registration.
        assertEquals("new.rider@example.com", AppSession.getInstance().getConsumer().getSessionState().getEmail());
        // the stand-in keeps the consumer: its login works from now on
        AtomicReference<ApiResponse> login = new AtomicReference<>();
        // The callback stores the first response it gets. The last argument is passed as null.
        AppSession.getInstance().login(r -> { login.set(r); return true; }, "new.rider@example.com", "rider-pass", null);
        MainLooper.idleUntil(() -> login.get() != null);
        assertEquals(1, login.get().getStatus());
    }

    @Test
    public void badEmailAndShortPasswordStayOnThePage() {
        EmailRegistrationFragment emailPage = showEmailPage();
        TextInputLayout email = field(emailPage, R.id.edRegistrationEmail, "not-an-email");
        TextInputLayout password = field(emailPage, R.id.edRegistrationPassword, "abc");
        emailPage.requireView().findViewById(R.id.btnNext).performClick();
        // Idling the main looper lets any posted validation work run before the assertions. Even
        // so, the listener must not have fired.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(valid.get());
        assertNotNull(email.getError());
        assertNotNull(password.getError());
        // The model's email stays at its empty initial value, because an invalid address is never
        // copied into it.
        assertEquals("", viewModel.getEmail().getValue());
    }

    @Test
    public void knownEmailAndBadPhoneAreRefused() throws Exception {
        AtomicBoolean loggedIn = new AtomicBoolean();
        // The RequestCallback overload logs the session in without explicit credentials. Only
        // onSuccess is overridden, and it sets the flag the next line waits for.
        AppSession.getInstance().login(new RequestCallback() {
            @Override
            public void onSuccess() {
                loggedIn.set(true);
            }
        });
        MainLooper.idleUntil(loggedIn::get);
        viewModel.getEmail().setValue("anna@example.com");
        viewModel.getPassword().setValue("another1");
        assertEquals(7, register().getErrorCode());

        // Clearing the result meets register()'s precondition, so the second call waits for a
        // fresh answer instead of returning the code-7 response.
        viewModel.getConsumerResult().setValue(null);
        viewModel.getEmail().setValue("other@example.com");
        // The email is now new, but the telephone "12345" is refused. The first error argument
        // names the telephone field.
        viewModel.getTelephone().setValue("12345");
        ApiResponse refused = register();
        assertEquals(64, refused.getStatus());
        assertEquals(27, refused.getErrorCode());
        assertEquals("consumer_str_telephone", refused.getErrorArgs()[0]);
        // After the refusal the session has no consumer state, so nothing was registered.
        assertNull(AppSession.getInstance().getConsumer().getSessionState());
    }
}
