/*
 * Drives ChessActivity under Robolectric through four flows: autosave on stop with restore on the
 * next start, the resume prompt after a long absence, the no-network dialog that remote config
 * values control, and sharing and rating the app. It reuses SavedGamesTest's static helpers
 * through a static import, so both test classes launch and tap the app the same way. State that
 * passes from one launch to the next lives in GamePrefs and in the files directory, which is what
 * lets a second start() see the first one's game.
 */
package com.galnono.android.game.chess.inter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.chess.GamePrefs;
import app.chess.RemoteConfig;
import app.chess.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import remote.ConfigClient;
import ui.NetworkDialog;
import ui.ReviewDialog;

import static com.galnono.android.game.chess.inter.SavedGamesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20-22 of issue 6: autosave and resume, the no-network dialog, sharing the app and rating it. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Before
    public void quietStart() {
        // The prefs setup is an instance method of SavedGamesTest, so a throwaway instance runs
        // it; both classes then launch into the same state.
        new SavedGamesTest().quietStart();
    }

    @Test
    public void autosaveOnStopRestoreOnStartAndResumeDialog() {
        ActivityController<ChessActivity> c = start(null);
        // Squares are {x, y} with x 4 as the e-file and y counted from black's side, so y 6 is
        // rank 2 and y 4 is rank 4.
        playTwoPlayer(c.get(), new int[][]{{4, 6, 4, 4}, {4, 1, 4, 3}}); // e4 e5
        // The activity is fully destroyed, so the next start() builds a new instance that can only
        // get the two moves back from the autosave file checked below.
        c.pause().stop().destroy();
        assertTrue(new File(c.get().getFilesDir(), "chessint_/tmp_saved_game.info").exists());

        c = start(null);
        ChessGame g = c.get().currentGame;
        assertEquals(2, g.getMoveCount());
        // The restored game keeps its two-player mode and its pieces, and because a game is
        // running the launch opens no level dialog.
        assertTrue(g.running && !g.againstComputer && g.pieceAt(4, 4) != null);
        assertFalse(top().isShowing()); // no level dialog

        c.pause().stop();
        // Stopping stores a pause time that must be nonzero, because the resume check compares
        // against it.
        long stopped = GamePrefs.getInstance().getGamePauseTime();
        assertTrue(stopped > 0);
        // away for longer than the config's 300 s (the app reads the wall clock, which the looper does not move)
        GamePrefs.getInstance().setGamePauseTime(stopped - 301_000);
        // restart().resume() reuses the same activity instance, unlike start(), so this runs the
        // return-from-background path that measures time away.
        c.restart().resume();
        idle(300);
        Dialog resume = top();
        assertTrue(resume.isShowing());
        click(resume, "Resume game");
        assertFalse(resume.isShowing());
        // Choosing to resume clears the stored pause time to 0 and keeps the two-move game.
        assertEquals(0, GamePrefs.getInstance().getGamePauseTime());
        assertEquals(2, c.get().currentGame.getMoveCount());
    }

    @Test
    public void noNetworkDialogAtStartWhenConfigAsks() {
        ConfigClient config = new RemoteConfig().config;
        // A start time of 0 asks for the dialog at once; the skip button time is in milliseconds,
        // matching the idle(3000) after which the button becomes enabled.
        config.setValue("chessint_start_network_dlg_time", "0");
        config.setValue("chessint_network_dlg_skip_button_time", "3000");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the app.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            ChessActivity a = start(null).get();
            Dialog d = top();
            assertTrue(d instanceof NetworkDialog && d.isShowing());
            // find returns the first Button in a depth-first walk of the dialog, which here is the
            // skip button.
            Button b = find(d.getWindow().getDecorView(), Button.class);
            assertFalse(b.isEnabled());
            idle(3000);
            assertTrue(b.isEnabled());
            b.performClick();
            idle(300);
            assertFalse(d.isShowing());
            assertTrue(top() instanceof ui.ListDialog && top().isShowing()); // then the game loads: the level dialog

            // a grace period in hours from the first start: none within it, the dialog after it
            config.setValue("chessint_start_network_dlg_time", "24");
            // 23 hours before now lies inside the 24-hour grace period, so no dialog shows; 25
            // hours lies past it, so the dialog shows.
            GamePrefs.getInstance().setMoreGameStartTime(System.currentTimeMillis() - 23 * 3600_000L);
            a.checkNetworkAndLoadGame();
            assertFalse(top() instanceof NetworkDialog);
            GamePrefs.getInstance().setMoreGameStartTime(System.currentTimeMillis() - 25 * 3600_000L);
            a.checkNetworkAndLoadGame();
            assertTrue(top() instanceof NetworkDialog);
        } finally {
            // Both keys are put back whatever the outcome, so these values do not carry into other
            // tests.
            config.setValue("chessint_start_network_dlg_time", "-1");
            config.setValue("chessint_network_dlg_skip_button_time", "0");
        }
    }

    @Test
    public void shareAppFromGameOverAndRateWithStars() {
        ChessActivity a = start(null).get();
        Dialog over = foolsMate(a);
        // The fourth clickable view of the game-over dialog is share; in SavedGamesTest the third
        // one is save.
        clickables(over).get(3).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text travels in an ACTION_SEND intent wrapped inside the chooser, read back
        // from EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Play Chess with me: " + ChessActivity.SHARE_URL, send.getStringExtra(Intent.EXTRA_TEXT));
        over.cancel();

        a.findViewById(R.id.menu_setting).performClick();
        idle(300);
        Dialog settings = top();
        click(settings, "Rate");
        Dialog rate = top();
        assertTrue(rate instanceof ReviewDialog);
        // Stars are the dialog's clickable views in order, so index 3 gives a rating of 4.
        clickables(rate).get(3).performClick(); // the fourth star
        click(rate, "Rate");
        assertFalse(rate.isShowing());
        // Submitting stores the star count under KEY_STAR and counts submissions under
        // KEY_RATE_CLICK_TIMES, which is 1 after one Rate.
        assertEquals(4, GamePrefs.getInstance().getInt("KEY_STAR", 0));
        assertEquals(1, GamePrefs.getInstance().getInt("KEY_RATE_CLICK_TIMES", 0));

        click(settings, "Rate"); // the last rating comes preselected
        List<View> stars = clickables(top());
        // Preselection shows as text colour: stars one to four share one colour and star five has
        // another, so the stored 4 came back.
        assertNotEquals(((TextView) stars.get(3)).getCurrentTextColor(), ((TextView) stars.get(4)).getCurrentTextColor());
        assertEquals(((TextView) stars.get(0)).getCurrentTextColor(), ((TextView) stars.get(3)).getCurrentTextColor());
    }
}
