// Replaces the maker's utility library: resource look-ups (strings, colours, drawables, bitmaps, dimensions).
package util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import ui.AppContext;

public class ResHelper {
    /** The application's resources, so a themed twin is found through App.getResources. */
    private static Resources res() {
        return AppContext.context.getResources();
    }

    public static String getString(int id) {
        return res().getString(id);
    }

    public static String getString(int id, Object... args) {
        return res().getString(id, args);
    }

    public static String formatString(int id, Object... args) {
        return res().getString(id, args);
    }

    public static int getColor(int id) {
        return res().getColor(id, null);
    }

    public static Drawable getDrawable(int id) {
        return res().getDrawable(id, null);
    }

    /** A drawable of its own for a badge: the badge sets its bounds without touching shared state. */
    public static Drawable getBadgeDrawable(int id) {
        return getDrawable(id).mutate();
    }

    public static Bitmap getBitmap(int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(res(), id);
        if (bitmap != null) return bitmap;
        // Not a bitmap file (a shape or vector): draw it at its own size.
        Drawable d = getDrawable(id);
        int w = Math.max(1, d.getIntrinsicWidth());
        int h = Math.max(1, d.getIntrinsicHeight());
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static float getDimension(int id) {
        return res().getDimension(id);
    }

    public static int getDimen(int id) {
        return res().getDimensionPixelSize(id);
    }
}
