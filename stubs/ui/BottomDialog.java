// Replaces the maker's dialog library: a dialog anchored at the bottom, with a tab per page.
package ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.ResHelper;

import java.util.List;

public class BottomDialog extends DialogFrame {

    /** One page: its tab's title and background, and the view it shows under the tabs. */
    public abstract static class DialogPage {
        public String title;
        public int tabBackground;

        public abstract View createView(Context context);

        public abstract void refresh();

        public abstract void release();
    }

    private final List<DialogPage> pages;
    private final LinearLayout tabs;
    private final FrameLayout content;
    private int selectedColor = TEXT_COLOR, unselectedColor = Color.GRAY;
    private int current = 0;
    private boolean prepared = false;

    public BottomDialog(Context context, List<DialogPage> pages) {
        super(context, null);
        this.pages = pages;
        // the tabs stand for the title, and each page scrolls by itself
        ((View) body.getParent()).setVisibility(View.GONE);
        tabs = new LinearLayout(context);
        content = new FrameLayout(context);
        card.addView(tabs, 0, new LinearLayout.LayoutParams(-1, dp(48)));
        card.addView(content, 1, new LinearLayout.LayoutParams(-1, 0, 1f));
        getWindow().setGravity(Gravity.BOTTOM);
    }

    public BottomDialog(Context context, List<DialogPage> pages, int selectedTabColor, int unselectedTabColor) {
        this(context, pages);
        setTabTextColors(selectedTabColor, unselectedTabColor);
    }

    public void setTabTextColors(int selected, int unselected) {
        selectedColor = selected;
        unselectedColor = unselected;
    }

    /** Builds the pages' views; show() does it when it has not been done. */
    public void prepare() {
        if (prepared) return;
        prepared = true;
        for (DialogPage page : pages) {
            content.addView(page.createView(getContext()), new FrameLayout.LayoutParams(-1, -1));
        }
        selectPage(Math.min(current, pages.size() - 1));
    }

    private void selectPage(int index) {
        current = index;
        for (int i = 0; i < content.getChildCount(); i++) {
            content.getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
        refreshTabs();
    }

    public void refreshTabs() {
        tabs.removeAllViews();
        for (int i = 0; i < pages.size(); i++) {
            DialogPage page = pages.get(i);
            TextView tab = text(getContext(), page.title, 17);
            tab.setTextColor(i == current ? selectedColor : unselectedColor);
            tab.setGravity(Gravity.CENTER);
            if (i == current && page.tabBackground != 0) tab.setBackground(ResHelper.getDrawable(page.tabBackground));
            final int index = i;
            tab.setOnClickListener(v -> selectPage(index));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, -1, 1f));
        }
    }

    public void refreshPage(int index) {
        pages.get(index).refresh();
    }

    public void refreshPages(int... indexes) {
        for (int index : indexes) refreshPage(index);
    }

    public void enableNightMode(boolean on, int maskColor) {
        nightMode(on, maskColor);
    }

    /** Shows the dialog across the screen's width, height pixels high. */
    public void show(int height) {
        prepare();
        super.show();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    @Override
    public void show() {
        show(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Drops the pages' views; a later show() builds them again. */
    public void release() {
        for (DialogPage page : pages) page.release();
        content.removeAllViews();
        prepared = false;
    }
}
