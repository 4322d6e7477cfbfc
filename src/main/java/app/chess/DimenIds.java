package app.chess;

/**
 * Holds the R.dimen resource ids under their resource names, so each value equals the matching R.dimen
 * id.
 */
public final class DimenIds {
    public static final int dp8 = app.chess.R.dimen.dp8;
}
