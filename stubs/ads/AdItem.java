// Plain stand-in for the ad SDK's placement entry (the SDK is not here): an ad type index
// (0, 1 full screen, 2, 3 native, 4 start) at a placement id (20000...).
package ads;

public class AdItem {
    public final int type;
    public final int id;

    public AdItem(int type, int id) {
        this.type = type;
        this.id = id;
    }
}
