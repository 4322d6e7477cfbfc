// Replaces the maker's library: the celebration drawn over the screen after a win, a short burst of coloured confetti.
package effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

import java.util.Random;

public class CelebrationEffect {
    /** How long the burst lasts, in ms. */
    public static final long DURATION = 1800;
    private static final int COUNT = 90;
    private static final int[] COLORS = {0xFFFF5252, 0xFFFFD740, 0xFF69F0AE, 0xFF40C4FF, 0xFFE040FB, 0xFFFFAB40};

    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float density = 1f;
    private int width, height;
    private float[] vx, vy, size, spin;
    private int[] color;
    private float originX, originY;
    private long startTime = -1;

    /** Size of the area drawn on, in px. */
    public void init(Context context, int width, int height) {
        density = context.getResources().getDisplayMetrics().density;
        this.width = width;
        this.height = height;
    }

    /** Bursts from (x, y): each piece flies out at its own speed and angle, then falls. */
    public void start(int x, int y) {
        originX = x;
        originY = y;
        vx = new float[COUNT];
        vy = new float[COUNT];
        size = new float[COUNT];
        spin = new float[COUNT];
        color = new int[COUNT];
        float maxSpeed = Math.max(width, height) > 0 ? Math.max(width, height) * 0.9f : 600 * density;
        for (int i = 0; i < COUNT; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            float speed = maxSpeed * (0.3f + 0.7f * random.nextFloat());
            vx[i] = (float) Math.cos(angle) * speed;
            vy[i] = (float) Math.sin(angle) * speed - maxSpeed * 0.4f;
            size[i] = density * (4 + random.nextInt(6));
            spin[i] = 360f * (random.nextFloat() - 0.5f) * 4;
            color[i] = COLORS[i % COLORS.length];
        }
        startTime = SystemClock.uptimeMillis();
    }

    /** Draws the pieces where they are now; they fade out towards the end. */
    public void draw(Canvas canvas) {
        if (startTime < 0 || isFinished()) {
            return;
        }
        float t = (SystemClock.uptimeMillis() - startTime) / 1000f;
        float gravity = 1400 * density;
        int alpha = (int) (255 * Math.max(0f, 1f - t * 1000f / DURATION));
        for (int i = 0; i < COUNT; i++) {
            float x = originX + vx[i] * t;
            float y = originY + vy[i] * t + 0.5f * gravity * t * t;
            paint.setColor(color[i]);
            paint.setAlpha(alpha);
            canvas.save();
            canvas.rotate(spin[i] * t, x, y);
            canvas.drawRect(x - size[i] / 2, y - size[i] / 4, x + size[i] / 2, y + size[i] / 4, paint);
            canvas.restore();
        }
    }

    /** True once the started burst has run its time. */
    public boolean isFinished() {
        return startTime >= 0 && SystemClock.uptimeMillis() - startTime >= DURATION;
    }
}
