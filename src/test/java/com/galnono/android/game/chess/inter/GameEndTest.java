/*
 * Drives the whole app as a user does through BoardDriver: menu buttons, dialog texts and board
 * taps. Each test begins with ready(), then either picks the two-player mode or a side and a level
 * for a game against the computer. The computer's replies are awaited on history length, the turn
 * and the busy flag. Outcomes are read from gameResult, from the counts saved in GamePrefs and
 * from the texts of the newest dialog.
 */
package com.galnono.android.game.chess.inter;

import android.app.Dialog;
import android.widget.TextView;

import app.chess.GamePrefs;
import app.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

/** Jobs 5-9 of issue 6: the end of a game, hint, undo, the end button and the new-game button. */
@RunWith(RobolectricTestRunner.class)
public class GameEndTest extends BoardDriver {

    @Test
    public void mateAndRepetitionEndTheGameWithAnimationThenTheGameOverDialog() {
        ready();
        click("Two players - Offline");
        ChessGame g = a.currentGame;
        play("e2e4", "e7e5", "f1c4", "b8c6", "d1h5", "g8f6", "h5f7"); // white mates
        assertTrue(g.gameFinished);
        assertEquals(1, g.gameResult);
        assertEquals("12", a.diamondCountText.getText().toString()); // 10, the login day, the win
        await(() -> a.animationLayer.getChildCount() > 0); // the end animation comes first
        // Right after the mate only the end animation shows; the result dialog follows once the
        // animation layer is empty.
        assertNull(find("White wins"));
        await(() -> find("White wins") != null);
        assertEquals(0, a.animationLayer.getChildCount());
        // The result dialog's level field names the two-player mode.
        assertEquals("Two players", text(R.id.level_value));
        // The time shown is the game's used time, formatted by the activity.
        assertEquals(a.formatTime(g.usedTime), text(R.id.time_value));

        click("New game");
        click("Two players - Offline");
        play("f2f3", "e7e5", "g2g4", "d8h4"); // black mates
        assertEquals(2, g.gameResult);
        await(() -> find("Black wins") != null);
        // Unchanged: this win brought no diamond.
        assertEquals("12", a.diamondCountText.getText().toString());

        click("New game");
        click("Two players - Offline");
        play("g1f3", "g8f6", "f3g1", "f6g8", "g1f3", "g8f6", "f3g1");
        assertFalse(g.gameFinished);
        play("f6g8"); // the start position a third time
        assertEquals(3, g.gameResult);
        await(() -> find("Draw") != null);
    }

    @Test
    public void theComputerMatesThePlayerAndTheStatisticsCountIt() {
        ready();
        playAs("White");
        click("Expert");
        ChessGame g = a.currentGame;
        String[] weak = {"f2f3", "g2g4", "a2a3", "a3a4", "b2b3", "b3b4", "h2h3"};
        // Player moves until the game ends, at most 14, each followed by the computer's reply.
        for (int i = 0; !g.gameFinished; i++) {
            assertTrue("not mated", i < 14);
            int n = g.history.size();
            // Weak pawn moves, the last one repeated; playOrAny plays any legal move when the
            // listed one is not possible.
            playOrAny(weak[Math.min(i, weak.length - 1)]);
            // Either the game has ended, or two more plies stand and it is the player's turn
            // again.
            await(() -> g.gameFinished || g.history.size() == n + 2 && g.isPlayerTurn() && !g.busy);
        }
        assertEquals(2, g.gameResult);
        assertEquals(1, GamePrefs.getInstance().getLoseTimes(4));
        await(() -> find("You lost. Try again!") != null);
        assertEquals("Expert", text(R.id.level_value));
    }

    @Test
    public void hintShowsTheEnginesMoveOnTheBoard() {
        ready();
        playAs("White");
        click("Easy");
        ChessGame g = a.currentGame;
        play("a2a3"); // out of the book, so the hint asks the engine
        awaitReply(2);
        Set<String> legal = new HashSet<>();
        // White's pieces, slots 16-31; their legal moves are collected first so the hint can be
        // checked against them.
        for (int k = 16; k < 32; k++)
            if (g.pieces[k].isOnBoard())
                for (android.graphics.Point t : g.legalTargetsOf(g.pieces[k]))
                    legal.add(g.toSquareName(g.pieces[k].getPosition()) + g.toSquareName(t));
        a.hintButton.performClick();
        // Stays disabled until the hint has been computed and shown.
        assertFalse(a.hintButton.isEnabled());
        await(() -> a.board.movingPiece != null); // the piece glides to the engine's square
        // moveFrom and moveTo hold the squares of the gliding piece.
        String hint = g.toSquareName(g.moveFrom) + g.toSquareName(g.moveTo);
        assertTrue(hint, legal.contains(hint));
        assertEquals(0, a.board.movingPiece.getSide());
        await(() -> !g.busy && a.hintButton.isEnabled());
        assertEquals(2, g.history.size()); // shown, not played: the player is still to move
        assertTrue(g.isPlayerTurn());
    }

    @Test
    public void undoTakesBackTwoPliesAgainstTheComputerAndOneInATwoPlayerGame() {
        ready();
        playAs("White");
        click("Easy");
        ChessGame g = a.currentGame;
        play("e2e4");
        awaitReply(2);
        click(R.id.game_undo);
        // Against the computer one undo takes back the reply and the player's move, back to the
        // start position.
        await(() -> g.history.isEmpty() && !g.busy);
        assertTrue(g.isPlayerTurn());
        assertTrue(g.toFen(0, false).contains("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR"));
        play("d2d4");
        click(R.id.game_undo); // while the computer still thinks: undone once it has answered
        await(() -> g.history.isEmpty() && !g.busy);
        idle(1000);
        // One more second shows that no late reply comes back after the undo.
        assertTrue(g.history.isEmpty());

        click(R.id.menu_new); // nothing on the board: the level dialog opens at once
        click("Two players - Offline");
        play("e2e4", "e7e5");
        click(R.id.game_undo);
        await(() -> g.history.size() == 1 && !g.busy);
        // One ply undone in a two-player game: black is to move again.
        assertEquals(1, g.turn);
        // Square (4, 1), e7, holds the moved pawn again.
        assertEquals(6, g.pieceAt(4, 1).type);
        a.gameListener.onAdClosed(0, 20006); // an undo ad closing later leaves nothing pending to take back
        idle(1000);
        assertEquals(1, g.history.size());
    }

    @Test
    public void endButtonAfterTenMovesResignsOrOffersADrawTheComputerJudges() {
        ready();
        playAs("White");
        click("Easy");
        ChessGame g = a.currentGame;
        String[] plan = {"e2e4", "g1f3", "f1c4", "b1c3", "d2d3", "c1e3"};
        // Five player moves and five replies, with the end button disabled throughout.
        for (int i = 0; i < 5; i++) {
            assertFalse(a.endButton.isEnabled());
            playOrAny(plan[i]);
            awaitReply(2 * i + 2);
        }
        // Enabled once ten plies stand.
        assertTrue(a.endButton.isEnabled());
        click(R.id.menu_end);
        click("Draw"); // ten plies are too few for the computer
        assertTrue(ShadowToast.showedToast("The computer declines the draw"));
        assertTrue(g.running && !g.gameFinished);
        playOrAny(plan[5]);
        // Twelve plies now; the same draw offer is accepted and counted.
        awaitReply(12);
        click(R.id.menu_end);
        click("Draw");
        assertEquals(3, g.gameResult);
        await(() -> find("Draw") != null);
        assertEquals("Easy", text(R.id.level_value));
        assertEquals(1, GamePrefs.getInstance().getDrawTimes(1));

        click("New game");
        click("Two players - Offline");
        // Ten plies, enough for the end button in the two-player game as well.
        play("e2e4", "e7e5", "g1f3", "b8c6", "f1c4", "f8c5", "d2d3", "d7d6", "c2c3", "g8f6");
        click(R.id.menu_end);
        click("Resign"); // white is to move and gives up
        assertEquals(2, g.gameResult);
        await(() -> find("Black wins") != null);
    }

    @Test
    public void newGameButtonDuringAGameAsksFirst() {
        ready();
        click("Two players - Offline");
        ChessGame g = a.currentGame;
        play("e2e4");
        // With a move on the board, New game asks for confirmation before the level dialog.
        click(R.id.menu_new);
        assertNotNull(find("End the current game?"));
        assertNull(find("Easy"));
        // Cancel leaves the game running and its history untouched.
        click("Cancel");
        assertTrue(g.running && !g.gameFinished);
        assertEquals(1, g.history.size());
        click(R.id.menu_new);
        // OK ends the game, and the game-over dialog then offers New game.
        click("OK");
        assertTrue(g.gameFinished);
        await(() -> find("New game") != null);
        click("New game");
        assertNotNull(find("Easy"));
    }

    private String text(int id) {
        // The newest dialog, whether or not it is still showing.
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
