// Replaces the maker's dialog library: the saved-games dialog (a grid of the adapter's games, side buttons, an ad place).
package ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FavoriteDialog extends DialogFrame {
    private final LinearLayout leftButtons;
    private final LinearLayout rightButtons;
    private final RecyclerView list;
    private final FrameLayout adContainer;
    private int spacing = 0;

    public FavoriteDialog(Context context, String titleText, RecyclerView.Adapter<?> adapter) {
        super(context, titleText);
        // the title goes between the left and the right buttons; the grid scrolls by itself
        card.removeView(title);
        ((View) body.getParent()).setVisibility(View.GONE);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        leftButtons = new LinearLayout(context);
        rightButtons = new LinearLayout(context);
        header.addView(leftButtons);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        header.addView(rightButtons);
        card.addView(header, 0);
        list = new RecyclerView(context);
        list.setLayoutManager(new GridLayoutManager(context, 3));
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect out, View view, RecyclerView parent, RecyclerView.State state) {
                out.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
            }
        });
        list.setAdapter(adapter);
        card.addView(list, 1, new LinearLayout.LayoutParams(-1, 0, 1f));
        adContainer = new FrameLayout(context);
        card.addView(adContainer, 2);
    }

    public void setTitleColor(int color) {
        title.setTextColor(color);
    }

    public void setItemSpacing(int px) {
        spacing = px;
        list.invalidateItemDecorations();
    }

    public FrameLayout getAdContainer() {
        return adContainer;
    }

    public void hideAdContainer() {
        adContainer.setVisibility(View.GONE);
    }

    public void addLeftButton(Drawable icon, Drawable background, View.OnClickListener listener) {
        leftButtons.addView(iconButton(icon, background, listener), new LinearLayout.LayoutParams(dp(44), dp(44)));
    }

    public void addRightButton(Drawable icon, Drawable background, View.OnClickListener listener) {
        rightButtons.addView(iconButton(icon, background, listener), new LinearLayout.LayoutParams(dp(44), dp(44)));
    }

    private ImageView iconButton(Drawable icon, Drawable background, View.OnClickListener listener) {
        ImageView b = new ImageView(getContext());
        b.setImageDrawable(icon);
        b.setBackground(background);
        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        b.setOnClickListener(listener);
        return b;
    }

    /** The dialog takes most of the screen's height, so that a long list scrolls in the grid. */
    @Override
    public void show() {
        super.show();
        getWindow().setLayout(getWindow().getAttributes().width, getContext().getResources().getDisplayMetrics().heightPixels * 4 / 5);
    }
}
