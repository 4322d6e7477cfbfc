// Replaces the maker's dialog library: a ListDialog row with a title and an on/off switch of two
// labels; the chosen label shows in its colour, the other in the unselected colour.
package ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ToggleItem extends Item {
    private final String title;
    private String onLabel = "On", offLabel = "Off";
    private int onColor = DialogFrame.TEXT_COLOR, offColor = DialogFrame.TEXT_COLOR;
    private int unselectedColor = 0x66333333;
    private int switchBackground;
    private boolean checked;
    private CompoundButton.OnCheckedChangeListener listener;

    private RadioGroup group;
    private RadioButton on, off;

    public ToggleItem(String title) {
        this.title = title;
    }

    public void setLabels(String onLabel, String offLabel, int onColor, int offColor, int unselectedColor) {
        this.onLabel = onLabel;
        this.offLabel = offLabel;
        this.onColor = onColor;
        this.offColor = offColor;
        this.unselectedColor = unselectedColor;
        if (view != null) update();
    }

    /** One colour for both labels; the unselected one shows it faded. */
    public void setSimpleLabels(String onLabel, String offLabel, int color) {
        setLabels(onLabel, offLabel, color, color, (color & 0x00FFFFFF) | 0x66000000);
    }

    public void setSwitchBackground(int drawableId) {
        switchBackground = drawableId;
        if (view != null) update();
    }

    /** Like CompoundButton.setChecked, a change made here also reaches the listener. */
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (view != null) update();
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener l) {
        listener = l;
    }

    @Override
    View build(Context context) {
        LinearLayout row = titledRow(context, title);

        group = new RadioGroup(context);
        group.setOrientation(LinearLayout.HORIZONTAL);
        on = label(context);
        off = label(context);
        group.addView(on);
        group.addView(off);
        (checked ? on : off).setChecked(true);
        on.setOnCheckedChangeListener((b, isChecked) -> {
            checked = isChecked;
            update();
            if (listener != null) listener.onCheckedChanged(b, isChecked);
        });
        row.addView(group);
        return row;
    }

    private static RadioButton label(Context context) {
        RadioButton r = new RadioButton(context);
        r.setButtonDrawable(null);
        r.setGravity(Gravity.CENTER);
        r.setPadding(DialogFrame.dp(14), DialogFrame.dp(6), DialogFrame.dp(14), DialogFrame.dp(6));
        return r;
    }

    @Override
    void update() {
        if (titleColor != null) titleView.setTextColor(titleColor);
        if (switchBackground != 0) group.setBackgroundResource(switchBackground);
        on.setText(onLabel);
        off.setText(offLabel);
        on.setTextColor(checked ? onColor : unselectedColor);
        off.setTextColor(checked ? unselectedColor : offColor);
        if (on.isChecked() != checked) (checked ? on : off).setChecked(true);
    }
}
