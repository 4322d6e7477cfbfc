/*
 * WinFlowTask hands this to showWinOverlay when the game was won. When run, it starts
 * playVictoryShrink with a NewGameTask for the closing steps.
 */
package com.galnono.android.game.chess.inter;

public class ChessActivity$GameEndCheckTask$WinFlowTask$NewGameWrapper implements Runnable{

public final ChessActivity$GameEndCheckTask$WinFlowTask winFlow;

public ChessActivity$GameEndCheckTask$WinFlowTask$NewGameWrapper(ChessActivity$GameEndCheckTask$WinFlowTask winFlow) {
this.winFlow = winFlow;
}

@Override
public void run() {
winFlow.endCheck.activity.playVictoryShrink(new ChessActivity$GameEndCheckTask$WinFlowTask$NewGameWrapper$NewGameTask(this));
}
}
