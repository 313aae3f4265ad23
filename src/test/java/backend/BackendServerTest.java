/*
 * Sends requests to the test BackendServer over real HTTP and reads the replies as ApiResponse.
 * Each test starts the server if it is not already running and resets its state, so logins and
 * settings from one test do not carry into the next. post adds the shop, device, language and
 * session fields that these tests send with every command, then POSTs the JSON to api/<command>.
 */
package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shop.model.ApiResponse;

@RunWith(RobolectricTestRunner.class)
public class BackendServerTest {
    @Before
    public void start() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
    }

    @Test
    public void loginChecksPassword() throws Exception {
        ApiResponse wrong = post("login", "", new JSONObject().put("username", "anna@example.com").put("password", "nope"));
        assertEquals(0, wrong.getStatus());
        // A wrong password gives status 0 with error code 8193.
        assertEquals(8193, wrong.getErrorCode());

        ApiResponse right = post("login", "", new JSONObject().put("username", "anna@example.com").put("password", "secret1"));
        assertEquals(1, right.getStatus());
        assertFalse(right.getJson().getString("session").isEmpty());
        // The consumer object in the reply must not include the password.
        assertFalse(right.getJson().getJSONObject("consumer").has("password"));
        // Index 1 is the second request since the reset, the successful login after the failed
        // one.
        assertEquals("login", BackendServer.requests().get(1).command);
    }

    @Test
    public void consumerUpdateIsReadBack() throws Exception {
        String session = post("login", "", new JSONObject().put("username", "anna@example.com")
                .put("password", "secret1")).getJson().getString("session");
        post("consumer_update", session, new JSONObject().put("key", "consumer_str_language").put("value", "fi"));

        JSONObject consumer = post("consumer_get", session, new JSONObject()).getJson().getJSONObject("consumer");
        assertEquals("fi", consumer.getJSONObject("settings").getString("consumer_str_language"));

        post("logout", session, new JSONObject());
        // After logout the same session is refused with error code 2.
        assertEquals(2, post("consumer_get", session, new JSONObject()).getErrorCode());
    }

    private static ApiResponse post(String command, String session, JSONObject body) throws Exception {
        // The session is sent even when it is empty, as it is for login.
        body.put("shop_id", "1").put("shop_password", "shop-pass").put("device_id", "test").put("language", "en")
                .put("session", session);
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendServer.BASE_URL + "api/" + command).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for error statuses, so these tests rely on the server answering
        // API errors with a success status and carrying them in the JSON.
        try (InputStream in = connection.getInputStream()) {
            return new ApiResponse(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }
}
