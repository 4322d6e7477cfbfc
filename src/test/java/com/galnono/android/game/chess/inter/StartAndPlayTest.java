/*
 * Robolectric tests that drive the chess activity through the BoardDriver helpers, then read the
 * current game's fields and the screen's text views. They cover the first start with its dialogs
 * and counters, new games against the computer at each level and for two players, and selecting
 * and moving pieces, including the special moves. They also check that the computer replies first
 * from the opening tree and then from the engine. Each test calls start or ready before any other
 * helper.
 */
package com.galnono.android.game.chess.inter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import app.chess.GamePrefs;
import app.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ui.AgreementDialog;
import ui.HeartDialog;
import ui.RewardListDialog;

import static org.junit.Assert.*;

/** Jobs 1-4 of issue 6: the start, new games against the computer and for two players, and playing. */
@RunWith(RobolectricTestRunner.class)
public class StartAndPlayTest extends BoardDriver {

    @Test
    public void startShowsMainScreenLevelDialogAgreementAndDailyReward() {
        start();
        for (int id : new int[]{R.id.board, R.id.menu_new, R.id.menu_end, R.id.menu_setting, R.id.game_undo, R.id.game_hint, R.id.v_heart, R.id.v_diamond})
            assertTrue(a.findViewById(id).isShown());
        assertEquals("5", a.heartCountText.getText().toString());
        assertEquals("10", a.diamondCountText.getText().toString());
        a.smallBoard.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))); // no game on it yet
        // The level dialog and the agreement dialog are both up after start, and the daily reward
        // is handled before the agreement is answered.
        assertNotNull(find("Easy"));
        assertTrue(shown(AgreementDialog.class));
        click("OK"); // today's login reward: one diamond on day 1
        // One diamond on day 1 gives 10 + 1 = 11.
        assertEquals("11", a.diamondCountText.getText().toString());
        click("Decline");
        // Declining closes the activity and leaves the policy flag false, which is why the next
        // start asks again.
        assertTrue(a.isFinishing());
        assertFalse(GamePrefs.getInstance().isPolicyDlgShown());

        start(); // declined before: asked again; the reward is not given twice on one day
        assertFalse(shown(RewardListDialog.class));
        click("Accept");
        assertTrue(GamePrefs.getInstance().isPolicyDlgShown());
        assertFalse(a.isFinishing());
        // With the flag now true, a third start skips the agreement.
        start();
        assertFalse(shown(AgreementDialog.class));
    }

    @Test
    public void newGameAgainstComputerAtEachLevelTakesAHeartAndFollowsPlayAs() {
        ready();
        playAs("White");
        String[] levels = {"Easy", "Normal", "Hard", "Expert"};
        // Level l picks levels[l - 1] and must set showLevel to l. Each game takes one heart, so
        // after level l the count is 5 - l, from 4 after Easy down to 1 after Expert.
        for (int l = 1; l <= 4; l++) {
            if (l > 1) click(R.id.menu_new); // no move made yet: the level dialog opens at once
            click(levels[l - 1]);
            ChessGame g = a.currentGame;
            assertTrue(g.running && g.againstComputer);
            assertEquals(l, g.showLevel);
            // Playing as White gives myColor 0.
            assertEquals(0, g.myColor);
            assertEquals(levels[l - 1], a.levelText.getText().toString());
            assertEquals(String.valueOf(5 - l), a.heartCountText.getText().toString());
        }
        // A second of idle time would let a computer move reach history if the computer moved
        // first.
        idle(1000);
        assertEquals(0, a.currentGame.history.size()); // white: the computer waits for the player

        playAs("Black");
        click(R.id.menu_new);
        click("Expert");
        // The fifth game takes the last heart, so the count goes from 1 to 0.
        assertEquals("0", a.heartCountText.getText().toString());
        assertEquals(1, a.currentGame.myColor);
        // Playing as Black, the computer opens. The wait ends once its move is in history and the
        // game is no longer busy.
        await(() -> a.currentGame.history.size() == 1 && !a.currentGame.busy);
        assertEquals("e2e4", moveText(0)); // the book's first line, as the expert level plays it
        // Squares map to (file index, 8 - rank), so e4 is (4, 4), and the piece there must be on
        // side 0.
        assertEquals(0, a.currentGame.pieceAt(4, 4).getSide());
        assertTrue(a.currentGame.isPlayerTurn());

        click(R.id.menu_new); // out of hearts: the next game waits at the heart dialog
        click("OK");
        await(() -> find("New game") != null);
        click("New game");
        click("Easy");
        // With no hearts, the Easy choice opens the heart dialog instead of a game: nothing runs,
        // and showLevel keeps 4 from the Expert game.
        assertTrue(shown(HeartDialog.class));
        assertFalse(a.currentGame.running);
        assertEquals(4, a.currentGame.showLevel);
    }

    @Test
    public void twoPlayerGameLetsBothSidesMoveOnOneDevice() {
        ready();
        click("Two players - Offline");
        ChessGame g = a.currentGame;
        assertTrue(g.running);
        assertFalse(g.againstComputer);
        // showLevel 100 goes with the two-player game, which also costs one heart, so the count
        // goes from 5 to 4.
        assertEquals(100, g.showLevel);
        assertEquals("Two players", a.levelText.getText().toString());
        assertEquals("4", a.heartCountText.getText().toString());
        play("e2e4", "e7e5", "g1f3");
        idle(1000);
        assertEquals(3, g.history.size()); // no computer reply
        // Three moves leave turn 1 to move, and the hint button stays disabled in this mode.
        assertEquals(1, g.turn);
        assertFalse(a.hintButton.isEnabled());
    }

    @Test
    public void playingSelectsShowsTargetsMovesWithAnimationAndKnowsTheSpecialMoves() {
        ready();
        click("Two players - Offline");
        ChessGame g = a.currentGame;
        tap("e7"); // black's piece on white's turn
        // Nothing is selected, so only the mover's own pieces can be picked.
        assertNull(g.selectedPos);
        tap("e2");
        // e2 maps to (4, 6), with x the file index and y = 8 - rank, so the two pawn targets are
        // e3 (4, 5) and e4 (4, 4).
        assertEquals(new Point(4, 6), g.selectedPos);
        assertEquals(2, g.legalTargets.size());
        assertTrue(g.legalTargets.contains(new Point(4, 5)) && g.legalTargets.contains(new Point(4, 4)));
        tap("e5"); // not a target
        idle(500);
        assertTrue(g.history.isEmpty());
        tap("e4");
        // Checked only 10 ms after the tap, while the glide is still under way and before the move
        // is recorded.
        idle(10);
        assertTrue(a.board.animating); // the piece glides over the board first
        await(() -> g.history.size() == 1 && !g.busy);
        assertFalse(a.board.animating);
        // The piece now on e4 is the one moved from e2.
        assertEquals(6, g.pieceAt(4, 4).type);
        play("d7d5", "e4d5");   // capture
        // The test expects pieces[11] to be off the board after e4d5, marked by x = -1.
        assertEquals(-1, g.pieces[11].getPosition().x);
        play("c7c5", "d5c6");   // en passant
        // c5 maps to (2, 3). En passant must empty it even though the capturing pawn lands on c6.
        assertNull(g.pieceAt(2, 3));
        play("g8f6", "g1f3", "e7e6", "f1c4", "f8d6", "e1g1"); // castling
        // e1g1 moves the king to g1 (6, 7), and the piece moved to f1 (5, 7) must come with it.
        assertEquals(3, g.pieceAt(5, 7).type);
        assertEquals(0, g.pieceAt(6, 7).type);
        play("e8g8", "c6b7", "d8e7");
        tap("b7");
        // b7 to a8 captures on the last rank, so a promotion choice opens first. The 14 moves
        // already played stay 14 until it is answered.
        tap("a8");
        idle(1500);
        assertEquals(14, g.history.size()); // the move waits for the choice
        // The promotion dialog is the latest dialog, and its knight button finishes the move.
        View knight = ShadowDialog.getLatestDialog().findViewById(R.id.chessint_promote_ma);
        knight.performClick();
        await(() -> g.history.size() == 15 && !g.busy);
        // a8 maps to (0, 0), where the promoted piece must now stand with type 4 on side 0.
        assertEquals(4, g.pieceAt(0, 0).type);
        assertEquals(0, g.pieceAt(0, 0).getSide());
    }

    @Test
    public void computerAnswersFromTheBookThenFromTheEngine() {
        ready();
        playAs("White");
        click("Easy");
        ChessGame g = a.currentGame;
        play("e2e4");
        awaitReply(2);
        assertNotNull(MoveTree.getInstance().findBranch(g.history)); // 1. e4 and its answer are a book line
        play("a2a3"); // out of the book
        awaitReply(4);
        assertNull(MoveTree.getInstance().findBranch(g.history));
        // Index 3 is the fourth move, the computer's reply to a2a3. Its piece must be side 1's,
        // stand on its target square and have left its source.
        ChessGame.Move m = g.history.get(3);
        assertEquals(1, g.pieces[m.fromIndex].getSide());
        assertSame(g.pieces[m.fromIndex], g.pieceAtPoint(m.toPos));
        assertNull(g.pieceAtPoint(m.fromPos));
        assertFalse(ShadowToast.showedToast("引擎和UI的盘面不一样")); // the engine's position is the board's
    }
}
