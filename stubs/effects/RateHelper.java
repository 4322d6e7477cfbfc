// Replaces the maker's library: imports a picked picture or video as the custom background of GameBackground.
package effects;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galnono.android.game.library.background.GameBackground;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class RateHelper {
    private final GameBackground background;
    private final String bgPath;
    private final String videoDir;
    private final Handler ui = new Handler(Looper.getMainLooper());

    public RateHelper(GameBackground background, String bgPath, String videoDir) {
        this.background = background;
        this.bgPath = bgPath;
        this.videoDir = videoDir;
    }

    /**
     * Imports data.getData() on a worker thread: a video is copied into videoDir and onVideo runs,
     * a picture is scaled to the screen and saved as PNG to bgPath and onImage runs. onDone runs
     * last in every case. All three run on the UI thread. currentBg is the background shown now; a
     * custom video that is playing is stopped before its file is replaced.
     */
    public void importBackground(Intent data, final Runnable onImage, final Runnable onVideo, final Runnable onDone, int currentBg) {
        final Uri uri = data.getData();
        final ContentResolver resolver = background.getContext().getContentResolver();
        String type = uri == null ? null : resolver.getType(uri);
        final boolean video = type != null && type.startsWith("video/");
        if (video && GameBackground.isVideo(currentBg)) {
            background.stopVideo();
        }
        DisplayMetrics dm = background.getResources().getDisplayMetrics();
        final int maxSide = Math.max(dm.widthPixels, dm.heightPixels);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    ok = uri != null && (video ? copyVideo(resolver, uri) : saveImage(resolver, uri, maxSide));
                } catch (Exception e) {
                    Log.w("RateHelper", "background import failed", e);
                }
                final Runnable result = ok ? (video ? onVideo : onImage) : null;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) result.run();
                        if (onDone != null) onDone.run();
                    }
                });
            }
        }, "bg-import").start();
    }

    private boolean copyVideo(ContentResolver resolver, Uri uri) throws Exception {
        File dir = new File(videoDir);
        dir.mkdirs();
        File tmp = new File(dir, GameBackground.VIDEO_NAME + ".tmp");
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(tmp)) {
            if (in == null) return false;
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return tmp.renameTo(GameBackground.videoFile(videoDir));
    }

    private boolean saveImage(ContentResolver resolver, Uri uri, int maxSide) throws Exception {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, opts);
        }
        opts.inSampleSize = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= maxSide) {
            opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        Bitmap bmp;
        try (InputStream in = resolver.openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in, null, opts);
        }
        if (bmp == null) return false;
        int side = Math.max(bmp.getWidth(), bmp.getHeight());
        if (side > maxSide && maxSide > 0) {
            float scale = maxSide / (float) side;
            bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)), Math.max(1, Math.round(bmp.getHeight() * scale)), true);
        }
        File file = new File(bgPath);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
