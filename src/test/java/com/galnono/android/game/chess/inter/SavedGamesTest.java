/*
 * Tests saving a finished game, stepping through it in review mode, managing the favorites list
 * (import, share all, rename, share one, delete), opening a .fic file that another app hands over,
 * and reading saves through ChessProvider. Picked plays the other app: a content provider under
 * the authority "picked" that serves FIC under whatever name the URI ends with. The static helpers
 * are imported by LifecycleTest as well, so they take the activity or dialog as an argument
 * instead of using the field a. Every save lands in ChessActivity.SAVE_DIR_PATH as a .fic file
 * with a .png of the same name beside it.
 */
package com.galnono.android.game.chess.inter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chess.GamePrefs;
import app.chess.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17-19 of issue 6: saved games, a .fic file handed over by another app, ChessProvider. */
@RunWith(RobolectricTestRunner.class)
public class SavedGamesTest {
    /** A saved game of two moves (f3, e5), as the app writes it. */
    static final String FIC = "{\"chess_show_level\":2,\"history\":[{\"from\":29,\"to\":-1,\"from_x\":5,\"from_y\":6,\"to_x\":5,\"to_y\":5},"
            + "{\"from\":12,\"to\":-1,\"from_x\":4,\"from_y\":1,\"to_x\":4,\"to_y\":3}]}";

    /** Another app's files: any name, FIC as content. */
    public static class Picked extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            MatrixCursor.RowBuilder row = c.newRow();
            for (String col : p) row.add(col.equals(OpenableColumns.SIZE) ? (Object) FIC.length() : u.getLastPathSegment());
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            // FIC is rewritten to one cache file on every open and handed out read-only; a write
            // failure becomes FileNotFoundException, the checked exception openFile is allowed to
            // throw.
            File f = new File(getContext().getCacheDir(), "picked");
            try { Files.write(f.toPath(), FIC.getBytes()); } catch (Exception e) { throw new FileNotFoundException(); }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri u) { return null; }
        /**
         * Picked only serves files: inserts, deletes and updates change nothing.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Set by each test from start(); only the instance helpers step, pick and rename read it.
     */
    ChessActivity a;

    @Before
    public void quietStart() {
        // the user agreement taken, today's login reward had, no end animation
        GamePrefs.getInstance().setPolicyDlgShown(true);
        // The reward day is stored as the decimal string of TimeUtil.getDayStart for the current
        // time.
        GamePrefs.getInstance().saveString("KEY_SAVED_REWARD_DAYS", util.TimeUtil.getDayStart(System.currentTimeMillis()) + "");
        GamePrefs.getInstance().setEnableAnimation(false);
    }

    static ActivityController<ChessActivity> start(Intent intent) {
        // setup() takes the activity through create, start and resume to visible; idle(500) then
        // runs posted work such as showing the level dialog.
        ActivityController<ChessActivity> c = Robolectric.buildActivity(ChessActivity.class, intent).setup();
        idle(500);
        return c;
    }

    static void idle(long ms) {
        // Runs main-looper tasks that fall due within ms of simulated time; anything delayed
        // longer stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Dialog top() {
        // This can be a dialog that was already dismissed, and it is null if none was ever shown,
        // so callers check isShowing themselves.
        return ShadowDialog.getLatestDialog();
    }

    /** The views that answer a click, in screen order. */
    static List<View> clickables(View v, List<View> out) {
        // Depth-first with the parent before its children, so indices such as get(2) or get(3) in
        // the tests depend on this order; only the view's own visibility is tested, so the walk
        // still descends into hidden groups.
        if (v.hasOnClickListeners() && v.getVisibility() == View.VISIBLE) out.add(v);
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) clickables(g.getChildAt(i), out);
        return out;
    }

    static List<View> clickables(Dialog d) {
        return clickables(d.getWindow().getDecorView(), new ArrayList<>());
    }

    static void click(Dialog d, String text) {
        // Matches the first clickable TextView, Buttons included, whose text equals text exactly;
        // the test fails when none matches.
        for (View v : clickables(d))
            if (v instanceof TextView t && t.getText().toString().equals(text)) {
                v.performClick();
                idle(400);
                return;
            }
        fail("no button " + text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void tap(ChessActivity a, int x, int y) {
        ChessBoard b = a.board;
        android.graphics.Point p = new android.graphics.Point(x, y);
        // pixelX and pixelY give the square's corner, so adding half a cell hits its centre; a
        // down followed by an up at the same point and time makes a tap, and idle(600) lets the
        // move finish.
        float px = b.pixelX(p) + b.cellSize / 2, py = b.pixelY(p) + b.cellSize / 2;
        long t = SystemClock.uptimeMillis();
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, px, py, 0));
        idle(600);
    }

    /** Plays moves {fromX, fromY, toX, toY} by taps in a two-player game started from the level dialog. */
    static void playTwoPlayer(ChessActivity a, int[][] moves) {
        // The level dialog must be the top dialog; moves alternate white and black, and nothing
        // checks that each move was accepted.
        click(top(), "Two players - Offline");
        for (int[] m : moves) {
            tap(a, m[0], m[1]);
            tap(a, m[2], m[3]);
        }
    }

    /** The fool's mate in a two-player game; returns the game-over dialog. */
    static Dialog foolsMate(ChessActivity a) {
        // f3, e5, g4, then {3, 0, 7, 4} moves the queen from d8 to h4 for mate; idle(2000) lets
        // the game-over dialog appear.
        playTwoPlayer(a, new int[][]{{5, 6, 5, 5}, {4, 1, 4, 3}, {6, 6, 6, 4}, {3, 0, 7, 4}});
        idle(2000);
        assertTrue(a.currentGame.gameFinished);
        return top();
    }

    /** The favorites list from the level dialog, laid out so that its rows are bound. */
    static RecyclerView openFavorites(Dialog levels) {
        click(levels, "Saved games");
        RecyclerView list = find(top().getWindow().getDecorView(), RecyclerView.class);
        // A RecyclerView binds rows only after measure and layout, and the exact 1000 by 1000 size
        // leaves room for the rows the tests click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    static <T> T find(View v, Class<T> c) {
        // Depth-first and inclusive of v itself; returns the first match, or null.
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                T f = find(g.getChildAt(i), c);
                if (f != null) return f;
            }
        return null;
    }

    /** A review step as a user makes it: the button is enabled again once the last step is shown. */
    void step(int id) {
        // The button must be enabled before the click, and idle(1500) waits until the step ends
        // and the button is enabled again.
        View b = a.findViewById(id);
        assertTrue(b.isEnabled());
        b.performClick();
        idle(1500);
    }

    static File saved(String name) {
        return new File(ChessActivity.SAVE_DIR_PATH, name);
    }

    /** The import button, then a file picked in another app. */
    void pick(View importButton, String name) {
        importButton.performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.getAction());
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/" + name)));
        idle(300);
    }

    void rename(String name) {
        a.findViewById(R.id.show_mode_rename).performClick();
        idle(400);
        Dialog d = top();
        // The new name goes into the first EditText of the rename dialog.
        find(d.getWindow().getDecorView(), EditText.class).setText(name);
        click(d, "OK");
    }

    @Test
    public void saveFromGameOverThenReview() throws Exception {
        a = start(null).get();
        Dialog over = foolsMate(a);
        // The third clickable view is save; after one save it is disabled, so the game cannot be
        // saved twice from this dialog.
        View save = clickables(over).get(2);
        save.performClick();
        idle(300);
        assertFalse(save.isEnabled());
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        // A save writes exactly two files, X.fic and X.png; sorted, the .fic comes first because f
        // sorts before p.
        String[] names = new File(ChessActivity.SAVE_DIR_PATH).list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        String name = names[0].replace(".fic", "");
        // The name ends with the result and the move count: white is mated after 4 moves.
        assertTrue(name.endsWith("White lost-4 moves") && names[1].equals(name + ".png"));

        click(over, "New game");
        RecyclerView list = openFavorites(top());
        assertEquals(1, list.getAdapter().getItemCount());
        // Tapping a row opens that save in review mode.
        list.getChildAt(0).performClick();
        idle(300);
        assertEquals(View.VISIBLE, a.findViewById(R.id.show_mode_title_container).getVisibility());
        assertEquals(name, text(a, R.id.show_mode_name));
        // text_time shows step/total, so 0/4 means the start position of a four-move game.
        assertEquals("0/4", text(a, R.id.text_time));
        step(R.id.show_mode_next);
        step(R.id.show_mode_next);
        assertEquals("2/4", text(a, R.id.text_time));
        // After two steps black's e5 pawn stands on (4, 3); stepping back to 1/4 removes it.
        assertNotNull(a.currentGame.pieceAt(4, 3)); // e5
        step(R.id.show_mode_prev);
        assertEquals("1/4", text(a, R.id.text_time));
        assertNull(a.currentGame.pieceAt(4, 3));
    }

    @Test
    public void favoritesImportShareRenameDelete() throws Exception {
        Robolectric.setupContentProvider(Picked.class, "picked");
        a = start(null).get();
        Dialog levels = top();
        RecyclerView list = openFavorites(levels);
        Dialog fav = top();
        View importButton = clickables(fav).get(0);
        // Picks of .fcc and .fic are both stored as .fic, and a clashing base name gets (1) before
        // the extension, so a(1).fic and a.fic result; b.txt is refused with a toast.
        pick(importButton, "a.fcc");
        pick(importButton, "a.fic");
        pick(importButton, "b.txt");
        assertEquals("Unsupported file type", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("a(1).fic", "a.fic"), ((ChessActivity.FavoriteAdapter) list.getAdapter()).fileNames);
        // The import copies the picked file byte for byte.
        assertEquals(FIC, new String(Files.readAllBytes(saved("a(1).fic").toPath()), StandardCharsets.UTF_8));

        fav.dismiss();
        // Reopening rebuilds the list, so it shows both imports.
        list = openFavorites(levels);
        // The second clickable view of the favorites dialog shares every save at once, one
        // EXTRA_STREAM URI per .fic.
        clickables(top()).get(1).performClick(); // share all
        Intent all = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, all.getAction());
        assertEquals(2, all.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Rows are matched by tv_filename, which shows the name without its extension, rather than
        // by position.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.tv_filename)).getText().toString().equals("a"))
                list.getChildAt(i).performClick();
        idle(300);
        assertEquals("a", text(a, R.id.show_mode_name));
        assertEquals("0/2", text(a, R.id.text_time));

        // Rename refuses an empty name and a name that already exists, each with a toast, and
        // keeps the dialog open; a fresh name renames both the .fic and the .png and closes the
        // dialog.
        rename("");
        assertEquals("The name cannot be empty", ShadowToast.getTextOfLatestToast());
        rename("a(1)");
        assertEquals("A saved game with this name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(top().isShowing());
        rename("b");
        assertFalse(top().isShowing());
        assertEquals("b", text(a, R.id.show_mode_name));
        assertTrue(saved("b.fic").exists() && saved("b.png").exists() && !saved("a.fic").exists());

        a.findViewById(R.id.show_mode_share).performClick();
        Intent one = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        // A single share carries the URI that ChessProvider.toUri builds from the file name.
        assertEquals(ChessProvider.toUri("b.fic"), one.getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete asks for confirmation; OK removes both files and leaves review mode.
        a.findViewById(R.id.show_mode_delete).performClick();
        idle(300);
        click(top(), "OK");
        assertFalse(saved("b.fic").exists() || saved("b.png").exists());
        assertEquals(View.GONE, a.findViewById(R.id.show_mode_title_container).getVisibility());
    }

    @Test
    public void opensFicHandedOverByAnotherAppAndKeepsIt() {
        Robolectric.setupContentProvider(Picked.class, "picked");
        // An ACTION_VIEW intent at launch opens the handed-over file straight into review mode.
        a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://picked/shared.fic"))).get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.show_mode_title_container).getVisibility());
        assertEquals("0/2", text(a, R.id.text_time));
        // Rename is disabled while the game is only opened; favorite saves it under the URI's
        // name, leaves no TMP_OPENED_NAME file in the save folder, and enables rename.
        assertFalse(a.findViewById(R.id.show_mode_rename).isEnabled());
        a.findViewById(R.id.show_mode_favorite).performClick();
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertTrue(saved("shared.fic").exists());
        assertFalse(saved(ChessActivity.TMP_OPENED_NAME).exists());
        assertTrue(a.findViewById(R.id.show_mode_rename).isEnabled());
    }

    /** The URIs the app puts in its shares (ChessProvider.toUri of a save's name) reach the file, read only. */
    @Test
    public void providerServesSharedSavesReadOnly() throws Exception {
        start(null);
        // The name has spaces and parentheses, like the app's own save names, and must come back
        // unchanged through the URI.
        String name = "2024-01-18 19-36-White won(1)-9 moves.fic";
        Files.write(saved(name).toPath(), FIC.getBytes());
        ContentResolver cr = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
        Uri u = ChessProvider.toUri(name);
        try (Cursor c = cr.query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(name, c.getString(0));
        }
        assertEquals("application/fic", cr.getType(u));
        assertEquals(FIC, new String(cr.openInputStream(u).readAllBytes(), StandardCharsets.UTF_8));
        // A null output stream means the provider refuses writes to saved files.
        assertNull(cr.openOutputStream(u));
    }
}
