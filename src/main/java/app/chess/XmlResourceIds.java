package app.chess;

/**
 * Holds the R.xml resource ids under their resource names, so each value equals the matching R.xml
 * id.
 */
public final class XmlResourceIds {
    public static final int chessint_remote_config_defaults = app.chess.R.xml.chessint_remote_config_defaults;
    public static final int file_paths = app.chess.R.xml.file_paths;
    public static final int image_share_filepaths = app.chess.R.xml.image_share_filepaths;
    public static final int network_security_config = app.chess.R.xml.network_security_config;
    public static final int pangle_shrink_config = app.chess.R.xml.pangle_shrink_config;
    public static final int remote_config_defaults = app.chess.R.xml.remote_config_defaults;
}
