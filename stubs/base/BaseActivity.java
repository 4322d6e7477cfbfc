// Replaces the maker's utility library: the base of the app's activities, a plain Activity.
package base;

import android.app.Activity;

public class BaseActivity extends Activity {
}
