/*
 * Click handler that shows the favorite dialog for its ListDialog item when storage permission is
 * held. Otherwise it hands requestStoragePermission a PendingActionTask that makes the same call.
 */
package com.galnono.android.game.chess.inter;

import android.view.View;

import ui.ListDialog;

public class ChessActivity$ActionClickListener implements View.OnClickListener {

public final ChessActivity activity;

public final ListDialog item;

public ChessActivity$ActionClickListener(ChessActivity activity, ListDialog item) {
this.activity = activity;
this.item = item;

}

@Override
public void onClick(View view) {
if (activity.hasStoragePermission())
activity.showFavoriteDialog(item);
else
activity.requestStoragePermission(new ChessActivity$ActionClickListener$PendingActionTask(this));
}
}
