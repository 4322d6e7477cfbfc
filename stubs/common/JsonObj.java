// Replaces the maker's utility library: the save format, a JSON object backed by Android's org.json.
package common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObj {
    private final JSONObject json;

    public JsonObj() {
        this(new JSONObject());
    }

    private JsonObj(JSONObject json) {
        this.json = json;
    }

    public static JsonObj parse(String text) throws JSONException {
        return new JsonObj(new JSONObject(text));
    }

    public String toJsonString() {
        return json.toString();
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putArray(String key, JsonObj[] values) {
        JSONArray array = new JSONArray();
        for (JsonObj v : values) array.put(v.json);
        put(key, array);
    }

    /**
     * The value under key, or def when it is absent: an Integer, Boolean or String as it was put,
     * a JsonObj[] for an array.
     */
    public Object get(String key, Object def) {
        Object v = json.opt(key);
        if (v == null || v == JSONObject.NULL) return def;
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            JsonObj[] out = new JsonObj[array.length()];
            for (int i = 0; i < out.length; i++) out[i] = new JsonObj(array.optJSONObject(i));
            return out;
        }
        if (v instanceof JSONObject) return new JsonObj((JSONObject) v);
        if (v instanceof Number && def instanceof Integer) return ((Number) v).intValue();
        return v;
    }

    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }
}
