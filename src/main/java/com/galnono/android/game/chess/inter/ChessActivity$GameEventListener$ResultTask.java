/*
 * Runs 600 ms after an event-20004 ad closes. It cancels loading when the result is 0 and no
 * reward was flagged; otherwise it opens the loading gate. It then clears actionPending.
 */
package com.galnono.android.game.chess.inter;

public class ChessActivity$GameEventListener$ResultTask implements Runnable {

public final ChessActivity$GameEventListener listener;

public final int result;

public ChessActivity$GameEventListener$ResultTask(ChessActivity$GameEventListener listener, int result) {
this.listener = listener;
this.result = result;

}

@Override
public void run() {
if (result == 0 && !listener.actionPending) {
listener.activity.cancelLoading();
} else {
listener.activity.openLoadingGate();
}

listener.actionPending = false;

}
}
