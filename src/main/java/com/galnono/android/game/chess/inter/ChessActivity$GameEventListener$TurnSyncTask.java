package com.galnono.android.game.chess.inter;

public class ChessActivity$GameEventListener$TurnSyncTask implements Runnable{

public final ChessActivity$GameEventListener listener;

public ChessActivity$GameEventListener$TurnSyncTask(ChessActivity$GameEventListener listener) {
this.listener = listener;
}

@Override
public void run() {
// Undoes the pending number of plies, then resets it to 0 so a later 20006 posts no repeat
// sync.
listener.activity.currentGame.undoMoves(listener.activity.pendingAction);
if (listener.activity.currentGame.isPlayerTurn() || !listener.activity.currentGame.againstComputer) {
listener.activity.setHintEnabled(true);
listener.activity.setUndoEnabled(true);
}

listener.activity.pendingAction = 0;


}
}
