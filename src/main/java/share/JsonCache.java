/*
 * Keeps JSON objects under string keys in one static concurrent map. getJson returns null for an
 * unknown key, and ConcurrentHashMap throws NullPointerException on a null key or value.
 */
package share;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class JsonCache {
    public static final JsonCache INSTANCE;
    private static final ConcurrentHashMap cache;

    static {
        JsonCache instance = new JsonCache();
        INSTANCE = instance;
        cache = new ConcurrentHashMap();
    }

    private JsonCache() {
    }

    public static final JSONObject getJson(String accessToken) {
        Object obj = cache.get(accessToken);
        return (JSONObject) obj;
    }

    public static final void putJson(String key, JSONObject value) {
        cache.put(key, value);
    }
}
