/*
 * Draws an 8x8 board, either flat or, for theme 7, as a perspective trapezoid whose intersections
 * come from normalized tables scaled by the shorter view side. On it go cell overlays, a check
 * marker, pieces, hints and labels from the attached ChessGame. Squares are mirrored on both axes
 * when game.myColor is not 0, and pixelX, pixelY and pointAt convert between squares and pixels
 * using layout values that onDraw recomputes each frame. Taps become squares for the
 * CheckerBoardListener. A move posts a MoveAnimationTask that adds movingImage as a child;
 * layoutRunnable slides it, and resetMovingImage snaps it to the target and posts afterMoveAction,
 * ending in MoveFinishTask.
 */
package com.galnono.android.game.chess.inter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.chess.CheckerBoardListener;
import app.chess.R;
import app.chess.GamePrefs;
import theme.ListenerRegistry;
import ui.AppContext;
import util.DisplayUtil;
import util.ResHelper;

import java.util.ArrayList;
import java.util.List;

public class ChessBoard extends FrameLayout {
    
    /**
     * Squares per side; the flat layout derives its line count and cell size from it, while
     * gridPoints and the perspective tables are fixed at 9 lines.
     */
    public static int boardSize = 8;
    
    /**
     * Top-left pixel of the flat grid, recomputed by every onDraw; pixelX, pixelY and pointAt read
     * it.
     */
    public int originX = 0;
    public int originY = 0;
    /**
     * Square size in pixels used by the conversions and the move image. onDraw copies gridCellSize
     * into it only after drawing the cells and the check marker, so those earlier steps see the
     * previous frame's value, which is 0 before the first draw.
     */
    public float cellSize;
    public int gridCellSize = 1;
    public int lineWidth = 2;
    public int lineColor;
    /**
     * Grid span including lines: boardSize cells plus boardSize + 1 lines.
     */
    public int boardPixelSize;
    /**
     * Replaced in readAttributes by the attribute value or 8 dp.
     */
    public int boardMargin = 10;
    public Paint paint = null;
    public Rect srcRect = new Rect();
    public Rect dstRect = new Rect();
    public int whiteCellColor;
    public int blackCellColor;
    public int selectCellColor;
    public int moveableCellColor;
    public int boardBackgroundColor;
    public int boardBottomColor;
    public int boardMarkColor;
    public CheckerBoardListener listener = null;

    public ChessGame game;
    /**
     * Lazily filled cache of piece bitmaps, indexed by piece type plus an offset of MAX_PIECES / 2
     * for the side that is not 0; styleRefresher empties it so the next draw reloads them.
     */
    public ArrayList<Bitmap> pieceBitmaps = null;
    public Bitmap hintBitmap;
    /**
     * -1 until the theme id is read; onDraw reads it on the first draw and styleRefresher reads it
     * on theme changes, and id 7 turns isPerspective on.
     */
    public int boardStyle = -1;
    public boolean isPerspective = false;

    /**
     * When true, updateGridPoints leaves the points as they are; onSizeChanged sets it back to
     * false.
     */
    public boolean pointsDirty = false;
    /**
     * Pixel x,y pairs computed from outerFrameNorm, in the same corner order.
     */
    public int[] outerFrameCoords = new int[outerFrameNorm.length];
    public int[] bottomFrameCoords = new int[bottomFrameNorm.length];
    /**
     * Perspective line intersections in screen orientation, indexed [row][col] with row 0 at the
     * top; the Point objects are allocated on the first updateGridPoints call.
     */
    public Point[][] gridPoints = new Point[9][9];
    public Path tmpPath = new Path();
    public Bitmap checkBitmap = ResHelper.getBitmap(R.drawable.bg_jiangjun);
    /**
     * Square of the check marker in board coordinates; an x of -1 hides it.
     */
    public Point highlightPoint = new Point(-1, -1);
    /**
     * Marker size as a multiple of the cell size; 1.8 is both the resting size set by setHighlight
     * and the pulse's upper bound.
     */
    public float highlightScale = 1.0f;
    
    public Rect textBounds = new Rect();

    /**
     * From the skipMeasure attribute; when true, onMeasure leaves sizing to FrameLayout.
     */
    public boolean skipMeasure = false;
    
    /**
     * True while movingImage is a child of this board; MoveAnimationTask sets it and
     * MoveFinishTask clears it.
     */
    public boolean animating = false;

    /**
     * Piece currently carried by movingImage; onDraw's piece loops skip it so it is not drawn
     * twice.
     */
    public ChessPiece movingPiece = null;
    
    /**
     * Floating child that paints movingPiece's bitmap stretched to its own bounds, so resizing it
     * through layout params scales the piece.
     */
    public ImageView movingImage = new ImageView(getContext()) {

        public Rect drawSrc = new Rect();
        public Rect drawDst = new Rect();

        @Override
        public void onDraw(Canvas canvas) {
            ChessPiece piece = movingPiece;
            if (piece == null) return;

            Bitmap b = loadPieceBitmap(piece);
            if (b == null) return;

            drawSrc.set(0, 0, b.getWidth(), b.getHeight());
            drawDst.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(b, drawSrc, drawDst, null);
        }
    };
    
    /**
     * Start and end margins of movingImage in board pixels, filled by MoveAnimationTask and read
     * by layoutRunnable and resetMovingImage.
     */
    public int imageStartX;
    public int imageStartY;
    public int imageEndX;
    public int imageEndY;

    /**
     * Image sizes at the start and end squares; only the perspective animation and the reset use
     * them.
     */
    public float startWidth;
    public float startHeight;

    public float endWidth;
    public float endHeight;

    /**
     * Posted by resetMovingImage when a slide ends; MoveAnimationTask sets it to a ChainedRunnable
     * before starting the slide.
     */
    public Runnable afterMoveAction;
    /**
     * Puts movingImage at its start margins, then 100 ms later animates it over 300 ms. In
     * perspective, margins and size are interpolated linearly through layout params, so a start
     * margin of 100 and an end of 300 give 200 at fraction 0.5. The flat path uses a
     * TranslateAnimation, which moves only the drawing while the layout stays at the start until
     * resetMovingImage.
     */
    public Runnable layoutRunnable = new Runnable() {

        @Override
        public void run() {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) movingImage.getLayoutParams();
            params.leftMargin = imageStartX;
            params.topMargin = imageStartY;
            movingImage.setLayoutParams(params);
            
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isPerspective) {
                        ValueAnimator animator = ValueAnimator.ofFloat(0,1);
                        animator.setDuration(300);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float fraction = (Float) animation.getAnimatedValue();
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) movingImage.getLayoutParams();
                                params.leftMargin = (int) (imageStartX + (imageEndX - imageStartX) * fraction);
                                params.topMargin = (int) (imageStartY + (imageEndY - imageStartY) * fraction);

                                params.width = (int) (startWidth + (endWidth - startWidth) * fraction);
                                params.height = (int) (startHeight + (endHeight - startHeight) * fraction);

                                movingImage.setLayoutParams(params);
                            }
                        });
                        animator.addListener(new AnimatorListenerAdapter() {

                            // Cancel takes the same path as end, snapping the image to the target
                            // and continuing the finish chain.
                            @Override
                            public void onAnimationCancel(Animator animation) {
                                super.onAnimationCancel(animation);
                                resetMovingImage();
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                resetMovingImage();
                            }
                        });
                        animator.start();
                        
                    } else {
                        // Deltas are relative to the start margins just applied, so the drawing
                        // ends exactly over imageEndX, imageEndY.
                        TranslateAnimation animation = new TranslateAnimation(0, imageEndX - imageStartX, 0, imageEndY - imageStartY);
                        animation.setDuration(300);
                        animation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                resetMovingImage();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }
                        });
                        movingImage.startAnimation(animation);
                    }
                }
            }, 100);
        }
    };

    public boolean growing = true;

    public Runnable pulseEndCallback = null;
    /**
     * Each tick, every 30 ms, changes highlightScale by 0.08, turning at 1.8 and 0.8. From
     * startPulse's 1.0 the scale rises to 1.8 and falls to 0.8. On the next tick it snaps back to
     * the resting 1.8, runs pulseEndCallback once and stops rescheduling, after about two dozen
     * ticks in all.
     */
    public Runnable pulseRunnable = new Runnable() {

        @Override
        public void run() {
            if (highlightScale <= 0.8f) {
                highlightScale = 1.8f;
                if (pulseEndCallback != null)
                    pulseEndCallback.run();
                invalidate();
                return;
            }

            if (growing) {
                highlightScale += 0.08f;
            } else {
                highlightScale -= 0.08f;
            }

            if (highlightScale >= 1.8f) {
                growing = false;
            } else if (highlightScale <= 0.8f) {
                growing = true;
            }
            invalidate();
            // Reposting itself keeps the pulse going; the stop branch above returns without
            // reposting.
            postDelayed(this, 30);
        }
    };

    /**
     * Colors, margin and bitmaps are read here; the theme style and the perspective flag wait for
     * the first onDraw.
     */
    public ChessBoard(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    // ── normalized board frame for perspective rendering ──
    // x,y pairs { topLeft, topRight, bottomLeft, bottomRight } relative to board center
    public static float[] outerFrameNorm    = {-0.3753f, -0.3767f,   0.3726f, -0.3767f,   -0.5f,  0.349f,   0.5f, 0.349f};
    /**
     * Trapezoid under the outer frame, in the same corner order; its top edge reuses the outer
     * frame's bottom corners and it is filled with boardBottomColor. All table values are
     * fractions of min(width, height), measured from the view center.
     */
    public static float[] bottomFrameNorm   = {-0.5f,  0.349f,   0.5f, 0.349f,   -0.470f, 0.3928f,   0.470f,  0.3928f};

    // ── grid row Y positions (normalized, center = 0) ──
    // rows further down are spaced wider
    public static float[] rowNormY = {
        -0.3698f, -0.2992f, -0.2258f, -0.1482f, -0.0665f,
         0.0235f,  0.1191f,  0.2216f,  0.3338f
    };

    // ── column X positions on the top and bottom grid rows ──
    // interior rows interpolate between topColNormX and bottomColNormX
    public static float[] topColNormX =
        {-0.3657f, -0.2729f, -0.1828f, -0.0914f, 0f, 0.0914f, 0.1828f,  0.2729f, 0.3657f};
    /**
     * Example: on a view whose shorter side is 1000 px, bottom column 0 lies 482 px left of center
     * and top column 0 lies about 366 px left of it.
     */
    public static float[] bottomColNormX =
        {-0.4820f, -0.3615f, -0.2396f, -0.1205f, 0f, 0.1205f, 0.2396f,  0.3615f, 0.4820f};

    public static float cellScale = 0.9f;

    /**
     * Traces the corners in the order given; callers pass top-left, top-right, bottom-right,
     * bottom-left so the outline does not cross itself.
     */
    public void setQuadPath(Path p, Point a, Point b, Point c, Point d) {
        p.reset();
        p.moveTo(a.x, a.y);
        p.lineTo(b.x, b.y);
        p.lineTo(c.x, c.y);
        p.lineTo(d.x, d.y);
        p.close();
    }

    /**
     * Coordinates are stored top-left, top-right, bottom-left, bottom-right, so visiting pairs 0,
     * 1, 3, 2 traces the outline without a crossing.
     */
    public void setQuadPathFromCoords(Path p, int[] q) {
        p.reset();
        p.moveTo(q[0], q[1]);
        p.lineTo(q[2], q[3]);
        p.lineTo(q[6], q[7]);
        p.lineTo(q[4], q[5]);
        p.close();
    }

    /**
     * Side 0 is checked first, so if both kings were in check only side 0's king would be marked;
     * the marker appears at its static size, without a pulse.
     */
    public void refreshHighlight(){
        if (game == null)
            return;
        if (game.isInCheck(0)) {
            Point redKing = game.findKing(0).getPosition();
            setHighlight(redKing);
        } else if (game.isInCheck(1)) {
            Point blackKing = game.findKing(1).getPosition();
            setHighlight(blackKing);
        } else {
            setHighlight(null);
        }
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckerBoardInput);
        // Falls back to 8 dp when the attribute is absent, replacing the field's initial 10.
        boardMargin = a.getDimensionPixelSize(R.styleable.CheckerBoardInput_boardMargin, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        skipMeasure = a.getBoolean(R.styleable.CheckerBoardInput_skipMeasure, false);
        lineColor = getResources().getColor(R.color.board_line_color);
        blackCellColor = ResHelper.getColor(R.color.black_cell_color);
        whiteCellColor = ResHelper.getColor(R.color.white_cell_color);
        selectCellColor = ResHelper.getColor(R.color.select_cell_color);
        moveableCellColor = getResources().getColor(R.color.moveable_cell_color);
        boardBackgroundColor = getResources().getColor(R.color.board_backgroud_color);
        boardBottomColor = getResources().getColor(R.color.board_bottom_color);
        boardMarkColor = getResources().getColor(R.color.board_mark_color);
        hintBitmap = ResHelper.getBitmap(R.drawable.chessint_hint);

        a.recycle();
    }

    /**
     * The index is piece.type for side 0 and piece.type + MAX_PIECES / 2 otherwise, so type 3 of
     * side 1 lands at MAX_PIECES / 2 + 3. A resource is chosen per type for types 0 to 4 and 6,
     * and each is loaded on its first request.
     */
    public Bitmap loadPieceBitmap(ChessPiece piece) {
        int firstIndex;
        if (piece.getSide() == 0) {
            firstIndex = 0;
        } else {
            firstIndex = ChessGame.MAX_PIECES / 2;
        }
        // An empty list means styleRefresher cleared it; it is rebuilt full of nulls so set and
        // get by index work.
        if (pieceBitmaps == null || pieceBitmaps.size() == 0) {
            pieceBitmaps = new ArrayList<Bitmap>();
            for (int i = 0; i < ChessGame.MAX_PIECES; i++) {
                pieceBitmaps.add(null);
            }
        }
        if (pieceBitmaps.get(piece.type + firstIndex) == null) {
            int id = 0;
            if (piece.type == 6) {
                id = piece.getSide() == 0 ? R.drawable.chessint_r_bing : R.drawable.chessint_b_bing;
            } else if (piece.type == 4) {
                id = piece.getSide() == 0 ? R.drawable.chessint_r_ma : R.drawable.chessint_b_ma;
            } else if (piece.type == 3) {
                id = piece.getSide() == 0 ? R.drawable.chessint_r_ju : R.drawable.chessint_b_ju;
            } else if (piece.type == 2) {
                id = piece.getSide() == 0 ? R.drawable.chessint_r_xiang : R.drawable.chessint_b_xiang;
            } else if (piece.type == 1) {
                id = piece.getSide() == 0 ? R.drawable.chessint_r_queen : R.drawable.chessint_b_queen;
            } else if (piece.type == 0) {
                id = piece.getSide() == 0 ? R.drawable.chessint_r_jiang : R.drawable.chessint_b_jiang;
            }
            pieceBitmaps.set(piece.type + firstIndex, ResHelper.getBitmap(id));
        }
        return pieceBitmaps.get(piece.type + firstIndex);
    }

    /**
     * Starts a pulse of the check marker at p, at scale 1.0 and growing, with the first tick after
     * 30 ms; endCallback runs when the pulse stops.
     */
    public void startPulse(Point p, Runnable endCallback) {
        highlightPoint.x = p.x;
        highlightPoint.y = p.y;
        highlightScale = 1.0f;
        growing = true;
        pulseEndCallback = endCallback;
        postInvalidate();
        postDelayed(pulseRunnable, 30);
    }

    /**
     * Null hides the marker through x alone. A square shows the marker at the full 1.8 scale, and
     * growing is set to false, so a pulse still running would shrink from there and stop.
     */
    public void setHighlight(Point p) {
        if (p == null) {
            highlightPoint.x = -1;
        } else {
            highlightPoint.x = p.x;
            highlightPoint.y = p.y;
            highlightScale = 1.8f;
            growing = false;
        }
        postInvalidate();
    }

    /**
     * Every resource lookup of this view goes to the application context's Resources, including
     * the colors read in readAttributes and styleRefresher.
     */
    @Override
    public Resources getResources() {
        return AppContext.context.getResources();
    }

    /** Compute perspective grid points from measured dimensions. */
    public void updateGridPoints() {
        // Flat boards use originX and cellSize instead, so nothing is computed for them.
        if (pointsDirty || !isPerspective)
            return;
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        // s scales every normalized table and (cx, cy) is the view center. For example, 1080 x
        // 1200 gives s = 1080, cx = 540 and cy = 600, so the outer top-left x is 540 - 0.3753 *
        // 1080, truncated to 134.
        int s = Math.min(w, h);
        int cx = w / 2;
        int cy = h / 2;

        // Each pass writes one x,y pair: the extra i += 1 together with the loop's i++ advances
        // two entries at a time.
        for (int i = 0; i < outerFrameCoords.length; i++) {
            outerFrameCoords[i] = (int) (cx + outerFrameNorm[i] * s);
            outerFrameCoords[i + 1] = (int) (cy + outerFrameNorm[i + 1] * s);
            i += 1;
        }
        for (int i = 0; i < bottomFrameCoords.length; i++) {
            bottomFrameCoords[i] = (int) (cx + bottomFrameNorm[i] * s);
            bottomFrameCoords[i + 1] = (int) (cy + bottomFrameNorm[i + 1] * s);
            i += 1;
        }
        if (gridPoints[0][0] == null) {
            for (int r = 0; r < 9; r++) {
                for (int c = 0; c < 9; c++) {
                    gridPoints[r][c] = new Point();
                }
            }
        }

        // set Y for all rows
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 9; c++) {
                // Every point in a row shares the row's y, which pointAt relies on when it reads
                // only column 0.
                gridPoints[r][c].y = (int) (cy + rowNormY[r] * s);
            }
            // top and bottom rows take their column positions directly
            if (r == 0) {
                for (int c = 0; c < 9; c++) {
                    gridPoints[r][c].x = (int) (cx + topColNormX[c] * s);
                }
            } else if (r == 8) {
                for (int c = 0; c < 9; c++) {
                    gridPoints[r][c].x = (int) (cx + bottomColNormX[c] * s);
                }
            }
        }
        // interior rows: interpolate x between top-row and bottom-row positions
        for (int r = 1; r < 8; r++) {
            for (int c = 0; c < 9; c++) {
                // t is 0 on the bottom row and 1 on the top row, linear in y, so every column is a
                // straight line between its top and bottom x. For r = 4, t = (-0.0665 - 0.3338) /
                // (-0.3698 - 0.3338) ≈ 0.569, and column 0 lands at -0.482 + 0.569 * 0.1163 ≈
                // -0.416.
                float t = (rowNormY[r] - rowNormY[8]) / (rowNormY[0] - rowNormY[8]);
                float cornerX = bottomColNormX[c] + t * (topColNormX[c] - bottomColNormX[c]);
                gridPoints[r][c].x = (int) (cx + cornerX * s);
            }
        }
    }

    /**
     * Left pixel of the square's cell. In perspective the square is mirrored to screen orientation
     * (column 7 - x when myColor is not 0) and its top-left intersection is returned; the flat
     * branch steps cellSize + lineWidth from originX, mirrored the same way.
     */
    public int pixelX(Point p) {
        if (isPerspective) {
            int row = game.myColor != 0 ? 8 - p.y - 1 : p.y;
            int col = game.myColor != 0 ? 8 - p.x - 1 : p.x;
            return gridPoints[row][col].x;
        }

        if (game.myColor == 0) {
            return (int) (originX + p.x * (cellSize + lineWidth));
        } else {
            return (int) (originX + (8 - p.x - 1) * (cellSize + lineWidth));
        }
    }

    public int pixelY(Point p) {
        if (isPerspective) {
            int row = game.myColor != 0 ? 8 - p.y - 1 : p.y;
            int col = game.myColor != 0 ? 8 - p.x - 1 : p.x;
            return gridPoints[row][col].y;
        }

        if (game.myColor == 0) {
            // Adds one lineWidth so the top edge sits just below the cell's upper grid line.
            return (int) (originY + p.y * (cellSize + lineWidth) + lineWidth);
        } else {
            return (int) (originY + (8 - p.y - 1) * (cellSize + lineWidth) + lineWidth);
        }
    }

    /**
     * Maps a view pixel to board coordinates, mirrored when myColor is 1. In perspective it finds
     * the row band using column 0's y (every point in a row shares y), then the column between
     * that band's upper x positions. Both branches return null outside the grid.
     */
    public final Point pointAt(int x, int y) {
        Point p = new Point();
        if (isPerspective) {
            // Bands are tested top to bottom with inclusive bounds, so a y lying on a shared line
            // belongs to the upper band.
            for (int row = 0; row < 8 ; row++) {
                if (y >= gridPoints[row][0].y && y <= gridPoints[row + 1][0].y) {
                    for (int col = 0; col < 8 ; col++) {
                        if (x >= gridPoints[row][col].x && x <= gridPoints[row][col + 1].x) {
                            p.y = row;
                            p.x = col;
                            if (game.myColor == 1) {
                                p.y = 7 - p.y;
                                p.x = 7 - p.x;
                            }
                            return p;
                        }
                    }
                    return null;
                }
            }
            return null;
        }

        // Cast truncation gives the cell index: with originX 23, cellSize 127 and lineWidth 2, x =
        // 300 gives 277 / 129 ≈ 2.1, which is column 2.
        p.x = (int) ((x - originX) / (cellSize + lineWidth));
        p.y = (int) ((y - originY - lineWidth) / (cellSize + lineWidth));
        // Needed because truncation rounds a small negative offset to 0, so x = originX - 50 would
        // otherwise map to column 0. Indices above 7 lie past the grid's right or bottom edge.
        if (x < originX || y < originY + lineWidth || p.x > 7 || p.y > 7)
            return null;

        // For myColor 1 the screen square is mirrored to board coordinates, so screen (0, 0)
        // becomes board (7, 7).
        if (game.myColor == 1) {
            p.y = 7 - p.y;
            p.x = 7 - p.x;
        }
        return p;
    }

    /**
     * Animates a move from srcPoint to dstPoint, then runs onDone. The piece on dstPoint is read
     * now, before the move task runs, so MoveFinishTask can pick the capture sound.
     * needShowFinalState becomes the task's delayFinish, adding an 800 ms pause before the finish.
     * Without a game, onDone runs at once.
     */
    public void movePiece(Point srcPoint, Point dstPoint, Runnable onDone, boolean needShowFinalState) {
        if (game == null) {
            if (onDone != null)
                onDone.run();
            return;
        }

        ChessPiece dstPiece = game.pieceAtPoint(dstPoint);
        // type 0 is the king
        if (game.pieceAtPoint(srcPoint).type == 0 && highlightPoint.x >= 0) {
            // A king move hides any check marker that is shown before the animation starts.
            highlightPoint.x = -1;
        }

        // Posted rather than run directly, so the task runs on the view's thread after the current
        // message.
        post(new MoveAnimationTask(this, srcPoint, dstPoint, dstPiece, onDone, needShowFinalState));
    }

    /**
     * Theme changes reach this board only after this call; onDetachedFromWindow unregisters
     * styleRefresher.
     */
    public void attachStyleListener(){
        ListenerRegistry.getInstance().addThemeListener(styleRefresher);
    }
    
    /**
     * Rereads every color from the current resources and empties the bitmap cache so the pieces
     * reload on the next draw. It also rereads the theme id and the perspective flag before
     * requesting a redraw.
     */
    public Runnable styleRefresher = new Runnable() {
        @Override
        public void run() {
            lineColor = getResources().getColor(R.color.board_line_color);
            blackCellColor = getResources().getColor(R.color.black_cell_color);
            whiteCellColor = getResources().getColor(R.color.white_cell_color);
            moveableCellColor = getResources().getColor(R.color.moveable_cell_color);
            selectCellColor = getResources().getColor(R.color.select_cell_color);
            boardBackgroundColor = getResources().getColor(R.color.board_backgroud_color);
            boardBottomColor = getResources().getColor(R.color.board_bottom_color);
            boardMarkColor = getResources().getColor(R.color.board_mark_color);
            if(pieceBitmaps != null){
                pieceBitmaps.clear();
            }
            boardStyle = GamePrefs.getInstance().getThemeId();
            // theme 7 is the perspective board
            isPerspective = (boardStyle == 7);
            setBackground(ResHelper.getDrawable(R.drawable.chessint_board_bg));
            hintBitmap = ResHelper.getBitmap(R.drawable.chessint_hint);
            invalidate();
        }
    };
    
    /**
     * Snaps movingImage to the end margins, and to the end size in perspective. clearAnimation
     * removes any TranslateAnimation so that only the new margins place the image; afterMoveAction
     * is then posted to finish the move.
     */
    public void resetMovingImage(){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) movingImage.getLayoutParams();
        params.leftMargin = imageEndX;
        params.topMargin = imageEndY;
        if (isPerspective) {
            params.width = (int) endWidth;
            params.height = (int) endHeight;
        }
        movingImage.clearAnimation();
        movingImage.setLayoutParams(params);
        post(afterMoveAction);
    }
    
    @Override
    public void onDetachedFromWindow() {
        ListenerRegistry.getInstance().removeThemeListener(styleRefresher);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (boardStyle == -1) {
            boardStyle = GamePrefs.getInstance().getThemeId();
            isPerspective = (boardStyle == 7);
        }

        updateGridPoints();

        int width = getWidth();
        int height = getHeight();
        int boardWidth;

        // Flat layout, for example: a 1080 x 1200 view with boardMargin 20 gives boardWidth 1040,
        // gridCellSize (1040 - 18) / 8 = 127, boardPixelSize 1034, startX 23, startY 83 and endX
        // 23 + 129 * 8 = 1055. The labels use these values in perspective too.
        boardWidth = Math.min(width, height) - boardMargin * 2;
        gridCellSize = (boardWidth - (boardSize + 1) * lineWidth) / boardSize;
        boardPixelSize = boardSize * gridCellSize + (boardSize + 1) * lineWidth;
        int startX = (width - boardPixelSize) / 2;
        int startY = (height - boardPixelSize) / 2;
        originX = startX;
        originY = startY;
        int endX = startX + (gridCellSize + lineWidth) * boardSize;
        int endY = startY + (gridCellSize + lineWidth) * boardSize;

        if (paint == null)
            paint = new Paint();

        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        int oldColor = paint.getColor();
        paint.setColor(Color.BLACK);

        boolean boardLabel = GamePrefs.getInstance().isBoardLabel();

        // Style 1 draws no frame. Other styles get a 2 dp rectangle on the flat board, or filled
        // outer and bottom trapezoids in place of a stroke on the perspective board.
        if (boardStyle != 1) {
            int boardRectWidth = DisplayUtil.dp2px(2);
            paint.setStrokeWidth(boardRectWidth);
            if (!isPerspective) {
                int borderLine = boardRectWidth / 2;
                // Grown by half the stroke on every side, plus 2 px to the right and bottom.
                canvas.drawRect(startX -borderLine, startY -borderLine, endX + borderLine + 2, endY + borderLine + 2, paint);
            } else {
                setQuadPathFromCoords(tmpPath, outerFrameCoords);
                paint.setColor(boardBackgroundColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(tmpPath, paint);
                paint.setColor(boardBottomColor);

                setQuadPathFromCoords(tmpPath, bottomFrameCoords);
                canvas.drawPath(tmpPath, paint);
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(lineWidth);

        // Draw horizontal lines
        int currentY = startY;
        // Draws boardSize + 1 lines. Flat lines are offset by half a lineWidth so the stroke
        // covers its line band; perspective lines join the column 0 and column 8 intersections.
        for (int row = 0; row < boardSize + 1; row++) {
            if (isPerspective) {
                canvas.drawLine(
                        gridPoints[row][0].x, gridPoints[row][0].y,
                        gridPoints[row][8].x, gridPoints[row][8].y, paint);
            } else {
                canvas.drawLine(startX + lineWidth / 2, currentY + lineWidth / 2, endX + lineWidth / 2, currentY + lineWidth / 2, paint);
                currentY += lineWidth + gridCellSize;
            }
        }

        // Draw vertical lines
        int currentX = startX;
        for (int col = 0; col < boardSize + 1; col++) {
            if (isPerspective) {
                canvas.drawLine(
                        gridPoints[0][col].x, gridPoints[0][col].y,
                        gridPoints[8][col].x,  gridPoints[8][col].y, paint);
            } else {
                canvas.drawLine(currentX + lineWidth / 2, startY + lineWidth / 2, currentX + lineWidth / 2, endY + lineWidth / 2, paint);
                currentX += lineWidth + gridCellSize;
            }
        }

        // Without a game only the frame and the grid lines are drawn.
        if (game == null)
            return;

        List<ChessPiece> hintList = game.getHintMoves();
        boolean needBlackCell =false;
        // Draw board cells
        for (int row = 0; row < boardSize; row++) {
            // Flipped per row and combined with column parity: row 0 paints odd columns black and
            // row 1 paints even ones.
            needBlackCell =!needBlackCell;
            for (int col = 0; col < boardSize; col++) {
                paint.setStyle(Paint.Style.FILL);

                int cellTop = startY + row * (gridCellSize + lineWidth) ;
                int cellLeft = startX + col * (gridCellSize + lineWidth) ;

                boolean isSelect = false;
                boolean moveable = false;

                if (isPerspective) {
                    // gridPoints are in screen order, so row and column are mirrored back to board
                    // squares before being compared with selectedPos and the hints.
                    int gRow = game.myColor == 1 ? 8 - row - 1 : row;
                    int gCol = game.myColor == 1 ? 8 - col - 1 : col;
                    isSelect = game.selectedPos != null && game.selectedPos.x == gCol && game.selectedPos.y == gRow;
                    // The !moveable test stops the scan at the first matching hint.
                    for (int k = 0; !moveable && hintList != null && k < hintList.size(); k++) {
                        Point p = hintList.get(k).getPosition();
                        if (p.x == gCol && p.y == gRow) {
                            moveable = true;
                        } else {
                            moveable = false;
                        }
                    }
                } else {
                    // A pixel just inside the cell is mapped back through pointAt, which mirrors
                    // it; pointAt uses cellSize, so this reads the value from the previous draw.
                    Point p = pointAt(cellLeft + lineWidth, cellTop + lineWidth);
                    isSelect = p != null && p.equals(game.selectedPos);
                    for (int k = 0; !moveable && hintList != null && k < hintList.size(); k++) {
                        moveable = p != null && p.equals(hintList.get(k).getPosition());
                    }
                }

                // && binds tighter than ||, so this is (needBlackCell and odd column) or (not
                // needBlackCell and even column).
                if (needBlackCell && (col % 2 != 0) || (!needBlackCell) && (col % 2 == 0)) {
                    paint.setColor(blackCellColor);
                    if (isPerspective) {
                        setQuadPath(tmpPath, gridPoints[row][col], gridPoints[row][col + 1], gridPoints[row + 1][col + 1], gridPoints[row + 1][col]);
                        canvas.drawPath(tmpPath, paint);
                    } else {
                        canvas.drawRect(cellLeft+ lineWidth, cellTop + lineWidth, cellLeft + lineWidth + gridCellSize, cellTop + lineWidth + gridCellSize, paint);
                    }
                } else {
                    paint.setColor(whiteCellColor);
                    if (isPerspective) {
                        setQuadPath(tmpPath, gridPoints[row][col], gridPoints[row][col + 1], gridPoints[row + 1][col + 1], gridPoints[row + 1][col]);
                        canvas.drawPath(tmpPath, paint);
                    } else {
                        canvas.drawRect(cellLeft+ lineWidth, cellTop + lineWidth, cellLeft + lineWidth + gridCellSize, cellTop + lineWidth + gridCellSize, paint);
                    }
                }
                // Overlays paint in the order base, moveable, selected, so the selection color
                // shows on a square that is both.
                if (moveable) {
                    paint.setColor(moveableCellColor);
                    if (isPerspective) {
                        setQuadPath(tmpPath, gridPoints[row][col], gridPoints[row][col + 1], gridPoints[row + 1][col + 1], gridPoints[row + 1][col]);
                        canvas.drawPath(tmpPath, paint);
                    } else {
                        canvas.drawRect(cellLeft + lineWidth, cellTop + lineWidth, cellLeft + lineWidth + gridCellSize, cellTop + lineWidth + gridCellSize, paint);
                    }
                }
                if (isSelect) {
                    paint.setColor(selectCellColor);
                    if (isPerspective) {
                        setQuadPath(tmpPath, gridPoints[row][col], gridPoints[row][col + 1], gridPoints[row + 1][col + 1], gridPoints[row + 1][col]);
                        canvas.drawPath(tmpPath, paint);
                    } else {
                        canvas.drawRect(cellLeft + lineWidth, cellTop + lineWidth, cellLeft + lineWidth + gridCellSize, cellTop + lineWidth + gridCellSize, paint);
                    }
                }
            }
        }
        // A 2 dp outline around the whole perspective grid, drawn over the cells.
        if (isPerspective) {
            paint.setStrokeWidth(DisplayUtil.dp2px(2));
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            setQuadPath(tmpPath, gridPoints[0][0], gridPoints[0][8], gridPoints[8][8], gridPoints[8][0]);
            canvas.drawPath(tmpPath, paint);
        }
        // The marker is scaled by highlightScale, so at 1.8 it spills onto neighboring cells. On
        // the flat board it is centered on the cell at pixelX, pixelY. In perspective it is sized
        // from the width of the cell's lower edge, placed from the cell's top-left intersection
        // and lifted by 3 dp.
        if (highlightPoint.x >= 0) {
            srcRect.set(0, 0, checkBitmap.getWidth(), checkBitmap.getHeight());
            float curSize;
            int curX;
            int curY;
            if (isPerspective) {
                Point hr = highlightPoint;
                int row = game.myColor != 0 ? (8 - hr.y - 1) : hr.y;
                int col = game.myColor != 0 ? (8 - hr.x - 1) : hr.x;
                Point sourcePoint0 = gridPoints[row + 1][col];
                Point sourcePoint1 = gridPoints[row + 1][col + 1];
                Point sourcePoint2 = gridPoints[row][col];

                float cellSize = sourcePoint1.x - sourcePoint0.x;
                curSize = highlightScale * cellSize;
                curX = (int) (sourcePoint2.x + cellSize / 2 - curSize / 2);
                curY = (int) (sourcePoint2.y + cellSize / 2 - curSize / 2) - DisplayUtil.dp2px(3);

            } else {
                curSize = cellSize * highlightScale;
                curX = pixelX(highlightPoint);
                curY = pixelY(highlightPoint);
                curX = (int) (curX + cellSize / 2 - curSize / 2);
                curY = (int) (curY + cellSize / 2 - curSize / 2);
            }
            dstRect.set(curX, curY,
                    (int) (curX + curSize), (int) (curY + curSize));
            canvas.drawBitmap(checkBitmap, srcRect, dstRect, null);
        }

        // Set only here, after the cells and the marker; later code in this frame and the next
        // frame's conversions use it.
        cellSize = gridCellSize;

        ChessPiece[] list = game.getPieces();

        paint.setColor(oldColor);
        // Draw chess pieces
        if (isPerspective) {
            for (int j = 0; j < 8; j++) {
                for (int i = 0; i < list.length; i++) {
                    ChessPiece piece = list[i];
                    if (!piece.equals(movingPiece)) {
                        // Pieces with a negative x are not on the board and are skipped.
                        if (piece.getPosition().x < 0)
                            continue;
                        Point pos = piece.getPosition();

                        int row = game.myColor != 0 ? (8 - pos.y - 1) : pos.y;
                        int col = game.myColor != 0 ? (8 - pos.x - 1) : pos.x;

                        if (row != j)
                            continue;

                        Bitmap bitmap = loadPieceBitmap(piece);
                        if (bitmap != null) {
                            Point sourcePoint0 = gridPoints[row + 1][col];
                            Point sourcePoint1 = gridPoints[row + 1][col + 1];

                            float cellSize = sourcePoint1.x - sourcePoint0.x;
                            // The bitmap keeps its aspect ratio, stretched by 1.12, and stands on
                            // the cell's lower edge. A 120 px wide edge and a 100 x 150 bitmap
                            // give 120 * 150 / 100 * 1.12 = 201.6, so the top is about 201 px
                            // above that edge.
                            float size1 = cellSize * bitmap.getHeight() / bitmap.getWidth() * 1.12f;
                            dstRect.set(sourcePoint0.x, (int) (sourcePoint0.y - size1), sourcePoint1.x, sourcePoint1.y);

                            paint.setFlags(paint.getFlags() | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                            srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < list.length; i++) {
                ChessPiece piece = list[i];
                if (!piece.equals(movingPiece)) {
                    if (piece.getPosition().x < 0)
                        continue;
                    Point pos = piece.getPosition();

                    int x = pixelX(pos);
                    int y = pixelY(pos);

                    Bitmap bitmap = loadPieceBitmap(piece);
                    if (bitmap != null) {
                        dstRect.set(x, y, (int) (x + cellSize), (int) (y + cellSize));

                        paint.setFlags(paint.getFlags() | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                        srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
                    }
                }
            }
        }

        // Hints for legal targets are drawn over the pieces, one hintBitmap per target; the loop
        // exits at once when hintBitmap is null.
        List<Point> legals = game.legalTargets;
        if (legals != null && legals.size() > 0) {
            for (int i = 0; hintBitmap != null && i < legals.size(); i++) {
                Point pos = legals.get(i);

                int x = pixelX(pos);
                int y = pixelY(pos);

                float ch = cellSize;
                if (isPerspective) {
                    int row = game.myColor != 0 ? 8 - pos.y - 1 : pos.y;
                    int col = game.myColor != 0 ? 8 - pos.x - 1 : pos.x;

                    Point sourcePoint0 = gridPoints[row + 1][col];
                    Point sourcePoint1 = gridPoints[row + 1][col + 1];

                    float cellSize = sourcePoint1.x - sourcePoint0.x;
                    // Same bottom-anchored rule as the perspective pieces, without the 1.12
                    // stretch.
                    float size1 = cellSize * hintBitmap.getHeight() / hintBitmap.getWidth();
                    dstRect.set(sourcePoint0.x, (int) (sourcePoint0.y - size1), sourcePoint1.x, sourcePoint1.y);
                } else {
                    dstRect.set(x, y, (int) (x + cellSize), (int) (y + ch));
                }

                srcRect.set(0, 0, hintBitmap.getWidth(), hintBitmap.getHeight());
                canvas.drawBitmap(hintBitmap, srcRect, dstRect, null);
            }
        }

        // Letters are sized gridCellSize / 6 and numbers gridCellSize / 5, taken from the flat
        // layout in both modes.
        if (boardLabel) {
            paint.setColor(boardMarkColor);
            paint.setTextSize(gridCellSize / 6);
            int bottomOffset = 0;
            if (isPerspective) {
                // In perspective, the letters' baseline sits below row 7's top line by the height
                // of row 6's band.
                bottomOffset = Math.abs(gridPoints[boardSize-1][0].y - gridPoints[boardSize-2][0].y);
                paint.setStrokeWidth(lineWidth);
                paint.setStyle(Paint.Style.FILL);
            }
            // column letters along the bottom row
            for (int i = 0; i < boardSize; i++) {
                int cellTop = startY + (boardSize - 1) * (gridCellSize + lineWidth);
                int cellLeft = startX + i * (gridCellSize + lineWidth);

                // Column letter counted from A and mirrored for myColor 1, so the leftmost cell
                // then reads H.
                String name = "" + (char) ('A' + (game.myColor == 1 ? (boardSize - i - 1) : i));
                if (isPerspective) {
                    float topY = gridPoints[boardSize-1][0].y;

                    float topX = gridPoints[boardSize-1][i+1].x - gridPoints[boardSize-1][i].x - lineWidth;

                    canvas.drawText(name, gridPoints[boardSize][i].x + topX - paint.measureText(name), topY + bottomOffset, paint);
                } else {
                    canvas.drawText(name, cellLeft + gridCellSize - paint.measureText(name), cellTop + gridCellSize, paint);
                }
            }
            // row numbers along the left column
            paint.setTextSize(gridCellSize / 5);
            for (int i = 0; i < boardSize; i++) {
                int cellTop = startY + i * (gridCellSize + lineWidth);
                // Numbers run from 8 at the top down to 1 for myColor 0, and from 1 upward for
                // myColor 1.
                String name = "" + (char) ('1' + (game.myColor == 1 ? i : (boardSize - 1 - i)));
                paint.getTextBounds(name, 0, name.length(), textBounds);
                if (isPerspective) {
                    float topY = gridPoints[i][0].y;
                    // Baseline one text height plus two line widths below the row's top line, just
                    // inside the first cell.
                    canvas.drawText(name, gridPoints[i][0].x + lineWidth, topY + textBounds.height() + lineWidth * 2, paint);
                } else {
                    canvas.drawText(name, startX + lineWidth, cellTop + textBounds.height() + lineWidth * 2, paint);
                }
            }
        }
    }

    /**
     * Sizes the board as an exact square from the display and ignores the parent's specs unless
     * skipMeasure is set. In landscape the size is the shorter side minus 50 dp; otherwise it is
     * the shorter side, which is the screen width.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (skipMeasure) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int size;

        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        size = Math.min(screenSize.x, screenSize.y);
        if (screenSize.x > screenSize.y) {
            size = size - DisplayUtil.dp2px(50);
        } else if (size < screenSize.x) {
            size = screenSize.x;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Lets updateGridPoints recompute the points at the new size on the next draw.
        pointsDirty = false;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only a press with a game attached is mapped; presses outside the grid give a null square
        // and are dropped.
        if (e.getAction() == MotionEvent.ACTION_DOWN && game != null) {
            int x = (int) e.getX();
            int y = (int) e.getY();

            Point p = pointAt(x, y);

            if (listener != null && p != null) {
                listener.onPointSelected(p);
            }
        }
        // Every event is consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }

    public void setCheckerBoardListener(CheckerBoardListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the game without requesting a redraw; onDraw and the conversions read it.
     */
    public void setGame(ChessGame game) {
        this.game = game;
    }

}
