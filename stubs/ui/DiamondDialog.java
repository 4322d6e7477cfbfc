// Replaces the maker's dialog library: the diamonds dialog (balance, description, the ways to earn, a watch-ad button).
package ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.ResHelper;

import java.util.List;

public class DiamondDialog extends DialogFrame {

    /** One way to earn diamonds and what it gives. */
    public static class Row {
        public final String label;
        public final String value;

        public Row(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    private final TextView status;

    public DiamondDialog(Context context, String title, String currentLabel, long count, String description, List<Row> rows, boolean canWatch) {
        super(context, title);
        TextView current = text(context, currentLabel + ": \u25C6 " + count, 18);
        current.setGravity(Gravity.CENTER);
        body.addView(current);
        body.addView(text(context, description, 14));
        for (Row row : rows) {
            LinearLayout line = new LinearLayout(context);
            line.addView(text(context, row.label, 15), new LinearLayout.LayoutParams(0, -2, 1f));
            line.addView(text(context, "\u25C6 " + row.value, 15));
            body.addView(line);
        }
        status = text(context, "", 14);
        status.setGravity(Gravity.CENTER);
        status.setVisibility(View.GONE);
        body.addView(status);
    }

    public void setButtonColor(int color) {
        buttonTextColor(color);
    }

    /** amount: the diamonds that the ad gives. */
    public void setWatchAdButton(int amount, View.OnClickListener listener) {
        Button b = button("Watch an ad: +" + amount + " \u25C6", listener, false);
        b.setBackground(ResHelper.getDrawable(AppContext.getInstance().getBtnNormal()));
    }

    public void setDisabledButton(String text, int amount, View.OnClickListener listener) {
        Button b = button(text + ": +" + amount + " \u25C6", listener, false);
        b.setEnabled(false);
        b.setAlpha(0.5f);
    }

    public void setStatusText(String text) {
        status.setText(text);
        status.setVisibility(View.VISIBLE);
    }
}
