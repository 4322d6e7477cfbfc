// Replaces the maker's library: an ImageView with a small badge dot in its top right corner that can be shown or hidden.
package com.galnono.android.game.library.ui.fooclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BadgeImageView extends ImageView {
    private boolean showDot;
    private Drawable dot;
    private int dotSize, dotRight, dotTop;

    public BadgeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowDot(boolean show) {
        showDot = show;
        invalidate();
    }

    /** The dot drawable, its size, and its distances from the right and top edges, in px. */
    public void setDot(Drawable dot, int size, int right, int top) {
        this.dot = dot;
        this.dotSize = size;
        this.dotRight = right;
        this.dotTop = top;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showDot && dot != null) {
            int r = getWidth() - dotRight;
            dot.setBounds(r - dotSize, dotTop, r, dotTop + dotSize);
            dot.draw(canvas);
        }
    }
}
