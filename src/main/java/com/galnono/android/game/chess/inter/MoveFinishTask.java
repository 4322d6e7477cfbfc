/*
 * Ends a move animation: hides and detaches the board's floating image and clears movingPiece so
 * the piece is drawn in place again. It plays the capture sound if the target held a piece and the
 * move click otherwise, then runs the caller's callback.
 */
package com.galnono.android.game.chess.inter;

import android.view.View;

public class MoveFinishTask implements Runnable {
	
    public final ChainedRunnable chained;

    public MoveFinishTask(ChainedRunnable chainedRunnable) {
        chained = chainedRunnable;
    }

    @Override
    public void run() {
        chained.animationTask.board.movingImage.setVisibility(View.GONE);
        try {
            chained.animationTask.board.animating = false;
            chained.animationTask.board.removeView(chained.animationTask.board.movingImage);
        } catch (Exception e) {
            // failures are ignored
        }
        chained.animationTask.board.movingPiece = null;

        SoundPlayer.getInstance().play(chained.animationTask.piece == null ? SoundPlayer.Sound.CLICK_MOVE : SoundPlayer.Sound.CAPTURE);
        if (chained.animationTask.onDone != null) {
            chained.animationTask.onDone.run();
        }
    }

}
