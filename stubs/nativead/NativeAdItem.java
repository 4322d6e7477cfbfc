// Plain stand-in for the ad SDK's native placement entry (the SDK is not here): a placement with
// the style its native ad would be drawn with, and whether it is a banner.
package nativead;

import ads.AdItem;

public class NativeAdItem extends AdItem {
    public AdStyle style;
    public final boolean banner;

    public NativeAdItem(int type, int id, AdStyle style, boolean banner) {
        super(type, id);
        this.style = style;
        this.banner = banner;
    }
}
