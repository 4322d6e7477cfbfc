// Plain stand-in for the remote-config service (no server here): setDefault reads the defaults
// from the app's XML resource (<defaultsMap><entry><key>K</key><value>V</value></entry>...), the
// getters answer from them, and fetch changes nothing.
package remote;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public final class ConfigClient {
    private static ConfigClient instance;
    private final Context context;
    private final boolean debug;
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();

    private ConfigClient(Context context, boolean debug) {
        this.context = context;
        this.debug = debug;
    }

    public static void init(Context context, boolean debug) {
        if (instance == null)
            instance = new ConfigClient(context.getApplicationContext(), debug);
    }

    public static ConfigClient getInstance() {
        return instance;
    }

    public void setDefault(int xmlRes) {
        try (XmlResourceParser p = context.getResources().getXml(xmlRes)) {
            String tag = null, key = null, value = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    tag = p.getName();
                } else if (e == XmlPullParser.TEXT && tag != null) {
                    if (tag.equals("key"))
                        key = p.getText().trim();
                    else if (tag.equals("value"))
                        value = p.getText().trim();
                } else if (e == XmlPullParser.END_TAG) {
                    tag = null;
                    if (p.getName().equals("entry")) {
                        if (key != null)
                            values.put(key, value == null ? "" : value);
                        key = value = null;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ConfigClient", "cannot read defaults " + xmlRes, e);
        }
    }

    public void fetch() {
        if (debug)
            Log.d("ConfigClient", "no remote config server: the defaults stay");
    }

    /** A value as the server would send it: it wins over the defaults, as a fetched value does. */
    public void setValue(String key, String value) {
        fetched.put(key, value);
    }

    public String getString(String key) {
        String v = fetched.getOrDefault(key, values.get(key));
        return v == null ? "" : v;
    }

    public Long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public Boolean getBoolean(String key) {
        String v = getString(key).toLowerCase();
        return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on");
    }
}
