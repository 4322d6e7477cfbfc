// Replaces the maker's library: opens the system picker for a new background picture (or video); the pick comes back to the activity as request 801.
package rate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

public class RateHelper {
    public static final int REQUEST_PICK_BACKGROUND = 801;

    public static void show(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, REQUEST_PICK_BACKGROUND);
        } catch (ActivityNotFoundException e) {
            Log.w("RateHelper", "no picker for a background", e);
        }
    }
}
