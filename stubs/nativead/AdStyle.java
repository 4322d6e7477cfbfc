// Plain stand-in for the ad SDK's native-ad style (the SDK is not here): text colours and the
// call-to-action button's look that a native ad would be drawn with.
package nativead;

import android.graphics.drawable.Drawable;

public class AdStyle {
    public int titleColor;
    public int bodyColor;
    public int buttonTextColor;
    public Drawable buttonBackground;
}
