/*
 * Reads an int from any map, giving the default when the map or value is missing or unusable.
 */
package app.chess;

import java.util.HashMap;
import java.util.Map;

public class ParamMap extends HashMap<String, Object> {
    public static int getIntOrDefault(Map m, String key, int defaultValue) {
        if (m == null) return defaultValue;
        Object obj = m.get(key);
        if (obj == null) return defaultValue;
        if (obj instanceof Integer) {
            return (Integer) obj;
        }
        // Other types go through their string form: "42" gives 42, while 3.5 fails and gives the
        // default.
        try {
            return Integer.parseInt("" + obj);
        } catch (Exception e) {
        }
        return defaultValue;
    }
}
