// Plain stand-in for the analytics service (not here): each event is written to the log, nothing
// is sent anywhere.
package core;

import android.os.Bundle;
import android.util.Log;

public final class Analytics {
    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder(name);
        if (params != null)
            for (String key : params.keySet())
                sb.append(' ').append(key).append('=').append(params.get(key));
        Log.i("Analytics", sb.toString());
    }
}
