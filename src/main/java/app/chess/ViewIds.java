package app.chess;

/**
 * Holds the R.id resource ids under their resource names, so each value equals the matching R.id
 * id.
 */
public final class ViewIds {
    public static final int ad_banner = app.chess.R.id.ad_banner;
    public static final int animation = app.chess.R.id.animation;
    public static final int board = app.chess.R.id.board;
    public static final int bottom_tool_bar = app.chess.R.id.bottom_tool_bar;
    public static final int chessint_promote_che = app.chess.R.id.chessint_promote_che;
    public static final int chessint_promote_ma = app.chess.R.id.chessint_promote_ma;
    public static final int chessint_promote_queen = app.chess.R.id.chessint_promote_queen;
    public static final int chessint_promote_xiang = app.chess.R.id.chessint_promote_xiang;
    public static final int content_container = app.chess.R.id.content_container;
    public static final int game_hint = app.chess.R.id.game_hint;
    public static final int game_undo = app.chess.R.id.game_undo;
    public static final int iv_diamond = app.chess.R.id.iv_diamond;
    public static final int iv_game_icon = app.chess.R.id.iv_game_icon;
    public static final int iv_heart = app.chess.R.id.iv_heart;
    public static final int iv_hint = app.chess.R.id.iv_hint;
    public static final int iv_show_mode_next = app.chess.R.id.iv_show_mode_next;
    public static final int iv_show_mode_prev = app.chess.R.id.iv_show_mode_prev;
    public static final int iv_thumbnail = app.chess.R.id.iv_thumbnail;
    public static final int iv_undo = app.chess.R.id.iv_undo;
    public static final int level_row = app.chess.R.id.level_row;
    public static final int level_value = app.chess.R.id.level_value;
    public static final int menu_end = app.chess.R.id.menu_end;
    public static final int menu_new = app.chess.R.id.menu_new;
    public static final int menu_night = app.chess.R.id.menu_night;
    public static final int menu_recommend = app.chess.R.id.menu_recommend;
    public static final int menu_setting = app.chess.R.id.menu_setting;
    public static final int menu_setting_dot = app.chess.R.id.menu_setting_dot;
    public static final int menu_theme = app.chess.R.id.menu_theme;
    public static final int my_icon = app.chess.R.id.my_icon;
    public static final int my_icon_hint = app.chess.R.id.my_icon_hint;
    public static final int my_piece = app.chess.R.id.my_piece;
    public static final int night_view = app.chess.R.id.night_view;
    public static final int rival_icon = app.chess.R.id.rival_icon;
    public static final int rival_icon_hint = app.chess.R.id.rival_icon_hint;
    public static final int rival_piece = app.chess.R.id.rival_piece;
    public static final int show_mode_close = app.chess.R.id.show_mode_close;
    public static final int show_mode_delete = app.chess.R.id.show_mode_delete;
    public static final int show_mode_favorite = app.chess.R.id.show_mode_favorite;
    public static final int show_mode_name = app.chess.R.id.show_mode_name;
    public static final int show_mode_next = app.chess.R.id.show_mode_next;
    public static final int show_mode_prev = app.chess.R.id.show_mode_prev;
    public static final int show_mode_rename = app.chess.R.id.show_mode_rename;
    public static final int show_mode_share = app.chess.R.id.show_mode_share;
    public static final int show_mode_title_container = app.chess.R.id.show_mode_title_container;
    public static final int small_board = app.chess.R.id.small_board;
    public static final int text_level = app.chess.R.id.text_level;
    public static final int text_thinking = app.chess.R.id.text_thinking;
    public static final int text_time = app.chess.R.id.text_time;
    public static final int time_value = app.chess.R.id.time_value;
    public static final int title_container = app.chess.R.id.title_container;
    public static final int tv_diamond_num = app.chess.R.id.tv_diamond_num;
    public static final int tv_filename = app.chess.R.id.tv_filename;
    public static final int tv_heart_num = app.chess.R.id.tv_heart_num;
    public static final int tv_heart_time = app.chess.R.id.tv_heart_time;
    public static final int tv_hint = app.chess.R.id.tv_hint;
    public static final int tv_level = app.chess.R.id.tv_level;
    public static final int tv_show_mode_next = app.chess.R.id.tv_show_mode_next;
    public static final int tv_show_mode_prev = app.chess.R.id.tv_show_mode_prev;
    public static final int tv_undo = app.chess.R.id.tv_undo;
    public static final int undo_row = app.chess.R.id.undo_row;
    public static final int v_background = app.chess.R.id.v_background;
    public static final int v_diamond = app.chess.R.id.v_diamond;
    public static final int v_diamond_tb = app.chess.R.id.v_diamond_tb;
    public static final int v_heart = app.chess.R.id.v_heart;
    public static final int v_heart_bg = app.chess.R.id.v_heart_bg;
    public static final int v_reward_container = app.chess.R.id.v_reward_container;
    public static final int video_view = app.chess.R.id.video_view;
    public static final int vs_container = app.chess.R.id.vs_container;
}
