/*
 * Starts the end-of-game sequence. With animation enabled, a win plays the win sound and victory
 * light, and then playVictoryIcon continues with a WinFlowTask. With animation off, it goes
 * straight to showResultAdOrDialog(true).
 */
package com.galnono.android.game.chess.inter;

import app.chess.GamePrefs;

public class ChessActivity$GameEndCheckTask implements Runnable{

public final ChessActivity activity;

public final boolean winResult;

public ChessActivity$GameEndCheckTask(ChessActivity activity, boolean winResult) {
this.activity = activity;
this.winResult = winResult;
}

@Override
public void run() {
if (GamePrefs.getInstance().isEnableAnimation()) {
// A run while overlayShown is already true only clears the overlays and stops.
if (activity.overlayShown) {
activity.clearOverlayViews();
return;
} else {
activity.overlayShown = true;
}

if (winResult) {
SoundPlayer.getInstance().play(SoundPlayer.Sound.WIN);
activity.showVictoryLight();
}

activity.playVictoryIcon(new ChessActivity$GameEndCheckTask$WinFlowTask(this));
} else {
activity.showResultAdOrDialog(true);
}


}
}
