// Replaces the maker's dialog library: one row of a ListDialog. The row keeps its settings and
// builds its views when the dialog is made; later settings reach the views at once.
package ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class Item {
    int topMargin;
    int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    Integer titleColor;
    View view;
    TextView titleView;

    public void setTopMargin(int px) {
        topMargin = px;
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams p) {
            p.topMargin = px;
            view.requestLayout();
        }
    }

    public void setTitleColor(int color) {
        titleColor = color;
        if (view != null) update();
    }

    abstract View build(Context context);

    /** A row that starts with the title, which takes the room left. */
    LinearLayout titledRow(Context context, String title) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        titleView = DialogFrame.text(context, title, 16);
        row.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return row;
    }

    /** Brings the built views in line with the settings. */
    void update() {
    }

    final View view(Context context) {
        if (view == null) {
            view = build(context);
            update();
        }
        return view;
    }
}
