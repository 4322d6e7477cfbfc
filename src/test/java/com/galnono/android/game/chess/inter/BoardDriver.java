/*
 * Runs ChessActivity under Robolectric and acts on it only through views, dialog texts and board
 * touches. Time advances in 50 ms looper steps, and each step is followed by a full draw of the
 * decor view onto one off-screen canvas. Subclasses call start or ready first, because that sets
 * the field a, which every other helper dereferences. Dialog lookups scan ShadowDialog's list from
 * the newest. A move is played by tapping its source and target squares, then waiting until
 * history grows and the game is no longer busy.
 */
package com.galnono.android.game.chess.inter;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as its user does: starts it, lets time pass on a drawn screen, clicks texts and views, taps squares. */
abstract class BoardDriver {
    /**
     * The running activity; null until start() runs.
     */
    ChessActivity a;
    /**
     * Reused for every frame; created on the first frame at the decor view's size and cleared by
     * start() so each activity gets a fresh one.
     */
    private Canvas screen;

    /** The app started as Android starts it (App, then ChessActivity). */
    void start() {
        // Forgets dialogs from an earlier start, so find and shown see only this activity's
        // dialogs.
        ShadowDialog.reset();
        a = Robolectric.buildActivity(ChessActivity.class).setup().get();
        screen = null;
        // 1.5 s so the start-up dialogs are up before the caller looks for their texts.
        idle(1500);
    }

    /** A first start with the login reward taken and the agreement accepted. */
    void ready() {
        start();
        click("OK");
        click("Accept");
    }

    /** Settings, "Play as", then the side. */
    void playAs(String side) {
        click(app.chess.R.id.menu_setting);
        Dialog settings = ShadowDialog.getLatestDialog();
        // Clicks the first of the three side names found in a showing dialog, then the requested
        // one; click fails the test if that second text is not on screen.
        for (String s : new String[]{"White", "Black", "Random"}) if (find(s) != null) { click(s); break; }
        click(side);
        // Closes the settings dialog taken before the clicks, not whatever dialog is newest now.
        settings.onBackPressed();
        idle(300);
    }

    /** Lets ms pass; the screen is drawn on every frame, as a display does (view animations run in draw). */
    void idle(long ms) {
        // Rounds up to whole frames: idle(120) runs three frames, 150 ms.
        for (long t = 0; t < ms; t += 50) frame();
    }

    private void frame() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        View d = a.getWindow().getDecorView();
        // Created on the first frame after start, when the decor view already has its laid-out
        // size.
        if (screen == null) screen = new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888));
        d.draw(screen);
    }

    /** Runs the app (and lets the engine threads work) until c holds, at most 30 s. */
    void await(BooleanSupplier c) {
        // Up to 1000 rounds, each a real 20 ms sleep for the engine threads plus one 50 ms frame;
        // a condition already true runs no frame at all.
        for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) {
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
            frame();
        }
        // Checked again after the loop, so a condition met in the last frame still passes.
        assertTrue("timed out", c.getAsBoolean());
    }

    boolean shown(Class<?> type) {
        // True only while a dialog of that type is showing; one shown and dismissed earlier does
        // not count.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) return true;
        return false;
    }

    /** The view showing text in the topmost dialog that has it. */
    View find(String text) {
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        // Newest first, so a text found in several dialogs resolves to the top one; dismissed
        // dialogs are skipped.
        for (int i = ds.size() - 1; i >= 0; i--) {
            View v = ds.get(i).isShowing() ? find(ds.get(i).getWindow().getDecorView(), text) : null;
            if (v != null) return v;
        }
        return null;
    }

    private static View find(View v, String text) {
        // Depth-first. A match must be shown with all its ancestors and must equal the whole text;
        // contentEquals also compares styled text.
        if (v instanceof TextView t && v.isShown() && text.contentEquals(t.getText())) return v;
        // The pattern test in the loop condition makes the loop run zero times for a view that is
        // not a group.
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) {
            View f = find(g.getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    void click(String text) {
        View v = find(text);
        assertNotNull("no " + text + " on screen", v);
        // Calls the click handling directly, without touch events; the 500 ms idle lets any dialog
        // it opens appear.
        v.performClick();
        idle(500);
    }

    void click(int viewId) {
        a.findViewById(viewId).performClick();
        idle(500);
    }

    /** A finger on square sq ("e2") of the board, wherever the board shows it. */
    void tap(String sq) {
        tap(square(sq));
    }

    static Point square(String sq) {
        // The file letter gives the column and the rank gives the row counted from the top: e2 is
        // (4, 6) and a8 is (0, 0).
        return new Point(sq.charAt(0) - 'a', '8' - sq.charAt(1));
    }

    void tap(Point p) {
        ChessBoard b = a.board;
        // The centre of the square's cell, in the pixels the board itself maps the square to.
        float x = b.pixelX(p) + b.cellSize / 2, y = b.pixelY(p) + b.cellSize / 2;
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        // Only ACTION_DOWN is sent; play and playAnyMove rely on that alone to select a piece and
        // to move it.
        b.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Plays each move ("e2e4") with two taps and waits until it stands on the board. */
    void play(String... moves) {
        for (String m : moves) {
            // History length before the taps; the move stands once history has grown and the game
            // is no longer busy.
            int n = a.currentGame.history.size();
            tap(m.substring(0, 2));
            tap(m.substring(2, 4));
            await(() -> a.currentGame.history.size() > n && !a.currentGame.busy);
        }
    }

    /** Plays m if the board offers it, else any move. */
    void playOrAny(String m) {
        ChessGame g = a.currentGame;
        // Read before the tap, because the tap selects the piece and fills legalTargets.
        ChessPiece p = g.pieceAtPoint(square(m.substring(0, 2)));
        tap(m.substring(0, 2));
        // Plays m only for a piece of the side to move whose target is among legalTargets;
        // otherwise any move is played.
        if (p != null && p.getSide() == g.turn && g.legalTargets.contains(square(m.substring(2)))) play(m);
        else playAnyMove();
    }

    /** Taps own pieces, pawns first and the king last, until one shows target squares, then its first target. */
    void playAnyMove() {
        ChessGame g = a.currentGame;
        int n = g.history.size();
        for (int k = 15; k >= 0; k--) {
            // White, to move at turn 0, uses slots 16-31 and black uses 0-15; k counts down from
            // 15 within that block.
            ChessPiece p = g.pieces[k + (g.turn == 0 ? 16 : 0)];
            if (!p.isOnBoard()) continue;
            tap(p.getPosition());
            // legalTargets may be null when nothing is selected.
            if (g.legalTargets != null && !g.legalTargets.isEmpty()) {
                tap(g.legalTargets.get(0));
                await(() -> g.history.size() > n && !g.busy);
                return;
            }
        }
        throw new AssertionError("no move");
    }

    /**
     * Move i of history as from and to square names, such as "e2e4".
     */
    String moveText(int i) {
        ChessGame.Move m = a.currentGame.history.get(i);
        return a.currentGame.toSquareName(m.fromPos) + a.currentGame.toSquareName(m.toPos);
    }

    /** The computer's reply: waits until it is the player's turn again with n plies played. */
    void awaitReply(int n) {
        // Waits for exactly n plies, so a reply that plays more than expected times out.
        await(() -> a.currentGame.history.size() == n && a.currentGame.isPlayerTurn() && !a.currentGame.busy);
    }
}
