// Replaces the maker's library: grants the hearts of a watched heart ad (the heart counterpart of ChessActivity.grantRewardDiamonds).
package widget;

import android.app.Activity;

import reward.RewardToast;
import ui.HeartManager;

public class AdHelper {
    private static final AdHelper instance = new AdHelper();

    public static AdHelper getInstance() {
        return instance;
    }

    /** Adds amount hearts (the balance is capped at 9999; HeartManager stores it) and shows the reward toast. */
    public void showAd(Activity activity, String label, long amount) {
        HeartManager hearts = HeartManager.getInstance();
        hearts.setHeartCount(Math.min(9999L, hearts.getHeartCount() + amount));
        new RewardToast(activity, label, amount).setTotal(hearts.getHeartCount()).show();
    }
}
