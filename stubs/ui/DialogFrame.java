// Replaces the maker's dialog library: the frame its message, list and input dialogs share
// (a white card on Android's Dialog with a title, a scrolling body and a row of buttons).
package ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import util.DisplayUtil;

abstract class DialogFrame extends Dialog {
    static final int TEXT_COLOR = 0xFF333333;
    final LinearLayout card;
    final TextView title;
    final LinearLayout body;
    final LinearLayout buttons;
    private Integer buttonTextColor;
    private boolean skipBack;

    DialogFrame(Context context, String titleText) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(12));
        card.setBackground(bg);

        title = text(context, titleText, 19);
        title.setGravity(Gravity.CENTER);
        title.setVisibility(titleText == null ? View.GONE : View.VISIBLE);
        card.addView(title);

        // The body scrolls and gives way when the card would not fit on screen, so the buttons stay.
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(body);
        card.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        card.addView(buttons);

        setContentView(card);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int width = context.getResources().getDisplayMetrics().widthPixels * 9 / 10;
        getWindow().setLayout(Math.min(width, dp(440)), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static int dp(float v) {
        return DisplayUtil.dp2px(v);
    }

    static TextView text(Context context, String s, float sp) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(TEXT_COLOR);
        t.setPadding(dp(4), dp(6), dp(4), dp(6));
        return t;
    }

    /** Adds a button to the bottom row: the negative one goes first, the positive one last. */
    public void setPositiveButton(int textId, View.OnClickListener l) {
        button(getContext().getString(textId), l, false);
    }

    public void setNegativeButton(int textId, View.OnClickListener l) {
        button(getContext().getString(textId), l, true);
    }

    Button button(String text, View.OnClickListener l, boolean first) {
        Button b = new Button(getContext());
        b.setAllCaps(false);
        b.setText(text);
        if (buttonTextColor != null) b.setTextColor(buttonTextColor);
        b.setOnClickListener(v -> {
            if (v.isEnabled() && l != null) l.onClick(v);
        });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        p.setMargins(dp(4), dp(8), dp(4), 0);
        buttons.addView(b, first ? 0 : buttons.getChildCount(), p);
        return b;
    }

    void buttonTextColor(int color) {
        buttonTextColor = color;
        tint(buttons, color);
    }

    /** Sets the colour of every text in v. */
    static void tint(View v, int color) {
        if (v instanceof TextView t) t.setTextColor(color);
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) tint(g.getChildAt(i), color);
        }
    }

    /** Night mode lays the mask colour over the whole card. */
    void nightMode(boolean on, int maskColor) {
        card.setForeground(on ? new ColorDrawable(maskColor) : null);
    }

    void dimBehind(boolean dim) {
        if (dim) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setDimAmount(0.6f);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    void skipBack(boolean skip) {
        skipBack = skip;
    }

    @Override
    public void onBackPressed() {
        if (!skipBack) super.onBackPressed();
    }
}
