/*
 * Represents one chess piece with its type, side, board square and a one-level backup of its
 * position and moved flag, and checks whether it may move to a given square. canMove dispatches on
 * type to a per-piece rule, and that rule asks the owning game for occupancy, en passant and
 * attack information. tryMove applies a legal move and saves the state of the mover and of any
 * captured piece, so restoreState can roll both back. A piece leaves the board by taking x = -1.
 * Side 0 pawns advance toward smaller y and side 0 pieces get uppercase symbols; side 1 pawns
 * advance toward larger y and side 1 pieces get lowercase ones.
 */
package com.galnono.android.game.chess.inter;

import android.graphics.Point;

public class ChessPiece {

    // Piece types: 0 king, 1 queen, 2 bishop, 3 rook, 4 knight, 6 pawn, 7 none.
    public int type = 7;
    /**
     * Column x and row y run 0 to 7; x below zero means the piece is off the board, which
     * isOnBoard and the capture in tryMove rely on.
     */
    public Point position = new Point();
    /**
     * Single-slot snapshot written by setup and saveState and read by restoreState; each save
     * overwrites the previous one.
     */
    public Point backupPosition = new Point();
    /**
     * Set by a real move or an on-board setPosition; castling needs it false for both the king and
     * the rook.
     */
    public boolean moved = false;
    public boolean backupMoved = false;
    /**
     * Expected to be 0 or 1; getOpponentSide maps any value other than 0 to 0.
     */
    public int side;
    public ChessGame game = null;
    public int index;

    public int getSide() {
        return side;
    }

    public char getSymbol() {
        return symbolOf(type, side);
    }

    public Point getPosition() {
        return position;
    }

    public int getOpponentSide() {
        return side == 0 ? 1 : 0;
    }

    /**
     * Case-insensitive inverse of symbolOf; any other character, including '0', yields 7.
     */
    public static int getTypeFromChar(char c) {
        int type = 7;

        switch (c) {
            case 'K':
            case 'k':
                type = 0;
                break;
            case 'Q':
            case 'q':
                type = 1;
                break;
            case 'B':
            case 'b':
                type = 2;
                break;
            case 'R':
            case 'r':
                type = 3;
                break;
            case 'N':
            case 'n':
                type = 4;
                break;
            case 'P':
            case 'p':
                type = 6;
                break;
        }
        return type;
    }

    /**
     * Resets the piece for a new game and makes the backup equal to the start square, so an early
     * restoreState returns the piece there.
     */
    public void setup(ChessGame game, int x, int y, int type, int side, int index) {
        this.game = game;
        position.x = x;
        position.y = y;
        this.backupPosition.x = x;
        this.backupPosition.y = y;
        this.type = type;
        this.side = side;
        moved = false;
        this.backupMoved = false;
        this.index = index;
    }

    public boolean isOnBoard() {
        return position.x >= 0;
    }

    /**
     * With reallyMove false it only tests legality. Otherwise it saves the mover's state, moves it
     * and marks it moved, and saves the state of any piece found on dst before sending it off the
     * board, so one restoreState on each undoes the move.
     */
    public boolean tryMove(Point dst, boolean reallyMove) {
        if (!this.canMove(dst))
            return false;

        if (reallyMove) {
            ChessPiece takenPiece = this.game.pieceAtPoint(dst);
            saveState();
            position.x = dst.x;
            position.y = dst.y;
            moved = true;
            if (takenPiece != null) {
                takenPiece.saveState();
                // An x of -1 leaves the captured piece's moved flag as it was, since setPosition
                // only sets it for x >= 0.
                takenPiece.setPosition(-1, -1);
            }
        }

        return true;
    }


    /**
     * Side 1 advances by +1 in y from start row 1, and side 0 by -1 from start row 6. Straight
     * moves need an empty target, and a two-step move also needs the square passed over to be
     * empty. A diagonal move must go exactly one row forward onto an opposing piece or onto a
     * square the game reports as en passant.
     */
    public final boolean canMovePawn(Point dst) {
        // Normal move or capture.
        if (Math.abs(dst.x - position.x) > 1)
            return false;

        if (side == 1) {
            if (dst.x == position.x) {
                if (dst.y == position.y + 1) {
                    if (game.pieceAtPoint(dst) != null)
                        return false;
                } else if (dst.y == position.y + 2) {
                    if (position.y != 1)
                        return false;
                    if (game.pieceAtPoint(dst) != null)
                        return false;
                    // Example: a side 1 pawn at (3,1) moving to (3,3) checks (3,3) and then (3,2).
                    Point oneUp = new Point(dst);
                    oneUp.y--;
                    if (game.pieceAtPoint(oneUp) != null)
                        return false;
                } else {
                    return false;
                }

            } else {
                if (dst.y != position.y + 1) {
                    return false;
                }
                ChessPiece cap = game.pieceAtPoint(dst);
                if (cap != null) {
                    if (cap.side == side)
                        return false;
                } else if (!game.isEnPassantAt(dst)) {
                    return false;
                }
            }

        } else {
            if (dst.x == position.x) {
                if (dst.y == position.y - 1) {
                    if (game.pieceAtPoint(dst) != null)
                        return false;
                } else if (dst.y == position.y - 2) {
                    if (position.y != 6)
                        return false;
                    if (game.pieceAtPoint(dst) != null)
                        return false;
                    Point oneDown = new Point(dst);
                    oneDown.y++;
                    if (game.pieceAtPoint(oneDown) != null)
                        return false;
                } else {
                    return false;
                }
            } else {
                if (dst.y != position.y - 1) {
                    return false;
                }
                ChessPiece cap = game.pieceAtPoint(dst);
                if (cap != null) {
                    if (cap.side == side)
                        return false;
                } else if (!game.isEnPassantAt(dst)) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Needs the same row or column, a nonzero distance, no own piece on dst and every square
     * strictly between empty; from (0,0) to (0,3) it tests (0,1) and (0,2).
     */
    public final boolean canMoveRook(Point dst) {
        if (dst.x != position.x && dst.y != position.y)
            return false;

        if (dst.x == position.x && dst.y == position.y)
            return false;

        // Cannot capture our pieces.
        ChessPiece cap = game.pieceAtPoint(dst);
        if (cap != null) {
            if (cap.side == side)
                return false;
        }

        // Cannot pass other pieces.
        int step;
        if (dst.x == position.x) {
            int y = position.y;
            step = dst.y > y ? 1 : -1;
            // Ends because dst differs from the start only along this axis, so stepping toward it
            // always reaches dst.y.
            while (true) {
                y += step;
                if (y == dst.y)
                    break;
                if (game.pieceAt(dst.x, y) != null)
                    return false;
            }
        } else {
            int x = position.x;
            step = dst.x > x ? 1 : -1;
            while (true) {
                x += step;
                if (x == dst.x)
                    break;
                if (game.pieceAt(x, dst.y) != null)
                    return false;
            }

        }

        return true;
    }

    /**
     * Both offsets nonzero and summing to 3 leaves only 1+2 or 2+1, the L shapes; pieces in
     * between are not checked.
     */
    public final boolean canMoveKnight(Point dst) {
        if (dst.x != position.x && dst.y != position.y) {
            if (Math.abs(dst.x - position.x) + Math.abs(dst.y - position.y) == 3) {
                // Cannot capture our pieces.
                ChessPiece cap = game.pieceAtPoint(dst);
                if (cap != null) {
                    if (cap.side == side)
                        return false;
                }
                return true;
            }
        }

        return false;
    }

    public final boolean canMoveBishop(Point dst) {
        // Equal absolute offsets mean a diagonal; the next check rules out staying put, where both
        // offsets are zero.
        if (Math.abs(dst.x - position.x) != Math.abs(dst.y - position.y)) {
            return false;
        }
        if (dst.x == position.x) {
            return false;
        }

        // Cannot capture our pieces.
        ChessPiece cap = game.pieceAtPoint(dst);
        if (cap != null) {
            if (cap.side == side)
                return false;
        }

        // Cannot pass other pieces.
        int xstep = dst.x > position.x ? 1 : -1;
        int ystep = dst.y > position.y ? 1 : -1;
        int x = position.x;
        int y = position.y;
        // On a diagonal x and y reach dst together, so testing x alone ends the walk; from (2,0)
        // to (5,3) it tests (3,1) and (4,2).
        while (true) {
            x += xstep;
            y += ystep;
            if (x == dst.x)
                break;
            if (game.pieceAt(x, y) != null)
                return false;
        }

        return true;
    }

    /**
     * A nonzero move is either diagonal or straight, so at most one of the two rules can accept
     * it.
     */
    public final boolean canMoveQueen(Point dst) {
        if (canMoveBishop(dst))
            return true;
        return canMoveRook(dst);
    }

    /**
     * Allows one step in any direction, or a castle of two columns along the king's row. A
     * diagonal step reaches the final check with both offsets nonzero and summing to 2.
     */
    public final boolean canMoveKing(Point dst) {
        // Cannot capture our pieces.
        ChessPiece cap = game.pieceAtPoint(dst);
        if (cap != null && cap.side == side) {
            return false;
        }


        if (dst.x == position.x) {
            if (Math.abs(dst.y - position.y) == 1)
                return true;
            return false;
        } else if (dst.y == position.y) {
            int xdist = Math.abs(dst.x - position.x);
            if (xdist == 1)
                return true;
            if (xdist == 2) {
                // Check for castle.
                if (moved)
                    return false;
                if (cap != null)
                    return false;
                // Example: a king at x=4 castling to x=6 gives midX 5 and rook column 7, and
                // squares 5 and 6 must be empty; castling to x=2 gives midX 3 and rook column 0,
                // and squares 3, 2 and 1 must be empty.
                int midX = (position.x + dst.x) / 2;

                // King cannot be in check.
                if (game.findAttackMove(position, side) != null)
                    return false;

                // King cannot go through a checked square.
                if (game.findAttackMove(dst, side) != null) {
                    return false;
                }

                // Middle square must not be checked either. The king stands on it for the test, so
                // a pawn's diagonal capture counts as an attack.
                int fromX = position.x;
                position.x = midX;
                boolean midAttacked = game.findAttackMove(new Point(midX, dst.y), side) != null;
                // Restored before the rook column is chosen, because that choice compares dst.x
                // with position.x.
                position.x = fromX;
                if (midAttacked)
                    return false;

                int kingRookX = 7;
                if (dst.x < position.x)
                    kingRookX = 0;

                // Castle rook must be there.
                ChessPiece kingRook = game.pieceAt(kingRookX, dst.y);
                if (kingRook == null || kingRook.side != side || kingRook.type != 3 || kingRook.moved)
                    return false;

                // Space between must not be occupied.
                int x = position.x;
                int step = kingRookX == 7 ? 1 : -1;
                while (true) {
                    x += step;
                    if (x == kingRookX)
                        break;
                    if (game.pieceAt(x, dst.y) != null)
                        return false;
                }
            } else {
                return false;
            }
            return true;
        }
        int dist = Math.abs(dst.y - position.y) + Math.abs(dst.x - position.x);
        return (dist == 2);
    }

    /**
     * Type 7, or any other unlisted code, cannot move.
     */
    public final boolean canMove(Point dst) {
        if (type == 6)
            return canMovePawn(dst);
        if (type == 4)
            return canMoveKnight(dst);
        if (type == 3)
            return canMoveRook(dst);
        if (type == 2)
            return canMoveBishop(dst);
        if (type == 1)
            return canMoveQueen(dst);
        if (type == 0)
            return canMoveKing(dst);
        return false;
    }

    public ChessPiece() {
    }

    /**
     * Keeps one level only: a second call before restoreState loses the earlier state.
     */
    public void saveState() {
        backupPosition.x = position.x;
        backupPosition.y = position.y;
        backupMoved = moved;
    }

    public void restoreState() {
        position.x = backupPosition.x;
        position.y = backupPosition.y;
        moved = backupMoved;
    }

    /**
     * A negative x takes the piece off the board without marking it moved.
     */
    public void setPosition(int x, int y) {
        position.x = x;
        position.y = y;
        if (x >= 0)
            moved = true;
    }

    public void setPosition(Point pos) {
        position.x = pos.x;
        position.y = pos.y;
        if (pos.x >= 0)
            moved = true;
    }

    /**
     * Any type not listed gives '0'.
     */
    public static char symbolOf(int type, int side) {
        if (side == 0) {
            if (type == 0)
                return 'K';
            if (type == 1)
                return 'Q';
            if (type == 2)
                return 'B';
            if (type == 3)
                return 'R';
            if (type == 4)
                return 'N';
            if (type == 6)
                return 'P';
        } else {
            if (type == 0)
                return 'k';
            if (type == 1)
                return 'q';
            if (type == 2)
                return 'b';
            if (type == 3)
                return 'r';
            if (type == 4)
                return 'n';
            if (type == 6)
                return 'p';
        }

        return '0';
    }
}
