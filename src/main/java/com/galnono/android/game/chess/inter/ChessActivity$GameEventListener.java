/*
 * Receives ad callbacks for ChessActivity and turns them into activity state changes and delayed
 * tasks on the activity's handler. Closing events are told apart by eventType. Most closing events
 * set readyForInput, and some post a follow-up: ResultTask, TurnSyncTask, AdShowTask or
 * DiamondAdTask. Successful 20004 and 20010 rewards set actionPending for ResultTask to read
 * later. Every loaded event is forwarded to an EventDispatchTask on the handler.
 */
package com.galnono.android.game.chess.inter;

import adlistener.GameEventCallback;
import adlistener.GameEventCallbacks;

public class ChessActivity$GameEventListener implements GameEventCallback {

public final ChessActivity activity;

public ChessActivity$GameEventListener(ChessActivity activity) {
this.activity = activity;
actionPending = false;
}

@Override
public void onAdShown(int result, int subEvent) {
// Dismisses the new-game dialog whatever the result or sub-event.
activity.dismissNewGameDialog();
}

@Override
public void onAdClosed(int result, int eventType) {
if (eventType == 20004) {
// ResultTask reads actionPending when it runs 600 ms later, so an onAdRewarded in between changes the
// outcome.
activity.handler.postDelayed(new ChessActivity$GameEventListener$ResultTask(this, result), 600L);
} else if (eventType == 20001) {
// A new game starts only when a game mode is pending, i.e. not -1.
if (activity.pendingGameMode != -1)
activity.startNewGameFlow();
// readyForInput is restored whether or not a new game was started.
activity.readyForInput = true;
} else if (eventType == 20002) {
activity.readyForInput = true;
} else if (eventType == 20006) {
// TurnSyncTask undoes pendingAction plies, so it is posted only when at least one is pending.
if (activity.pendingAction > 0) {
activity.handler.postDelayed(new ChessActivity$GameEventListener$TurnSyncTask(this), 600L);
}
} else if (eventType == 20007) {
activity.startAdShown = false;
activity.readyForInput = true;
} else if (eventType == 20009) {
activity.readyForInput = true;
activity.handler.postDelayed(new ChessActivity$GameEventListener$AdShowTask(this), 500L);
} else if (eventType == 20010) {
activity.readyForInput = true;
activity.handler.postDelayed(new ChessActivity$GameEventListener$DiamondAdTask(this), 500L);
}
}

@Override
public void onAdLoaded(int result, int eventType) {
activity.handler.post(new ChessActivity$GameEventListener$EventDispatchTask(this, eventType));
}

/**
 * Load-time failures of this kind are ignored here.
 */
@Override
public void onAdFailed(int eventType, int result) {

}

@Override
public void onAdRewarded(int result, int actionCode) {
if (actionCode == 20004 && result == 0) {
// Only a result of 0 counts as a reward; other results leave actionPending unchanged.
actionPending = true;
} else if (actionCode == 20010 && result == 0) {
actionPending = true;
}

}

@Override
public void onAdClicked(int result, int eventType) {
GameEventCallbacks.defaultOnAdClicked(this, result, eventType);
}

@Override
public void onAdLoadFailed(int result, int eventType) {
GameEventCallbacks.defaultOnAdLoadFailed(this, result, eventType);
}

/**
 * Set by onAdRewarded; read and then reset to false by ResultTask.
 */
public boolean actionPending;
}
