/*
 * Passed to requestStoragePermission by ActionClickListener. When run, it repeats the click's
 * action by showing the favorite dialog for the listener's item.
 */
package com.galnono.android.game.chess.inter;

public class ChessActivity$ActionClickListener$PendingActionTask implements Runnable{

public final ChessActivity$ActionClickListener listener;

public ChessActivity$ActionClickListener$PendingActionTask(ChessActivity$ActionClickListener listener) {
this.listener = listener;
}

@Override
public void run() {
listener.activity.showFavoriteDialog(listener.item);
}
}
