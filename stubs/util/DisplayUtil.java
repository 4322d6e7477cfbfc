// Replaces the maker's utility library: density conversion.
package util;

import android.content.res.Resources;

public class DisplayUtil {
    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
