package app.chess;

/**
 * Holds the R.layout resource ids under their resource names, so each value equals the matching R.layout
 * id.
 */
public final class LayoutIds {
    public static final int chessint_favor_item = app.chess.R.layout.chessint_favor_item;
    public static final int chessint_game_win_items = app.chess.R.layout.chessint_game_win_items;
    public static final int chessint_main_table = app.chess.R.layout.chessint_main_table;
    public static final int chessint_main_table_land = app.chess.R.layout.chessint_main_table_land;
    public static final int chessint_promotion = app.chess.R.layout.chessint_promotion;
}
