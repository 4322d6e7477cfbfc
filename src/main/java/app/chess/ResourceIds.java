package app.chess;

/**
 * Holds the R.raw resource ids under their resource names, so each value equals the matching R.raw
 * id.
 */
public final class ResourceIds {
    public static final int adkeep = app.chess.R.raw.adkeep;
    public static final int applovin_consent_flow_gdpr = app.chess.R.raw.applovin_consent_flow_gdpr;
    public static final int applovin_consent_flow_privacy_policy = app.chess.R.raw.applovin_consent_flow_privacy_policy;
    public static final int applovin_consent_flow_terms_of_service_and_privacy_policy = app.chess.R.raw.applovin_consent_flow_terms_of_service_and_privacy_policy;
    public static final int bundled_cert = app.chess.R.raw.bundled_cert;
    public static final int chess_clear_capture3 = app.chess.R.raw.chess_clear_capture3;
    public static final int chess_click_move3 = app.chess.R.raw.chess_click_move3;
    public static final int chess_king4 = app.chess.R.raw.chess_king4;
    public static final int chess_win1 = app.chess.R.raw.chess_win1;
    public static final int keep = app.chess.R.raw.keep;
    public static final int lib2_bg_video_23 = app.chess.R.raw.lib2_bg_video_23;
    public static final int omsdk_v_1_0 = app.chess.R.raw.omsdk_v_1_0;
    public static final int openbook = app.chess.R.raw.openbook;
    public static final int sdkinternalca = app.chess.R.raw.sdkinternalca;
}
