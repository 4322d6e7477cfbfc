/*
 * Exercises the settings dialog, the statistics dialog and night mode through SettingsDriver's
 * text-based helpers, checking after each user action that the choice reached GamePrefs and, where
 * it is visible, the screen. Every test first starts a two-player game, so settings open over a
 * running game. Options are found by row title plus option text, because several rows share labels
 * such as On and Off.
 */
package com.galnono.android.game.chess.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.chess.R;
import app.chess.GamePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ui.ChangelogDialog;
import ui.InputDialog;
import ui.StatsDialog;
import util.ResHelper;

/** Jobs 10 (settings), 11 (statistics) and 13 (night mode). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SettingsDriver {

    /** Starts a two-player game from the level dialog, then opens the settings. */
    private Dialog openSettings() {
        startTwoPlayer();
        tap(R.id.menu_setting);
        return top();
    }

    @Test
    public void settingsDialogStoresEachChoice() {
        Dialog s = openSettings();
        GamePrefs p = GamePrefs.getInstance();
        // Each choice is stored as soon as it is clicked, so the prefs are asserted while the
        // dialog is still open.
        clickInRow(s, "Sound", "Off");
        clickInRow(s, "Animation", "Off");
        clickInRow(s, "Board labels", "Off");
        clickInRow(s, "Highlight movable pieces", "On");
        assertFalse(p.isEnableSound());
        assertFalse(p.isEnableAnimation());
        assertFalse(p.isBoardLabel());
        assertTrue(p.isHighlightMoveablePieces());
        // white's movable pieces at the start: eight pawns and two knights
        assertEquals(10, activity.currentGame.getHintMoves().size());

        // The row shows the current choice, Random; tapping it opens a list, and Black is stored
        // as 1 with the row label updated.
        clickInRow(s, "Play as", "Random");
        click(top(), "Black");
        assertEquals(1, p.getPlayAs());
        assertEquals("Black", text((View) text(s, "Play as").getParent(), "Black").getText().toString());
        assertEquals("Takes effect from the next game", ShadowToast.getTextOfLatestToast());

        // The row shows 9 before the change; tapping it opens the input dialog that enter fills
        // in.
        clickInRow(s, "Hint level", "9");
        enter("4");
        assertEquals(4, p.getHintLevel());
        // text throws when no view in the row shows 4, so this line checks that the row shows the
        // new level.
        text((View) text(s, "Hint level").getParent(), "4");

        clickInRow(s, "Statistics", "View");
        assertTrue(top() instanceof StatsDialog);
        top().dismiss();
        click(s, "Rate");
        text(top(), "Rate this game");
        top().dismiss();
        click(s, "Version 0.9");
        assertTrue(top() instanceof ChangelogDialog);
        top().dismiss();

        s.dismiss();
        idle(100);
        // Once settings close, the game takes input again.
        assertTrue(activity.readyForInput);
        // opened again, the dialog shows the stored choices
        tap(R.id.menu_setting);
        Dialog again = top();
        // Each opening builds a new dialog, so the checked buttons come from the stored prefs and
        // not from leftover view state.
        assertNotSame(s, again);
        assertTrue(radio(again, "Sound", "Off").isChecked());
        assertTrue(radio(again, "Highlight movable pieces", "On").isChecked());
    }

    @Test
    public void hintLevelOutsideOneToTwelveIsRefusedAndTheDialogStays() {
        Dialog s = openSettings();
        clickInRow(s, "Hint level", "9");
        Dialog input = top();
        assertTrue(input instanceof InputDialog);
        // Each pair is an input and its toast: above 12 and below 1 name the bound, while text and
        // empty input get the plain message; the dialog stays open and the level stays 9.
        String[][] refused = {{"13", "Invalid value(>12)"}, {"0", "Invalid value(<1)"}, {"x", "Invalid value"}, {"", "Invalid value"}};
        for (String[] r : refused) {
            enter(r[0]);
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
            assertTrue(input.isShowing());
            assertEquals(9, GamePrefs.getInstance().getHintLevel());
        }
        // Both bounds, 12 and 1, are accepted and close the dialog.
        enter("12");
        assertFalse(input.isShowing());
        assertEquals(12, GamePrefs.getInstance().getHintLevel());
        clickInRow(s, "Hint level", "12");
        enter("1");
        assertEquals(1, GamePrefs.getInstance().getHintLevel());
    }

    @Test
    public void statisticsShowEveryLevelAndResetClearsAllFour() {
        GamePrefs p = GamePrefs.getInstance();
        // Each level gets distinct figures so each one can be traced back: level 4 has 4 wins, 14
        // draws and 24 losses, and 3725 s is 1 h 2 min 5 s, shown as 01:02:05.
        for (int l = 1; l <= 4; l++) {
            p.setWinTimes(l, l);
            p.setDrawTimes(l, 10 + l);
            p.setLoseTimes(l, 20 + l);
            p.setAvgTime(l, 3725);
        }
        Dialog s = openSettings();
        clickInRow(s, "Statistics", "View");
        Dialog stats = top();
        List<String> shown = all(stats.getWindow().getDecorView(), new ArrayList<>());
        // The nine strings from Expert onward form one level's block in tree order, so Expert
        // shows level 4's figures; two after Easy is level 1's win count, 1.
        int expert = shown.indexOf("Expert");
        assertEquals(List.of("Expert", "Wins", "4", "Draws", "14", "Losses", "24", "Average time", "01:02:05"),
                shown.subList(expert, expert + 9));
        assertEquals("1", shown.get(shown.indexOf("Easy") + 2));

        // cancel keeps the figures
        click(stats, "Reset");
        click(top(), "Cancel");
        assertTrue(stats.isShowing());
        assertEquals(4, p.getWinTimes(4));

        // OK resets all four levels and closes the statistics dialog.
        click(stats, "Reset");
        click(top(), "OK");
        assertFalse(stats.isShowing());
        for (int l = 1; l <= 4; l++) {
            assertEquals(0, p.getWinTimes(l));
            assertEquals(0, p.getDrawTimes(l));
            assertEquals(0, p.getLoseTimes(l));
            assertEquals(0, p.getAvgTime(l));
        }
        clickInRow(s, "Statistics", "View");
        shown = all(top().getWindow().getDecorView(), new ArrayList<>());
        // With the average time at 0, the eighth string after Expert shows dashes instead of a
        // time.
        assertEquals("--:--:--", shown.get(shown.indexOf("Expert") + 8));
    }

    @Test
    public void nightModeTogglesTheMaskAndReachesTheDialogs() {
        Dialog s = openSettings();
        // With night mode off, the settings card has no foreground.
        assertNull(card(s).getForeground());
        s.dismiss();
        View night = activity.findViewById(R.id.night_view);
        int mask = ResHelper.getColor(R.color.night_mode_mask);

        // The toggle stores night mode, paints night_view with the mask colour and gives dialog
        // cards the same colour as their foreground.
        tap(R.id.menu_night);
        assertTrue(GamePrefs.getInstance().isNightMode());
        assertEquals(mask, ((ColorDrawable) night.getBackground()).getColor());
        tap(R.id.menu_setting);
        assertEquals(mask, ((ColorDrawable) card(top()).getForeground()).getColor());
        top().dismiss();

        // after a restart with night mode stored on, the main screen shows the mask at once
        controller.pause().stop().destroy();
        start();
        night = activity.findViewById(R.id.night_view);
        assertEquals(mask, ((ColorDrawable) night.getBackground()).getColor());
        tap(R.id.menu_night);
        assertFalse(GamePrefs.getInstance().isNightMode());
        // Turning night mode off keeps a ColorDrawable on night_view, with colour 0.
        assertEquals(0, ((ColorDrawable) night.getBackground()).getColor());
        tap(R.id.menu_setting);
        assertNull(card(top()).getForeground());
    }

    private static void enter(String s) {
        Dialog d = top();
        // enter types into the first EditText of the top dialog and presses OK, so the top dialog
        // must be an input dialog.
        EditText e = edit(d.getWindow().getDecorView());
        e.setText(s);
        click(d, "OK");
    }

    private static EditText edit(View v) {
        if (v instanceof EditText e) return e;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            EditText e = edit(g.getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private static RadioButton radio(Dialog d, String title, String label) {
        // The option view in the row is cast to RadioButton, so that row's options must be radio
        // buttons.
        return (RadioButton) text((View) text(d, title).getParent(), label);
    }

    /** The dialog's card: the view the night mask covers. */
    private static View card(Dialog d) {
        // The first child of android.R.id.content is the dialog's root layout.
        return ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> all(View v, List<String> out) {
        // Collects visible text depth-first; a hidden group hides all of its children's text too.
        if (v instanceof TextView t && v.getVisibility() == View.VISIBLE) out.add(t.getText().toString());
        if (v instanceof ViewGroup g && v.getVisibility() == View.VISIBLE)
            for (int i = 0; i < g.getChildCount(); i++) all(g.getChildAt(i), out);
        return out;
    }
}
