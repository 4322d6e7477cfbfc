// Replaces the maker's dialog library: a dialog that shows a column of Items (buttons, switches,
// texts, lines, images).
package ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

public class ListDialog extends DialogFrame {
    public ListDialog(Context context, List<Item> items) {
        super(context, null);
        for (Item item : items) {
            View v = item.view(context);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, item.height);
            p.topMargin = item.topMargin;
            p.bottomMargin = dp(4);
            body.addView(v, p);
        }
    }

    public void enableNightMode(boolean on, int maskColor) {
        nightMode(on, maskColor);
    }

    public void skipBackPress(boolean skip) {
        skipBack(skip);
    }

    public void setDlgBkDim(boolean dim) {
        dimBehind(dim);
    }
}
