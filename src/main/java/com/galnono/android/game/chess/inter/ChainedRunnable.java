/*
 * Finishes a move animation: runs the finish step at once, or posts it on the board 800 ms later
 * when the animation task's delayFinish is set.
 */
package com.galnono.android.game.chess.inter;

public class ChainedRunnable implements Runnable {
    public final MoveAnimationTask animationTask;
    public Runnable finishAction;

    public ChainedRunnable(MoveAnimationTask task) {
        this.animationTask = task;
        finishAction = new MoveFinishTask(ChainedRunnable.this);
    }

    @Override
    public void run() {
        if (!animationTask.delayFinish) {
            finishAction.run();
        } else {
            animationTask.board.postDelayed(finishAction, 800);
        }
    }

}
