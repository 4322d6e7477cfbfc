// Replaces the maker's dialog library: a dialog with a title and a one-line text field that
// starts with the given text, and positive and negative buttons.
package ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class InputDialog extends DialogFrame {
    private final EditText input;

    public InputDialog(Context context, String title, String text) {
        super(context, title);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setText(text);
        input.selectAll();
        // A mid grey field, so that black and white input texts both read.
        GradientDrawable field = new GradientDrawable();
        field.setColor(0xFF8A8A8A);
        field.setCornerRadius(dp(6));
        input.setBackground(field);
        input.setPadding(dp(10), dp(8), dp(10), dp(8));
        body.addView(input);
    }

    public String getInput() {
        return input.getText().toString();
    }

    public void showKeyboard() {
        input.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    public void setTextColor(int color) {
        title.setTextColor(color);
    }

    public void setInputTextColor(int color) {
        input.setTextColor(color);
    }
}
