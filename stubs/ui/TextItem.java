// Replaces the maker's dialog library: a ListDialog row of plain text.
package ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class TextItem extends Item {
    private final String text;
    private TextView textView;

    public TextItem(String text) {
        this.text = text;
    }

    /** The row's TextView, there once the ListDialog is made. */
    public TextView getTextView() {
        return textView;
    }

    @Override
    View build(Context context) {
        textView = DialogFrame.text(context, text, 15);
        return textView;
    }

    @Override
    void update() {
        if (titleColor != null) textView.setTextColor(titleColor);
    }
}
