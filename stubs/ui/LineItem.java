// Replaces the maker's dialog library: a ListDialog row that is a divider line drawn with a drawable.
package ui;

import android.content.Context;
import android.view.View;

public class LineItem extends Item {
    private final int drawableId;

    public LineItem(int drawableId) {
        this.drawableId = drawableId;
    }

    @Override
    View build(Context context) {
        height = DialogFrame.dp(1);
        View line = new View(context);
        line.setBackgroundResource(drawableId);
        return line;
    }
}
