/*
 * Holds file locations under the app's internal files directory for avatars, a background image
 * and videos, plus a flag passed to remote config, and maps a difficulty level to a statistics key
 * name.
 */
package app.chess;

import com.galnono.android.game.chess.inter.App;

public class AppPaths {
    public static boolean enabled = true;
    /**
     * These paths are built once, when the class is first used, so App.context must already be set
     * at that point.
     */
    public static String avatarDir = App.context.getFilesDir().getPath() + "/chessint_/avatar/";
    public static String bgPath = App.context.getFilesDir().getPath() + "/chessint_/bg.png";
    public static String videoDir = App.context.getFilesDir().getPath() + "/chessint_/video";

    /**
     * Levels 1 to 4 give the won or the total key for that level; level 100 ignores won and gives
     * the people total key; any other level gives null, e.g. statKey(5, true) is null.
     */
    public static String statKey(int difficult, boolean won) {
        if (difficult == 1)
            return won ? "Game_Chess_Easy_Won" : "Game_Chess_Easy_Total";
        if (difficult == 2)
            return won ? "Game_Chess_Medium_Won" : "Game_Chess_Medium_Total";
        if (difficult == 3)
            return won ? "Game_Chess_Hard_Won" : "Game_Chess_Hard_Total";
        if (difficult == 4)
            return won ? "Game_Chess_Expert_Won" : "Game_Chess_Expert_Total";
        if (difficult == 100)
            return "Game_Chess_People_Total";
        return null;
    }
}
