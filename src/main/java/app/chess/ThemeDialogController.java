/*
 * Builds and shows a two-page bottom dialog for the chess screen: page 0 picks a board theme, page
 * 1 picks a background. Picking an entry writes the choice to GamePrefs, redraws the affected
 * pages and has the activity re-apply its look, while isChecked reads GamePrefs back to mark the
 * current entry. The dialog is built once in the constructor, so GamePrefs.init must already have
 * run and the other methods may be called right away. The selected flag records whether a theme or
 * a built-in background was picked, for the caller to check after dismissal.
 */
package app.chess;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.widget.ImageView;

import com.galnono.android.game.chess.inter.ChessActivity;
import com.galnono.android.game.library.background.GameBackground;

import core.UiUtils;
import rate.RateHelper;
import ui.BottomDialog;
import ui.DialogOptions;
import ui.SelectionListener;
import util.ResHelper;

import java.util.ArrayList;
import java.util.List;

public class ThemeDialogController {

    public BottomDialog dialog;
    public ChessActivity activity;
    /**
     * Set true by either page's selection listener; choosing the custom picture entry leaves it
     * unchanged.
     */
    public boolean selected = false;

    /**
     * buildThemeOptions creates the dialog, so dialog is non-null once the constructor returns.
     */
    public ThemeDialogController(ChessActivity activity) {
        this.activity = activity;
        buildThemeOptions();
        selected = false;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        dialog.setOnDismissListener(onDismissListener);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Builds the background page: fixed background ids in display order, each shown by its
     * GameBackground thumbnail.
     */
    public final DialogOptions buildBackgroundOptions() {
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.setTitle(ResHelper.getString(R.string.lib_background));
        dialogOptions.setButtonBackground(R.mipmap.chessint_button_bg_yellow);
        List<Integer> rdBackgrounds = new ArrayList<>();
        rdBackgrounds.add(1);
        rdBackgrounds.add(14);
        rdBackgrounds.add(15);
        rdBackgrounds.add(12);
        rdBackgrounds.add(53);
        rdBackgrounds.add(4);
        rdBackgrounds.add(7);
        rdBackgrounds.add(8);
        rdBackgrounds.add(11);
        rdBackgrounds.add(26);
        rdBackgrounds.add(27);
        rdBackgrounds.add(37);
        rdBackgrounds.add(44);
        rdBackgrounds.add(45);
        rdBackgrounds.add(28);
        // the custom picture's entry comes last; picking it opens the picker for a new one
        rdBackgrounds.add(GameBackground.CUSTOM_IMAGE);

        List<DialogOptions.DialogOption> optionList = new ArrayList<>();
        for (Integer bd : rdBackgrounds) {
            DialogOptions.DialogOption option = new DialogOptions.DialogOption();
            option.id = bd;
            if (bd == GameBackground.CUSTOM_IMAGE) {
                option.iconRes = R.mipmap.chessint_toolbar_new;
            } else {
                option.iconRes = GameBackground.getThumbnail(bd);
            }
            option.titleRes = 0;
            // Video and dynamic backgrounds get a play overlay on their thumbnail.
            if (GameBackground.isVideo(bd) || GameBackground.isDynamic(bd)) {
                option.showOverlay = true;
                option.overlayRes = R.mipmap.lib2_theme_play;
            }
            optionList.add(option);
        }

        List<ImageView.ScaleType> scaleTypes = new ArrayList<>();
        // Every entry but the last uses FIT_CENTER, and the last uses CENTER_INSIDE.
        // CUSTOM_IMAGE must therefore stay last, and scaleTypes keeps the same size as optionList.
        for (int i = 0; i < optionList.size() - 1; i++) {
            scaleTypes.add(ImageView.ScaleType.FIT_CENTER);
        }
        scaleTypes.add(ImageView.ScaleType.CENTER_INSIDE);

        dialogOptions.setOptions(optionList);
        dialogOptions.setScaleTypes(scaleTypes);
        dialogOptions.setSelectionListener(new SelectionListener() {
            @Override
            public void onSelect(int index) {
                // A negative index selects nothing and is ignored.
                if (index < 0) {
                    return;
                }
                DialogOptions.DialogOption option = optionList.get(index);
                // This entry opens the background picker. It stores no background and leaves
                // selected unchanged.
                if (option.id == GameBackground.CUSTOM_IMAGE) {
                    RateHelper.show(activity);
                } else {
                    GamePrefs.getInstance().setBackground(option.id);
                    // Redraws page 1 so its check mark moves to the new entry; the activity
                    // applies the background in a task posted through UiUtils.postOnUi rather than
                    // inline.
                    dialog.refreshPage(1);
                    UiUtils.postOnUi(new Runnable() {
                        @Override
                        public void run() {
                            activity.applyBackground();
                        }
                    });
                    selected = true;
                }
            }

            @Override
            public boolean isChecked(int index) {
                int background = GamePrefs.getInstance().getBackground();
                // A stored custom video is shown as the custom picture's entry
                if (background == GameBackground.CUSTOM_VIDEO) {
                    background = GameBackground.CUSTOM_IMAGE;
                }
                return optionList.get(index).id == background;
            }
        });
        return dialogOptions;
    }

    /**
     * Builds the theme page, then appends the background page as page 1 and creates the dialog
     * from both with the tab text colours.
     */
    public final void buildThemeOptions() {
        List<BottomDialog.DialogPage> dialogPageList = new ArrayList<>();
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.setTitle(ResHelper.getString(R.string.lib_menu_theme));
        dialogOptions.setButtonBackground(R.mipmap.chessint_button_bg_green);
        List<DialogOptions.DialogOption> options = new ArrayList<>();
        List<Integer> themeIds = new ArrayList<>();
        themeIds.add(1);
        themeIds.add(2);
        themeIds.add(3);
        themeIds.add(4);
        themeIds.add(5);
        themeIds.add(6);
        themeIds.add(7);
        themeIds.add(8);

        // Parallel to themeIds: the thumbnail at position i belongs to theme i, so adding a theme
        // means adding to both lists at the same place.
        List<Integer> themeThumbnails = new ArrayList<>();
        themeThumbnails.add(R.mipmap.chessint_theme_thumbnail_01);
        themeThumbnails.add(R.mipmap.chessint_theme_thumbnail_02);
        themeThumbnails.add(R.mipmap.chessint_theme_thumbnail_03);
        themeThumbnails.add(R.mipmap.chessint_theme_thumbnail_04);
        themeThumbnails.add(R.mipmap.chessint_theme_thumbnail_05);
        themeThumbnails.add(R.mipmap.chessint_theme_thumbnail_06);
        themeThumbnails.add(R.mipmap.chessint_theme_thumbnail_07);
        themeThumbnails.add(R.mipmap.chessint_theme_thumbnail_08);

        int index = 0;
        for (Integer themeId : themeIds) {
            DialogOptions.DialogOption option = new DialogOptions.DialogOption();
            option.id = themeId;
            option.titleRes = 0;
            option.iconRes = themeThumbnails.get(index);
            options.add(option);
            index++;
        }

        dialogOptions.setOptions(options);
        dialogOptions.setSelectionListener(new SelectionListener() {
            @Override
            public void onSelect(int index) {
                // Positions past the last theme are ignored; otherwise the position maps to its
                // theme id, e.g. position 0 stores theme 1.
                if (index >= themeIds.size()) {
                    return;
                }

                GamePrefs.getInstance().setThemeId(themeIds.get(index));
                activity.applyTheme(true);
                // After the theme is applied, the tab colours are set again and the tabs redrawn,
                // then both pages are refreshed so their check marks and look follow the new
                // theme.
                dialog.setTabTextColors(ResHelper.getColor(R.color.setting_dlg_btn_txt_color), ResHelper.getColor(R.color.setting_unselect_txt_color));
                dialog.refreshTabs();
                selected = true;
                dialog.refreshPages(0, 1);
            }

            @Override
            public boolean isChecked(int index) {
                // The boxed id is unboxed for the comparison with the stored int, so equal ids
                // match.
                return themeIds.get(index) == GamePrefs.getInstance().getThemeId();
            }
        });

        dialogPageList.add(dialogOptions);
        dialogPageList.add(buildBackgroundOptions());

        dialog = new BottomDialog(activity, dialogPageList, ResHelper.getColor(R.color.setting_dlg_btn_txt_color), ResHelper.getColor(R.color.setting_unselect_txt_color));
    }

    public void show() {
        // Night mode and prepare run before each showing, so a night-mode change made since the
        // last showing is picked up; readyForInput is not set back to true anywhere in this class.
        dialog.enableNightMode(GamePrefs.getInstance().isNightMode(), ResHelper.getColor(R.color.night_mode_mask));
        dialog.prepare();
        activity.readyForInput = false;
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (!landscape) {
            // Portrait uses a fixed height of 48 + 16 + 48 + (16 + 72) × 4.5 = 508 dp, converted
            // to pixels and truncated to int; landscape lets the dialog pick its own height.
            dialog.show((int) (ResHelper.getDimension(R.dimen.dp48) + ResHelper.getDimension(R.dimen.dp16) + ResHelper.getDimension(R.dimen.dp48) + (ResHelper.getDimension(R.dimen.dp16) + ResHelper.getDimension(R.dimen.dp72)) * 4.5));
        } else {
            dialog.show();
        }
    }

    public boolean isSelected() {
        return selected;
    }
}
