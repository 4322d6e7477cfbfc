package com.galnono.android.game.chess.inter;

import app.chess.ToolbarConfig;

public class ChessActivity$GameEventListener$EventDispatchTask implements Runnable{

public final ChessActivity$GameEventListener listener;

public final int eventId;

public ChessActivity$GameEventListener$EventDispatchTask(ChessActivity$GameEventListener listener, int eventId) {
this.listener = listener;
this.eventId = eventId;

}

@Override
public void run() {
// 20000 shows the native banner ad; 20007 clears readyForInput only when no start ad was shown,
// the intro is not done, and the start ad (type 4) is loaded.
if (eventId == 20000) {
listener.activity.adManager.showNative(listener.activity.adBanner, ChessActivity.NATIVE_AD_INDEXES, 20000);
} else if (eventId == 20007 && !listener.activity.startAdShown && !listener.activity.introDone &&
ToolbarConfig.getInstance().isLoaded(4, 20007)) {
listener.activity.readyForInput = false;
}
}
}
