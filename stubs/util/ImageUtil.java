// Replaces the maker's utility library: a square thumbnail of a picked image, and PNG saving.
package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ui.AppContext;

public class ImageUtil {
    /** The image at uri, sampled down and centre-cropped to size × size; null if it is not an image. */
    public static Bitmap decodeThumbnail(Uri uri, int size) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (InputStream in = AppContext.context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, opts);
        }
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
        int sample = 1;
        while (Math.min(opts.outWidth, opts.outHeight) / (sample * 2) >= size) sample *= 2;
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap full;
        try (InputStream in = AppContext.context.getContentResolver().openInputStream(uri)) {
            full = BitmapFactory.decodeStream(in, null, opts);
        }
        if (full == null) return null;
        return ThumbnailUtils.extractThumbnail(full, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG encode failed: " + path);
        }
    }
}
