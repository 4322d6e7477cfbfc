// Replaces the maker's dialog library: the rating dialog, one to five stars; rating calls
// onRated and then the rate action, cancelling (button, back or outside) calls onCancel.
package ui;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ReviewDialog extends DialogFrame {
    public interface Callback {
        void onRated(int star);

        void onCancel();
    }

    private final TextView[] stars = new TextView[5];
    private final Button rateButton;
    private int star;

    public static void show(Context context, int star, Callback callback, Runnable onRate) {
        new ReviewDialog(context, star, callback, onRate).show();
    }

    private ReviewDialog(Context context, int initialStar, Callback callback, Runnable onRate) {
        super(context, "Rate this game");
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        for (int i = 0; i < 5; i++) {
            final int n = i + 1;
            stars[i] = text(context, "\u2605", 34);
            stars[i].setOnClickListener(v -> select(n));
            row.addView(stars[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        body.addView(row);

        setOnCancelListener(d -> callback.onCancel());
        button(context.getString(android.R.string.cancel), v -> cancel(), true);
        rateButton = button("Rate", v -> {
            callback.onRated(star);
            if (onRate != null) onRate.run();
            dismiss();
        }, false);
        select(Math.max(0, Math.min(5, initialStar)));
    }

    /** Lights the first n stars; rating needs at least one. */
    private void select(int n) {
        star = n;
        for (int i = 0; i < 5; i++) stars[i].setTextColor(i < n ? 0xFFFFB300 : 0xFFCCCCCC);
        rateButton.setEnabled(n > 0);
        rateButton.setAlpha(n > 0 ? 1f : 0.4f);
    }
}
