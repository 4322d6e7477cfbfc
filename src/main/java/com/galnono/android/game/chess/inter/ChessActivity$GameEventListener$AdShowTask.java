/*
 * Posted 500 ms after an event-20009 ad closes. It shows an ad through AdHelper with the view-ad
 * label and amount 1, then refreshes the activity's heart count.
 */
package com.galnono.android.game.chess.inter;

import app.chess.R;

import widget.AdHelper;

import util.ResHelper;

public class ChessActivity$GameEventListener$AdShowTask implements Runnable{

public final ChessActivity$GameEventListener listener;

public ChessActivity$GameEventListener$AdShowTask(ChessActivity$GameEventListener listener) {
this.listener = listener;
}

@Override
public void run() {
AdHelper.getInstance().showAd(listener.activity, ResHelper.getString(R.string.lib_view_ad), 1L);
listener.activity.refreshHeartCount();
}
}
