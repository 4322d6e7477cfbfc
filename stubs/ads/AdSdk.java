// Plain stand-in for the ad SDK's start-up (the SDK is not here): no ad network is contacted and
// no ad ever loads.
package ads;

import android.content.Context;
import android.util.Log;

public final class AdSdk {
    public static Context context;

    public static void start(Context c) {
        context = c.getApplicationContext();
        Log.i("AdStandIn", "ad SDK stand-in started: no ads will load");
    }
}
