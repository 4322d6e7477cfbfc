// Plain stand-in for the ad SDK's native-ad style under its other name (the SDK is not here):
// the same style as nativead.AdStyle, written once there.
package adstyle;

import nativead.AdStyle;

public class NativeAdStyle extends AdStyle {
}
