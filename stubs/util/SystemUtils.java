// Replaces the maker's utility library: the device's country and delayed work on the UI thread.
package util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SystemUtils {
    private static final Handler UI = new Handler(Looper.getMainLooper());

    public static String getCountry(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        UI.postDelayed(r, delayMillis);
    }

    public static void removeCallbacks(Runnable r) {
        UI.removeCallbacks(r);
    }
}
