package com.galnono.android.game.chess.inter;

public class ChessActivity$ConfirmClickListener$ConfirmTask implements Runnable{

public final ChessActivity$ConfirmClickListener listener;

public ChessActivity$ConfirmClickListener$ConfirmTask(ChessActivity$ConfirmClickListener listener) {
this.listener = listener;
}

@Override
public void run() {
// Mirrors the permitted click path: gameSaved and disabled action 2 are set only after a successful save.
if (listener.activity.saveGameToFile()) {
listener.activity.currentGame.gameSaved = true;
listener.dialog.disableAction(2);
}
}
}
