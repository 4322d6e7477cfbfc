// Replaces the maker's library: the toast that shows a reward just granted and the new total.
package reward;

import android.content.Context;
import android.widget.Toast;

public class RewardToast {
    private final Context context;
    private final String label;
    private final long amount;
    private long total = -1;

    public RewardToast(Context context, String label, long amount) {
        this.context = context;
        this.label = label;
        this.amount = amount;
    }

    /** The balance after the reward, shown after it. */
    public RewardToast setTotal(long total) {
        this.total = total;
        return this;
    }

    public void show() {
        String text = (label == null ? "" : label + "  ") + "+" + amount;
        if (total >= 0) {
            text += "  (" + total + ")";
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
