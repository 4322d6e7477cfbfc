// Plain stand-in for the ad SDK's listener interface (the SDK is not here): the events an ad
// placement reports, as (ad type index, placement id). The stand-in never loads an ad, so none fire.
package adlistener;

public interface GameEventCallback {
    void onAdLoaded(int index, int id);

    void onAdLoadFailed(int index, int id);

    void onAdShown(int index, int id);

    void onAdClicked(int index, int id);

    void onAdRewarded(int index, int id);

    void onAdClosed(int index, int id);

    void onAdFailed(int index, int id);
}
