// Replaces the maker's library: a layout inflater whose layouts and views take their resources through ResourcesWrapper.
package theme;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ThemedInflater {
    private final LayoutInflater inflater;

    private ThemedInflater(Context context) {
        // The views get a context whose getResources is the themed one; everything else is context's.
        Context themed = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return ResourcesWrapper.wrap(getBaseContext().getResources());
            }
        };
        inflater = LayoutInflater.from(context).cloneInContext(themed);
    }

    public static ThemedInflater from(Context context) {
        return new ThemedInflater(context);
    }

    public View inflate(int layout, ViewGroup root) {
        return inflater.inflate(layout, root);
    }

    public View inflate(int layout, ViewGroup root, boolean attachToRoot) {
        return inflater.inflate(layout, root, attachToRoot);
    }
}
