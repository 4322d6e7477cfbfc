// Replaces the maker's dialog library: the statistics dialog (a group per level with its rows, buttons below).
package ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import util.ResHelper;

import java.util.List;

public class StatsDialog extends DialogFrame {

    public static class Row {
        public final String label;
        public final String value;

        public Row(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /** A level: its title on the background drawable given, and its rows. */
    public static class Group {
        public String title;
        public int background;
        public List<Row> rows;
    }

    private final List<Group> groups;
    private final int labelColor, valueColor;
    private int titleColor = 0xFFFFFFFF, lineColor = 0x22000000;
    private float textSize = 15;
    private int itemHeight = -1;
    private boolean scrollable = true;

    public StatsDialog(Context context, List<Group> groups, int labelColor, int valueColor) {
        super(context, null);
        this.groups = groups;
        this.labelColor = labelColor;
        this.valueColor = valueColor;
    }

    /** iconRes -1: no icon; bold: the text in bold. */
    public void addButton(String text, int iconRes, int textColor, boolean bold, View.OnClickListener listener) {
        Button b = button(text, listener, false);
        b.setTextColor(textColor);
        if (bold) b.setTypeface(Typeface.DEFAULT_BOLD);
        if (iconRes != -1) b.setCompoundDrawablesWithIntrinsicBounds(ResHelper.getDrawable(iconRes), null, null, null);
    }

    /** The groups' title colour and the colour of the rows' frame lines. */
    public void setColors(int titleColor, int lineColor) {
        this.titleColor = titleColor;
        this.lineColor = lineColor;
    }

    public void setTextSize(float sp) {
        textSize = sp;
    }

    /** The height of one group's rows together. */
    public void setItemHeight(int px) {
        itemHeight = px;
    }

    public void setDlgBkDim(boolean dim) {
        dimBehind(dim);
    }

    /** Whether a group's rows scroll inside its item height (else they share it); the groups always scroll in the dialog. */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void enableNightMode(boolean on, int maskColor) {
        nightMode(on, maskColor);
    }

    /** A height below zero wraps the groups. */
    public void show(int height) {
        if (body.getChildCount() == 0) build();
        show();
        getWindow().setLayout(getWindow().getAttributes().width, height < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height);
    }

    private void build() {
        boolean share = itemHeight > 0 && !scrollable;
        for (Group group : groups) {
            TextView title = text(getContext(), group.title, textSize + 1);
            title.setTextColor(titleColor);
            title.setGravity(Gravity.CENTER);
            if (group.background != 0) title.setBackground(ResHelper.getDrawable(group.background));
            body.addView(title);
            LinearLayout rows = new LinearLayout(getContext());
            rows.setOrientation(LinearLayout.VERTICAL);
            for (Row row : group.rows) {
                LinearLayout line = new LinearLayout(getContext());
                line.setGravity(Gravity.CENTER_VERTICAL);
                GradientDrawable frame = new GradientDrawable();
                frame.setStroke(1, lineColor);
                line.setBackground(frame);
                TextView label = text(getContext(), row.label, textSize);
                label.setTextColor(labelColor);
                line.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
                TextView value = text(getContext(), row.value, textSize);
                value.setTextColor(valueColor);
                line.addView(value);
                rows.addView(line, new LinearLayout.LayoutParams(-1, share ? 0 : -2, share ? 1f : 0f));
            }
            View box = rows;
            if (scrollable) {
                box = new ScrollView(getContext());
                ((ScrollView) box).addView(rows);
            }
            body.addView(box, new LinearLayout.LayoutParams(-1, itemHeight > 0 ? itemHeight : -2));
        }
    }
}
