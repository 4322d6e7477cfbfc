/*
 * Posted 500 ms after an event-20010 ad closes. It first records the current time under
 * KEY_LAST_DIAMOND_AD_TIME in GamePrefs, then grants 2 reward diamonds with the view-ad label.
 */
package com.galnono.android.game.chess.inter;

import app.chess.GamePrefs;
import app.chess.R;

import util.ResHelper;

public class ChessActivity$GameEventListener$DiamondAdTask implements Runnable{

public final ChessActivity$GameEventListener listener;

public ChessActivity$GameEventListener$DiamondAdTask(ChessActivity$GameEventListener listener) {
this.listener = listener;
}

@Override
public void run() {
GamePrefs.getInstance().saveLong("KEY_LAST_DIAMOND_AD_TIME", System.currentTimeMillis());
ChessActivity.grantRewardDiamonds(listener.activity, ResHelper.getString(R.string.lib_view_ad), 2L, true);

}
}
