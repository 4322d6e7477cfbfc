/*
 * Checks the move rules by setting positions with position(), reading legal targets through can()
 * and playing moves through the tap listener. Results are compared with the FEN from fen(), which
 * holds the placement, the side to move and the castling rights; toFen with true also adds the en
 * passant square and the counters. Across the mate, stalemate, repetition and fifty-move cases,
 * gameResult reads 1 for a white win, 2 for a black win and 3 for a draw.
 */
package com.galnono.android.game.chess.inter;

import android.app.Dialog;

import app.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

/** The chess rules of ChessGame and ChessPiece, played through the board's tap path of a running ChessActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChessRulesTest extends ChessTestBase {
    @Test
    public void castling() {
        // Kings and rooks on their home squares; the FEN after the first move shows black still
        // holds kq, so this setup gives both sides full rights.
        position("r3k2r/8/8/8/8/8/8/R3K2R w");
        assertTrue(can("e1", "g1") && can("e1", "c1"));
        play("e1g1");
        // Castling short moves the h1 rook to f1 and removes both of white's rights.
        assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq", fen());
        play("e8c8");
        // Black's long castle puts the a8 rook on d8; with no rights left on either side the field
        // is '-'.
        assertEquals("2kr3r/8/8/8/8/8/8/R4RK1 w -", fen());
        g.undoMoves(1);
        // Undo also restores black's kq rights, not only the placement.
        assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq", fen());
        assertTrue(can("e8", "c8"));

        // Not out of, through or into check; b1 may be attacked, but not occupied.
        String[][] cases = {{"k3r3", "--"}, {"k4r2", "-c"}, {"k5r1", "-c"}, {"k2r4", "g-"}, {"kr6", "gc"}};
        // Each case is a black eighth rank and the expected result, g for short and c for long. A
        // rook on e8 gives check, so neither is allowed. A rook on f8 or g8 hits a square of the
        // short castle. A rook on d8 hits the long one. A rook on b8 hits only b1, which the king
        // never crosses, so both are allowed.
        for (String[] c : cases) {
            position(c[0] + "/8/8/8/8/8/8/R3K2R w");
            // c[0] is the failure message, so a failing case names its rank.
            assertEquals(c[0], c[1], (can("e1", "g1") ? "g" : "-") + (can("e1", "c1") ? "c" : "-"));
        }
        // A pawn attacks the squares the king passes over (d1, f1), though it could not move there.
        position("k7/8/8/8/8/8/4p3/R3K2R w");
        assertEquals("--", (can("e1", "g1") ? "g" : "-") + (can("e1", "c1") ? "c" : "-"));
        // A knight on b1 blocks the long castle even though the king never crosses b1.
        position("k7/8/8/8/8/8/8/RN2K2R w");
        assertFalse(can("e1", "c1"));

        // A king that has moved, or a rook that has moved, loses the right even back home.
        position("r3k2r/8/8/8/8/8/8/R3K2R w");
        // King out and back, black rook out and back: four plies restore the placement, and only
        // black's short right is left.
        play("e1f1", "a8a7", "f1e1", "a7a8");
        assertEquals("r3k2r/8/8/8/8/8/8/R3K2R w k", fen());
        assertFalse(can("e1", "g1") || can("e1", "c1") || can("e8", "c8"));
        assertTrue(can("e8", "g8"));
    }

    @Test
    public void enPassant() {
        position("4k3/3p4/8/4P3/8/8/8/4K3 b");
        // Black's double step from d7 next to the e5 pawn sets d6 as the en passant square.
        play("d7d5");
        // With true the FEN also ends in the en passant square, a halfmove clock of 0 after the
        // pawn move, and move number 2.
        assertTrue(g.toFen(0, true).endsWith(" d6 0 2"));
        assertTrue(can("e5", "d6"));
        play("e5d6");
        // The capture removes the d5 pawn, although the white pawn lands on d6.
        assertEquals("4k3/8/3P4/8/8/8/8/4K3 b -", fen());
        g.undoMoves(1);
        // Undo brings back the en passant square d6 together with the placement.
        assertEquals("position fen 4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 2", g.toFen(0, true));
        // Only on the very next move.
        play("e1e2", "e8e7");
        // After one move by each side the en passant chance has lapsed.
        assertFalse(can("e5", "d6"));

        // The same for black: d4 takes e3 and removes the e4 pawn.
        position("4k3/8/8/8/3p4/8/4P3/4K3 w");
        play("e2e4", "d4e3");
        assertEquals("4k3/8/8/8/8/4p3/8/4K3 w -", fen());
    }

    @Test
    public void promotion() {
        position("k7/4P3/8/8/8/8/8/4K3 w");
        // Taps directly rather than through play(), which would wait for history while the
        // promotion waits for a choice in a dialog.
        g.tapListener.onPointSelected(sq("e7"));
        g.tapListener.onPointSelected(sq("e8"));
        idle(1000);
        // Clicks that view in whichever showing dialog holds it; the FEN then shows a knight on
        // e8.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.chessint_promote_ma) != null)
                d.findViewById(R.id.chessint_promote_ma).performClick();
        idle(300);
        assertEquals("k3N3/8/8/8/8/8/8/4K3 b -", fen());
        // The engine position string spells the promotion with the piece letter n.
        assertTrue(g.toUcciPosition().endsWith(" moves e7e8n"));
        g.undoMoves(1);
        assertEquals("k7/4P3/8/8/8/8/8/4K3 w -", fen());
    }

    @Test
    public void checkAndLegalMoves() {
        // A pinned knight has no move; the king keeps off the rook's file.
        position("k3r3/8/8/8/8/8/4N3/4K3 w");
        // The e2 knight shields the king from the e8 rook, so every knight move is illegal.
        assertTrue(g.legalTargetsOf(g.pieceAtPoint(sq("e2"))).isEmpty());
        // d1, d2, f1 and f2; e2 is taken by the king's own knight.
        assertEquals(4, g.legalTargetsOf(g.pieceAtPoint(sq("e1"))).size());
        // In check, only the block is left to the rook.
        position("k3r3/8/8/8/R7/8/8/4K3 w");
        assertTrue(g.isInCheck(0));
        // The only way out of the check for the a4 rook is to block on e4.
        assertEquals(java.util.Collections.singletonList(sq("e4")), g.legalTargetsOf(g.pieceAtPoint(sq("a4"))));
        assertFalse(can("e1", "e2"));
        // A pawn attacks diagonally, not ahead.
        position("k7/8/8/8/8/3p4/8/4K3 w");
        // The black pawn on d3 attacks e2 and c2, not d2 straight ahead of it.
        assertFalse(can("e1", "e2"));
        assertTrue(can("e1", "d2"));
    }

    @Test
    public void mateAndStalemate() {
        position(START);
        // Two weak white pawn moves let the black queen mate on h4.
        play("f2f3", "e7e5", "g2g4", "d8h4");
        assertEquals(2, g.gameResult);
        assertTrue(g.gameFinished);

        // A back-rank mate: the black king is shut in by its own pawns.
        position("6k1/5ppp/8/8/8/8/8/R3K3 w");
        play("a1a8");
        assertEquals(1, g.gameResult);

        // The bishop can take the checking rook: no mate.
        position("6k1/5ppp/2b5/8/8/8/8/R3K3 w");
        play("a1a8");
        assertFalse(g.gameFinished);
        idle(1000); // the check pulses, and taps wait for it

        // Queen g6 takes g7, g8 and h7 from the h8 king without giving check: stalemate, result 3.
        position("7k/8/8/6Q1/8/8/8/K7 w");
        play("g5g6");
        assertEquals(3, g.gameResult);
    }

    @Test
    public void threefoldRepetition() {
        position(START);
        play("g1f3", "g8f6", "f3g1", "f6g8", "g1f3", "g8f6", "f3g1");
        assertFalse(g.gameFinished);
        // The eighth ply brings back the start position with white to move for the third time.
        play("f6g8");
        assertEquals(3, g.gameResult);
    }

    @Test
    public void fiftyMoveRule() {
        position("7k/8/8/8/8/8/8/R3K3 w");
        play("a1a2", "h8g8");
        // Two quiet plies make the counter 2.
        assertEquals(2, g.noEatCount);
        assertFalse(g.gameFinished);
        // The hundredth quiet half-move ends a game against the computer in a draw.
        g.againstComputer = true;
        g.noEatCount = 99;
        play("a2a3");
        assertEquals(3, g.gameResult);
    }

    @Test
    public void aMoveTappedWhileTheCheckPulsesIsIgnoredAndTheComputerAnswersOnce() throws InterruptedException {
        position(START);
        // After these, once the computer plays black, the queen moving to b4 can be taken by the
        // f8 bishop with check.
        play("d2d4", "e7e6", "d1d2", "a7a6");
        g.againstComputer = true;
        play("d2b4"); // the computer takes the queen with check: Bxb4+
        // Six plies: the queen move and the computer's capture.
        awaitPlies(6);
        g.tapListener.onPointSelected(sq("c2")); // at once, while the check pulses
        g.tapListener.onPointSelected(sq("c3"));
        idle(1000);
        assertEquals(6, g.history.size());
        play("c2c3");
        awaitPlies(8);
        // Real time for the engine thread plus looper time, so a second, unwanted reply would have
        // time to appear.
        Thread.sleep(1500);
        idle(1000);
        assertEquals(8, g.history.size());
        // c3 blocks the bishop's check, so the white king stands safe.
        assertTrue(g.isPlayerTurn() && !g.busy && !g.gameFinished && g.isKingSafe(0));
    }

    /** Lets the engine's thread and the looper run until n plies are played. */
    private void awaitPlies(int n) throws InterruptedException {
        // Up to 500 rounds of a real 20 ms sleep and 20 ms of looper time.
        for (int i = 0; i < 500 && g.history.size() < n; i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertEquals(n, g.history.size());
    }
}
