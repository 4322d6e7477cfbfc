package app.chess;

/**
 * Holds the R.styleable resource ids under their resource names, so each value equals the matching
 * R.styleable id.
 */
public final class StyleableRes {
    public static final int[] CheckerBoardInput = app.chess.R.styleable.CheckerBoardInput;
    public static final int CheckerBoardInput_boardMargin = app.chess.R.styleable.CheckerBoardInput_boardMargin;
    public static final int CheckerBoardInput_skipMeasure = app.chess.R.styleable.CheckerBoardInput_skipMeasure;
}
