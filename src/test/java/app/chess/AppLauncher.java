/*
 * Builds ChessActivity under Robolectric with native graphics and runs the main looper for about
 * three seconds so start-up dialogs and animations can appear. It then renders the window's decor
 * view into an ARGB bitmap. Each dialog still showing is drawn on top, centred, behind a
 * half-transparent black layer. The result is written out as a PNG.
 */
package app.chess;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.galnono.android.game.chess.inter.ChessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (App from the manifest, then ChessActivity), lets the main looper
 * run for a few seconds and writes what is on screen, the open dialogs on top, to target/start.png.
 * It is the start command, not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        ChessActivity activity = Robolectric.buildActivity(ChessActivity.class).setup().get();
        // 30 steps of 100 ms give 3 s of looper time; the short real sleep in each step lets other
        // threads run between steps.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        View decor = activity.getWindow().getDecorView();
        // Sized from the decor view that setup() has laid out; createBitmap throws on a zero width
        // or height.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        // The dialogs still open, in the order they were shown: the latest ends on top.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing())
                continue;
            View top = dialog.getWindow().getDecorView();
            // Each showing dialog darkens everything drawn before it by about half, so stacked
            // dialogs dim the ones beneath them.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            int save = canvas.save();
            // Centres the dialog: a 1080x1920 screen and a 900x600 dialog give an offset of (90,
            // 660).
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
            // Dropping the translation makes the next dialog centre from the origin again.
            canvas.restoreToCount(save);
        }
        // A relative path, resolved against the working directory of the run.
        File out = new File("target/start.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
    }
}
