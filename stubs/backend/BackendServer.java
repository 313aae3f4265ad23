/*
 * Stand-in for the app's backend server, which cannot be had. It speaks the app's backend protocol
 * (the one session.AppSession talks): POST {api_url}api/{command} with one JSON object
 * {"shop_id", "shop_password", "device_id", "language", "session", ...command params}, answered by
 * HTTP 200 with {"status", "error": {"code", "message", "args"}, "data", "options", "pending"}.
 * It listens on 127.0.0.1:18080, the api_url of src/main/assets/config.properties, keeps its state
 * in memory, seeded from stubs/backend-data.json, and writes nothing back. GET /pages/{name} gives
 * a small plain HTML page (the pages the app's WebViews open).
 *
 * Decisions where the protocol is silent:
 * - Both shop_id and shop_password must match the data file, else status 0, error 8194.
 * - Unknown command: status 0, error 404. A body that is not a JSON object: status 0, error 400.
 *   A method other than POST under /api/ gets HTTP 405; a path outside /api/ and /pages/ HTTP 404.
 * - login: username matches the consumer's login, email (ignoring case) or phone. A consumer whose
 *   "verification" list is not empty is not activated yet: status 16, options = that list, and data
 *   still carries the session and the consumer. Only provider "google" is known (its id token is not
 *   checked; the consumer is found by email); another provider gets error 8193.
 * - logout answers status 1 also without a valid session.
 * - consumer_update / profile_update take only keys starting with "consumer_" (else status 64,
 *   error 27, args [key]); email must look like one (27), and one that another consumer has gives
 *   error 7; telephone is "+" and 6..15 digits (27); a password has at least 6 characters (27).
 *   A new email moves the login along when the login was the email. profile_update checks every
 *   key before it changes any; it also takes the app's "email" key as consumer_str_email.
 * - The urls in the data file are paths under the server's own address.
 * - Robolectric may load this class in more than one class loader (one per sandbox). The copy whose
 *   startOnce() ran last serves the port: it stops the server of another copy (found in the system
 *   properties) and starts its own, freshly seeded.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class BackendServer {
    public static final String HOST = "127.0.0.1";
    /** The port of api_url in src/main/assets/config.properties. */
    public static final int PORT = 18080;
    public static final String BASE_URL = "http://" + HOST + ":" + PORT + "/";

    public static final int ERROR_NO_SESSION = 2;
    public static final int ERROR_UNKNOWN_USER = 5;
    public static final int ERROR_CONSUMER_EXISTS = 7;
    public static final int ERROR_BAD_FIELD = 27;
    public static final int ERROR_BAD_BODY = 400;
    public static final int ERROR_UNKNOWN_COMMAND = 404;
    public static final int ERROR_REFUSED = 8193;
    public static final int ERROR_NO_SERVICE = 8194;
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_ACTIVATION_REQUIRED = 16;
    public static final int STATUS_BAD_FIELD = 64;

    private static final String RUNNING_KEY = "backend.BackendServer.running";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern PHONE = Pattern.compile("\\+[0-9]{6,15}");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One request received: its command and body. */
    public static final class Request {
        public final String command;
        public final JSONObject body;

        Request(String command, JSONObject body) {
            this.command = command;
            this.body = body;
        }
    }

    private static HttpServer server;
    private static AutoCloseable stopper;
    private static JSONObject shop;
    private static JSONObject serverInfo;
    private static JSONObject pages;
    private static final Map<String, JSONObject> consumers = new LinkedHashMap<>();
    private static final Map<String, String> sessions = new HashMap<>();
    private static final List<Request> requests = new ArrayList<>();

    private BackendServer() {
    }

    public static void main(String[] args) throws IOException {
        startOnce();
        System.out.println("Backend stand-in listening at " + BASE_URL);
    }

    /** Starts the server once (see the top comment for several class loaders); seeds its state. */
    public static synchronized void startOnce() throws IOException {
        Object running = System.getProperties().get(RUNNING_KEY);
        if (server != null && running == stopper) {
            return;
        }
        if (running instanceof AutoCloseable) {
            try {
                ((AutoCloseable) running).close();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        reset();
        HttpServer started = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        started.createContext("/", BackendServer::handle);
        started.start();
        server = started;
        stopper = () -> started.stop(0);
        System.getProperties().put(RUNNING_KEY, stopper);
    }

    /** Seeds the state again from the data file and forgets sessions and requests. */
    public static synchronized void reset() throws IOException {
        String path = System.getProperty("backend.data", "stubs/backend-data.json");
        try {
            seed(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException(path + ": " + e.getMessage(), e);
        }
        sessions.clear();
        requests.clear();
    }

    private static void seed(JSONObject seed) throws JSONException {
        shop = seed.getJSONObject("shop");
        serverInfo = seed.getJSONObject("server_info");
        pages = seed.optJSONObject("pages");
        JSONObject urls = serverInfo.getJSONObject("urls");
        for (Iterator<String> names = urls.keys(); names.hasNext(); ) {
            String name = names.next();
            urls.put(name, BASE_URL + urls.getString(name));
        }
        consumers.clear();
        JSONArray list = seed.getJSONArray("consumers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject consumer = list.getJSONObject(i);
            consumers.put(consumer.getString("id"), consumer);
        }
    }

    /** The requests received since the last reset, oldest first. */
    public static synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/pages/")) {
                String[] page = page(path.substring("/pages/".length()), exchange.getRequestURI().getQuery());
                send(exchange, Integer.parseInt(page[0]), "text/html", page[1]);
            } else if (!path.startsWith("/api/")) {
                send(exchange, 404, "text/plain", "not found");
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "POST only");
            } else {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                String answer;
                try {
                    answer = answer(path.substring("/api/".length()), body).toString();
                } catch (JSONException | RuntimeException e) {
                    send(exchange, 500, "text/plain", String.valueOf(e));
                    return;
                }
                send(exchange, 200, "application/json", answer);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized JSONObject answer(String command, String text) throws JSONException {
        JSONObject body;
        try {
            body = new JSONObject(text);
        } catch (JSONException e) {
            requests.add(new Request(command, null));
            return failed(ERROR_BAD_BODY, "body is not a JSON object");
        }
        requests.add(new Request(command, body));
        if (!shop.getString("shop_id").equals(body.optString("shop_id"))
                || !shop.getString("shop_password").equals(body.optString("shop_password"))) {
            return failed(ERROR_NO_SERVICE, "service not available");
        }
        switch (command) {
            case "server_info":
                return done(STATUS_OK, new JSONObject(serverInfo.toString()));
            case "login":
                return login(body);
            case "logout":
                sessions.remove(body.optString("session"));
                return done(STATUS_OK, new JSONObject());
            case "consumer_get":
            case "consumer_update":
            case "profile_update":
                String id = sessions.get(body.optString("session"));
                if (id == null) {
                    return failed(ERROR_NO_SESSION, "no valid session");
                }
                JSONObject consumer = consumers.get(id);
                JSONObject changes = new JSONObject();
                if (command.equals("consumer_update")) {
                    if (!body.has("value")) {
                        return badField("value");
                    }
                    changes.put(body.optString("key"), body.get("value"));
                } else if (command.equals("profile_update")) {
                    for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (key.startsWith("consumer_")) {
                            changes.put(key, body.get(key));
                        } else if (key.equals("email")) {
                            changes.put("consumer_str_email", body.get(key));
                        }
                    }
                }
                JSONObject refused = update(consumer, changes);
                return refused != null ? refused : done(STATUS_OK, withConsumer(new JSONObject(), consumer));
            case "feedback":
                return feedback(body);
            default:
                return failed(ERROR_UNKNOWN_COMMAND, "unknown command " + command);
        }
    }

    private static JSONObject login(JSONObject body) throws JSONException {
        String provider = body.optString("provider");
        String username = body.optString("username");
        if (!provider.isEmpty() && !provider.equals("google")) {
            return failed(ERROR_REFUSED, "unknown provider " + provider);
        }
        JSONObject consumer = null;
        for (JSONObject candidate : consumers.values()) {
            boolean byEmail = username.equalsIgnoreCase(candidate.optString("email"));
            if (provider.isEmpty() ? byEmail || username.equals(candidate.optString("login"))
                    || username.equals(candidate.optString("phone")) : byEmail) {
                consumer = candidate;
            }
        }
        if (username.isEmpty() || consumer == null) {
            return failed(ERROR_UNKNOWN_USER, "unknown user");
        }
        if (provider.isEmpty() && !consumer.getString("password").equals(body.optString("password"))) {
            return failed(ERROR_REFUSED, "wrong password");
        }
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02x", b));
        }
        sessions.put(key.toString(), consumer.getString("id"));
        JSONArray verification = consumer.getJSONArray("verification");
        JSONObject answer = done(verification.length() > 0 ? STATUS_ACTIVATION_REQUIRED : STATUS_OK,
                withConsumer(new JSONObject().put("session", key.toString()), consumer));
        answer.put("options", new JSONArray(verification.toString()));
        return answer;
    }

    /**
     * feedback {"id", "text", "category"} from a logged-in consumer: the text must not be blank; a
     * category must be one of the server's feedback categories. Kept as received (see requests()).
     */
    private static JSONObject feedback(JSONObject body) throws JSONException {
        if (sessions.get(body.optString("session")) == null) {
            return failed(ERROR_NO_SESSION, "no valid session");
        }
        if (body.optString("text").trim().isEmpty()) {
            return badField("text");
        }
        String category = body.optString("category");
        JSONObject feedback = serverInfo.optJSONObject("feedback");
        JSONArray categories = feedback != null ? feedback.optJSONArray("categories") : null;
        boolean known = category.isEmpty();
        for (int i = 0; categories != null && i < categories.length(); i++) {
            known |= category.equals(categories.getJSONObject(i).optString("category"));
        }
        return known ? done(STATUS_OK, new JSONObject()) : badField("category");
    }

    /** Checks every change, then makes them all; gives the refusal answer, or null when done. */
    private static JSONObject update(JSONObject consumer, JSONObject changes) throws JSONException {
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String value = String.valueOf(changes.get(key));
            boolean bad = !key.startsWith("consumer_")
                    || key.equals("consumer_str_email") && !EMAIL.matcher(value).matches()
                    || key.equals("consumer_str_telephone") && !PHONE.matcher(value).matches()
                    || key.equals("consumer_str_password") && value.length() < 6;
            if (bad) {
                return badField(key);
            }
            if (key.equals("consumer_str_email")) {
                for (JSONObject other : consumers.values()) {
                    if (other != consumer && value.equalsIgnoreCase(other.optString("email"))) {
                        return failed(ERROR_CONSUMER_EXISTS, "consumer exists");
                    }
                }
            }
        }
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = changes.get(key);
            if (key.equals("consumer_str_email")) {
                if (consumer.optString("login").equals(consumer.optString("email"))) {
                    consumer.put("login", value.toString());
                }
                consumer.put("email", value.toString());
            } else if (key.equals("consumer_str_telephone")) {
                consumer.put("phone", value.toString());
            } else if (key.equals("consumer_str_password")) {
                consumer.put("password", value.toString());
            } else {
                consumer.getJSONObject("settings").put(key, value);
            }
        }
        return null;
    }

    private static JSONObject withConsumer(JSONObject data, JSONObject consumer) throws JSONException {
        JSONObject shown = new JSONObject(consumer.toString());
        shown.remove("password");
        return data.put("consumer", shown);
    }

    private static JSONObject done(int status, JSONObject data) throws JSONException {
        return new JSONObject().put("status", status)
                .put("error", new JSONObject().put("code", 0).put("message", "").put("args", new JSONArray()))
                .put("data", data).put("options", new JSONArray()).put("pending", new JSONArray());
    }

    private static JSONObject failed(int code, String message) throws JSONException {
        JSONObject answer = done(STATUS_FAILED, new JSONObject());
        answer.getJSONObject("error").put("code", code).put("message", message);
        return answer;
    }

    private static JSONObject badField(String field) throws JSONException {
        JSONObject answer = failed(ERROR_BAD_FIELD, "bad field " + field).put("status", STATUS_BAD_FIELD);
        answer.getJSONObject("error").getJSONArray("args").put(field);
        return answer;
    }

    // Web pages: help/{topic}[/{session}], license/{language}, file/receipt:{reference}?session=

    /**
     * The page at name as {HTTP status, HTML}. help/{topic} (anything after the topic, the app's
     * session key, is not needed) and license/{language} come from "pages" of the data file; a
     * language without terms gets the English ones, an unknown topic HTTP 404. file/{id} is a file
     * of the consumer whose session key is the query's "session": "receipt:{reference}" is the
     * receipt of that purchase; without a valid session HTTP 403, another kind of file HTTP 404.
     * Any other name gives a plain page titled by the name.
     */
    private static synchronized String[] page(String name, String query) {
        String[] parts = name.split("/");
        if (parts[0].equals("help") && parts.length > 1) {
            String text = pages.optJSONObject("help").optString(parts[1], null);
            return text == null ? html(404, "Help", "No help on " + parts[1] + ".")
                    : html(200, "Help: " + parts[1], text);
        }
        if (parts[0].equals("license")) {
            JSONObject terms = pages.optJSONObject("license");
            String language = parts.length > 1 && terms.has(parts[1]) ? parts[1] : "en";
            return html(200, "Terms of use (" + language + ")", terms.optString(language));
        }
        if (parts[0].equals("file") && parts.length > 1) {
            String key = query != null && query.startsWith("session=") ? query.substring("session=".length()) : "";
            String id = sessions.get(key);
            if (id == null) {
                return html(403, "File", "Log in to see your files.");
            }
            if (!parts[1].startsWith("receipt:")) {
                return html(404, "File", "No file " + parts[1] + ".");
            }
            JSONObject consumer = consumers.get(id);
            return html(200, "Receipt " + parts[1].substring("receipt:".length()), "Customer number "
                    + consumer.optString("number") + ", " + consumer.optString("email") + ".");
        }
        return html(200, name, "A page of the backend stand-in.");
    }

    private static String[] html(int status, String title, String text) {
        return new String[] {String.valueOf(status), "<html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>"};
    }
}
