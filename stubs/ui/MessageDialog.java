// Replaces the maker's dialog library: a dialog with a title, a layout of the app's inflated as
// its content (found with findViewById), a row of icon actions that can be disabled one by one,
// and positive and negative buttons.
package ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MessageDialog extends DialogFrame {
    private final LinearLayout actions;
    private Integer nameColor;

    /** A null title shows none; layoutId 0 inflates nothing. */
    public MessageDialog(Context context, String title, int layoutId) {
        super(context, title);
        if (layoutId != 0) LayoutInflater.from(context).inflate(layoutId, body, true);
        actions = new LinearLayout(context);
        actions.setGravity(Gravity.CENTER);
        body.addView(actions);
    }

    /** One action a slot: its icon, its click listener and, when names is not null, its name below. */
    public void setActionButtons(Drawable[] icons, View.OnClickListener[] listeners, String[] names) {
        actions.removeAllViews();
        for (int i = 0; i < icons.length; i++) {
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, dp(8), 0, dp(8));
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(icons[i]);
            cell.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
            if (names != null) cell.addView(text(getContext(), names[i], 13));
            if (nameColor != null) tint(cell, nameColor);
            final View.OnClickListener l = listeners[i];
            cell.setOnClickListener(v -> {
                if (v.isEnabled() && l != null) l.onClick(v);
            });
            actions.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /** The action at index greys out and no longer answers clicks. */
    public void disableAction(int index) {
        View cell = actions.getChildAt(index);
        cell.setEnabled(false);
        cell.setAlpha(0.4f);
    }

    public void setTextColor(int color) {
        title.setTextColor(color);
    }

    /** The colour of the button texts and of the action names. */
    public void setButtonNameColor(int color) {
        nameColor = color;
        buttonTextColor(color);
        tint(actions, color);
    }

    public void enableNightMode(boolean on, int maskColor) {
        nightMode(on, maskColor);
    }

    public void skipBackPress(boolean skip) {
        skipBack(skip);
    }
}
