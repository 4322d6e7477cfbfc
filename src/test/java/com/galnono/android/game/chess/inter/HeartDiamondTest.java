/*
 * Checks the heart and diamond counters of the main screen with the SettingsDriver helpers,
 * advancing looper time to run the refill countdown. Hearts start at five, a new game takes one,
 * and a missing heart returns after ten minutes; two diamonds buy one heart. The daily reward is
 * kept under KEY_SAVED_REWARD_DAYS as dash-joined day starts. The tests seed that list to simulate
 * earlier logins, then pause and resume the activity to bring up the reward dialog.
 */
package com.galnono.android.game.chess.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import app.chess.GamePrefs;
import app.chess.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ui.DiamondDialog;
import ui.HeartDialog;
import ui.HeartManager;
import ui.RewardListDialog;
import util.TimeUtil;

/** Jobs 15 (hearts) and 16 (diamonds and the daily login streak). */
@RunWith(RobolectricTestRunner.class)
public class HeartDiamondTest extends SettingsDriver {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * The text of a view in the activity's own layout, not in a dialog.
     */
    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aGameTakesAHeartAndTenMinutesBringItBack() {
        start();
        assertEquals("5", shown(R.id.tv_heart_num));
        // Starting a game takes a heart: 5 becomes 4.
        click(top(), "Two players - Offline");
        assertEquals("4", shown(R.id.tv_heart_num));
        idle(1000);
        // One second into the refill the countdown shows 09:59.
        assertEquals("09:59", shown(R.id.tv_heart_time));
        // 591 s in all, just under ten minutes, so the heart is not back yet.
        idle(590_000);
        assertEquals("4", shown(R.id.tv_heart_num));
        // ten minutes of one-second ticks: a tick that changes the screen waits for the next frame, so they run a little late
        idle(30_000);
        assertEquals("5", shown(R.id.tv_heart_num));
        assertEquals(5, HeartManager.getInstance().getHeartCount());
        idle(2000);
        // full hearts hold the countdown at ten minutes
        assertEquals("10:00", shown(R.id.tv_heart_time));
        assertEquals(5, HeartManager.getInstance().getHeartCount());
    }

    @Test
    public void heartDialogBuysAHeartForTwoDiamondsOrOpensTheDiamondDialog() {
        // Three diamonds: enough for one purchase but not for two.
        GamePrefs.getInstance().setDiamondNum(3);
        startTwoPlayer();
        tap(R.id.v_heart);
        Dialog hearts = top();
        assertTrue(hearts instanceof HeartDialog);
        // Four of five hearts after the game started.
        text(hearts, "\u2665 4 / 5");

        // no ad loaded: the app says to try later and the dialog stays
        click(hearts, "Watch an ad: +1 \u2665");
        // The toast text is checked exactly, and the dialog stays open.
        assertEquals("No ad is ready. Please try later.", ShadowToast.getTextOfLatestToast());
        assertTrue(hearts.isShowing());

        // A purchase costs two diamonds: 3 becomes 1 and hearts go from 4 to 5.
        click(hearts, "2 \u25C6 \u2192 1 \u2665");
        assertFalse(hearts.isShowing());
        assertEquals(5, HeartManager.getInstance().getHeartCount());
        assertEquals(1, GamePrefs.getInstance().getDiamondNum());
        assertEquals("5", shown(R.id.tv_heart_num));
        assertEquals("1", shown(R.id.tv_diamond_num));

        tap(R.id.v_heart);
        hearts = top();
        // With one diamond left the purchase opens the diamond dialog, and neither count changes.
        click(hearts, "2 \u25C6 \u2192 1 \u2665");
        assertTrue(top() instanceof DiamondDialog);
        text(top(), "Current: \u25C6 1");
        assertEquals(5, HeartManager.getInstance().getHeartCount());
        assertEquals(1, GamePrefs.getInstance().getDiamondNum());
    }

    @Test
    public void withoutHeartsANewGameOpensTheHeartDialog() {
        start();
        // With no hearts, choosing a level opens the heart dialog and no game starts.
        HeartManager.getInstance().setHeartCount(0);
        click(top(), "Easy");
        assertTrue(top() instanceof HeartDialog);
        assertFalse(activity.currentGame.running);
        assertEquals(0, HeartManager.getInstance().getHeartCount());
    }

    @Test
    public void diamondDialogShowsTheBalance() {
        GamePrefs.getInstance().setDiamondNum(12);
        startTwoPlayer();
        tap(R.id.v_diamond);
        Dialog d = top();
        assertTrue(d instanceof DiamondDialog);
        text(d, "Current: \u25C6 12");
        text(d, "Two diamonds buy a heart.");
        // no ad to watch: the dialog says to wait
        text(d, "Please wait\u2026");
    }

    @Test
    public void firstStartGivesDayOneAndATapOnDiamondsWaitsForIt() {
        // Marks the policy dialog as already shown before the launch.
        GamePrefs.getInstance().setPolicyDlgShown(true);
        launch(300);
        // the tap comes first: the reward shows, and the diamond dialog after it
        tap(R.id.v_diamond);
        Dialog reward = top();
        assertTrue(reward instanceof RewardListDialog);
        click(reward, "OK");
        // ten to start with, one for the first day
        assertEquals(11, GamePrefs.getInstance().getDiamondNum());
        assertEquals("11", shown(R.id.tv_diamond_num));
        assertTrue(top() instanceof DiamondDialog);
        // On a first login the stored streak is just today's day start.
        assertEquals("" + today(), GamePrefs.getInstance().getString("KEY_SAVED_REWARD_DAYS", ""));
        // the same day gives nothing more
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The dialog count is taken before pausing and resuming on the same day; it must not grow.
        controller.pause().resume();
        idle(1500);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(11, GamePrefs.getInstance().getDiamondNum());
    }

    @Test
    public void loginStreakCountsOneToSevenDaysThenStartsAgain() {
        start();
        // day n of the streak gives n diamonds: days before it are stored, one a day
        long balance = GamePrefs.getInstance().getDiamondNum();
        // Each pair is {days stored, ending yesterday; expected reward day}: 6 give day 7, a full
        // 7 start again at 1, 2 give 3, and none gives 1.
        int[][] cases = {{6, 7}, {7, 1}, {2, 3}, {0, 1}};
        for (int[] c : cases) {
            GamePrefs.getInstance().saveString("KEY_SAVED_REWARD_DAYS", days(c[0], 1));
            balance += reward(c[1]);
            String stored = GamePrefs.getInstance().getString("KEY_SAVED_REWARD_DAYS", "");
            // Day 1 stores only today; any other day appends today to the days already stored.
            assertEquals(c[1] == 1 ? "" + today() : days(c[0], 1) + "-" + today(), stored);
        }
        // a missed day starts the streak again
        GamePrefs.getInstance().saveString("KEY_SAVED_REWARD_DAYS", days(3, 2));
        // Three days ending two days ago leave yesterday out, so the reward is day 1.
        balance += reward(1);
        // The sum of every reward taken in this test.
        assertEquals(balance, GamePrefs.getInstance().getDiamondNum());
    }

    /** Comes back to the app; the login reward of the given day shows and is taken. */
    private int reward(int day) {
        long before = GamePrefs.getInstance().getDiamondNum();
        // Pausing and resuming is how the test comes back to the app.
        controller.pause().resume();
        idle(1500);
        Dialog d = top();
        assertTrue(d instanceof RewardListDialog);
        assertTrue(d.isShowing());
        click(d, "OK");
        assertEquals(before + day, GamePrefs.getInstance().getDiamondNum());
        return day;
    }

    private static long today() {
        // The start of today as TimeUtil computes it.
        return TimeUtil.getDayStart(System.currentTimeMillis());
    }

    /** n stored days in a row, the last one `last` days before today. */
    private static String days(int n, int last) {
        List<String> l = new ArrayList<>();
        // For days(2, 1), k runs 2 then 1: the day before yesterday, then yesterday. Half a day is
        // added before getDayStart so the value falls inside the intended day even when a day is
        // not exactly 24 h long.
        for (int k = n + last - 1; k >= last; k--) l.add("" + TimeUtil.getDayStart(today() - k * DAY + DAY / 2));
        return String.join("-", l);
    }
}
