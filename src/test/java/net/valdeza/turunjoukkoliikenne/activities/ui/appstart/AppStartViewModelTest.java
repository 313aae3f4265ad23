/*
 * Drives the start view model directly, without an activity. Before each test the backend is reset
 * and the server settings are fetched into AppSession and waited for. A test then sets credentials
 * on the view model and calls startLogin. Results are read from the view model's LiveData values
 * and from the AppSession singleton.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;
import model.LoadResult;
import session.AppSession;
import session.MainLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartViewModelTest {
    /**
     * Built through the factory; JUnit makes a new test instance for each method, so each test
     * gets a fresh view model.
     */
    private final AppStartViewModel viewModel = new AppStartViewModelFactory().create(AppStartViewModel.class);

    @Before
    public void startBackend() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
        // the start reads the server's settings before any login
        AppSession.getInstance().fetchServerInfo(r -> true, null);
        // The wait ends once the settings JSON has at least one key.
        MainLooper.idleUntil(() -> AppSession.getInstance().getServerInfo().length() > 0);
    }

    private void startLogin(String password) throws InterruptedException {
        // Clears the previous result first so the wait below ends only on this login's answer, not
        // the earlier one.
        viewModel.getOperationResult().setValue(null);
        viewModel.getAccountCredentials().setValue(LoadResult.create("anna@example.com", password, 1));
        viewModel.startLogin();
        MainLooper.idleUntil(() -> viewModel.getOperationResult().getValue() != null);
    }

    @Test
    public void rightPasswordLeadsToPinCreation() throws Exception {
        startLogin("secret1");

        // Status 1 with navigation code 10 and stored credentials is the success case.
        assertEquals(1, viewModel.getOperationResult().getValue().getStatus());
        // logged in, no PIN yet on this device: the new PIN screen
        assertEquals(10, (int) viewModel.getNavigationCode().getValue());
        assertTrue(AppSession.getInstance().getConsumer().hasCredentials());
    }

    @Test
    public void wrongPasswordClearsTheSession() throws Exception {
        // A first successful login makes the check meaningful: the failed second login must also
        // remove that session, leaving an empty key and no credentials.
        startLogin("secret1");
        startLogin("wrong-password");

        assertEquals(8193, viewModel.getOperationResult().getValue().getErrorCode());
        assertEquals(-1, (int) viewModel.getStartStep().getValue());
        assertEquals("", AppSession.getInstance().getSessionKey());
        assertFalse(AppSession.getInstance().getConsumer().hasCredentials());
    }
}
