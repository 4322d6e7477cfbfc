// Replaces the maker's library: the fly animation of reward icons from where they were won to their counter.
package util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class BaseAnim {
    /**
     * Flies count copies (at most 10) of the icon iconRes inside layer, one after the other, from
     * the centre of from (the layer's centre when from is not on screen) to the centre of to, a
     * rectangle in the window's coordinates; each copy is removed when it lands.
     */
    public static void showFly(final ViewGroup layer, View from, Rect to, int count, int iconRes) {
        int[] layerPos = new int[2];
        layer.getLocationInWindow(layerPos);
        int[] layerScreen = new int[2];
        layer.getLocationOnScreen(layerScreen);

        int size = DisplayUtil.dp2px(32);
        float startX = layer.getWidth() / 2f, startY = layer.getHeight() / 2f;
        if (from != null && from.isAttachedToWindow() && from.getWidth() > 0) {
            int[] p = new int[2];
            from.getLocationOnScreen(p);
            startX = p[0] - layerScreen[0] + from.getWidth() / 2f;
            startY = p[1] - layerScreen[1] + from.getHeight() / 2f;
        }
        float endX = to.exactCenterX() - layerPos[0];
        float endY = to.exactCenterY() - layerPos[1];

        int n = Math.max(1, Math.min(count, 10));
        for (int i = 0; i < n; i++) {
            final ImageView icon = new ImageView(layer.getContext());
            icon.setImageResource(iconRes);
            layer.addView(icon, new FrameLayout.LayoutParams(size, size));
            icon.setTranslationX(startX - size / 2f);
            icon.setTranslationY(startY - size / 2f);
            icon.animate()
                    .translationX(endX - size / 2f)
                    .translationY(endY - size / 2f)
                    .scaleX(0.6f).scaleY(0.6f)
                    .setStartDelay(i * 80L)
                    .setDuration(600)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            layer.removeView(icon);
                        }
                    });
        }
    }
}
