/*
 * Base for Robolectric tests that launch ChessActivity as a returning user and act on it by the
 * text its views show. start() and launch() set the activity and controller fields that tap and
 * the subclasses use, and each call replaces them, so a test can destroy the controller and start
 * again. The static helpers find dialogs and TextViews by shown text and click them, idling the
 * main looper after every action so posted work runs before the next assertion.
 */
package com.galnono.android.game.chess.inter;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chess.GamePrefs;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import util.TimeUtil;

/** Starts App and ChessActivity as a user does and drives their views and dialogs (jobs 10-16). */
abstract class SettingsDriver {
    ChessActivity activity;
    ActivityController<ChessActivity> controller;

    /** A returning user: agreement accepted and today's login reward taken, so the level dialog is the only one shown. */
    ChessActivity start() {
        GamePrefs.getInstance().setPolicyDlgShown(true);
        GamePrefs.getInstance().saveString("KEY_SAVED_REWARD_DAYS", "" + TimeUtil.getDayStart(System.currentTimeMillis()));
        return launch(1500);
    }

    /** Starts App's activity and lets the looper run ms. */
    ChessActivity launch(long ms) {
        // Builds without an intent, so the activity opens a normal start rather than a handed-over
        // file.
        controller = Robolectric.buildActivity(ChessActivity.class).setup();
        activity = controller.get();
        idle(ms);
        return activity;
    }

    /** Starts the app and a two-player game from the level dialog. */
    ChessActivity startTwoPlayer() {
        start();
        click(top(), "Two players - Offline");
        return activity;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for work of a background thread that posts back to the main looper. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with 25 ms sleeps, about 5 s of real time, idling the main
        // looper each time so posted results get delivered; on time-out it returns quietly and the
        // caller's assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Dialog top() {
        // Unlike SavedGamesTest.top, this fails at once if no dialog has ever been shown.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    static int showing() {
        int n = 0;
        // getShownDialogs keeps dismissed dialogs too, so isShowing filters them out.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) n++;
        return n;
    }

    void tap(int viewId) {
        activity.findViewById(viewId).performClick();
        idle(100);
    }

    /** Views on show whose text is s, in layout order. */
    static List<TextView> texts(View root, String s, List<TextView> out) {
        // A view that is not VISIBLE cuts off its whole subtree; contentEquals compares with any
        // CharSequence, spanned text included.
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView t && s.contentEquals(t.getText())) out.add(t);
        if (root instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), s, out);
        return out;
    }

    static TextView text(View root, String s) {
        List<TextView> l = texts(root, s, new ArrayList<>());
        if (l.isEmpty()) throw new AssertionError("no view shows \"" + s + "\"");
        return l.get(0);
    }

    static TextView text(Dialog d, String s) {
        return text(d.getWindow().getDecorView(), s);
    }

    /** Clicks the view that shows s in dialog d. */
    static void click(Dialog d, String s) {
        text(d, s).performClick();
        idle(100);
    }

    /** Clicks the view that shows s in the same row as the title. */
    static void clickInRow(Dialog d, String title, String s) {
        // The title's parent is taken as its row, so an option such as Off is only looked up
        // within that row and not in another row that shows the same label.
        text((View) text(d, title).getParent(), s).performClick();
        idle(100);
    }
}
