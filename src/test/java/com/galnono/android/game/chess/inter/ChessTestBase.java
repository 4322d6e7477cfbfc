/*
 * Each test starts a fresh ChessActivity and keeps its current game in g. position() starts a new
 * game, then rebuilds the pieces array from a FEN placement, with black in slots 0-15 and white in
 * 16-31. Moves go through g.tapListener as two square taps, while the looper advances until
 * history grows. Nothing here draws the screen.
 */
package com.galnono.android.game.chess.inter;

import android.graphics.Point;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts App and ChessActivity and plays moves on its game through the board's tap path. */
public abstract class ChessTestBase {
    /**
     * Only the placement and the side to move; position() treats this exact string as keeping the
     * game's own start layout.
     */
    static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w";
    ChessActivity a;
    ChessGame g;

    @Before
    public void start() {
        a = Robolectric.buildActivity(ChessActivity.class).setup().get();
        // 300 ms of looper time for start-up work before the game is read.
        idle(300);
        g = a.currentGame;
    }

    /**
     * Advances looper time only; no frame is drawn.
     */
    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Point sq(String s) {
        return new Point(s.charAt(0) - 'a', '8' - s.charAt(1));
    }

    /** A new two-player game with the given placement and side to move ("... w" or "... b"). */
    void position(String fen) {
        g.startNewGame(100, false);
        if (fen.equals(START)) return; // the app's own start layout, which saved games refer to
        // Every piece is first moved off the board to (-1, -1) with type 7, so slots the FEN does
        // not fill stay off the board.
        for (ChessPiece p : g.pieces) p.setup(g, -1, -1, 7, p.side, p.index);
        String[] rows = fen.split(" ")[0].split("/");
        // Slots are filled in FEN order, from a8 across to h1.
        int black = 0, white = 16;
        for (int y = 0; y < 8; y++) {
            int x = 0;
            for (char c : rows[y].toCharArray()) {
                // A digit skips that many empty squares.
                if (Character.isDigit(c)) { x += c - '0'; continue; }
                int i = Character.isUpperCase(c) ? white++ : black++;
                // Side 1 for slots below 16 (black) and 0 for white; y = 0 is rank 8, matching
                // sq().
                g.pieces[i].setup(g, x++, y, ChessPiece.getTypeFromChar(c), i < 16 ? 1 : 0, i);
            }
        }
        // Only the last character decides: "b" gives turn 1 and anything else gives white.
        g.turn = fen.endsWith("b") ? 1 : 0;
    }

    /** Taps the two squares of each move as a user does, and lets the move animation run. */
    void play(String... moves) {
        for (String m : moves) {
            int n = g.history.size();
            g.tapListener.onPointSelected(sq(m.substring(0, 2)));
            g.tapListener.onPointSelected(sq(m.substring(2, 4)));
            // Up to 40 steps of 100 ms, 4 s of looper time, for the move to land.
            for (int i = 0; i < 40 && g.history.size() == n; i++) idle(100);
            assertEquals("move " + m, n + 1, g.history.size());
            // Another 100 ms so the move animation can finish before the next taps.
            idle(100);
        }
    }

    boolean can(String from, String to) {
        return g.legalTargetsOf(g.pieceAtPoint(sq(from))).contains(sq(to));
    }

    String fen() {
        // Strips the "position fen " prefix; false leaves out the en passant and counter fields.
        return g.toFen(g.turn, false).substring("position fen ".length());
    }
}
