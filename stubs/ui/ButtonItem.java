// Replaces the maker's dialog library: a ListDialog row with a title and a button (a rounded
// row is the button alone, across the whole width), with an optional badge dot on the button.
package ui;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ButtonItem extends Item {
    private final String title;
    private String buttonText;
    private Integer buttonTextColor;
    private int buttonBackground;
    private boolean rounded;
    private View.OnClickListener listener;
    private Drawable dot;
    private int dotSize, dotTop, dotEnd;
    private boolean dotShown;

    private FrameLayout holder;
    private Button button;
    private ImageView dotView;

    public ButtonItem(String title) {
        this.title = title;
    }

    public ButtonItem setRounded(boolean rounded) {
        this.rounded = rounded;
        if (view != null) update();
        return this;
    }

    public ButtonItem setButtonText(String text) {
        buttonText = text;
        if (view != null) update();
        return this;
    }

    public ButtonItem setButtonTextColor(int color) {
        buttonTextColor = color;
        if (view != null) update();
        return this;
    }

    public ButtonItem setButtonBackground(int drawableId) {
        buttonBackground = drawableId;
        if (view != null) update();
        return this;
    }

    public void setOnButtonClickListener(View.OnClickListener l) {
        listener = l;
    }

    /** The dot sits in the button's top end corner, size by size, moved in by the two margins. */
    public void setDot(Drawable d, int size, int topMargin, int endMargin) {
        dot = d;
        dotSize = size;
        dotTop = topMargin;
        dotEnd = endMargin;
        if (view != null) update();
    }

    public void showDot(boolean show) {
        dotShown = show;
        if (view != null) update();
    }

    @Override
    View build(Context context) {
        LinearLayout row = titledRow(context, title);

        holder = new FrameLayout(context);
        button = new Button(context);
        button.setAllCaps(false);
        button.setMinWidth(DialogFrame.dp(96));
        button.setStateListAnimator(null); // no raised button, so the dot stays on top
        button.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), v.getHeight() / 2f);
            }
        });
        button.setOnClickListener(v -> {
            if (listener != null) listener.onClick(v);
        });
        holder.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dotView = new ImageView(context);
        holder.addView(dotView, new FrameLayout.LayoutParams(0, 0, Gravity.TOP | Gravity.END));
        row.addView(holder);
        return row;
    }

    @Override
    void update() {
        if (titleColor != null) titleView.setTextColor(titleColor);
        titleView.setVisibility(rounded ? View.GONE : View.VISIBLE);
        holder.setLayoutParams(new LinearLayout.LayoutParams(rounded ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setClipToOutline(rounded);
        button.setText(buttonText != null ? buttonText : title);
        if (buttonTextColor != null) button.setTextColor(buttonTextColor);
        if (buttonBackground != 0) button.setBackgroundResource(buttonBackground);

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) dotView.getLayoutParams();
        p.width = dotSize;
        p.height = dotSize;
        p.topMargin = dotTop;
        p.setMarginEnd(dotEnd);
        dotView.setLayoutParams(p);
        dotView.setImageDrawable(dot);
        dotView.setVisibility(dotShown && dot != null ? View.VISIBLE : View.GONE);
    }
}
