// Replaces the maker's dialog library: the user agreement dialog (a short notice, accept and
// decline buttons whose texts and actions the caller gives).
package ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class AgreementDialog extends DialogFrame {
    private final TextView message;

    public AgreementDialog(Context context) {
        super(context, "User Agreement");
        message = text(context, "Please read the user agreement and the privacy policy. "
                + "Accept them to go on playing.", 16);
        body.addView(message);
    }

    public void setNegativeButton(String text, View.OnClickListener l) {
        button(text, l, true);
    }

    public void setPositiveButton(String text, View.OnClickListener l) {
        button(text, l, false);
    }

    public void setTextColor(int color) {
        title.setTextColor(color);
        message.setTextColor(color);
    }

    /** The background drawable of both buttons. */
    public void setButtonBackground(int drawableId) {
        for (int i = 0; i < buttons.getChildCount(); i++) buttons.getChildAt(i).setBackgroundResource(drawableId);
    }
}
