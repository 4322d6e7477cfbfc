package com.galnono.android.game.chess.inter;

import android.view.View;

import ui.MessageDialog;

public class ChessActivity$ConfirmClickListener implements View.OnClickListener{

public final ChessActivity activity;

public final MessageDialog dialog;

public ChessActivity$ConfirmClickListener(ChessActivity activity, MessageDialog dialog){
this.activity = activity;
this.dialog = dialog;
}

@Override
public void onClick(View v) {
// Without permission the save is deferred to ConfirmTask; a failed save leaves gameSaved and the
// dialog's actions unchanged.
if (!activity.hasStoragePermission())
activity.requestStoragePermission(new ChessActivity$ConfirmClickListener$ConfirmTask(this));
else if (activity.saveGameToFile()) {
activity.currentGame.gameSaved = true;
dialog.disableAction(2);
}
}
}
