package com.galnono.android.game.chess.inter;

import android.view.View;

import widget.ConfirmDialog;

public class ChessActivity$ConfirmClickListener implements View.OnClickListener{

public final ChessActivity activity;

public final ConfirmDialog dialog;

public ChessActivity$ConfirmClickListener(ChessActivity activity, ConfirmDialog dialog){
this.activity = activity;
this.dialog = dialog;
}

@Override
public void onClick(View v) {
// Without permission the save is deferred to ConfirmTask; a failed save leaves confirmed and the
// dialog selection unchanged.
if (!activity.hasStoragePermission())
activity.requestStoragePermission(new ChessActivity$ConfirmClickListener$ConfirmTask(this));
else if (activity.saveGameToFile()) {
activity.currentGame.confirmed = true;
dialog.select(2);
}
}
}
