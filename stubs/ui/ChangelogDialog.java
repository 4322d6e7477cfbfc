// Replaces the maker's dialog library: the changelog dialog, which names the build the app is.
package ui;

import android.content.Context;

public class ChangelogDialog extends DialogFrame {
    public ChangelogDialog(Context context, String buildTime) {
        super(context, "What's new");
        body.addView(text(context, "Build of " + buildTime, 16));
        button(context.getString(android.R.string.ok), v -> dismiss(), false);
    }

    public void display() {
        show();
    }
}
