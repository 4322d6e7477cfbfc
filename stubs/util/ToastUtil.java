// Replaces the maker's utility library: toasts, shown on the UI thread.
package util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ui.AppContext;

public class ToastUtil {
    private static final Handler UI = new Handler(Looper.getMainLooper());

    public static void show(String text, int duration) {
        Runnable r = () -> Toast.makeText(AppContext.context, text, duration).show();
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else UI.post(r);
    }

    public static void show(int resId, int duration) {
        show(AppContext.context.getString(resId), duration);
    }
}
