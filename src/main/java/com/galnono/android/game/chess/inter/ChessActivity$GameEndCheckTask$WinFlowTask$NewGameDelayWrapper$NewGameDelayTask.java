/*
 * Closing step of the non-win path. NewGameDelayWrapper gives it to playVictoryShrink. When run,
 * it clears the overlay views and then calls showResultAdOrDialog(true).
 */
package com.galnono.android.game.chess.inter;

public class ChessActivity$GameEndCheckTask$WinFlowTask$NewGameDelayWrapper$NewGameDelayTask implements Runnable{

public final ChessActivity$GameEndCheckTask$WinFlowTask$NewGameDelayWrapper wrapper;

public ChessActivity$GameEndCheckTask$WinFlowTask$NewGameDelayWrapper$NewGameDelayTask(ChessActivity$GameEndCheckTask$WinFlowTask$NewGameDelayWrapper wrapper) {
this.wrapper = wrapper;
}

@Override
public void run() {
wrapper.winFlow.endCheck.activity.clearOverlayViews();
wrapper.winFlow.endCheck.activity.showResultAdOrDialog(true);
}
}
