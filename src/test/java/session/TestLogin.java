package session;

import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import shop.model.ApiResponse;

/**
 * For tests: a fresh backend stand-in, the server's settings read and the consumer logged in, as the
 * app's start leaves the session.
 */
public final class TestLogin {
    private TestLogin() {
    }

    public static void logIn(String login, String password) throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
        AppSession session = AppSession.getInstance();
        AtomicReference<ApiResponse> answer = new AtomicReference<>();
        session.fetchServerInfo(response -> answer.getAndSet(response) == null, null);
        MainLooper.idleUntil(() -> answer.get() != null);
        answer.set(null);
        session.login(response -> answer.getAndSet(response) == null, login, password, null);
        MainLooper.idleUntil(() -> answer.get() != null);
        session.setLoggedIn(true);
    }
}
