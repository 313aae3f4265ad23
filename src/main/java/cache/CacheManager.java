package cache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import session.AppSession;

/**
 * The app's file cache in the cache directory: files the app's sync stores (e.g. alerts.json) and
 * values kept under a key, each in a file of that name as JSON (a list is a JSON array).
 */
public class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * The file of the name in the app's cache directory.
     */
    public File getFile(String name) {
        return new File(AppSession.getInstance().getContext().getCacheDir(), name);
    }

    /**
     * The JSON object in the file; null when the file is missing or holds no JSON object.
     */
    public JSONObject readJson(File file) {
        Object value = read(file);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * The value kept under the key (a JSONArray, JSONObject or plain value); null when none.
     */
    public synchronized Object get(String key) {
        return read(getFile(key));
    }

    /**
     * Keeps the value (a list, map or plain value) under the key, replacing the one before.
     */
    public synchronized void put(String key, Object value) {
        try {
            Files.write(getFile(key).toPath(), String.valueOf(JSONObject.wrap(value)).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cache not writable: " + key, e);
        }
    }

    public synchronized void remove(String key) {
        getFile(key).delete();
    }

    private static Object read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return new JSONTokener(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).nextValue();
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * A value of get() as the type asked for: a JSON array as an ArrayList, a JSON object as a
     * HashMap (their items as plain values); a value already of the type as it is.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        if (type.isInstance(value)) {
            return (T) value;
        }
        if (value instanceof JSONArray && type.isAssignableFrom(ArrayList.class)) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.opt(i));
            }
            return (T) list;
        }
        if (value instanceof JSONObject && type.isAssignableFrom(HashMap.class)) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.opt(key));
            }
            return (T) map;
        }
        throw new ClassCastException("cached " + value + " is no " + type.getSimpleName());
    }
}
