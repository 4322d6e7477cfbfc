// Replaces the maker's dialog library: the heart store, its count and refill countdown kept across starts.
package ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one-second tick does the refill while it runs (ChessActivity.updateHeartTimer);
 * getRemainingTime(true) counts the time since the countdown was last set, the app away, the same way.
 */
public class HeartManager {
    public static final int MAX_HEARTS = 5;
    public static final long REFILL_MILLIS = 600000L;

    private static HeartManager instance;
    private final Context context;
    private final SharedPreferences prefs;
    private long count;
    private long remaining;
    private long setAt;

    private HeartManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("lib_hearts", Context.MODE_PRIVATE);
        count = prefs.getLong("count", MAX_HEARTS);
        remaining = prefs.getLong("remaining", REFILL_MILLIS);
        setAt = prefs.getLong("set_at", System.currentTimeMillis());
    }

    public static synchronized HeartManager getInstance() {
        if (instance == null || instance.context != AppContext.context) instance = new HeartManager(AppContext.context);
        return instance;
    }

    public long getHeartCount() {
        return count;
    }

    public void setHeartCount(long count) {
        this.count = count;
        save();
    }

    /** catchUp: first refill the hearts for the time since the countdown was last set. */
    public long getRemainingTime(boolean catchUp) {
        if (catchUp) {
            long now = System.currentTimeMillis();
            long elapsed = Math.max(0, now - setAt);
            while (count < MAX_HEARTS && elapsed >= remaining) {
                elapsed -= remaining;
                count++;
                remaining = REFILL_MILLIS;
            }
            remaining = count >= MAX_HEARTS ? REFILL_MILLIS : remaining - elapsed;
            setAt = now;
            save();
        }
        return remaining;
    }

    public void setRemainingTime(long millis, boolean save) {
        remaining = millis;
        setAt = System.currentTimeMillis();
        if (save) save();
    }

    public void save() {
        prefs.edit().putLong("count", count).putLong("remaining", remaining).putLong("set_at", setAt).apply();
    }
}
