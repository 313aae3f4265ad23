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
 * - Payment accounts are found by type and number; deleting the default makes the first one left the
 *   default. A payment provider is billing: the card registration page (GET /pages/account_add)
 *   registers the account it is told, shown with its last four digits, and checks nothing more.
 * - Travel cards: a number must match its type's pattern in the data file, else status 0, error 30.
 *   Every consumer has a list, empty at first. A save with an id changes that card (its products
 *   stay); one without adds a card.
 *   travelcard_use {number, type} makes the consumer's card with that number and type the first
 *   of the list, the active one (the name the app sends is its label there, not stored).
 * - Coupon codes (consumer_update "consumer_str_coupon") must be one of the data file's, else status
 *   64, error 27. A share code gives its ticket once, as an order of the consumer (as pay gives
 *   one, its code the share code); an unknown one is error 2118 without a text,
 *   a used one error 2118 with the server's text.
 * - login with provider "device" opens a session of the device alone, with no consumer: the one
 *   consumer_register needs. consumer_register takes the consumer_* fields (email and password
 *   required, as consumer_update checks them), creates an activated consumer (status 1) and gives
 *   it the session; an email another consumer has is error 7.
 * - phone_verify {consumer_str_telephone} (a consumer's session) keeps a new six-digit code for
 *   the number, the SMS it would send (sentCode gives it to tests); a number that is not "+" and
 *   6..15 digits is error 31. phone_verify_confirm {consumer_str_telephone, code} with the last
 *   code kept for that number sets it as the consumer's phone, ends its otp_pending and answers
 *   with the consumer; any other code is error 32.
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
import java.net.URLDecoder;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
    public static final int ERROR_BAD_PHONE = 31;
    public static final int ERROR_WRONG_CODE = 32;
    public static final int ERROR_BAD_BODY = 400;
    public static final int ERROR_UNKNOWN_COMMAND = 404;
    public static final int ERROR_INVALID_CARD = 30;
    public static final int ERROR_SHARE_CODE = 2118;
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
    private static final List<String> deviceSessions = new ArrayList<>();
    /** Per consumer id: the number a code was sent to and that code. */
    private static final Map<String, String[]> phoneCodes = new HashMap<>();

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
        started.createContext("/pages/payment", BackendServer::paymentPage);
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
        deviceSessions.clear();
        phoneCodes.clear();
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
        seedAccounts(seed);
        seedShop(seed);
    }

    /** The requests received since the last reset, oldest first. */
    public static synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/pages/account_add")) {
                send(exchange, 200, "text/html", accountPage(query(exchange.getRequestURI().getRawQuery())));
            } else if (path.startsWith("/pages/")) {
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
            case "consumer_register":
                return register(body);
            case "account_default":
            case "account_delete":
            case "travelcard_list":
            case "travelcard_save":
            case "travelcard_delete":
            case "travelcard_use":
            case "sharecode_redeem":
            case "consumer_delete":
                return accounts(command, body);
            case "phone_verify":
            case "phone_verify_confirm":
                return verifyPhone(command, body);
            case "lost_password":
            case "password_change":
                return passwords(command, body);
            case "consumer_register_virtual":
                return registerVirtual(body);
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
            case "products":
            case "purchase_start":
            case "purchase_status":
            case "purchase_cancel":
                return shopCommand(command, body);
            case "trip_times":
                return tripTimes(body);
            default:
                return failed(ERROR_UNKNOWN_COMMAND, "unknown command " + command);
        }
    }

    private static JSONObject login(JSONObject body) throws JSONException {
        String provider = body.optString("provider");
        String username = body.optString("username");
        if (provider.equals("device")) {
            String key = newKey();
            deviceSessions.add(key);
            return done(STATUS_OK, new JSONObject().put("session", key));
        }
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
        String key = newKey();
        sessions.put(key, consumer.getString("id"));
        JSONArray verification = consumer.getJSONArray("verification");
        JSONObject answer = done(verification.length() > 0 ? STATUS_ACTIVATION_REQUIRED : STATUS_OK,
                withConsumer(new JSONObject().put("session", key), consumer));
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
                    || key.equals("consumer_str_password") && value.length() < 6
                    || key.equals("consumer_str_coupon") && !couponCodes.has(value.toUpperCase(Locale.ROOT));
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
     * of the consumer whose session key is the query's "session": "receipt:{code}" is the receipt
     * of the consumer's order with that code (its products, amount and time of purchase), an order
     * the consumer does not hold HTTP 404; without a valid session HTTP 403, another kind of file
     * HTTP 404.
     * product is the shop (shopPage). Any other name gives a plain page titled by the name.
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
            String code = parts[1].substring("receipt:".length());
            JSONArray held = consumer.optJSONArray("orders");
            for (int i = 0; held != null && i < held.length(); i++) {
                JSONObject order = held.optJSONObject(i);
                if (order.optString("code").equals(code)) {
                    StringBuilder bought = new StringBuilder();
                    JSONArray items = order.optJSONArray("products");
                    for (int t = 0; t < items.length(); t++) {
                        bought.append(items.optJSONObject(t).optString("name")).append(", ");
                    }
                    return html(200, "Receipt " + code, "Customer number " + consumer.optString("number") + ", "
                            + consumer.optString("email") + ".</p><p>" + bought + String.format(Locale.ROOT, "%.2f",
                            order.optDouble("amount")) + " " + shop.optString("currency") + ", bought " + order.optString("time") + ".");
                }
            }
            return html(404, "File", "No receipt " + code + ".");
        }
        if (parts[0].equals("product")) {
            return shopPage();
        }
        return html(200, name, "A page of the backend stand-in.");
    }

    private static String[] html(int status, String title, String text) {
        return new String[] {String.valueOf(status), "<html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>"};
    }

    private static String newKey() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02x", b));
        }
        return key.toString();
    }

    private static JSONObject register(JSONObject body) throws JSONException {
        String key = body.optString("session");
        if (!deviceSessions.contains(key) && !sessions.containsKey(key)) {
            return failed(ERROR_NO_SESSION, "no valid session");
        }
        for (String required : new String[] {"consumer_str_email", "consumer_str_password"}) {
            if (!body.has(required)) {
                return badField(required);
            }
        }
        int n = consumers.size() + 1;
        while (consumers.containsKey("c" + n)) {
            n++;
        }
        String id = "c" + n;
        JSONObject consumer = new JSONObject().put("id", id).put("number", String.valueOf(100000 + n))
                .put("login", "").put("email", "").put("phone", "").put("password", "")
                .put("registered", true).put("virtual", false).put("verification", new JSONArray())
                .put("otp_pending", false).put("welcome_text", "Welcome")
                .put("settings", new JSONObject().put("consumer_str_language", body.optString("language", "en"))
                        .put("consumer_bool_receipt", false).put("consumer_int_theme", 0))
                .put("accounts", new JSONArray());
        JSONObject changes = new JSONObject();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String name = keys.next();
            if (name.startsWith("consumer_")) {
                changes.put(name, body.get(name));
            }
        }
        JSONObject refused = update(consumer, changes);
        if (refused != null) {
            return refused;
        }
        consumers.put(id, consumer);
        deviceSessions.remove(key);
        sessions.put(key, id);
        return done(STATUS_OK, withConsumer(new JSONObject(), consumer));
    }

    private static JSONObject verifyPhone(String command, JSONObject body) throws JSONException {
        String id = sessions.get(body.optString("session"));
        if (id == null) {
            return failed(ERROR_NO_SESSION, "no valid session");
        }
        String phone = body.optString("consumer_str_telephone");
        if (command.equals("phone_verify")) {
            if (!PHONE.matcher(phone).matches()) {
                return failed(ERROR_BAD_PHONE, "invalid phone number");
            }
            phoneCodes.put(id, new String[] {phone, String.format("%06d", RANDOM.nextInt(1000000))});
            return done(STATUS_OK, new JSONObject());
        }
        String[] sent = phoneCodes.get(id);
        if (sent == null || !sent[0].equals(phone) || !sent[1].equals(body.optString("code"))) {
            return failed(ERROR_WRONG_CODE, "wrong code");
        }
        phoneCodes.remove(id);
        JSONObject consumer = consumers.get(id);
        consumer.put("phone", phone).put("otp_pending", false);
        activate(consumer);
        return done(STATUS_OK, withConsumer(new JSONObject(), consumer));
    }

    /** The last code sent to the number and not used yet (the SMS the phone would get); null if none. */
    public static synchronized String sentCode(String phone) {
        for (String[] sent : phoneCodes.values()) {
            if (sent[0].equals(phone)) {
                return sent[1];
            }
        }
        return null;
    }

    // Payment accounts, travel cards, coupon and share codes, deletion of a consumer

    /** Number patterns of the travel card types, by type. */
    private static JSONObject travelCardTypes;
    private static final Map<String, JSONArray> travelCards = new HashMap<>();
    private static JSONObject couponCodes;
    private static JSONObject shareCodes;
    private static final Map<String, JSONArray> tickets = new HashMap<>();
    private static int nextCardId;

    private static void seedAccounts(JSONObject seed) throws JSONException {
        JSONObject cards = seed.getJSONObject("travelcards");
        travelCardTypes = cards.getJSONObject("types");
        travelCards.clear();
        JSONObject byConsumer = cards.getJSONObject("cards");
        for (String id : consumers.keySet()) {
            travelCards.put(id, byConsumer.has(id) ? byConsumer.getJSONArray(id) : new JSONArray());
        }
        couponCodes = seed.getJSONObject("coupon_codes");
        shareCodes = seed.getJSONObject("share_codes");
        tickets.clear();
        nextCardId = 1000;
    }

    /** A copy of the consumer with the login, as the server keeps it; null when there is none. */
    public static synchronized JSONObject consumer(String login) throws JSONException {
        for (JSONObject consumer : consumers.values()) {
            if (consumer.getString("login").equals(login)) {
                return new JSONObject(consumer.toString());
            }
        }
        return null;
    }

    /** A copy of the travel cards of the consumer with the id. */
    public static synchronized JSONArray travelCards(String consumerId) throws JSONException {
        return new JSONArray(travelCards.getOrDefault(consumerId, new JSONArray()).toString());
    }

    /** A copy of the tickets that share codes gave the consumer with the id. */
    public static synchronized JSONArray sharedTickets(String consumerId) throws JSONException {
        return new JSONArray(tickets.getOrDefault(consumerId, new JSONArray()).toString());
    }

    private static JSONObject accounts(String command, JSONObject body) throws JSONException {
        String id = sessions.get(body.optString("session"));
        if (id == null) {
            return failed(ERROR_NO_SESSION, "no valid session");
        }
        JSONObject consumer = consumers.get(id);
        JSONArray accounts = consumer.getJSONArray("accounts");
        JSONArray cards = travelCards.computeIfAbsent(id, key -> new JSONArray());
        switch (command) {
            case "account_default":
            case "account_delete":
                int index = find(accounts, "type", body.optString("account_type"), "number", body.optString("account_number"));
                if (index < 0) {
                    return badField("account_number");
                }
                if (command.equals("account_delete")) {
                    boolean wasDefault = accounts.getJSONObject(index).optBoolean("default");
                    accounts.remove(index);
                    if (wasDefault && accounts.length() > 0) {
                        accounts.getJSONObject(0).put("default", true);
                    }
                } else {
                    for (int i = 0; i < accounts.length(); i++) {
                        accounts.getJSONObject(i).put("default", i == index);
                    }
                }
                return done(STATUS_OK, withConsumer(new JSONObject(), consumer));
            case "travelcard_save":
                String type = body.optString("type");
                String number = body.optString("number").trim();
                if (!travelCardTypes.has(type)) {
                    return badField("type");
                }
                if (!number.matches(travelCardTypes.getString(type))) {
                    return failed(ERROR_INVALID_CARD, "not a number of a " + type + " card");
                }
                JSONObject card;
                if (body.optString("id").isEmpty()) {
                    card = new JSONObject().put("id", "tc" + nextCardId++).put("product", new JSONArray());
                    cards.put(card);
                } else {
                    int at = find(cards, "id", body.optString("id"), "id", body.optString("id"));
                    if (at < 0) {
                        return failed(ERROR_UNKNOWN_USER, "unknown card");
                    }
                    card = cards.getJSONObject(at);
                }
                card.put("number", number).put("type", type).put("name", body.optString("name"))
                        .put("description", type);
                return done(STATUS_OK, new JSONObject().put("cards", cards));
            case "travelcard_delete":
                int at = find(cards, "id", body.optString("id"), "id", body.optString("id"));
                if (at < 0) {
                    return failed(ERROR_UNKNOWN_USER, "unknown card");
                }
                cards.remove(at);
                return done(STATUS_OK, new JSONObject().put("cards", cards));
            case "travelcard_use":
                int used = find(cards, "number", body.optString("number"), "type", body.optString("type"));
                if (used < 0) {
                    return failed(ERROR_UNKNOWN_USER, "unknown card");
                }
                JSONObject active = cards.getJSONObject(used);
                cards.remove(used);
                JSONArray reordered = new JSONArray().put(active);
                for (int i = 0; i < cards.length(); i++) {
                    reordered.put(cards.get(i));
                }
                travelCards.put(id, reordered);
                return done(STATUS_OK, new JSONObject().put("cards", reordered));
            case "sharecode_redeem":
                String code = body.optString("code").trim().toUpperCase(Locale.ROOT);
                JSONObject share = shareCodes.optJSONObject(code);
                if (share == null) {
                    return failed(ERROR_SHARE_CODE, "");
                }
                if (share.has("used_by")) {
                    return failed(ERROR_SHARE_CODE, "This code has already been used.");
                }
                share.put("used_by", id);
                JSONObject ticket = new JSONObject(share.getJSONObject("ticket").toString());
                tickets.computeIfAbsent(id, key -> new JSONArray()).put(ticket);
                giveOrder(consumer, "share-" + code, code, 0, List.of(new JSONObject(ticket.toString())
                        .put("validityseconds", ticket.optInt("valid_minutes") * 60)));
                return done(STATUS_OK, new JSONObject().put("ticket", ticket));
            case "consumer_delete":
                consumers.remove(id);
                travelCards.remove(id);
                tickets.remove(id);
                sessions.values().removeIf(id::equals);
                return done(STATUS_OK, new JSONObject());
            default: // travelcard_list
                return done(STATUS_OK, new JSONObject().put("cards", cards));
        }
    }

    /** The index of the item whose two fields have the values; -1 when there is none. */
    private static int find(JSONArray items, String field, String value, String field2, String value2) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && value.equals(item.optString(field)) && value2.equals(item.optString(field2))) {
                return i;
            }
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /**
     * The card registration page: with ?session and ?types (comma separated; empty for all the
     * region's account types) a form to choose the type and give the number; the form sends them
     * back with ?type and ?number, and the account is registered.
     */
    private static synchronized String accountPage(Map<String, String> query) {
        try {
            return accountPageOf(query);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String accountPageOf(Map<String, String> query) throws JSONException {
        String id = sessions.get(query.getOrDefault("session", ""));
        if (id == null) {
            return htmlPage("Add a payment method", "<p>Log in to add a payment method.</p>");
        }
        List<String> types = new ArrayList<>();
        JSONArray regionTypes = serverInfo.getJSONArray("account_types");
        String wanted = "," + query.getOrDefault("types", "") + ",";
        for (int i = 0; i < regionTypes.length(); i++) {
            if (wanted.equals(",,") || wanted.contains("," + regionTypes.getString(i) + ",")) {
                types.add(regionTypes.getString(i));
            }
        }
        String type = query.getOrDefault("type", "");
        String number = query.getOrDefault("number", "").replace(" ", "");
        if (types.contains(type) && number.matches("[0-9]{4,19}")) {
            JSONArray accounts = consumers.get(id).getJSONArray("accounts");
            String shown = "*".repeat(number.length() - 4) + number.substring(number.length() - 4);
            accounts.put(new JSONObject().put("type", type).put("number", shown).put("label", type)
                    .put("balance", 0).put("default", accounts.length() == 0).put("enabled", true));
            return htmlPage("Payment method added", "<p>Your " + type + " ending " + number.substring(number.length() - 4)
                    + " was added.</p>");
        }
        StringBuilder form = new StringBuilder("<form action=\"account_add\" method=\"get\">")
                .append("<input type=\"hidden\" name=\"session\" value=\"").append(query.get("session")).append("\">")
                .append("<input type=\"hidden\" name=\"types\" value=\"").append(query.getOrDefault("types", "")).append("\">")
                .append("<select name=\"type\">");
        for (String option : types) {
            form.append("<option value=\"").append(option).append("\">").append(option).append("</option>");
        }
        form.append("</select><input name=\"number\" inputmode=\"numeric\"><button type=\"submit\">Add</button></form>");
        return htmlPage("Add a payment method", (type.isEmpty() ? "" : "<p>Check the number.</p>") + form);
    }

    private static String htmlPage(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    // Shop: products, purchases (a reservation and an order each) and the tickets of paid orders

    /** A purchase the user cancelled; the message is the reason the app gave. */
    public static final int ERROR_CANCELLED = -1;
    public static final int ERROR_NO_MONEY = 14;
    public static final int ERROR_INVALID_PRODUCT = 15;
    public static final int ERROR_NO_RESERVATION = 20;
    public static final int ERROR_PAYMENT_METHOD = 23;
    /** How long the prices of a products answer hold. */
    public static final int PRICES_VALID_SECONDS = 600;

    private static final Map<String, JSONObject> products = new LinkedHashMap<>();
    private static final Map<String, JSONObject> orders = new LinkedHashMap<>();

    private static void seedShop(JSONObject seed) throws JSONException {
        products.clear();
        orders.clear();
        JSONArray list = seed.getJSONArray("products");
        for (int i = 0; i < list.length(); i++) {
            products.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
    }

    /**
     * products {"products": [ids]} -> {"product": [the known ones], "expires_in": seconds the
     * prices hold}, no session needed.
     * purchase_start {"account_type", "account_number", "products": [{"id", "group", "legs"}]}:
     * each product known and buyable (else 15) with a price for the account type (else 23); the
     * type one of server_info's account_types; the account the consumer's own and enabled, or
     * "ADD" for paying with the type without a stored account (else 23); a balance-limited
     * account holding the total (else 14); a product with "stock" left (else 20). Then the stock
     * is reserved and an unpaid order opened -> {"order", "queryCode": its code, "url": where to
     * pay: the payment page, pivo:// or fps:// for those apps, "" for PH_MOBILEPAY, which the app
     * opens itself with the code}. purchase_status {"order"} -> {"order"}, with the consumer
     * once paid; purchase_cancel {"order", "reason"} cancels an unpaid order and frees its stock,
     * answering status 0, error -1 with the reason as its message (a paid order stays paid and is
     * answered as by purchase_status). An order of another consumer, or none: 20.
     */
    private static JSONObject shopCommand(String command, JSONObject body) throws JSONException {
        if (command.equals("products")) {
            JSONArray found = new JSONArray();
            JSONArray ids = body.optJSONArray("products");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (products.containsKey(ids.optString(i))) {
                    found.put(new JSONObject(products.get(ids.optString(i)).toString()));
                }
            }
            return done(STATUS_OK, new JSONObject().put("product", found).put("expires_in", PRICES_VALID_SECONDS));
        }
        String id = sessions.get(body.optString("session"));
        if (id == null) {
            return failed(ERROR_NO_SESSION, "no valid session");
        }
        JSONObject consumer = consumers.get(id);
        if (command.equals("purchase_start")) {
            return startPurchase(consumer, body);
        }
        JSONObject order = orders.get(body.optString("order"));
        if (order == null || !order.getString("consumer").equals(id)) {
            return failed(ERROR_NO_RESERVATION, "no such order");
        }
        if (command.equals("purchase_cancel") && order.getString("status").equals("unpaid")) {
            order.put("status", "cancelled").put("reason", body.optString("reason"));
            JSONArray items = order.getJSONArray("products");
            for (int i = 0; i < items.length(); i++) {
                JSONObject product = products.get(items.getString(i));
                if (product.has("stock")) {
                    product.put("stock", product.getInt("stock") + 1);
                }
            }
            return failed(ERROR_CANCELLED, body.optString("reason"));
        }
        JSONObject data = new JSONObject().put("order", new JSONObject(order.toString()));
        return done(STATUS_OK, order.getString("status").equals("paid") ? withConsumer(data, consumer) : data);
    }

    private static JSONObject startPurchase(JSONObject consumer, JSONObject body) throws JSONException {
        String type = body.optString("account_type");
        String number = body.optString("account_number");
        JSONArray items = body.optJSONArray("products");
        if (items == null || items.length() == 0) {
            return failed(ERROR_INVALID_PRODUCT, "no product");
        }
        double total = 0;
        List<JSONObject> bought = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject product = products.get(items.getJSONObject(i).optString("id"));
            if (product == null || !product.optBoolean("buyable")) {
                return failed(ERROR_INVALID_PRODUCT, "product not for sale");
            }
            JSONObject amounts = product.optJSONObject("amounts");
            if (amounts == null || !amounts.has(type)) {
                return failed(ERROR_PAYMENT_METHOD, "product not sold for " + type);
            }
            total += amounts.getDouble(type);
            bought.add(product);
        }
        JSONObject account = null;
        JSONArray accounts = consumer.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject candidate = accounts.getJSONObject(i);
            if (candidate.optString("type").equals(type) && candidate.optString("number").equals(number)) {
                account = candidate;
            }
        }
        if (!serverInfo.getJSONArray("account_types").toString().contains("\"" + type + "\"")
                || account == null && !number.equals("ADD") || account != null && !account.optBoolean("enabled", true)) {
            return failed(ERROR_PAYMENT_METHOD, "payment method not accepted");
        }
        if (account != null && account.optBoolean("balance_limited") && account.optDouble("balance", 0) < total) {
            return failed(ERROR_NO_MONEY, "not enough money on the account");
        }
        for (JSONObject product : bought) {
            if (product.has("stock") && product.getInt("stock") < 1) {
                return failed(ERROR_NO_RESERVATION, "sold out");
            }
        }
        JSONArray ids = new JSONArray();
        for (JSONObject product : bought) {
            if (product.has("stock")) {
                product.put("stock", product.getInt("stock") - 1);
            }
            ids.put(product.getString("id"));
        }
        String orderId = "o" + (orders.size() + 1);
        String code = String.valueOf(10000000 + RANDOM.nextInt(90000000));
        JSONObject order = new JSONObject().put("id", orderId).put("code", code).put("status", "unpaid")
                .put("consumer", consumer.getString("id")).put("account_type", type).put("account_number", number)
                .put("amount", total).put("products", ids).put("items", items);
        orders.put(orderId, order);
        String url = BASE_URL + "pages/payment?order=" + orderId;
        if (type.equals("PH_MOBILEPAY")) {
            url = "";
        } else if (type.equals("PIVO") || type.startsWith("FPS_")) {
            url = (type.equals("PIVO") ? "pivo" : "fps") + "://pay?order=" + code;
        }
        return done(STATUS_OK, new JSONObject().put("order", new JSONObject(order.toString()))
                .put("queryCode", code).put("url", url));
    }

    /**
     * For tests, as the payment provider: pays the unpaid order with this code (its queryCode).
     * The consumer then holds the order's tickets (giveOrder). False when there is no such
     * unpaid order.
     */
    public static synchronized boolean pay(String code) throws JSONException {
        for (JSONObject order : orders.values()) {
            if (order.getString("code").equals(code) && order.getString("status").equals("unpaid")) {
                order.put("status", "paid");
                List<JSONObject> bought = new ArrayList<>();
                JSONArray ids = order.getJSONArray("products");
                for (int i = 0; i < ids.length(); i++) {
                    bought.add(products.get(ids.getString(i)));
                }
                giveOrder(consumers.get(order.getString("consumer")), order.getString("id"), code, order.getDouble("amount"), bought);
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the consumer the order with the id and code, bought now for the amount: a ticket of
     * each product (under "orders", as shop.model.Order reads them), valid from now.
     */
    private static void giveOrder(JSONObject consumer, String id, String code, double amount, List<JSONObject> bought)
            throws JSONException {
        JSONArray tickets = new JSONArray();
        for (int i = 0; i < bought.size(); i++) {
            JSONObject ticket = new JSONObject(bought.get(i).toString());
            ticket.put("code", code + "-" + (i + 1)).put("start_time", System.currentTimeMillis())
                    .put("ttl_seconds", ticket.optDouble("validityseconds", 0))
                    .put("serial_number", String.valueOf(i + 1)).put("enabled", true)
                    .put("quantity", 1).put("note1", ticket.optString("id")).put("note2", code).put("note3", "")
                    .put("barcode", ticket.has("barcode") ? ticket.get("barcode") : new JSONObject().put("type", "QR"));
            tickets.put(ticket);
        }
        if (!consumer.has("orders")) {
            consumer.put("orders", new JSONArray());
        }
        consumer.getJSONArray("orders").put(new JSONObject().put("id", id)
                .put("code", code).put("prefix", shop.optString("prefix")).put("merchant_id", shop.optString("shop_id"))
                .put("logo_id", "").put("receipt", true).put("products", tickets)
                .put("amount", amount).put("time", LocalDateTime.now().format(SERVER_TIME)));
    }

    /**
     * GET /pages/payment?order={id}: the payment page of an unpaid order, with its amount and a
     * link back to the app (the shop's "return_url" with the order). Paying is the provider's
     * part (pay). Another order: HTTP 404.
     */
    private static void paymentPage(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String id = query != null && query.startsWith("order=") ? query.substring("order=".length()) : "";
        String page;
        synchronized (BackendServer.class) {
            JSONObject order = orders.get(id);
            page = order == null ? null : "<html><head><title>Payment</title></head><body><h1>Payment</h1><p>Order "
                    + order.optString("code") + ": " + String.format(Locale.ROOT, "%.2f", order.optDouble("amount"))
                    + " " + shop.optString("currency") + "</p><p><a href=\"" + shop.optString("return_url") + "?order="
                    + id + "\">Back to the app</a></p></body></html>";
        }
        try {
            send(exchange, page == null ? 404 : 200, "text/html", page == null ? "no such order" : page);
        } finally {
            exchange.close();
        }
    }

    // Trip wizards: the ride times of a product inside its area

    /** No ride of the product is left on the wanted day; answered without a message. */
    public static final int ERROR_NO_RIDE = 41;
    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * trip_times {"product": id, "location": [{"type": "trip_from", "latitude", "longitude",
     * "timestamp": the wanted pickup, "yyyy-MM-dd HH:mm:ss"}, {"type": "trip_to", "latitude",
     * "longitude"}]} (coordinates as text or numbers). The product's area is its "location", a
     * GeoJSON Polygon or MultiPolygon of [longitude, latitude] rings, holes left out. A start or
     * destination outside it: {"product": [{"id", "available_times_reason": why, "available_times":
     * []}]}. Both inside: the product's "rides" {"first": "HH:mm", "last": "HH:mm",
     * "every_minutes", "offered"} give up to "offered" departures from the wanted time (not before
     * now) to the last ride of that day, each {"timestamp"}, with an empty reason; none left that
     * day: status 0, error 41, no message. A product unknown or without area or rides: 15. No start
     * or destination: status 64, error 27, "location"; an unreadable timestamp: the same, "timestamp".
     */
    private static JSONObject tripTimes(JSONObject body) throws JSONException {
        JSONObject product = products.get(body.optString("product"));
        JSONObject area = product != null ? product.optJSONObject("location") : null;
        JSONObject rides = product != null ? product.optJSONObject("rides") : null;
        if (area == null || rides == null) {
            return failed(ERROR_INVALID_PRODUCT, "product has no rides");
        }
        JSONObject from = null;
        JSONObject to = null;
        JSONArray legs = body.optJSONArray("location");
        for (int i = 0; legs != null && i < legs.length(); i++) {
            JSONObject leg = legs.optJSONObject(i);
            String type = leg != null ? leg.optString("type") : "";
            from = type.equals("trip_from") ? leg : from;
            to = type.equals("trip_to") ? leg : to;
        }
        if (from == null || to == null) {
            return badField("location");
        }
        LocalDateTime wanted;
        try {
            wanted = LocalDateTime.parse(from.optString("timestamp"), SERVER_TIME);
        } catch (DateTimeParseException e) {
            return badField("timestamp");
        }
        String reason = !inArea(area, from) ? "The start is outside the service area."
                : !inArea(area, to) ? "The destination is outside the service area." : "";
        JSONArray times = new JSONArray();
        if (reason.isEmpty()) {
            LocalDateTime start = wanted.isBefore(LocalDateTime.now()) ? LocalDateTime.now() : wanted;
            LocalDateTime ride = start.toLocalDate().atTime(LocalTime.parse(rides.getString("first")));
            LocalDateTime last = start.toLocalDate().atTime(LocalTime.parse(rides.getString("last")));
            for (; !ride.isAfter(last) && times.length() < rides.getInt("offered"); ride = ride.plusMinutes(rides.getInt("every_minutes"))) {
                if (!ride.isBefore(start)) {
                    times.put(new JSONObject().put("timestamp", ride.format(SERVER_TIME)));
                }
            }
            if (times.length() == 0) {
                return failed(ERROR_NO_RIDE, "");
            }
        }
        return done(STATUS_OK, new JSONObject().put("product", new JSONArray().put(new JSONObject()
                .put("id", product.getString("id")).put("available_times_reason", reason).put("available_times", times))));
    }

    /** Whether the leg's point lies in an outline of the Polygon or MultiPolygon and in none of its holes. */
    private static boolean inArea(JSONObject area, JSONObject leg) throws JSONException {
        double latitude = leg.optDouble("latitude", Double.NaN);
        double longitude = leg.optDouble("longitude", Double.NaN);
        JSONArray polygons = area.optJSONArray("coordinates");
        if (area.optString("type").equals("Polygon")) {
            polygons = new JSONArray().put(polygons);
        }
        for (int p = 0; polygons != null && p < polygons.length(); p++) {
            JSONArray rings = polygons.getJSONArray(p);
            boolean inside = rings.length() > 0 && inRing(rings.getJSONArray(0), latitude, longitude);
            for (int h = 1; inside && h < rings.length(); h++) {
                inside = !inRing(rings.getJSONArray(h), latitude, longitude);
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }

    /** Ray casting over a ring of [longitude, latitude] positions. */
    private static boolean inRing(JSONArray ring, double latitude, double longitude) throws JSONException {
        boolean inside = false;
        for (int i = 0, j = ring.length() - 1; i < ring.length(); j = i++) {
            double xi = ring.getJSONArray(i).getDouble(0);
            double yi = ring.getJSONArray(i).getDouble(1);
            double xj = ring.getJSONArray(j).getDouble(0);
            double yj = ring.getJSONArray(j).getDouble(1);
            if ((yi > latitude) != (yj > latitude) && longitude < (xj - xi) * (latitude - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    // The web shop: pages/product, the page of the app's shop tab

    /**
     * The buyable products, each with its buy link ({BASE_URL}shop/n-buy/{id}), and the links to
     * the app's own screens (shop/n-travelcard, n-sharecode, n-goto-userselect, n-logout). The app
     * takes all of these links itself.
     */
    private static String[] shopPage() {
        StringBuilder body = new StringBuilder("<ul>");
        for (JSONObject product : products.values()) {
            if (product.optBoolean("buyable")) {
                body.append("<li><a href=\"").append(BASE_URL).append("shop/n-buy/").append(product.optString("id"))
                        .append("\">").append(product.optString("name")).append("</a></li>");
            }
        }
        body.append("</ul>");
        for (String link : new String[] {"n-travelcard", "n-sharecode", "n-goto-userselect", "n-logout"}) {
            body.append("<p><a href=\"").append(BASE_URL).append("shop/").append(link).append("\">").append(link).append("</a></p>");
        }
        return new String[] {"200", htmlPage("Shop", body.toString())};
    }

    // Lost and changed passwords, guest consumers, activation (LostPasswordActivity,
    // ChangePasswordActivity, VirtualLoginFragment, ActivationCodeFragment)
    // - lost_password {email} (no session needed): the consumer with the email (ignoring case)
    //   gets a new temporary password, the one the mail would bring (sentPassword gives it to
    //   tests), and "temporary_password": true; an unknown email is error 5.
    // - password_change {consumer_str_password, old_password} (a consumer's session): old_password
    //   must be the password; only a temporary password may be replaced without one. A wrong or
    //   missing one is error 8193; the new one is checked as consumer_update checks it (64/27).
    //   The answer carries the consumer, whose password is no longer temporary.
    // - consumer_register_virtual {} (a device session, as for consumer_register): makes a guest
    //   consumer (registered false, virtual true, login "guest-{id}", a random password), gives it
    //   the session and answers with the consumer and its "password".
    // - phone_verify_confirm activates the consumer too: the SMS to its phone is verified, so
    //   "smsverify" leaves its verification list.

    private static JSONObject passwords(String command, JSONObject body) throws JSONException {
        if (command.equals("lost_password")) {
            String email = body.optString("email");
            for (JSONObject consumer : consumers.values()) {
                if (!email.isEmpty() && email.equalsIgnoreCase(consumer.optString("email"))) {
                    consumer.put("password", newKey().substring(0, 10)).put("temporary_password", true);
                    return done(STATUS_OK, new JSONObject());
                }
            }
            return failed(ERROR_UNKNOWN_USER, "unknown user");
        }
        String id = sessions.get(body.optString("session"));
        if (id == null) {
            return failed(ERROR_NO_SESSION, "no valid session");
        }
        JSONObject consumer = consumers.get(id);
        boolean allowed = body.has("old_password") ? consumer.getString("password").equals(body.optString("old_password"))
                : consumer.optBoolean("temporary_password");
        if (!allowed) {
            return failed(ERROR_REFUSED, "wrong password");
        }
        JSONObject refused = update(consumer, new JSONObject().put("consumer_str_password", body.optString("consumer_str_password")));
        if (refused != null) {
            return refused;
        }
        consumer.put("temporary_password", false);
        return done(STATUS_OK, withConsumer(new JSONObject(), consumer));
    }

    /** The temporary password the lost password mail to the email would bring; null if none. */
    public static synchronized String sentPassword(String email) {
        for (JSONObject consumer : consumers.values()) {
            if (email.equalsIgnoreCase(consumer.optString("email")) && consumer.optBoolean("temporary_password")) {
                return consumer.optString("password");
            }
        }
        return null;
    }

    private static JSONObject registerVirtual(JSONObject body) throws JSONException {
        String key = body.optString("session");
        if (!deviceSessions.contains(key)) {
            return failed(ERROR_NO_SESSION, "no valid session");
        }
        int n = consumers.size() + 1;
        while (consumers.containsKey("c" + n)) {
            n++;
        }
        String id = "c" + n;
        String password = newKey().substring(0, 12);
        JSONObject consumer = new JSONObject().put("id", id).put("number", String.valueOf(100000 + n))
                .put("login", "guest-" + id).put("email", "").put("phone", "").put("password", password)
                .put("registered", false).put("virtual", true).put("verification", new JSONArray())
                .put("otp_pending", false).put("welcome_text", "Welcome")
                .put("settings", new JSONObject().put("consumer_str_language", body.optString("language", "en"))
                        .put("consumer_bool_receipt", false).put("consumer_int_theme", 0))
                .put("accounts", new JSONArray());
        consumers.put(id, consumer);
        deviceSessions.remove(key);
        sessions.put(key, id);
        return done(STATUS_OK, withConsumer(new JSONObject().put("password", password), consumer));
    }

    private static void activate(JSONObject consumer) throws JSONException {
        JSONArray verification = consumer.getJSONArray("verification");
        for (int i = verification.length() - 1; i >= 0; i--) {
            if (verification.getString(i).equals("smsverify")) {
                verification.remove(i);
            }
        }
    }

    /** Turns a feature of server_info on or off until the next reset, as a region's settings would. */
    public static synchronized void setFeature(String name, boolean on) throws JSONException {
        serverInfo.getJSONObject("features").put(name, on);
    }
}
