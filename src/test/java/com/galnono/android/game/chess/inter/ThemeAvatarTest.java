/*
 * Robolectric tests of the theme, background and avatar pickers, each driven by tapping a menu or
 * icon view and clicking option cells of the dialog on top. The stored choice is read back from
 * GamePrefs, and the result on screen is read from the board, the icons and the dialog's check
 * marks. Picture imports answer the activity's pending request for a result with a solid-colour
 * PNG written by png, then poll with waitFor until the import shows. cells and checked read the
 * dialog's view tree: the cells are the FrameLayouts in the rows of the visible ScrollView's first
 * child, and a cell is checked when it holds a ✓ text.
 */
package com.galnono.android.game.chess.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import app.chess.AppPaths;
import app.chess.R;
import app.chess.GamePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import theme.ListenerRegistry;
import widget.RoundedDrawable;

/** Jobs 12 (themes and backgrounds) and 14 (avatars). */
@RunWith(RobolectricTestRunner.class)
public class ThemeAvatarTest extends SettingsDriver {

    @Test
    public void themeAndBackgroundChoicesAreStoredAndShown() {
        startTwoPlayer();
        ChessBoard board = activity.findViewById(R.id.board);
        tap(R.id.menu_theme);
        Dialog d = top();
        List<FrameLayout> themes = cells(d);
        // Eight theme cells, with the first checked before any theme is picked in this test.
        assertEquals(8, themes.size());
        assertTrue(checked(themes.get(0)));

        // Picking a theme also changes the background and the board's perspective; for index 6
        // that means theme id 7 with background 26.
        themes.get(6).performClick();
        idle(100);
        GamePrefs p = GamePrefs.getInstance();
        assertEquals(7, p.getThemeId());
        assertEquals("theme07_", p.getTheme());
        // The registry is checked too, so a theme that is stored but not handed on fails the test.
        assertEquals("theme07_", ListenerRegistry.getInstance().getThemePrefix());
        assertEquals(26, p.getBackground());
        assertTrue(board.isPerspective);
        // cells is called again so the marks read are those the dialog shows after the click.
        assertTrue(checked(cells(d).get(6)));
        assertFalse(checked(cells(d).get(0)));

        click(d, "Background");
        List<FrameLayout> bgs = cells(d);
        assertEquals(16, bgs.size());
        // The background set by theme 7, which is 26, shows as cell 9 checked.
        assertTrue(checked(bgs.get(9)));
        bgs.get(2).performClick();
        idle(100);
        assertEquals(15, p.getBackground());
        assertTrue(checked(cells(d).get(2)));

        d.dismiss();
        idle(100);
        // After dismissal the activity takes input again, and reopening the dialog must show the
        // stored theme checked.
        assertTrue(activity.readyForInput);
        tap(R.id.menu_theme);
        assertTrue(checked(cells(top()).get(6)));
        // back to the first theme: a flat board and its background
        cells(top()).get(0).performClick();
        idle(100);
        assertFalse(board.isPerspective);
        assertEquals(45, p.getBackground());
        assertEquals("", ListenerRegistry.getInstance().getThemePrefix());
    }

    @Test
    public void newBackgroundImportsThePickedImage() throws Exception {
        startTwoPlayer();
        tap(R.id.menu_theme);
        Dialog d = top();
        click(d, "Background");
        List<FrameLayout> bgs = cells(d);
        // The last background cell starts a picker for a result instead of choosing a background.
        bgs.get(bgs.size() - 1).performClick();
        idle(100);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(801, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        File png = png(90, 60, Color.RED);
        // Deleting any earlier file at bgPath makes the later decode read only what this import
        // wrote.
        new File(AppPaths.bgPath).delete();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Delivering the result closes the dialog at once, but the stored background changes
        // later, so the test polls for 99999.
        assertFalse(d.isShowing());
        waitFor(() -> GamePrefs.getInstance().getBackground() == 99999);
        assertEquals(99999, GamePrefs.getInstance().getBackground());
        Bitmap saved = BitmapFactory.decodeFile(AppPaths.bgPath);
        // The 90 x 60 red picture keeps its size, and (45, 30) is its centre.
        assertEquals(90, saved.getWidth());
        assertEquals(Color.RED, saved.getPixel(45, 30));
        // the "new" entry now shows checked
        tap(R.id.menu_theme);
        click(top(), "Background");
        // Index 15 is the last of the 16 cells, the "new" entry, now marked as the current
        // background.
        assertTrue(checked(cells(top()).get(15)));
    }

    @Test
    public void avatarsFromDefaultSavedOrNewPictureAndRemoval() throws Exception {
        startTwoPlayer();
        ImageView mine = activity.findViewById(R.id.my_icon);
        ImageView rival = activity.findViewById(R.id.rival_icon);

        tap(R.id.my_icon);
        Dialog d = top();
        List<FrameLayout> items = cells(d);
        assertEquals(2, items.size()); // the default and "new"
        assertTrue(checked(items.get(0)));
        items.get(1).performClick();
        // 60001 is both the request code and the prefs key suffix for this icon's player.
        importPicked(60001, Color.BLUE, mine);
        assertTrue(mine.getDrawable() instanceof RoundedDrawable);
        items = cells(d);
        // The imported picture adds a cell at index 1 and becomes the checked one.
        assertEquals(3, items.size());
        assertTrue(checked(items.get(1)));

        // the default, then the saved picture again
        items.get(0).performClick();
        idle(100);
        assertIsDefault(mine);
        cells(d).get(1).performClick();
        idle(100);
        assertTrue(mine.getDrawable() instanceof RoundedDrawable);

        // removing the picture brings back the default
        String saved = GamePrefs.getInstance().getAvatarFiles(60001).get(0);
        assertTrue(new File(saved).isFile());
        // The ✕ text inside the saved cell is the remove control.
        text(cells(d).get(1), "\u2715").performClick();
        idle(100);
        assertTrue(GamePrefs.getInstance().getAvatarFiles(60001).isEmpty());
        assertIsDefault(mine);
        assertEquals(2, cells(d).size());
        d.dismiss();

        // the rival's avatar, in the two-player game
        tap(R.id.rival_icon);
        cells(top()).get(1).performClick();
        // The rival uses player id 60002, so its picture is kept under its own key and leaves the
        // own icon at the default.
        importPicked(60002, Color.GREEN, rival);
        assertTrue(rival.getDrawable() instanceof RoundedDrawable);
        assertIsDefault(mine);
    }

    @Test
    public void againstTheComputerTheRivalIconOpensNoPicker() {
        start();
        click(top(), "Easy");
        // showing() is taken before the tap, and an unchanged count means no picker dialog opened.
        int before = showing();
        tap(R.id.rival_icon);
        assertEquals(before, showing());
        // Against the computer, the rival icon shows the computer picture.
        assertEquals(R.drawable.chessint_vs_cpu, shadowOf(((ImageView) activity.findViewById(R.id.rival_icon)).getDrawable()).getCreatedFromResId());
    }

    /** The picker asked for an image with the player as request code; hand it a new picture. */
    private void importPicked(int player, int color, ImageView shown) throws Exception {
        idle(100);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The request code carries the player id, which also names the prefs key holding the saved
        // path.
        assertEquals(player, pick.requestCode);
        assertEquals("image/*", pick.intent.getType());
        String key = "KEY_AVATAR_PLAYER_" + player;
        // A 300 x 200 picture in the given colour is delivered as the picked image.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(300, 200, color))));
        // The import completes later, so the test polls until the icon holds a RoundedDrawable.
        waitFor(() -> shown.getDrawable() instanceof RoundedDrawable);
        String path = GamePrefs.getInstance().getStringOrNull(key);
        assertNotNull(path);
        // The player's avatar list must hold exactly that one path, and the file's pixel at (10,
        // 10) must be the colour picked.
        assertEquals(List.of(path), GamePrefs.getInstance().getAvatarFiles(player));
        assertEquals(color, BitmapFactory.decodeFile(path).getPixel(10, 10));
    }

    private static void assertIsDefault(ImageView v) {
        // The default avatar is recognised by the resource id its drawable was made from.
        assertEquals(R.drawable.chessint_vs_people, shadowOf(v.getDrawable()).getCreatedFromResId());
    }

    private File png(int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // A new temp file for each call, so two imports in one test never share a file.
        File f = File.createTempFile("pick", ".png", activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality of 100 is ignored and the colour survives exactly.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The option cells of the page on show. */
    private static List<FrameLayout> cells(Dialog d) {
        List<FrameLayout> out = new ArrayList<>();
        // The dialog must show a visible ScrollView, and its first child is the grid of rows.
        ViewGroup grid = (ViewGroup) shownScroll(d.getWindow().getDecorView()).getChildAt(0);
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            // Only FrameLayout children count as cells; other views in a row are skipped.
            for (int i = 0; i < row.getChildCount(); i++)
                if (row.getChildAt(i) instanceof FrameLayout f) out.add(f);
        }
        return out;
    }

    private static ScrollView shownScroll(View v) {
        // A view that is not visible hides its whole subtree, so a ScrollView on a page not on
        // show is never returned.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ScrollView s) return s;
        // The search is depth first, so the first visible ScrollView in child order wins.
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            ScrollView s = shownScroll(g.getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    /** A checked option carries the check mark. */
    private static boolean checked(FrameLayout cell) {
        return !texts(cell, "\u2713", new ArrayList<>()).isEmpty();
    }
}
