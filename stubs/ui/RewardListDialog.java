// Replaces the maker's dialog library: the daily login reward dialog (the seven days, today marked).
package ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.ResHelper;

import java.util.List;

public class RewardListDialog extends DialogFrame {
    private final int today;
    private final List<Integer> rewards;
    private final List<String> days;
    private int dayTextColor = TEXT_COLOR;
    private int iconSize = dp(32);
    private View rewardView;

    /** today: the streak's day, 1 to 7; rewards and days: each day's diamonds and label. */
    public RewardListDialog(Context context, String title, int today, List<Integer> rewards, List<String> days) {
        super(context, title);
        this.today = today;
        this.rewards = rewards;
        this.days = days;
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        button(text, listener, false);
    }

    public void setTitleColor(int color) {
        title.setTextColor(color);
    }

    public void setDayTextColor(int color) {
        dayTextColor = color;
    }

    public void setButtonTextColor(int color) {
        buttonTextColor(color);
    }

    public void setIconSize(int px) {
        iconSize = px;
    }

    /** The rewards of this dialog are diamonds. */
    public boolean isHeartReward() {
        return false;
    }

    /** Today's reward icon, where the reward starts its flight. */
    public View getRewardView() {
        return rewardView;
    }

    @Override
    public void show() {
        if (body.getChildCount() == 0) {
            LinearLayout row = null;
            for (int i = 0; i < days.size(); i++) {
                if (i % 4 == 0) {
                    row = new LinearLayout(getContext());
                    body.addView(row);
                }
                row.addView(dayCell(i), new LinearLayout.LayoutParams(0, -2, 1f));
            }
            for (int i = days.size(); i % 4 != 0; i++) row.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 0, 1f));
        }
        super.show();
    }

    private View dayCell(int i) {
        int day = i + 1;
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(dp(2), dp(4), dp(2), dp(4));
        cell.addView(text(getContext(), days.get(i), 13));
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(ResHelper.getDrawable(AppContext.getInstance().getToolbarDiamondIcon()));
        cell.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        // the days before today are taken already
        cell.addView(text(getContext(), (day < today ? "\u2713 " : "") + "+" + rewards.get(i), 14));
        tint(cell, dayTextColor);
        if (day == today) {
            GradientDrawable mark = new GradientDrawable();
            mark.setColor(0xFFFFE9A8);
            mark.setCornerRadius(dp(6));
            cell.setBackground(mark);
            ((TextView) cell.getChildAt(2)).setTypeface(Typeface.DEFAULT_BOLD);
            rewardView = icon;
        } else if (day < today) {
            cell.setAlpha(0.6f);
        }
        return cell;
    }
}
