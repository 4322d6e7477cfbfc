/*
 * Background job that turns a picked image into a stored avatar for one player. It decodes a
 * thumbnail from the intent's URI, saves it as a PNG under the avatar directory, appends that path
 * to the player's saved avatar list and selects it. UI follow-ups are posted back through
 * UiUtils.postOnUi as three small runnables: success rebuilds the open picker, failure shows a
 * toast, and finish refreshes the activity's avatars. These runnables read the owner's picker and
 * activity fields only when they run, and those fields may have been cleared by then, hence their
 * null checks.
 */
package app.chess;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import core.UiUtils;
import util.DisplayUtil;
import util.ImageUtil;
import util.ResHelper;
import util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

class AvatarImportTask implements Runnable {
    private final AvatarPicker owner;
    private final Intent intent;
    private final int player;

    public AvatarImportTask(AvatarPicker avatarPicker, Intent data, int player) {
        this.owner = avatarPicker;
        this.intent = data;
        this.player = player;
    }

    @Override
    public void run() {
        try {
            // The image is decoded at the pixel size of 100 dp on this screen, not at full
            // resolution.
            Bitmap inputBmp = ImageUtil.decodeThumbnail(this.intent.getData(), DisplayUtil.dp2px(100));
            // A null thumbnail skips saving and the success post, but the finally block still
            // posts the refresh.
            if (inputBmp != null) {
                // The millisecond timestamp gives imports made in different milliseconds distinct
                // file names.
                String filename = AppPaths.avatarDir + System.currentTimeMillis() + ".png";
                ImageUtil.saveBitmap(inputBmp, filename);
                List<String> fileList = new ArrayList<>();
                // The stored list is copied and extended rather than changed in place, and then
                // saved back whole.
                fileList.addAll(GamePrefs.getInstance().getAvatarFiles(this.player));
                fileList.add(filename);
                GamePrefs.getInstance().saveAvatarFiles(fileList, this.player);
                GamePrefs.getInstance().saveText("KEY_AVATAR_PLAYER_" + this.player, filename);
                UiUtils.postOnUi(new ImportSucceededRunnable(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
            UiUtils.postOnUi(new ImportFailedRunnable(this));
        } finally {
            // Posted after success, after failure and after a null thumbnail alike.
            UiUtils.postOnUi(new ImportFinishedRunnable(this));
        }
    }

    private static class ImportSucceededRunnable implements Runnable {
        private final AvatarImportTask task;

        ImportSucceededRunnable(AvatarImportTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            // picker is null once the dialog has been dismissed, so the rebuild only happens while
            // it is still open.
            if (task.owner.picker != null) {
                task.owner.buildPickerItems(task.owner.picker, task.player);
            }
        }
    }

    private static class ImportFailedRunnable implements Runnable {
        private final AvatarImportTask task;

        ImportFailedRunnable(AvatarImportTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            ToastUtil.show(ResHelper.getString(R.string.lib_operation_failed), Toast.LENGTH_LONG);
        }
    }

    private static class ImportFinishedRunnable implements Runnable {
        private final AvatarImportTask task;

        ImportFinishedRunnable(AvatarImportTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            if (task.owner.activity != null) {
                task.owner.activity.updateAvatars();
            }
        }
    }
}
