/*
 * GameEndCheckTask gives this to playVictoryIcon. When run, it branches on winResult. A win goes
 * to showWinOverlay with a NewGameWrapper. Otherwise a NewGameDelayWrapper is posted on the
 * activity's handler after 800 ms.
 */
package com.galnono.android.game.chess.inter;

public class ChessActivity$GameEndCheckTask$WinFlowTask implements Runnable{

public final ChessActivity$GameEndCheckTask endCheck;

public ChessActivity$GameEndCheckTask$WinFlowTask(ChessActivity$GameEndCheckTask endCheck) {
this.endCheck = endCheck;
}

@Override
public void run() {
if (endCheck.winResult) {
endCheck.activity.showWinOverlay(new ChessActivity$GameEndCheckTask$WinFlowTask$NewGameWrapper(this));
} else {
endCheck.activity.handler.postDelayed(new ChessActivity$GameEndCheckTask$WinFlowTask$NewGameDelayWrapper(this), 800L);
}

}
}
