// Replaces the maker's utility library: device facts.
package util;

import android.os.Build;

public class DeviceUtil {
    public static int sdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
