// Replaces the maker's utility library: files, threads, toasts, sharing and device checks.
package core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import util.ToastUtil;

public class UiUtils {
    /** The install channel this build is published on. */
    public static final String CHANNEL = "play";

    private static final Handler UI = new Handler(Looper.getMainLooper());

    public static String readFile(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    public static void writeFile(String path, String text) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isZero(float value) {
        return Math.abs(value) < 1e-6f;
    }

    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    public static void postOnUi(Runnable r) {
        UI.post(r);
    }

    public static void showToast(int resId, int duration) {
        ToastUtil.show(resId, duration);
    }

    /** A send intent with the text and, when given, a stream attached. */
    public static Intent createShareIntent(String text, Uri stream, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (stream != null) {
            intent.putExtra(Intent.EXTRA_STREAM, stream);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isChannel(String channel) {
        return CHANNEL.equalsIgnoreCase(channel);
    }

    /** No promotion of other games in this build. */
    public static boolean isRecommendEnabled(Context context) {
        return false;
    }

    public static void openMoreGames(Activity activity) {
    }
}
