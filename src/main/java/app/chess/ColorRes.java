package app.chess;

/**
 * Holds the R.color resource ids under their resource names, so each value equals the matching R.color
 * id.
 */
public final class ColorRes {
    public static final int black_cell_color = app.chess.R.color.black_cell_color;
    public static final int board_backgroud_color = app.chess.R.color.board_backgroud_color;
    public static final int board_bottom_color = app.chess.R.color.board_bottom_color;
    public static final int board_line_color = app.chess.R.color.board_line_color;
    public static final int board_mark_color = app.chess.R.color.board_mark_color;
    public static final int button_name_color = app.chess.R.color.button_name_color;
    public static final int diamond_num_and_time_color = app.chess.R.color.diamond_num_and_time_color;
    public static final int moveable_cell_color = app.chess.R.color.moveable_cell_color;
    public static final int native_ad_txt_color = app.chess.R.color.native_ad_txt_color;
    public static final int night_mode_mask = app.chess.R.color.night_mode_mask;
    public static final int player_select_color = app.chess.R.color.player_select_color;
    public static final int reset_text_color = app.chess.R.color.reset_text_color;
    public static final int select_cell_color = app.chess.R.color.select_cell_color;
    public static final int setting_dlg_btn_txt_color = app.chess.R.color.setting_dlg_btn_txt_color;
    public static final int setting_unselect_txt_color = app.chess.R.color.setting_unselect_txt_color;
    public static final int white = app.chess.R.color.white;
    public static final int white_cell_color = app.chess.R.color.white_cell_color;
    public static final int window_text_color = app.chess.R.color.window_text_color;
}
