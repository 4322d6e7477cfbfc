// Plain stand-in for the ad SDK's placement manager (the SDK is not here). init takes the app's
// placements (createItems) and settings from the subclass; no ad ever loads or shows, so every
// isLoaded/show call answers false and every show rate is 0. Listeners are kept as the app asks,
// and none is ever called.
package ads;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import adlistener.GameEventCallback;
import nativead.AdStyle;

public abstract class AdConfig {
    public final List<GameEventCallback> listeners = new CopyOnWriteArrayList<>();
    public final Map<Integer, AdStyle> nativeStyles = new HashMap<>();
    public List<AdItem> items = new ArrayList<>();
    public Activity activity;
    public int defaultsRes;
    public boolean enabled;
    public int version;

    public abstract List<AdItem> createItems();

    public int getDefaultsRes() {
        return 0;
    }

    public boolean isEnabled() {
        return false;
    }

    public int getVersion() {
        return 0;
    }

    public void init(Activity activity) {
        this.activity = activity;
        items = createItems();
        defaultsRes = getDefaultsRes();
        enabled = isEnabled();
        version = getVersion();
        Log.i("AdStandIn", items.size() + " placements, version " + version + ", enabled " + enabled + ": none will load");
    }

    public void addListener(GameEventCallback l) {
        if (l != null && !listeners.contains(l))
            listeners.add(l);
    }

    public void removeListener(GameEventCallback l) {
        listeners.remove(l);
    }

    public boolean isLoaded(int type, int id) {
        return false;
    }

    public boolean isAnyLoaded(int[] types, int id) {
        for (int type : types)
            if (isLoaded(type, id))
                return true;
        return false;
    }

    public boolean showSingleAd(int type, int id) {
        return false;
    }

    public boolean showAd(int[] types, int id) {
        for (int type : types)
            if (isLoaded(type, id) && showSingleAd(type, id))
                return true;
        return false;
    }

    public boolean showNative(ViewGroup container, int[] types, int id) {
        return false;
    }

    public float getShowRate(int type, int id) {
        return 0f;
    }

    public void setNativeStyle(int type, int id, AdStyle style) {
        nativeStyles.put(id, style);
    }

    public void dailyReset() {
    }

    public void onRateClicked() {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
