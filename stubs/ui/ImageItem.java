// Replaces the maker's dialog library: a ListDialog row of a fixed height whose container the
// caller fills (with an image or an ad view).
package ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class ImageItem extends Item {
    public final FrameLayout container;

    public ImageItem(Context context, int height) {
        container = new FrameLayout(context);
        this.height = height;
    }

    @Override
    View build(Context context) {
        return container;
    }
}
