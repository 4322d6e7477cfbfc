// Replaces the maker's dialog library: the dialog that says the game needs the network, with
// one button that can be held disabled.
package ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;

public class NetworkDialog extends DialogFrame {
    private final Button button;
    private View.OnClickListener listener;

    public NetworkDialog(Context context, String message, String buttonText) {
        super(context, null);
        body.addView(text(context, message, 16));
        button = button(buttonText, v -> {
            if (listener != null) listener.onClick(v);
        }, false);
    }

    public void setButtonListener(View.OnClickListener l) {
        listener = l;
    }

    public void setButtonEnabled(boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.4f);
    }
}
