/*
 * Singleton that lets a player choose, add or remove an avatar image through a bottom dialog of
 * icon options. The chosen path is stored in GamePrefs under a per-player key, while the list of
 * imported files is stored separately through getAvatarFiles and saveAvatarFiles. showPicker
 * builds the dialog, and buildPickerItems fills it and wires its clicks. The add item launches the
 * system image chooser, and importAvatar, given the returned intent, runs AvatarImportTask on a
 * new thread. setActivity must be called first, because showing the dialog, measuring the window
 * and handling clicks all use activity without a null check.
 */
package app.chess;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.galnono.android.game.chess.inter.ChessActivity;

import core.UiUtils;
import ui.AppContext;
import ui.BottomDialog;
import ui.DialogOptions;
import ui.OptionListener;
import util.EInkSupport;
import util.ResHelper;
import widget.RoundedDrawable;

import java.util.ArrayList;
import java.util.List;

public class AvatarPicker {
    public ChessActivity activity;
    public BottomDialog dialog;
    /**
     * Non-null only while the dialog is shown; the dismiss listener clears it.
     */
    public DialogOptions picker;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation happen once.
     */
    static final class InstanceHolder {
        static AvatarPicker instance = new AvatarPicker();
    }

    public static final AvatarPicker getInstance() {
        return InstanceHolder.instance;
    }

    public void showPicker(int player) {
        showAvatarDialog(player);
    }

    public boolean hasAvatar(int player) {
        return !TextUtils.isEmpty(GamePrefs.getInstance().getStringOrNull("KEY_AVATAR_PLAYER_" + player));
    }

    public Drawable getAvatarDrawable(int player) {
        String avatar = GamePrefs.getInstance().getStringOrNull("KEY_AVATAR_PLAYER_" + player);
        if (!TextUtils.isEmpty(avatar)) {
            Bitmap bmp = BitmapFactory.decodeFile(avatar);
            return new RoundedDrawable(bmp, Integer.MAX_VALUE);
        } else {
            return ResHelper.getDrawable(R.drawable.chessint_vs_people);
        }
    }


    /**
     * Decoding and saving run on a new thread. AvatarImportTask posts its UI refreshes back
     * through UiUtils.postOnUi.
     */
    public void importAvatar(final int player, Intent data) {
        new Thread(new AvatarImportTask(this, data, player)).start();
    }

    public void setActivity(ChessActivity activity) {
        this.activity = activity;
    }

    /**
     * Rebuilds the whole item list from prefs on each call, so it serves both the first display
     * and refreshes after an import or a removal. Position 0 is the default item, positions 1 to n
     * are saved files in list order, and a trailing add item exists only while there are fewer
     * than four items. For example, two files give four items including the add item, and three
     * files give four items without it.
     */
    void buildPickerItems(final DialogOptions picker, final int player) {

        final List<DialogOptions.Item> l = new ArrayList<>();
        // One scale type per item, appended in the same order as l, so the indexes of the two
        // lists match.
        final List<ImageView.ScaleType> sl = new ArrayList<>();

        DialogOptions.Item item = new DialogOptions.Item();
        item.id = 0;
        item.type = 0;
        item.iconRes = R.drawable.chessint_vs_people;
        item.background = ResHelper.getDrawable(AppContext.theme.itemBackground);
        l.add(item);
        sl.add(ImageView.ScaleType.CENTER_INSIDE);

        // File ids are 2, 4, 6 and so on, and the add item takes the next even id; the click
        // handlers below work by position, not id.
        int id = 2;
        List<String> files = new ArrayList<>();
        // A snapshot taken at build time; the listener indexes it by position - 1, which stays
        // aligned with l until the next rebuild.
        files.addAll(GamePrefs.getInstance().getAvatarFiles(player));

        for (String path : files) {
            item = new DialogOptions.Item();
            item.id = id;
            item.type = 0;
            item.icon = new RoundedDrawable(BitmapFactory.decodeFile(path), Integer.MAX_VALUE);
            item.removable = true;
            item.background = ResHelper.getDrawable(AppContext.theme.itemBackground);
            l.add(item);
            sl.add(ImageView.ScaleType.FIT_CENTER);
            id += 2;
        }

        if (l.size() < 4) {
            item = new DialogOptions.Item();
            item.id = id;
            item.type = 0;
            item.iconRes = R.drawable.chessint_toolbar_new;
            sl.add(ImageView.ScaleType.CENTER_INSIDE);
            item.background = ResHelper.getDrawable(AppContext.theme.itemBackground);
            l.add(item);
        }

        picker.setScaleTypes(sl);
        picker.setItems(l);
        picker.setListener(new OptionListener() {
            @Override
            public boolean isItemSelected(int position) {
                if (position < 0 || position >= l.size())
                    return false;

                // The default item is highlighted when no avatar path is stored; the add item lies
                // past the end of files and is never highlighted.
                if (position == 0) {
                    return TextUtils.isEmpty(GamePrefs.getInstance().getStringOrNull("KEY_AVATAR_PLAYER_" + player));
                } else if (position - 1 >= files.size()) {
                    return false;
                } else {
                    String current = GamePrefs.getInstance().getStringOrNull("KEY_AVATAR_PLAYER_" + player);
                    return files.get(position - 1).equals(current);
                }
            }

            @Override
            public void onItemClick(int position) {
                if (position < 0 || position >= l.size())
                    return;

                if (position == 0) {
                    GamePrefs.getInstance().remove("KEY_AVATAR_PLAYER_" + player);
                    activity.updateAvatars();
                } else if (position == l.size() - 1 && position == files.size() + 1) {
                    // the trailing "new" item opens the image picker
                    startImagePicker(player);
                } else {
                    GamePrefs.getInstance().saveText("KEY_AVATAR_PLAYER_" + player, files.get(position - 1));
                    activity.updateAvatars();
                }
            }

            @Override
            public void onItemRemove(int position) {
                if (position < 0 || position >= l.size())
                    return;

                // Removing any file also clears the current selection, so the player returns to
                // the default icon even if a different avatar was chosen.
                GamePrefs.getInstance().remove("KEY_AVATAR_PLAYER_" + player);

                List<String> fileList = new ArrayList<>();
                fileList.addAll(GamePrefs.getInstance().getAvatarFiles(player));
                // position - 1 turns the item position into an index in the saved list, which is
                // read fresh from prefs here.
                fileList.remove(position - 1);
                GamePrefs.getInstance().saveAvatarFiles(fileList, player);
                activity.updateAvatars();
                UiUtils.postOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // The rebuild goes through UiUtils.postOnUi rather than running inside the
                        // remove callback.
                        buildPickerItems(picker, player);
                    }
                });
            }
        });
    }


    private void showAvatarDialog(final int player) {
        List<BottomDialog.DialogPage> pages = new ArrayList<>();

        // A fresh DialogOptions is created on every show and replaces any earlier reference.
        picker = new DialogOptions();
        // Four columns on e-ink screens, six otherwise.
        picker.setColumnCount(EInkSupport.isEInk(activity) ? 4 : 6);
        picker.setTitle(ResHelper.getString(R.string.lib_customize));
        picker.setTitleBackground(R.drawable.chessint_button_bg_yellow);

        buildPickerItems(picker, player);

        pages.add(picker);
        dialog = new BottomDialog(activity, pages);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing these tells AvatarImportTask's success runnable not to rebuild a closed
                // picker.
                picker = null;
                AvatarPicker.this.dialog = null;
            }
        });

        Point pt = new Point();
        activity.getWindow().getWindowManager().getDefaultDisplay().getSize(pt);
        // The dialog height is 60% of the shorter screen side, e.g. a 1080x1920 display gives 648
        // px.
        dialog.show((int) (Math.min(pt.y, pt.x) * 0.6f));
    }

    void startImagePicker(final int player) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The player number is passed as the request code, so the activity's result callback
        // receives it back.
        activity.startActivityForResult(intent, player);
    }

}
