// Replaces the maker's dialog library: a dialog that asks a question (title and message) with
// positive and negative buttons.
package ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class ConfirmDialog extends DialogFrame {
    private final TextView message;

    public ConfirmDialog(Context context, String title, String message) {
        super(context, title);
        this.message = text(context, message, 16);
        body.addView(this.message);
    }

    public void setTextColor(int color) {
        title.setTextColor(color);
        message.setTextColor(color);
    }

    public void setButtonTextColor(int color) {
        buttonTextColor(color);
    }
}
