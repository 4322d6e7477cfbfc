/*
 * Closing step of the win path. NewGameWrapper gives it to playVictoryShrink. When run, it clears
 * the overlay views and then calls showResultAdOrDialog(true), like NewGameDelayTask.
 */
package com.galnono.android.game.chess.inter;

public class ChessActivity$GameEndCheckTask$WinFlowTask$NewGameWrapper$NewGameTask implements Runnable{

public final ChessActivity$GameEndCheckTask$WinFlowTask$NewGameWrapper wrapper;

public ChessActivity$GameEndCheckTask$WinFlowTask$NewGameWrapper$NewGameTask(ChessActivity$GameEndCheckTask$WinFlowTask$NewGameWrapper wrapper) {
this.wrapper = wrapper;
}

@Override
public void run() {
wrapper.winFlow.endCheck.activity.clearOverlayViews();
wrapper.winFlow.endCheck.activity.showResultAdOrDialog(true);
}
}
