// Replaces the maker's dialog library: a page of BottomDialog, a grid of options with a checked mark.
package ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import util.ResHelper;

import java.util.ArrayList;
import java.util.List;

public class DialogOptions extends BottomDialog.DialogPage {

    /** An option: its icon (a resource or a drawable), background, title, overlay icon and remove mark. */
    public static class Item {
        public int id;
        public int type;
        public int iconRes;
        public Drawable icon;
        public Drawable background;
        public int titleRes;
        public boolean showOverlay;
        public int overlayRes;
        public boolean removable;
    }

    public static class DialogOption extends Item {
    }

    private List<? extends Item> items = new ArrayList<>();
    private List<ImageView.ScaleType> scaleTypes;
    private OptionListener listener;
    private int columns = 4;
    private LinearLayout grid;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setButtonBackground(int res) {
        tabBackground = res;
    }

    public void setTitleBackground(int res) {
        tabBackground = res;
    }

    public void setColumnCount(int count) {
        columns = count;
    }

    public void setItems(List<? extends Item> items) {
        this.items = items;
        changed();
    }

    public void setOptions(List<? extends Item> options) {
        setItems(options);
    }

    public void setScaleTypes(List<ImageView.ScaleType> types) {
        scaleTypes = types;
        changed();
    }

    public void setListener(OptionListener listener) {
        this.listener = listener;
        changed();
    }

    /** A selection listener checks and picks; its options have nothing to remove. */
    public void setSelectionListener(final SelectionListener s) {
        setListener(new OptionListener() {
            public boolean isItemSelected(int position) { return s.isChecked(position); }
            public void onItemClick(int position) { s.onSelect(position); }
            public void onItemRemove(int position) { }
        });
    }

    /** Setters called while the page shows redraw it once they are all done. */
    private void changed() {
        if (grid != null) grid.post(this::refresh);
    }

    @Override
    public View createView(Context context) {
        ScrollView scroll = new ScrollView(context);
        grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(grid);
        refresh();
        return scroll;
    }

    @Override
    public void refresh() {
        if (grid == null) return;
        grid.removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            if (i % columns == 0) {
                row = new LinearLayout(grid.getContext());
                grid.addView(row);
            }
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1f);
            p.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(cell(grid.getContext(), i), p);
        }
        // the last row's empty places keep the cells' width
        for (int i = items.size(); row != null && i % columns != 0; i++) {
            row.addView(new View(grid.getContext()), new LinearLayout.LayoutParams(0, 0, 1f));
        }
    }

    private View cell(Context c, final int index) {
        Item item = items.get(index);
        boolean checked = listener != null && listener.isItemSelected(index);
        FrameLayout cell = new FrameLayout(c) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(widthSpec, widthSpec);
            }
        };
        if (item.background != null) cell.setBackground(item.background);
        ImageView icon = new ImageView(c);
        icon.setScaleType(scaleTypes != null && index < scaleTypes.size() ? scaleTypes.get(index) : ImageView.ScaleType.FIT_CENTER);
        icon.setImageDrawable(item.icon != null ? item.icon : item.iconRes != 0 ? ResHelper.getDrawable(item.iconRes) : null);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(-1, -1);
        ip.setMargins(dp(4), dp(4), dp(4), dp(4));
        cell.addView(icon, ip);
        if (item.showOverlay && item.overlayRes != 0) {
            ImageView overlay = new ImageView(c);
            overlay.setImageDrawable(ResHelper.getDrawable(item.overlayRes));
            cell.addView(overlay, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
        }
        if (item.titleRes != 0) {
            TextView title = new TextView(c);
            title.setText(ResHelper.getString(item.titleRes));
            title.setGravity(Gravity.CENTER);
            cell.addView(title, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        }
        if (checked) {
            GradientDrawable frame = new GradientDrawable();
            frame.setStroke(dp(3), 0xFF2FA84F);
            frame.setCornerRadius(dp(6));
            cell.setForeground(frame);
            cell.addView(mark(c, "\u2713", 0xFF2FA84F), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.BOTTOM | Gravity.END));
        }
        if (item.removable) {
            View remove = mark(c, "\u2715", 0xFFD03030);
            remove.setOnClickListener(v -> {
                if (listener != null) listener.onItemRemove(index);
            });
            cell.addView(remove, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.TOP | Gravity.END));
        }
        cell.setOnClickListener(v -> {
            if (listener == null) return;
            listener.onItemClick(index);
            refresh();
        });
        return cell;
    }

    private static int dp(float v) {
        return DialogFrame.dp(v);
    }

    private static TextView mark(Context c, String s, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        t.setBackground(dot);
        return t;
    }

    @Override
    public void release() {
        if (grid != null) grid.removeAllViews();
        grid = null;
    }
}
