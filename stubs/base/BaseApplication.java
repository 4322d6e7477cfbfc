// Replaces the maker's utility library: the base of the app's Application, a plain Application.
package base;

import android.app.Application;

public class BaseApplication extends Application {
}
