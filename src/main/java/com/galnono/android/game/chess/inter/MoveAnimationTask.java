/*
 * Sets up one piece move on the board. It attaches or reuses movingImage and marks the piece at
 * the source as moving so onDraw skips it. It records the image's start and end placement, using
 * pixelX and pixelY on a flat board and the cell's lower edge in perspective, then posts
 * layoutRunnable to slide the image. afterMoveAction becomes a ChainedRunnable for this task,
 * which runs when the slide ends.
 */
package com.galnono.android.game.chess.inter;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;

public class MoveAnimationTask implements Runnable {
    public final ChessBoard board;
    public final Point from;
    public final Point to;
    public final ChessPiece piece;
    public final Runnable onDone;
    public final boolean delayFinish;

    public MoveAnimationTask(ChessBoard board, Point from, Point to, ChessPiece piece, Runnable onDone, boolean delayFinish) {
        this.board = board;
        this.from = from;
        this.to = to;
        this.piece = piece;
        this.onDone = onDone;
        this.delayFinish = delayFinish;
    }

    @Override
    public void run() {
        FrameLayout.LayoutParams params;
        // On the first move the image is added as a cellSize square, hidden until positioned;
        // animating records that it stays attached until MoveFinishTask removes it.
        if (!board.animating) {
            params = new FrameLayout.LayoutParams((int) board.cellSize, (int) board.cellSize);
            board.animating = true;
            try {
                board.addView(board.movingImage, params);
                board.movingImage.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                // failures are ignored
            }
        } else {
            // The image is still attached from an earlier move, so its params are reused and
            // squared to the current cellSize.
            params = (FrameLayout.LayoutParams) board.movingImage.getLayoutParams();
            if (params.width != board.cellSize) {
                params.width = params.height = (int) board.cellSize;
            }
        }

        // Looked up from the game at the source square; once movingPiece is set, onDraw no longer
        // paints the piece in place.
        board.movingPiece = board.game.pieceAtPoint(from);
        board.invalidate();
        if (board.isPerspective) {
            int row0 = board.game.myColor != 0 ? (8 - from.y - 1) : from.y;
            int col0 = board.game.myColor != 0 ? (8 - from.x - 1) : from.x;

            Bitmap bitmap = board.loadPieceBitmap(board.movingPiece);
            if (bitmap != null) {
                Point sourcePoint0 = board.gridPoints[row0 + 1][col0];
                Point sourcePoint1 = board.gridPoints[row0 + 1][col0 + 1];

                float cellSize = sourcePoint1.x - sourcePoint0.x;
                // Uses the same height rule as onDraw's perspective pieces, so the image starts
                // over the drawn piece; the end size is computed at the target cell, so the image
                // scales during the slide.
                float size1 = cellSize * bitmap.getHeight() / bitmap.getWidth() * 1.12f;
                params.leftMargin = sourcePoint0.x;
                params.topMargin = (int) (sourcePoint0.y - size1);
                params.width = (int) cellSize;
                params.height = (int) size1;
                board.imageStartX = params.leftMargin;
                board.imageStartY = params.topMargin;
                board.startWidth = cellSize;
                board.startHeight = size1;

                int row1 = board.game.myColor != 0 ? (8 - to.y - 1) : to.y;
                int col1 = board.game.myColor != 0 ? (8 - to.x - 1) : to.x;

                sourcePoint0 = board.gridPoints[row1 + 1][col1];
                sourcePoint1 = board.gridPoints[row1 + 1][col1 + 1];

                cellSize = sourcePoint1.x - sourcePoint0.x;

                size1 = cellSize * bitmap.getHeight() / bitmap.getWidth() * 1.12f;
                board.imageEndX = sourcePoint0.x;
                board.imageEndY = (int) (sourcePoint0.y - size1);
                board.endWidth = cellSize;
                board.endHeight = size1;
            }
        } else {
            params.leftMargin = board.pixelX(from);
            params.topMargin = board.pixelY(from);
            board.imageStartX = board.pixelX(from);
            board.imageStartY = board.pixelY(from);

            board.imageEndX = board.pixelX(to);
            board.imageEndY = board.pixelY(to);
        }
        board.movingImage.setLayoutParams(params);
        board.movingImage.setVisibility(View.VISIBLE);
        board.movingImage.invalidate();
        board.afterMoveAction = new ChainedRunnable(MoveAnimationTask.this);
        board.invalidate();
        board.post(board.layoutRunnable);
    }

}
