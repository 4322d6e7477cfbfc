// Plain stand-in for the cross-promotion shortcut (not here): with no promoted game there is
// nothing to launch.
package util;

import android.app.Activity;
import android.util.Log;

public final class ShortcutUtil {
    public static void launch(Activity activity) {
        Log.i("ShortcutUtil", "no promoted game to launch");
    }
}
