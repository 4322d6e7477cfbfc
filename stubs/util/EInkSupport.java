// Replaces the maker's utility library: recognises e-ink readers by their maker or brand.
package util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class EInkSupport {
    private static final String[] EINK_MAKERS = {"onyx", "boox", "boyue", "likebook", "bigme", "meebook", "pocketbook", "kobo", "remarkable", "dasung"};

    public static boolean isEInkDevice() {
        String id = (Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL).toLowerCase(Locale.ROOT);
        for (String maker : EINK_MAKERS) {
            if (id.contains(maker)) return true;
        }
        return false;
    }

    public static boolean isEInk(Context context) {
        return isEInkDevice();
    }
}
