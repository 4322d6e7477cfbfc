// Replaces the maker's dialog library: a small wait dialog that turns the given image, with a
// cancel button that can be hidden.
package ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class LoadingDialog extends DialogFrame {
    private final ImageView spinner;
    private final Button cancelButton;

    public LoadingDialog(Context context, Drawable image) {
        super(context, null);
        spinner = new ImageView(context);
        spinner.setImageDrawable(image);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(48), dp(48));
        p.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(spinner, p);
        cancelButton = button(context.getString(android.R.string.cancel), v -> cancel(), false);
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setCancelButtonVisible(boolean visible) {
        cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        RotateAnimation turn = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        turn.setDuration(1000);
        turn.setRepeatCount(Animation.INFINITE);
        turn.setInterpolator(new LinearInterpolator());
        spinner.startAnimation(turn);
    }

    @Override
    protected void onStop() {
        spinner.clearAnimation();
        super.onStop();
    }
}
