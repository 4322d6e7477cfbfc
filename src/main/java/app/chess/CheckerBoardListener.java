/*
 * One call per selected square, given as column and row, row 0 being rank 8.
 */
package app.chess;

import android.graphics.Point;

/**
 * The tap callback that ChessGame hands to ChessBoard: ChessBoard reports each touched board point.
 */
public interface CheckerBoardListener {
    void onPointSelected(Point p);
}
