/*
 * WinFlowTask posts this with an 800 ms delay when the game was not won. When run, it starts
 * playVictoryShrink and hands it a NewGameDelayTask for the closing steps.
 */
package com.galnono.android.game.chess.inter;

public class ChessActivity$GameEndCheckTask$WinFlowTask$NewGameDelayWrapper implements Runnable{

public final ChessActivity$GameEndCheckTask$WinFlowTask winFlow;

public ChessActivity$GameEndCheckTask$WinFlowTask$NewGameDelayWrapper(ChessActivity$GameEndCheckTask$WinFlowTask winFlow) {
this.winFlow = winFlow;
}

@Override
public void run() {
winFlow.endCheck.activity.playVictoryShrink(new ChessActivity$GameEndCheckTask$WinFlowTask$NewGameDelayWrapper$NewGameDelayTask(this));
}
}
