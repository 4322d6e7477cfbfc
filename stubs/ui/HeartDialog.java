// Replaces the maker's dialog library: the hearts dialog (count, refill countdown, watch-ad and exchange buttons).
package ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import util.ResHelper;
import util.TimeUtil;

public class HeartDialog extends DialogFrame {
    private final long max;
    private final TextView countText;
    private final TextView timeText;
    private final Button watchAd;
    private final Button exchange;

    public HeartDialog(Context context, long count, long remainingMillis, long max, boolean adAvailable) {
        super(context, null);
        this.max = max;
        countText = text(context, "", 24);
        countText.setTextColor(0xFFE0344C);
        countText.setGravity(Gravity.CENTER);
        timeText = text(context, "", 16);
        timeText.setGravity(Gravity.CENTER);
        body.addView(countText);
        body.addView(timeText);
        watchAd = button("Watch an ad: +1 \u2665", null, false);
        // with no ad loaded the button still answers (the app then says to try later), only dimmed
        watchAd.setAlpha(adAvailable ? 1f : 0.6f);
        exchange = button("2 \u25C6 \u2192 1 \u2665", null, false);
        // the app's button background, under the button colour that the app gives (white)
        watchAd.setBackground(ResHelper.getDrawable(AppContext.getInstance().getBtnNormal()));
        exchange.setBackground(ResHelper.getDrawable(AppContext.getInstance().getBtnYellowSelector()));
        update(count, remainingMillis);
    }

    public void update(long count, long remainingMillis) {
        countText.setText("\u2665 " + count + " / " + max);
        timeText.setText(count >= max ? "Hearts full" : "Next heart in " + TimeUtil.format(remainingMillis / 1000));
    }

    public void setButtonColor(int color) {
        buttonTextColor(color);
    }

    public void setWatchAdListener(View.OnClickListener listener) {
        watchAd.setOnClickListener(listener);
    }

    public void setExchangeListener(View.OnClickListener listener) {
        exchange.setOnClickListener(listener);
    }
}
