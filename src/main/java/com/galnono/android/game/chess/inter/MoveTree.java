/*
 * Holds an opening book as a tree of moves, shared through a static instance. loadMoves turns each
 * line of space-separated coordinate moves into a path and reuses nodes for common prefixes.
 * findBranch follows a played move list down that path and returns the moves stored next.
 */
package com.galnono.android.game.chess.inter;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class MoveTree {
    public ArrayList<MoveNode> roots;
    public static MoveTree instance = new MoveTree();

    public static MoveTree getInstance() {
        return instance;
    }

    /**
     * Only the first four characters of each move are read: the file letter a-h gives x 0-7 and
     * the rank digit gives y = 8 - rank, so "e2e4" becomes (4,6) to (4,4). A matching child is
     * reused, otherwise a new node is appended, and the descent continues into its children.
     */
    public void loadMoves(List<String> allMoves) {
        for (int i = 0; i < allMoves.size(); i++) {
            String[] moves = allMoves.get(i).split(" ");
            ArrayList<MoveNode> curRoots = roots;
            for (int j = 0; j < moves.length; j++) {
                String strMove = moves[j];
                int fromX = strMove.charAt(0) - 'a';
                int fromY = 8 - (strMove.charAt(1) - '0');
                int toX = strMove.charAt(2) - 'a';
                int toY = 8 - (strMove.charAt(3) - '0');
                int k = 0;
                MoveNode move = null;
                for (k = 0; k < curRoots.size(); k++) {
                    move = curRoots.get(k);
                    if (move.from.x == fromX && move.from.y == fromY && move.to.x == toX && move.to.y == toY)
                        break;
                    move = null;
                }

                if (move == null) {
                    move = new MoveNode();
                    move.from.set(fromX, fromY);
                    move.to.set(toX, toY);
                    curRoots.add(move);
                }

                curRoots = move.children;
            }
        }
    }

    public boolean hasMoves() {
        return roots.size() > 0;
    }

    public MoveTree() {
        roots = new ArrayList<>();
    }

    /**
     * Returns the live child list after the last move, the roots for a null or empty list, or null
     * as soon as a move has no matching node.
     */
    public ArrayList<MoveNode> findBranch(List<ChessGame.Move> moves) {
        ArrayList<MoveNode> curRoots = roots;
        for (int i = 0; moves!= null && i < moves.size(); i++) {
            MoveNode curNode = null;
            ChessGame.Move move = moves.get(i);
            for (int j = 0; j < curRoots.size(); j++) {
                curNode = curRoots.get(j);
                if (curNode.from.equals(move.fromPos) && curNode.to.equals(move.toPos))
                    break;
                curNode = null;
            }

            if (curNode == null) {
                return null;
            }

            curRoots = curNode.children;
        }

        return curRoots;
    }


    public static class MoveNode {
        public Point from = new Point();
        public Point to = new Point();
        public ArrayList<MoveNode> children = new ArrayList<>();
    }
}
