/*
 * Compares the game's position output with the native engine and round-trips games through slot
 * files and through an autosave with a JsonObj state file. It also queries the opening book and
 * reads saved games through the content resolver. Positions are set up and moves played through
 * ChessTestBase, so the history that is saved and replayed is the one the app builds itself.
 */
package com.galnono.android.game.chess.inter;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import common.JsonObj;
import core.UiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import static org.junit.Assert.*;

/** FEN and the engine's position string, saving and loading, the opening book and ChessProvider. */
@RunWith(RobolectricTestRunner.class)
public class GameRecordTest extends ChessTestBase {
    /** A capture, an en passant capture and a castling. */
    static final String[] GAME = {"e2e4", "a7a6", "e4e5", "d7d5", "e5d6", "c7d6", "g1f3", "b8c6", "f1e2", "c8g4", "e1g1", "d8c7"};

    /**
     * Hands the app's engine position string to the native engine and returns its trimmed reply,
     * which is compared with the app's FEN.
     */
    String engineFen() {
        String reply = NativeChessGames.ucciSetCommand(g.toUcciPosition());
        return reply.trim();
    }

    @Test
    public void fenMatchesTheEngine() {
        position(START);
        assertEquals("position fen rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", g.toFen(0, true));
        // The first four plies end on black's d5 double step, so the en passant field is compared
        // too.
        play(java.util.Arrays.copyOf(GAME, 4));
        // substring(13) drops the 13 characters of "position fen ".
        assertEquals(g.toFen(g.turn, true).substring(13), engineFen());
        play(java.util.Arrays.copyOfRange(GAME, 4, GAME.length));
        // After twelve plies white has castled and lost both rights, black keeps kq, six quiet
        // plies have followed the c7d6 capture, and this is move 7.
        assertEquals("r3kbnr/1pq1pppp/p1np4/8/6b1/5N2/PPPPBPPP/RNBQ1RK1 w kq - 6 7", g.toFen(g.turn, true).substring(13));
        assertEquals(g.toFen(g.turn, true).substring(13), engineFen());
    }

    @Test
    public void saveAndLoad() throws Exception {
        position(START);
        play(GAME);
        String fen = g.toFen(g.turn, true);
        String slot = ChessActivity.SAVE_DIR_PATH + "slot.fic";
        assertTrue(g.saveGameToSlot(slot));
        ChessGame h = new ChessGame();
        assertTrue(h.loadGame(slot, true));
        assertEquals(fen, h.toFen(h.turn, true));
        assertEquals(g.toUcciPosition(), h.toUcciPosition());
        // The game was set up for two players, and the loaded game is too.
        assertFalse(h.againstComputer);

        // The autosave: moves in one file, the state in its JsonObj sidecar.
        String tmp = a.getFilesDir() + "/auto";
        assertTrue(g.saveGame(tmp, null));
        JsonObj info = new JsonObj();
        g.writeState(info);
        UiUtils.writeFile(tmp + ".info", info.toJsonString());
        h = new ChessGame();
        // The state is restored first, then the moves are loaded from the autosave.
        h.restoreState(JsonObj.parse(UiUtils.readFile(tmp + ".info")));
        assertTrue(h.loadGame(tmp, false));
        assertEquals(fen, h.toFen(h.turn, true));
        // Review rebuilds the position from the start by replaying the moves.
        h.reviewMode = true;
        // The cursor is on the last move, so the replay ends on the final position.
        h.historyCursor = h.history.size() - 1;
        h.replayHistory();
        assertEquals(g.toFen(0, false), h.toFen(0, false));

        // Truncated JSON makes loadGame return false rather than throw.
        UiUtils.writeFile(tmp, "{\"history\": 3");
        assertFalse(h.loadGame(tmp, true));
    }

    @Test
    public void openingBook() {
        position(START);
        play("e2e4", "e7e5");
        // After e4 e5 the book answers with g1f3.
        ChessGame.Move m = g.getEngineMove(0, true, true);
        assertEquals(sq("g1"), m.fromPos);
        assertEquals(sq("f3"), m.toPos);
        play("g1f3", "b8c6", "f1b5", "a7a6", "b5a4", "g8f6", "e1g1", "f8e7", "f1e1", "b7b5", "a4b3", "d7d6", "c2c3", "e8g8");
        // This line runs to the end of the book branch: an empty list, not null.
        assertTrue(MoveTree.getInstance().findBranch(g.history).isEmpty());
        position(START);
        play("a2a3");
        // A first move the book does not know gives null.
        assertNull(MoveTree.getInstance().findBranch(g.history));
    }

    @Test
    public void providerServesOnlyTheSaveFolder() throws Exception {
        position(START);
        play("e2e4");
        String path = ChessActivity.SAVE_DIR_PATH + "my game.fic";
        assertTrue(g.saveGameToSlot(path));
        // A file one folder above the save folder, reachable only through "..".
        UiUtils.writeFile(ChessActivity.SAVE_DIR_PATH + "../secret.fic", "x");
        ContentResolver cr = a.getContentResolver();

        Uri uri = Uri.parse(ChessProvider.buildUri("my game.fic"));
        assertEquals("application/fic", cr.getType(uri));
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("my game.fic", c.getString(c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            // The size column matches the file on disk.
            assertEquals(new File(path).length(), c.getLong(c.getColumnIndex(MediaStore.MediaColumns.SIZE)));
        }
        try (ParcelFileDescriptor fd = cr.openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            // The descriptor yields the same text the app wrote.
            assertEquals(UiUtils.readFile(path), new String(in.readAllBytes(), "UTF-8"));
        }
        try (Cursor c = cr.query(Uri.parse(ChessProvider.buildUri("none.fic")), null, null, null, null)) {
            // A missing file gives an empty cursor, not null.
            assertEquals(0, c.getCount());
        }

        // A plain "../" and one hidden behind a subfolder; both must give a null query and a
        // FileNotFoundException.
        for (String out : new String[]{ChessProvider.buildUri("../secret.fic"), ChessProvider.buildUri("") + "a/../../secret.fic"}) {
            Uri bad = Uri.parse(out);
            assertNull(out, cr.query(bad, null, null, null, null));
            try {
                cr.openFileDescriptor(bad, "r");
                fail(out);
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
