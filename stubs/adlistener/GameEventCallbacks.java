// Plain stand-in for the ad SDK's default listener handling (the SDK is not here): the defaults
// that a GameEventCallback hands the events it does not handle itself to. With no ads, they log.
package adlistener;

import android.util.Log;

public final class GameEventCallbacks {
    private static void log(String event, int index, int id) {
        Log.d("AdStandIn", event + " type " + index + " placement " + id);
    }

    public static void defaultOnAdLoaded(GameEventCallback c, int index, int id) {
        log("loaded", index, id);
    }

    public static void defaultOnAdLoadFailed(GameEventCallback c, int index, int id) {
        log("load failed", index, id);
    }

    public static void defaultOnAdShown(GameEventCallback c, int index, int id) {
        log("shown", index, id);
    }

    public static void defaultOnAdClicked(GameEventCallback c, int index, int id) {
        log("clicked", index, id);
    }

    public static void defaultOnAdRewarded(GameEventCallback c, int index, int id) {
        log("rewarded", index, id);
    }
}
