/*
 * Keeps one chess game's state: 32 pieces on an 8x8 grid, the move history, the side to move, the
 * en passant square and the move counters. It turns board taps and engine replies into moves. A
 * tap or an engine reply builds a Move holding only its two squares and passes it to makeMove;
 * applyMove stores the pending squares and sets busy, and the board animates and then runs
 * MoveTask. MoveTask fills in the undo data, moves the pieces (castling rook, en passant,
 * promotion) and hands off to MoveApplyRunnable, which records the move, flips the turn, checks
 * for mate, stalemate and repetition, and asks the engine for a reply on a background thread.
 * Saving writes the history as JSON and loading replays it; undo pops history entries, and review
 * mode replays history up to a cursor.
 */
package com.galnono.android.game.chess.inter;

import core.Analytics;
import app.chess.AppPaths;
import app.chess.CheckerBoardListener;
import app.chess.GamePrefs;
import common.JsonObj;
import app.chess.RemoteConfig;
import app.chess.R;
import core.UiUtils;

import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import util.NetUtils;
import util.ResHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

// 国际象棋游戏核心类：负责规则判断、引擎走子、走法记录、存档读档等
public class ChessGame {

    // --- 核心游戏实体 ---
    public ChessBoard board; // 棋盘视图，负责绘制界面和处理用户交互

    /**
     * getSkillLevel falls back to fixed depths while this is null.
     */
    public RemoteConfig remoteConfig = null; // 远程配置，包含不同难度等级的搜索深度和随机走法参数

    // --- 走法数据结构 ---
    public class Move {
        public int fromIndex = -1; // 走动棋子的索引
        public int toIndex = -1; // 被吃棋子的索引，-1表示未吃子
        public Point fromPos = new Point(); // 起始坐标
        public Point toPos = new Point(); // 目标坐标
        /**
         * Stays null for an ordinary capture, so undo puts the captured piece back on toPos; it is
         * set only for en passant, where the captured pawn stood beside the target square.
         */
        public Point dstPos = null; // 被吃子原始位置（吃过路兵时与目标不同），用于悔棋恢复
        public boolean srcMoved = false; // 走动棋子走之前是否已移动过，影响王车易位
        public boolean dstMoved = false; // 被吃棋子是否已移动过
        public int promotion = NO_PROMOTION; // 兵升变后的棋子类型，7表示未升变
        public int enPassantX = -1; // 走之前的过路兵目标x坐标
        public int enPassantY = -1; // 走之前的过路兵目标y坐标
        public int fullMoveNum; // 走之前的回合计数
        public int halfMoveNum; // 走之前的无吃子无动兵步数
        /**
         * Filled before the move is applied, so entry i holds the position that move i started
         * from; isThreefoldRepetition compares the current toFen(turn, false) against these
         * strings.
         */
        public String position; // 走之前的棋盘FEN字符串，不包含步数计数
    }

    /**
     * makeMove reaches this one instance through the board animation, applyMove with noDelay runs
     * it directly, and stepBack and goToMove also run it directly; in review mode it only replays
     * history up to the cursor.
     */
    public Runnable refreshTask = new MoveTask(this); // 移动任务执行器，处理动画、状态更新和历史回放

    /**
     * A tap on a piece of the side to move selects it and computes its targets. A later tap on one
     * of those targets sends a move, so a move takes two taps.
     */
    public CheckerBoardListener tapListener = new CheckerBoardListener() {
        @Override
        public void onPointSelected(Point p) {
            if (busy || gameFinished || !running || reviewMode)
                return; // 忙碌、已结束、未运行、复盘中时不处理点击事件

            ChessPiece clicked = pieceAtPoint(p); // 获取点击位置的棋子

            if (clicked != null) {
                // Against the computer, only the player's pieces can be selected, and only on the
                // player's turn; in two-player mode either side's pieces can be selected when it
                // is that side's turn.
                boolean canChooseMine = (isPlayerTurn() && isSideOwned(myColor, clicked)) // 轮到我方且点击了我方棋子
                        || (!isPlayerTurn() && !againstComputer && isSideOwned(getOpponentSide(), clicked)); // 双人对战时点击了对方棋子

                if (canChooseMine) {
                    // Point.equals compares coordinates, so tapping the selected piece again keeps
                    // the current target list.
                    if (selectedPos != null && selectedPos.equals(p)) {
                        return; // 重复点击已选中的棋子，不重新计算可移动位置
                    }

                    selectedPos = p; // 设置选中位置
                    Log.e("EEE", "select pos:" + p.x + "," + p.y);
                    legalTargets = legalTargetsOf(clicked); // 计算该棋子的所有合法移动位置
                    board.invalidate(); // 重绘棋盘显示选中效果
                }
            }

            if (selectedPos != null && isLegalTarget(p)) { // 已选中棋子且点击的是合法移动位置
                // The side check below matters because, after a computer move, selectedPos points
                // at the computer's piece and legalTargets holds its start square as a marker.
                // Tapping that square passes isLegalTarget, but the piece belongs to the wrong
                // side, so no move is made.
                ChessPiece chosen = pieceAtPoint(selectedPos); // 获取已选中的棋子

                // 验证是否是当前走子方的棋子
                if (chosen != null
                        && ((isPlayerTurn() && chosen.getSide() == myColor)
                                || (!isPlayerTurn() && chosen.getSide() == getOpponentSide()))) {
                    // Only the squares are set here; MoveTask fills the indices, moved flags and
                    // position snapshot. promotion stays NO_PROMOTION, so a player pawn reaching
                    // the last rank brings up the promotion dialog.
                    Move m = new Move(); // 创建新移动对象
                    m.fromPos.set(selectedPos.x, selectedPos.y); // 设置起始位置
                    m.toPos.set(p.x, p.y); // 设置目标位置
                    makeMove(m, false, null); // 执行移动，无回调
                }
            }
        }
    };

    // --- 核心游戏设置 ---

    public boolean reviewMode = false; // 复盘模式：按历史游标重放棋局
    /**
     * Kept across saves through writeState and restoreState; startNewGame clears it.
     */
    public boolean gameSaved = false; // 游戏已保存标志

    /**
     * Piece type codes used by setup and the move logic. getCheckPath uses 2 (bishop) and 4
     * (knight) as literals, matching the types that setupInitialPieces gives those pieces.
     */
    private static final int TYPE_KING = 0; // 王
    private static final int TYPE_QUEEN = 1; // 后
    private static final int TYPE_ROOK = 3; // 车
    private static final int TYPE_PAWN = 6; // 兵
    private static final int NO_PROMOTION = 7; // 未升变

    // --- 游戏对局数据 ---
    public ChessPiece[] pieces = new ChessPiece[MAX_PIECES]; // 双方全部32个棋子
    /**
     * Each entry holds piece indexes into pieces, so saved games and undo depend on the fixed
     * index layout from setupInitialPieces.
     */
    public List<Move> history = new ArrayList<>(); // 完整移动历史记录，用于悔棋和复盘
    public boolean hintActive = false; // 提示功能是否激活
    public int undoCount = 0; // 当前对局已悔棋次数
    public int hintCount = 0; // 当前对局已使用提示次数

    /**
     * (-1,-1) means no target. Example: a white pawn going from (4,6) to (4,4) sets (4,5), the
     * square it passed over.
     */
    public Point enPassantTarget = new Point(-1, -1); // 过路兵可吃目标格子，仅在兵上一手走两格时设定
    /**
     * MoveApplyRunnable increments it after each black move; undoMoves restores it from the stored
     * Move.
     */
    public int fullMoveCount = 1; // 回合计数器，从1开始，黑方每走一步加1
    /**
     * Row y=0 is black's back rank, rank 8; row 7 is white's back rank.
     */
    public int myColor = 0; // 玩家执子方：0=白方，1=黑方
    public boolean running = false; // 对局进行中，接受棋盘点击
    public boolean gameFinished = false; // 对局结束状态标志，true表示已有胜负或和棋
    public int usedTime = 0; // 对局用时
    public boolean againstComputer = true; // 人机对战模式标志，true表示与AI对战，false表示双人对战
    public int showLevel = 1; // 难度等级：1~4，100为双人模式
    public int turn = 0; // 当前走子方：0=白方，1=黑方

    public Point selectedPos = null; // 当前选中的棋子位置
    /**
     * Besides holding the selected piece's targets, it holds the computer's last start square,
     * which marks the computer's move for the player.
     */
    public List<Point> legalTargets = null; // 当前选中棋子可以移动到的所有位置

    public Runnable onMoveDone = null; // 移动完成后的回调
    public Point moveFrom = null; // 待执行移动的起始坐标
    public Point moveTo = null; // 待执行移动的目标坐标
    /**
     * A promotion type carried in from the Move given to applyMove; MoveTask uses it instead of
     * opening the dialog, and MoveApplyRunnable resets it to NO_PROMOTION.
     */
    public int pendingPromotion = NO_PROMOTION; // 已选定的兵升变类型，7表示尚未选择
    /**
     * When set, MoveTask drops the pending move and clears the state after one second instead of
     * applying it.
     */
    public boolean animating = false; // 移动后是否延迟结束（不计入走法）
    public boolean busy = false; // 正在执行移动，阻止棋盘点击

    /**
     * Written by endGame; a nonzero value makes MoveTask ignore later moves.
     */
    public int gameResult = 0; // 对局结果：0=进行中，1=玩家胜，2=玩家负，3=和棋
    public ChessActivity activity; // 关联的活动组件引用，用于访问UI组件

    public int themeIndex = -1; // 存档中的主题索引

    // --- 走法管理 ---
    public int historyCursor = -1; // 复盘时的历史记录游标

    // --- 提示功能 ---
    public List<ChessPiece> myHintMoves = null; // 我方可移动棋子列表，用于绘制提示标记
    public List<ChessPiece> opponentHintMoves = null; // 对方可移动棋子列表，用于绘制提示标记

    /**
     * Creates the 32 piece objects once; later games reuse them through setupInitialPieces, which
     * resets their squares and types.
     */
    public ChessGame() {
        for (int i = 0; i < MAX_PIECES; i++) {
            pieces[i] = new ChessPiece(); // 初始化所有棋子对象
        }
        clearGame(); // 设置所有棋子到初始位置
    }

    // 指定阵营的王若被将军且无法解将则返回false
    public final boolean isKingSafe(int side) {
        // Returns false when no enemy piece can be answered: each enemy piece that can reach the
        // king's square is passed to canEscapeCheck, and the first one without an escape ends the
        // scan. It returns true when nothing attacks the king. A missing king counts as lost.
        // MoveApplyRunnable uses this to detect checkmate.
        ChessPiece king = findKing(side); // 查找指定阵营的王
        if (king == null)
            return false; // 没有王则判为失败

        for (int k = 0; k < MAX_PIECES; k++) { // 检查所有对方棋子
            if (pieces[k].getSide() == king.getSide() || !pieces[k].isOnBoard())
                continue; // 跳过己方棋子和不在棋盘上的棋子

            // 对方棋子能攻击到王，且无法解将
            if (pieces[k].tryMove(king.getPosition(), false) && !canEscapeCheck(pieces[k], king)) {
                return false;
            }
        }

        return true;
    }

    // 指定阵营是否还有走后不被吃王的走法
    public final boolean hasLegalMove(int side) {
        // Tries every piece of the side against all 64 squares. For each square the piece can move
        // to, the move is simulated with tryMove(p, true) and the board is then searched for an
        // enemy attack on this side's king. The first move that leaves the king unattacked returns
        // true; false means no such move exists (stalemate or mate).
        ChessPiece king = findKing(side); // 查找指定阵营的王
        if (king == null)
            return false;

        Point p = new Point();
        for (int k = 0; k < MAX_PIECES; k++) { // 遍历所有棋子
            if (pieces[k].getSide() != side || !pieces[k].isOnBoard())
                continue; // 跳过非指定阵营棋子

            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) { // 检查所有棋盘位置
                    p.set(x, y);
                    // Read before the simulated move, because afterwards the square holds the
                    // moving piece. Restoring old puts a simulated capture back on the board.
                    ChessPiece old = pieceAtPoint(p); // 获取该位置的棋子（如果有）

                    // The king is looked up again after the simulation because the moving piece
                    // may be the king itself, whose square has just changed.
                    if (!pieces[k].tryMove(p, true)) // 检查该棋子是否可以移动到该位置
                        continue;
                    else {
                        // 模拟移动后检查王是否会被吃
                        if (findAttackMove(findKing(side).getPosition(), side) == null) {
                            // Both pieces are restored before returning, so the search leaves the
                            // board as it found it.
                            pieces[k].restoreState();
                            if (old != null)
                                old.restoreState();
                            return true; // 找到一个合法走法
                        }
                        // 非法走法：恢复状态并继续查找
                        pieces[k].restoreState();
                        if (old != null)
                            old.restoreState();
                    }
                }
            }
        }
        return false;
    }

    // 当前局面在历史中出现3次则为三次重复
    public final boolean isThreefoldRepetition() {
        // The move counters are left out so that positions differing only in their clocks still
        // match. The castling field is included, so the same layout with different castling rights
        // counts as a different position.
        String currentFen = toFen(turn, false); // 不包含步数计数，只比较棋盘、走子方和易位权
        int sameCount = 1; // 包括当前局面

        // Index 0 holds the position before the first move, which counts too. The
        // current position counts as one, and the scan stops once three are reached.
        for (int i = history.size() - 1; i >= 0 && sameCount < 3; i--) {
            if (currentFen.equals(history.get(i).position)) {
                sameCount++;
            }
        }

        // Example: the current position plus two earlier history entries with the same string
        // gives a sameCount of 3, so the game is a draw.
        return sameCount >= 3;
    }

    /**
     * Reports only whether an enemy piece reaches the king, with no escape search. legalTargetsOf
     * calls it on simulated positions to reject moves that leave the own king attacked.
     */
    public boolean isInCheck(int side) {
        ChessPiece king = findKing(side); // 查找指定阵营的王
        if (king == null)
            return false; // 没有王则无法被将军

        for (int k = 0; k < MAX_PIECES; k++) { // 遍历所有棋子，检查是否可以攻击到王
            if (pieces[k].getSide() == king.getSide() || !pieces[k].isOnBoard())
                continue; // 跳过己方棋子和不在棋盘上的棋子

            if (pieces[k].tryMove(king.getPosition(), false)) { // 检查该棋子是否可以攻击到王
                return true;
            }
        }

        return false;
    }

    public boolean isEnPassantAt(Point point) {
        // With no target set the field is (-1,-1), which never equals a board square.
        return point.equals(enPassantTarget); // 检查指定位置是否是过路兵目标位置
    }

    public final boolean isLegalTarget(Point p) {
        if (legalTargets == null)
            return false; // 没有合法移动目标列表

        for (int i = 0; i < legalTargets.size(); i++) {
            if (legalTargets.get(i).equals(p))
                return true; // 在合法目标列表中
        }
        return false;
    }

    public boolean isSideOwned(int side, ChessPiece piece) {
        // Any side value other than 0 or 1 gives false.
        return side == 0 && isWhitePiece(piece) || side == 1 && isBlackPiece(piece);
    }

    public boolean isWhitePiece(ChessPiece c) {
        return c.getSide() == 0; // 阵营0的棋子
    }

    public boolean isBlackPiece(ChessPiece c) {
        return c.getSide() == 1; // 阵营1的棋子
    }

    /**
     * Rebuilds the game from a file. The board is cleared, each saved move is replayed straight
     * onto the pieces without animation or MoveTask, and the engine is then stopped. Counters and
     * turn are restored only when startGame is true. An exception returns false, and the pieces
     * may stay as far as the replay got.
     */
    public boolean loadGame(String filePath, boolean startGame) {
        try {
            clearGame();
            themeIndex = -1; // 重置主题索引
            String content = UiUtils.readFile(filePath);
            JsonObj saveObj = JsonObj.parse(content);
            JsonObj[] array = (JsonObj[]) saveObj.get("history", null);
            // A missing or empty history counts as success, and themeIndex stays at -1 because the
            // theme is read only after this check.
            if (array == null || array.length == 0)
                return true;

            themeIndex = (Integer) saveObj.get("theme", -1); // 读取主题索引，若不存在则为-1

            for (int i = 0; i < array.length; i++) {
                JsonObj obj = array[i];
                Move m = new Move();
                m.fromIndex = (Integer) obj.get("from", -1);
                m.toIndex = (Integer) obj.get("to", -1);

                m.fromPos.x = (Integer) obj.get("from_x", -1);
                m.fromPos.y = (Integer) obj.get("from_y", -1);

                m.toPos.x = (Integer) obj.get("to_x", -1);
                m.toPos.y = (Integer) obj.get("to_y", -1);

                // saveGame writes dst_x only when dstPos is set, which happens for en passant
                // captures, so -1 here means an ordinary move or capture.
                int dx = (Integer) obj.get("dst_x", -1);
                if (dx >= 0) {
                    m.dstPos = new Point();
                    m.dstPos.x = dx;
                    m.dstPos.y = (Integer) obj.get("dst_y", -1);
                }

                m.srcMoved = (Boolean) obj.get("src_moved", false);
                m.dstMoved = (Boolean) obj.get("dst_moved", false);

                m.enPassantX = (Integer) obj.get("en_target_x", -1);
                m.enPassantY = (Integer) obj.get("en_target_y", -1);

                m.fullMoveNum = (Integer) obj.get("full_move_num", 1);
                m.halfMoveNum = (Integer) obj.get("half_num", 0);

                m.promotion = (Integer) obj.get("promotion_type", NO_PROMOTION);

                m.position = (String) obj.get("layout", null);

                history.add(m);

                // apply move
                ChessPiece piece = pieces[m.fromIndex];
                // The piece is found by its stored index rather than by square, which depends on
                // the index layout that clearGame just restored.
                piece.setPosition(m.toPos);

                if (m.promotion != NO_PROMOTION) {
                    piece.type = m.promotion;
                }

                // 王车易位，特殊处理：将对应的车也移动到正确位置
                if (piece.type == TYPE_KING) {
                    // Castling is detected as the king moving two columns; the rook in the
                    // matching corner lands next to the king on the inner side. Example: white
                    // king from (4,7) to (6,7) moves the rook from (7,7) to (5,7).
                    if (Math.abs(m.toPos.x - m.fromPos.x) == 2) {
                        boolean bCastlingShort = m.toPos.x > m.fromPos.x;
                        int rookCol = bCastlingShort ? 7 : 0;

                        ChessPiece rook = pieceAt(rookCol, m.toPos.y);
                        if (rook != null && rook.type == TYPE_ROOK) {
                            rook.setPosition(m.toPos.x + (bCastlingShort ? -1 : 1), m.toPos.y);
                        }
                    }
                }

                // 被吃的棋子移至棋盘外
                if (m.toIndex >= 0) {
                    // The captured piece is removed by index, which also covers en passant, where
                    // the captured pawn is not on toPos.
                    pieces[m.toIndex].setPosition(-1, -1);
                }
            }

            // The engine is stopped here; the next engine request sends the whole move list
            // through toUcciPosition.
            NativeChessGames.stopEngine();
            // Without startGame only the pieces and history are rebuilt. Turn, counters and flags
            // keep their current values, because clearGame does not touch them.
            if (startGame) {
                restoreState(saveObj);
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 执行移动 - 带动画和回调的移动执行方法
    public void makeMove(Move m, boolean animate, Runnable onDone) {
        // Always goes through the board animation (noDelay false).
        applyMove(m, animate, onDone, false);
    }

    // 应用移动 - 执行移动操作，可指定是否跳过棋盘动画
    public void applyMove(Move m, boolean animate, Runnable onDone, boolean noDelay) {
        // busy stays true until one of the completion runnables clears it, so taps are ignored
        // meanwhile. With noDelay the update runs at once on the calling thread; otherwise the
        // board runs refreshTask once its animation ends. Exceptions here are swallowed.
        try {
            moveFrom = m.fromPos; // 设置起始位置
            moveTo = m.toPos; // 设置目标位置
            pendingPromotion = m.promotion; // 设置待升变类型
            animating = animate; // 设置动画状态
            busy = true; // 设置忙状态
            selectedPos = null; // 清空选中位置
            legalTargets = null; // 清空合法目标列表

            // 设置移动完成回调
            onMoveDone = onDone;
            if (noDelay) {
                // 直接运行更新任务，不进行动画
                if (refreshTask != null)
                    refreshTask.run();
            } else {
                // 棋盘播放移动动画，结束后执行刷新任务
                board.movePiece(moveFrom, moveTo, refreshTask, animate);
            }
        } catch (Exception e) {
        }
    }

    // 已走超过10步
    public boolean isLongGame() {
        // Counts history entries (half-moves), so it turns true from the 11th entry on.
        return getMoveCount() > 10;
    }

    // 当前走子方
    public int getTurn() {
        return turn;
    }

    /**
     * 更新提示标记
     * 在玩家回合时计算己方可移动棋子，在双人对战的对方回合时计算对方可移动棋子
     */
    public void updateHints() {
        // When hints are off or the game is not running, both lists are cleared. On the computer's
        // turn neither branch assigns, so the lists keep their old values; getHintMoves returns
        // null in that case anyway.
        if (!running || gameFinished || !GamePrefs.getInstance().isHighlightMoveablePieces()) {
            myHintMoves = null; // 清空我方提示
            opponentHintMoves = null; // 清空对手提示
        } else {
            // 玩家回合：标记己方可移动棋子
            if (isPlayerTurn()) {
                myHintMoves = listMovablePieces(myColor); // 生成玩家可移动列表
                opponentHintMoves = null;
            } else {
                // 对方回合：双人对战时标记对方可移动棋子
                if (!againstComputer)
                {
                    opponentHintMoves = listMovablePieces(getOpponentSide()); // 生成对手可移动列表
                    myHintMoves = null;
                }

            }
        }
    }

    // 提供用于绘制提示标记的可移动棋子列表
    public List<ChessPiece> getHintMoves() {
        // Returns null on the computer's turn.
        if (isPlayerTurn()) {
            return myHintMoves; // 玩家回合：返回己方可移动列表
        } else {
            if (!againstComputer) {
                return opponentHintMoves; // 双人模式对方回合：返回对方可移动列表
            }
        }
        return null;
    }

    // 列出指定阵营的所有可移动棋子
    public List<ChessPiece> listMovablePieces(int side) {
        // Includes a piece when legalTargetsOf finds at least one target. Returns null rather than
        // an empty list when none qualify, and callers treat null as "no hints".
        List<ChessPiece> res = new ArrayList<ChessPiece>();
        for (int i = 0; i < pieces.length; i++) {
            if (isSideOwned(side, pieces[i])) {
                List<Point> t = legalTargetsOf(pieces[i]);
                if (t != null && t.size() != 0) {
                    res.add(pieces[i]);
                }
            }
        }
        if (res.size() == 0)
            return null; // 没有可移动棋子，返回null（不返回空列表）
        else
            return res;
    }

    // 重置棋子到初始位置并清空历史
    public void clearGame() {
        // Only pieces and history are reset; turn, counters, en passant and flags are left to the
        // caller, as startNewGame and restoreState show.
        setupInitialPieces();
        history.clear();
    }

    // 设置初始布局：参数依次为 x、y、类型、阵营、索引
    public final void setupInitialPieces() {
        // 黑方（阵营1）在上方（y=0），白方（阵营0）在下方（y=7）
        pieces[0].setup(this, 4, 0, 0, 1, 0); // 黑方王
        // Black's pieces take indexes 0–15 on rows 0–1 and white's take 16–31 on rows 6–7. Passing
        // the type again turns promoted pieces back into their starting types. Example: pieces[0]
        // goes to (4,0) with type 0 and side 1, the black king, which toSquareName shows as "e8".
        pieces[1].setup(this, 3, 0, 1, 1, 1); // 黑方后
        pieces[2].setup(this, 5, 0, 2, 1, 2); // 黑方象
        pieces[3].setup(this, 2, 0, 2, 1, 3); // 黑方象
        pieces[4].setup(this, 0, 0, 3, 1, 4); // 黑方车
        pieces[5].setup(this, 7, 0, 3, 1, 5); // 黑方车
        pieces[6].setup(this, 1, 0, 4, 1, 6); // 黑方马
        pieces[7].setup(this, 6, 0, 4, 1, 7); // 黑方马

        for (byte i = 0; i < 8; i++) {
            pieces[8 + i].setup(this, i, 1, 6, 1, 8 + i); // 黑方兵8-15
        }

        pieces[16].setup(this, 4, 7, 0, 0, 16); // 白方王
        pieces[17].setup(this, 3, 7, 1, 0, 17); // 白方后
        pieces[18].setup(this, 5, 7, 2, 0, 18); // 白方象
        pieces[19].setup(this, 2, 7, 2, 0, 19); // 白方象
        pieces[20].setup(this, 0, 7, 3, 0, 20); // 白方车
        pieces[21].setup(this, 7, 7, 3, 0, 21); // 白方车
        pieces[22].setup(this, 1, 7, 4, 0, 22); // 白方马
        pieces[23].setup(this, 6, 7, 4, 0, 23); // 白方马

        for (byte i = 0; i < 8; i++) {
            pieces[24 + i].setup(this, i, 6, 6, 0, 24 + i); // 白方兵24-31
        }
    }

    // 开始接受走子并更新提示
    public void startGame() {
        // Enables taps and computes the first hint lists.
        running = true;
        this.updateHints(); // 更新提示信息
    }

    /**
     * Also forms the analytics key in saveGameTime; for example, level 3 gives "hard_time".
     * Unknown levels fall back to "easy".
     */
    public final String getLevelName() {
        if (showLevel == 1) {
            return "easy";
        } else if (showLevel == 2) {
            return "medium";
        } else if (showLevel == 3) {
            return "hard";
        } else if (showLevel == 4) {
            return "expert";
        } else if (showLevel == 100) {
            return "people"; // 同屏双人模式
        }
        return "easy";
    }

    // 写入对局状态
    public void writeState(JsonObj state) {
        // Writes the scalar game state. The key names must match restoreState. History is not
        // written here; saveGame adds it.
        state.putInt("chess_show_level", showLevel);
        state.putInt("chess_turn", turn);
        state.putInt("chess_myColor", myColor);
        state.putBoolean("chess_against_computer", againstComputer);
        state.putInt("chess_used_time", usedTime);
        state.putBoolean("chess_game_finish", gameFinished);
        state.putInt("chess_game_result", gameResult);
        state.putInt("chess_no_eat_count", noEatCount);
        state.putBoolean("chess_game_saved", gameSaved);

        // 过路兵目标位置
        state.putInt("chess_enpassant_target_x", enPassantTarget.x);
        state.putInt("chess_enpassant_target_y", enPassantTarget.y);

        state.putInt("chess_fullmove_count", fullMoveCount);
        state.putInt("chess_undo_count", undoCount);
        state.putInt("chess_hint_count", hintCount);

    }

    // 保存走法历史和状态到文件
    public boolean saveGame(String filePath, JsonObj res) {

        // Adds the history array to res (or to a new object) and writes it as JSON. With an empty
        // history the "history" key is left out, and loadGame then treats the file as a fresh
        // game. Returns false after logging on any exception.
        try {
            if (res == null) {
                res = new JsonObj();
            }

            if (history.size() > 0) {
                JsonObj[] array = new JsonObj[history.size()];
                for (int i = 0; i < history.size(); i++) {
                    JsonObj obj = new JsonObj();
                    Move m = history.get(i);
                    obj.putInt("from", m.fromIndex);
                    obj.putInt("to", m.toIndex);

                    obj.putInt("from_x", m.fromPos.x);
                    obj.putInt("from_y", m.fromPos.y);

                    obj.putInt("to_x", m.toPos.x);
                    obj.putInt("to_y", m.toPos.y);

                    if (m.dstPos != null) {
                        // Written only for en passant captures; loadGame uses the presence of
                        // dst_x to rebuild dstPos.
                        obj.putInt("dst_x", m.dstPos.x);
                        obj.putInt("dst_y", m.dstPos.y);
                    }

                    obj.putBoolean("src_moved", m.srcMoved);
                    obj.putBoolean("dst_moved", m.dstMoved);

                    obj.putInt("en_target_x", m.enPassantX);
                    obj.putInt("en_target_y", m.enPassantY);

                    obj.putInt("full_move_num", m.fullMoveNum);
                    obj.putInt("half_num", m.halfMoveNum);
                    obj.putInt("promotion_type", m.promotion);

                    obj.putString("layout", m.position);

                    array[i] = obj;
                }

                res.putArray("history", array);
            }

            UiUtils.writeFile(filePath, res.toJsonString());
            return true;
        } catch (Exception e) {
            Log.e("EEE", "save exception", e);
            return false;
        }

    }

    /**
     * Puts the state from writeState, the background theme and the history into one file, which
     * loadGame(path, true) reads back in full.
     */
    public boolean saveGameToSlot(String filePath) {
        JsonObj res = new JsonObj();
        this.writeState(res);

        // 保存背景主题索引，恢复时使用
        res.putInt("theme", GamePrefs.getInstance().getBackground());

        return this.saveGame(filePath, res);
    }

    // 读取对局状态
    public void restoreState(JsonObj state) {
        // Each missing key falls back to a new-game default. For example, a file without
        // chess_turn gives white the move.
        showLevel = (Integer) state.get("chess_show_level", 1);

        turn = (Integer) state.get("chess_turn", 0);

        myColor = (Integer) state.get("chess_myColor", 0);

        againstComputer = (Boolean) state.get("chess_against_computer", true);

        usedTime = (Integer) state.get("chess_used_time", 0);

        gameFinished = (Boolean) state.get("chess_game_finish", false);

        gameResult = (Integer) state.get("chess_game_result", 0);

        this.noEatCount = (Integer) state.get("chess_no_eat_count", 0);

        this.gameSaved = (Boolean) state.get("chess_game_saved", false);

        // 过路兵目标位置
        enPassantTarget.set(
                (Integer) state.get("chess_enpassant_target_x", -1),
                (Integer) state.get("chess_enpassant_target_y", -1));

        this.fullMoveCount = (Integer) state.get("chess_fullmove_count", 1);

        this.undoCount = (Integer) state.get("chess_undo_count", 0);

        this.hintCount = (Integer) state.get("chess_hint_count", 0);
    }

    /**
     * A null board is stored without wiring up the game or the tap listener.
     */
    public void bindBoard(ChessBoard board) {
        this.board = board;
        if (board != null) {
            board.setGame(this);
            board.setCheckerBoardListener(tapListener);
        }
    }

    /**
     * The half-move clock. MoveTask and MoveApplyRunnable reset it on pawn moves, captures and
     * promotions; PostMoveRunnable declares a draw when it reaches 100 on the computer's turn.
     */
    public int noEatCount = 0; // 无吃子无动兵的步数

    /**
     * Starting resets the pieces and history through clearGame; stopping leaves the board as it
     * is.
     */
    public void setRunning(boolean b) {
        running = b;
        if (b) {
            clearGame();
        }
    }

    // 按难度等级取引擎搜索深度
    public final int getSkillLevel(int showLevel) {
        // The remote config overrides the table below. Without it, levels 1–4 map to depths 3, 5,
        // 7 and 9, and any other level gets 3. getEngineMove uses the same value as the search
        // depth.
        if (remoteConfig != null)
            return remoteConfig.getSearchDepth(showLevel);

        if (showLevel == 1)
            return 3;
        else if (showLevel == 2)
            return 5;
        else if (showLevel == 3)
            return 7;
        else if (showLevel == 4)
            return 9;

        return 3;
    }

    // 设置引擎技能等级
    public void setEngineLevel(boolean isHint) {
        // The level sent is one less than the depth. Example: level 2 with a hint setting of 7
        // raises 5 to 7 and sends 6; level 1 without a hint sends 2.
        int skillLevelVal = getSkillLevel(showLevel);

        // 提示时至少使用设置中的提示等级
        if (isHint) {
            int lv = GamePrefs.getInstance().getHintLevel();
            if (skillLevelVal < lv)
                skillLevelVal = lv;
        }
        skillLevelVal--;

        NativeChessGames.ucciSetCommand(
                "setoption name Skill Level value " + skillLevelVal);
    }

    /**
     * side is the side that will move. First, if any of its pieces can capture the enemy king,
     * that capture is returned directly. Then, when isOpenBook is set, an opening book branch
     * matching history is used. Otherwise the engine is given the position and searched. Returns
     * null when the engine gives no move.
     */
    public Move getEngineMove(int side, boolean isHint, boolean isOpenBook) {
        ChessPiece king = findKing(side == 0 ? 1 : 0);
        Move move = findAttackMove(king.getPosition(), king.getSide()); // 能直接吃掉对方王时直接返回该走法
        if (move != null) {
            return move;
        }

        // 使用开局库
        if (isOpenBook) {
            List<MoveTree.MoveNode> moves = MoveTree.getInstance().findBranch(history);
            if (moves != null && moves.size() > 0) {
                Move m = new Move();
                // A hint takes the first book branch; a computer move may pick a lower-ranked one
                // through pickEngineMoveIndex.
                int idx = isHint ? 0 : this.pickEngineMoveIndex(moves.size());
                m.fromPos.set(moves.get(idx).from.x, moves.get(idx).from.y);
                m.toPos.set(moves.get(idx).to.x, moves.get(idx).to.y);
                return m;
            }
        }

        NativeChessGames.stopEngine();

        // The engine always gets the standard start position plus the full move list. The board
        // part of its reply is compared with the board part of toFen, and a mismatch only posts a
        // toast on the UI thread; the search still runs.
        String sendCommand = toUcciPosition();
        String reply = NativeChessGames.ucciSetCommand(sendCommand);
        String replyLayout = reply.substring(0, reply.indexOf(" ")); // 引擎返回的盘面

        // The "position fen " prefix is cut off so that both strings start with the
        // piece-placement field before their first space.
        sendCommand = toFen(side, true).substring("position fen ".length());
        String sendLayout = sendCommand.substring(0, sendCommand.indexOf(" "));

        if (!replyLayout.equals(sendLayout)) {
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "引擎和UI的盘面不一样", Toast.LENGTH_LONG).show();
                }
            });
        }

        int level = getSkillLevel(showLevel);

        // 提示时至少使用设置中的提示等级
        if (isHint) {
            int lv = GamePrefs.getInstance().getHintLevel();
            if (level < lv)
                level = lv;
        }

        // Uses the same level as setEngineLevel before that method's decrement, with the same hint
        // floor.
        reply = NativeChessGames.ucciSetCommand("go depth " + level);

        // A null, resign or nobestmove reply yields null, and requestEngineMove then decides
        // between doing nothing and a player win.
        if (reply == null)
            return null;
        if (reply.contains("resign"))
            return null;
        if (reply.contains("nobestmove"))
            return null;

        if (reply.contains("bestmove ")) {
            String moveList = reply.substring("bestmove ".length());
            // Text from " ponder" on is dropped. Example: "bestmove e2e4 ponder e7e5" leaves "e2e4
            // ponder e7e5", where " ponder" is found at 4, so only "e2e4" remains.
            int posPonder = moveList.indexOf(" ponder");
            if (posPonder > 0)
                moveList = moveList.substring(0, posPonder);

            Move m = new Move();

            // Each space-separated move is a candidate; a hint takes the first, and a computer
            // move takes the index from pickEngineMoveIndex.
            String[] steps = moveList.split(" ");
            int index = isHint ? 0 : this.pickEngineMoveIndex(steps.length);
            String stepString = steps[index];

            Log.e("EEE", "use step: " + stepString);

            char fromX = stepString.charAt(0);
            char fromY = stepString.charAt(1);
            char toX = stepString.charAt(2);
            char toY = stepString.charAt(3);

            // The file letter minus 'a' gives x, and 8 minus the rank digit gives y, because row 0
            // is rank 8. Example: "e2e4" gives from (4,6) and to (4,4).
            m.fromPos.set(fromX - 'a', 8 - (fromY - '0'));
            m.toPos.set(toX - 'a', 8 - (toY - '0'));

            if (stepString.length() >= 5) {
                m.promotion = ChessPiece.getTypeFromChar(stepString.charAt(4)); // 第5个字符为升变类型
            }

            return m;
        }

        return null;
    }

    /**
     * 按配置每隔若干回合从候选走法中按比例选一个非最优走法
     *
     * @param moveCount 候选走法数量
     * @return 选用的候选走法下标
     */
    public int pickEngineMoveIndex(int moveCount) {
        // 专家难度或只有一个候选时总是选最优
        if (showLevel == 4 || moveCount <= 1)
            return 0;

        // Needs remoteConfig from here on. The history size halved gives completed rounds; on
        // rounds that are a multiple of the frequency, the candidate at the configured percentage
        // is chosen. Example: frequency 3, percentage 50, history size 12: 6 % 3 == 0, and with 3
        // candidates the index is 50*3/100 = 1. With history size 10, 5 % 3 != 0, so the result is
        // 0.
        int roundCount = remoteConfig.getRandomStepFreq(showLevel); // 每隔多少回合选一次非最优走法
        if (roundCount == 0) {
            return 0;
        }

        int random = remoteConfig.getRandomStepSelect(showLevel); // 候选走法中的百分比位置
        if (random == 0 || roundCount == 0) {
            return 0;
        }

        int moveCount2 = history.size() / 2; // 已走回合数
        if (moveCount2 % roundCount != 0) {
            return 0;
        }

        int index = random * moveCount / 100;
        if (index >= moveCount)
            index = moveCount - 1;

        return index;
    }

    // 生成引擎使用的初始局面加走法序列
    public String toUcciPosition() {
        // The en passant and castling state reach the engine through the replayed move list, not
        // through FEN fields.
        StringBuilder sb = new StringBuilder();
        sb.append("position fen rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");

        if (history.size() > 0) {
            sb.append(" moves ");
            for (int j = 0; j < history.size(); j++) {
                if (j != 0)
                    sb.append(" ");
                Move m = history.get(j);
                sb.append(toSquareName(m.fromPos));
                sb.append(toSquareName(m.toPos));
                // The suffix comes from the moving piece's current symbol, which works because
                // MoveApplyRunnable and loadGame set the promoted type on that piece when the move
                // is applied.
                if (m.promotion != NO_PROMOTION) // 升变走法附加升变棋子
                    sb.append(Character.toLowerCase(getPieceByIndex(m.fromIndex).getSymbol())); // 引擎要求小写
            }
        }

        return sb.toString();
    }

    // 生成当前棋盘的FEN；full为true时附加过路兵、半回合和回合计数
    public String toFen(int side, boolean full) {
        // Rows are written from y=0 (rank 8) downward, with runs of empty squares as counts; for
        // example, an empty row becomes "8". The result always starts with "position fen ", which
        // getEngineMove strips off. Castling rights come from the kings' and corner rooks' moved
        // flags, not from history.
        StringBuilder builder = new StringBuilder();
        builder.append("position fen ");
        for (int row = 0; row < 8; row++) {
            int empty = 0;
            for (int col = 0; col < 8; col++) {
                ChessPiece piece = pieceAt(col, row);
                if (piece == null) {
                    empty++;
                } else {
                    if (empty != 0) {
                        builder.append(empty);
                        empty = 0;
                    }
                    builder.append(piece.getSymbol());
                }
            }
            if (empty != 0) {
                builder.append(empty);
            }
            if (row != 7) {
                builder.append('/');
            }
        }
        builder.append(' ');
        // Any side value other than 1 is written as white.
        if (1 == side) {
            builder.append("b");
        } else {
            builder.append("w");
        }
        builder.append(' ');

        // 白方易位权
        ChessPiece whiteKing = findPieceOfType(TYPE_KING, 0);
        ChessPiece whiteKingRook = pieceAt(7, 7);
        ChessPiece whiteQueenRook = pieceAt(0, 7);
        String whiteCastling;
        // Example: an unmoved white king with only the queen-side rook unmoved first gets "-" for
        // the king side, and that becomes "Q".
        if (!whiteKing.moved) {
            if (whiteKingRook != null && whiteKingRook.type == TYPE_ROOK && !whiteKingRook.moved) {
                whiteCastling = "K";
            } else {
                whiteCastling = "-";
            }
            if (whiteQueenRook != null && whiteQueenRook.type == TYPE_ROOK && !whiteQueenRook.moved) {
                whiteCastling = whiteCastling.equals("-") ? "Q" : "KQ";
            }
        } else {
            whiteCastling = "-";
        }

        // 黑方易位权
        ChessPiece blackKing = findPieceOfType(TYPE_KING, 1);
        ChessPiece blackKingRook = pieceAt(7, 0);
        ChessPiece blackQueenRook = pieceAt(0, 0);
        String blackCastling;
        if (!blackKing.moved) {
            if (blackKingRook != null && blackKingRook.type == TYPE_ROOK && !blackKingRook.moved) {
                blackCastling = "k";
            } else {
                blackCastling = "-";
            }
            if (blackQueenRook != null && blackQueenRook.type == TYPE_ROOK && !blackQueenRook.moved) {
                blackCastling = blackCastling.equals("-") ? "q" : "kq";
            }
        } else {
            blackCastling = "-";
        }

        // Only when neither side has a right is a single "-" written; otherwise the letters are
        // joined, such as "KQk".
        if ("-".equals(blackCastling) && "-".equals(whiteCastling)) {
            builder.append("-");
        } else {
            if (!"-".equals(whiteCastling)) {
                builder.append(whiteCastling);
            }
            if (!"-".equals(blackCastling)) {
                builder.append(blackCastling);
            }
        }

        if (full) {
            builder.append(' ');
            // The en passant field uses the square name, or "-" when unset, followed by the
            // half-move clock and the full-move number.
            builder.append(enPassantTarget.x >= 0 ? toSquareName(enPassantTarget) : "-");
            builder.append(' ');
            builder.append(noEatCount);
            builder.append(' ');
            builder.append(fullMoveCount);
        }
        return builder.toString();
    }

    public int getMoveCount() {
        return history.size();
    }

    // 对局结果文字
    public String getResultText() {
        // Any result other than 1 or 3 gives the loss text; the win and loss strings are chosen by
        // the player's color.
        if (gameResult == 3) {
            return ResHelper.getString(R.string.lib_draws);
        }
        if (gameResult == 1) {
            return ResHelper.getString(myColor == 0 ? R.string.lib_r_win : R.string.lib_b_win);
        }
        return ResHelper.getString(myColor == 0 ? R.string.lib_r_lose : R.string.lib_b_lose);
    }

    // 更新平均用时并上报本局统计
    public final void saveGameTime() {
        // Running average per level. The total count already includes this game, since
        // startNewGame incremented it. Example: a previous average of 120 over times = 3 with
        // usedTime 90 gives (90 + 120*2)/3 = 110. A zero average falls back to usedTime. Analytics
        // failures are swallowed.
        int level = showLevel;
        int preTime = GamePrefs.getInstance().getAvgTime(level);
        int times = GamePrefs.getInstance().getTotalTimes(level);
        int average = times == 0 ? usedTime : (usedTime + preTime * (times - 1)) / times;

        if (average == 0)
            average = usedTime;
        GamePrefs.getInstance().setAvgTime(level, average);

        Bundle bundle = new Bundle();
        bundle.putInt(getLevelName() + "_time", usedTime);
        try {
            bundle.putBoolean("network", NetUtils.isNetworkAvailable(activity));
            bundle.putInt("hintTimes", hintCount);
            bundle.putInt("undoTimes", undoCount);
            bundle.putInt("gameResult", gameResult);
            Analytics.getInstance().logEvent("gameTime", bundle);
        } catch (Exception e) {
        }
    }

    /**
     * Tests the review cursor, not the history size; undoMoves does not consult it.
     */
    public boolean canUndo() {
        return historyCursor >= 0;
    }

    public boolean isPlayerTurn() {
        return turn == myColor;
    }

    // 计算棋子走后不会被将军的所有目标位置
    public List<Point> legalTargetsOf(ChessPiece piece) {
        // Each target is tried with a simulated move, and targets that leave the own king attacked
        // are skipped. Both the moving piece and any piece that stood on the square are restored
        // after every try.
        List<Point> moves = new ArrayList<Point>();
        Point pos = new Point();
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                pos.set(x, y);

                ChessPiece old = pieceAtPoint(pos);
                if (piece.tryMove(pos, true)) {
                    // 模拟走法并检查走法后是否仍被将军
                    if (isInCheck(piece.getSide())) {
                        piece.restoreState();
                        if (old != null)
                            old.restoreState();
                        continue; // 走法后仍被将军：不允许该走法
                    }
                    piece.restoreState();
                    if (old != null)
                        old.restoreState();

                    moves.add(pos);
                    // The added Point is kept in the list, so a new one is needed before the loop
                    // sets the next coordinates.
                    pos = new Point();
                }
            }
        }

        return moves;
    }

    public ChessPiece[] getPieces() {
        return pieces;
    }

    // 查找非side阵营中能吃到指定位置的棋子，返回该走法
    public Move findAttackMove(Point pos, int side) {
        // side is the side being attacked. Pieces are scanned in index order and the first enemy
        // piece that can reach pos wins. The returned Move carries only the two squares.
        for (int i = 0; i < MAX_PIECES; i++) {
            if (pieces[i].getSide() == side
                    || !pieces[i].isOnBoard()) {
                continue;
            }
            if (pieces[i].tryMove(pos, false)) {
                Move m = new Move();
                m.fromPos.set(pieces[i].getPosition().x, pieces[i].getPosition().y);
                m.toPos.set(pos.x, pos.y);
                return m;
            }
        }
        return null;
    }

    /**
     * Captured pieces sit at (-1,-1), so a board square never matches them.
     */
    public ChessPiece pieceAt(int col, int row) {
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].getPosition().x == col && pieces[i].getPosition().y == row)
                return pieces[i];
        }
        return null;
    }

    /**
     * Skips captured pieces, so a promoted piece is found under its new type.
     */
    public ChessPiece findPieceOfType(int type, int side) {
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].isOnBoard() && pieces[i].getSide() == side && pieces[i].type == type)
                return pieces[i];
        }
        return null;
    }

    public ChessPiece pieceAtPoint(Point p) {
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].getPosition().equals(p))
                return pieces[i];
        }
        return null;
    }

    public ChessPiece findKing(int side) {
        for (int i = 0; i < MAX_PIECES; i++) {
            if (pieces[i].type == TYPE_KING && pieces[i].getSide() == side && pieces[i].isOnBoard())
                return pieces[i];
        }
        return null;
    }

    /**
     * Returns null for an index outside 0..31.
     */
    public ChessPiece getPieceByIndex(int index) {
        if (index < 0 || index >= MAX_PIECES)
            return null;
        return pieces[index];
    }

    // 复盘模式下从初始局面重放到历史游标；返回最后一步是否吃子
    public boolean replayHistory() {
        // Rebuilds the board from the starting layout and applies moves 0..historyCursor, finding
        // each moving piece by square. A cursor of -1 leaves the starting layout. The return value
        // reflects only the last replayed move: true when that move removed a piece.
        boolean removeVisible = false;
        if (reviewMode) {
            setupInitialPieces();
            for (int i = 0; i <= historyCursor; i++) {
                Move m = history.get(i);
                ChessPiece moving = pieceAtPoint(m.fromPos);
                // For en passant, the captured pawn stands on dstPos, not on the target square. It
                // is looked up before the mover is placed, because afterwards the target square
                // holds the mover.
                Point toPos = m.dstPos != null ? m.dstPos : m.toPos;
                ChessPiece dst = pieceAtPoint(toPos);
                moving.setPosition(m.toPos);

                if (m.promotion != NO_PROMOTION) {
                    moving.type = m.promotion;
                }

                if (moving.type == TYPE_KING) {
                    if (Math.abs(m.toPos.x - m.fromPos.x) == 2) {
                        boolean bCastlingShort = m.toPos.x > m.fromPos.x;
                        int rookCol = bCastlingShort ? 7 : 0;

                        ChessPiece rook = pieceAt(rookCol, m.toPos.y);
                        if (rook != null && rook.type == TYPE_ROOK) {
                            rook.setPosition(m.toPos.x + (bCastlingShort ? -1 : 1), m.toPos.y);
                        }
                    }
                }

                if (dst != null) {
                    dst.setPosition(-1, -1);
                    removeVisible = true;
                } else {
                    removeVisible = false;
                }
            }
        }
        return removeVisible;
    }

    // 王被将军时，判断能否走王或用己方棋子吃掉/挡住攻击者来解将
    public final boolean canEscapeCheck(ChessPiece attacker, ChessPiece king) {
        // Has two stages. First the king tries each neighbouring square, up to eight, and any
        // square where no enemy piece can reach it is an escape. Then each other own piece tries
        // each square of the check path, which captures or blocks the attacker, and is accepted
        // when the king is no longer attacked afterwards. Every try is undone with restoreState.
        int side = king.getSide();
        int x = king.getPosition().x;
        int y = king.getPosition().y;
        Point point = new Point();
        for (int dx = -1; dx <= 1; dx++) {
            int nx = x + dx;
            if (nx >= 0 && nx < 8) {
                for (int dy = -1; dy <= 1; dy++) {
                    int ny = y + dy;
                    if (ny >= 0 && ny < 8 && (dx != 0 || dy != 0)) {
                        point.set(nx, ny);
                        ChessPiece old = pieceAtPoint(point);
                        if (king.tryMove(point, true)) {
                            // The attack search runs before the restore, so it sees the king on
                            // its new square and any piece it took removed.
                            Move attack = findAttackMove(point, side);
                            king.restoreState();
                            if (old != null) {
                                old.restoreState();
                            }
                            if (attack == null) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // A null path, for an attacker of an uncovered type, means only king moves could help, and
        // they have already failed.
        Point[] path = getCheckPath(attacker, king);
        if (path == null) {
            return false;
        }
        for (int i = 0; i < pieces.length; i++) {
            ChessPiece defender = pieces[i];
            if (defender != king && defender.getSide() == king.getSide() && pieces[i].isOnBoard()) {
                for (int j = 0; j < path.length; j++) {
                    ChessPiece old = pieceAtPoint(path[j]);
                    if (defender.tryMove(path[j], true)) {
                        Move attack = findAttackMove(king.getPosition(), side);
                        defender.restoreState();
                        if (old != null) {
                            old.restoreState();
                        }
                        if (attack == null) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // 攻击者所在格及其到王之间的格子；兵和马只有自身所在格，其他类型返回null
    public final Point[] getCheckPath(ChessPiece attacker, ChessPiece king) {
        // The path starts on the attacker's square (a capture) and runs up to, but not including,
        // the king. Example: a rook at (0,0) with the king at (0,4) gives (0,0), (0,1), (0,2),
        // (0,3). A bishop at (2,5) with the king at (5,2) gives (2,5), (3,4), (4,3).
        int x = attacker.getPosition().x;
        int y = attacker.getPosition().y;
        int type = attacker.type;
        int step = 1;
        Point[] path;
        if (type != TYPE_PAWN && type != 4) {
            if (type != TYPE_ROOK && type != 2 && type != TYPE_QUEEN) {
                path = null;
            } else {
                // A line on the board holds at most 7 squares before the king, so 20 slots always
                // fit.
                Point[] buffer = new Point[20];
                int count;
                if (x == king.getPosition().x) {
                    if (y >= king.getPosition().y) {
                        step = -1;
                    }
                    count = 0;
                    for (; y != king.getPosition().y; y += step) {
                        buffer[count] = new Point(x, y);
                        count++;
                    }
                } else if (y == king.getPosition().y) {
                    if (x >= king.getPosition().x) {
                        step = -1;
                    }
                    count = 0;
                    for (; x != king.getPosition().x; x += step) {
                        buffer[count] = new Point(x, y);
                        count++;
                    }
                } else {
                    int stepX = x < king.getPosition().x ? 1 : -1;
                    if (y >= king.getPosition().y) {
                        step = -1;
                    }
                    count = 0;
                    // The diagonal loop stops as soon as either coordinate reaches the king's,
                    // which for a true diagonal happens on both at once.
                    for (; x != king.getPosition().x && y != king.getPosition().y; x += stepX, y += step) {
                        buffer[count] = new Point(x, y);
                        count++;
                    }
                }
                path = new Point[count];
                for (int i = 0; i < count; i++) {
                    path[i] = buffer[i];
                }
            }
        } else {
            path = new Point[]{new Point(x, y)};
        }
        return path;
    }

    /**
     * Sets the length of pieces and bounds most loops over it.
     */
    public static byte MAX_PIECES = 32;

    /**
     * Implemented by PromotionChoiceHandler and handed to the activity's promotion dialog.
     */
    public interface PromotionChoiceListener {
        void onPromotionChosen(int pieceType);
    }

    /**
     * Runs after the board animation, or directly. In review mode it only replays history.
     * Otherwise it turns the pending squares into a recorded Move and passes it to
     * MoveApplyRunnable, either at once or after the promotion dialog.
     */
    private class MoveTask implements Runnable {
        private final ChessGame game;

        private MoveTask(ChessGame game) {
            this.game = game;
        }

        @Override
        public void run() {
            if (game.reviewMode) {
                ChessGame.this.replayHistory();
                // The turn follows the cursor's parity: cursor 0 shows white's first move, so
                // black is to move (1). A cursor of -1 shows the start with white to move.
                // MoveDoneRunnable then clears busy on the handler.
                if (ChessGame.this.historyCursor < 0) {
                    ChessGame.setTurnOf(ChessGame.this, 0);
                } else {
                    // 按游标位置决定走子方
                    ChessGame.setTurnOf(game,
                            (ChessGame.this.historyCursor % 2) != 0 ? 0 : 1);
                }
                game.board.refreshHighlight();
                game.activity.handler.post(new MoveDoneRunnable(this));

                return;
            }

            game.activity.dismissLoadingDialog();
            game.board.refreshHighlight();

            // A move sent with animate set is dropped here; after one second MoveCancelRunnable
            // clears busy and the pending squares.
            if (game.animating) {
                game.animating = false;
                game.activity.handler.postDelayed(new MoveCancelRunnable(this), 1000);
                return;
            }

            try {
                // Once a result exists, the pending move is dropped, and nothing further runs,
                // including onMoveDone.
                if (game.gameResult != 0) // 已有结果
                    return;

                ChessPiece mover = game.pieceAtPoint(game.moveFrom);
                // Looked up before the mover is placed, because afterwards this square holds the
                // mover.
                ChessPiece dst = game.pieceAtPoint(game.moveTo);

                Move m = game.new Move();
                m.fromIndex = mover.index;
                m.toIndex = dst == null ? -1 : dst.index;

                m.fromPos.set(game.moveFrom.x, game.moveFrom.y);
                m.toPos.set(game.moveTo.x, game.moveTo.y);
                m.srcMoved = mover.moved;
                m.dstMoved = dst != null ? dst.moved : false;
                m.halfMoveNum = game.noEatCount;
                m.fullMoveNum = game.fullMoveCount;
                m.enPassantX = game.enPassantTarget.x;
                m.enPassantY = game.enPassantTarget.y;
                // The snapshot is taken before any piece moves, so history entry i holds the
                // position before move i, as isThreefoldRepetition expects.
                m.position = game.toFen(ChessGame.turnOf(game), false);

                // 王车易位：王横走两格时把对应的车移到王的另一侧
                if (mover.type == TYPE_KING) {
                    // The rook in the matching corner jumps to the square next to the king on the
                    // inner side, as in loadGame and replayHistory.
                    if (Math.abs(game.moveTo.x - game.moveFrom.x) == 2) {
                        boolean bCastlingKingSide = game.moveTo.x > game.moveFrom.x;
                        int rookCol = bCastlingKingSide ? 7 : 0;

                        ChessPiece rook = game.pieceAt(rookCol, game.moveTo.y);
                        if (rook != null && rook.type == TYPE_ROOK) {
                            rook.setPosition(game.moveTo.x + (bCastlingKingSide ? -1 : 1), game.moveTo.y);
                        }
                    }
                }

                mover.setPosition(game.moveTo);
                if (dst != null) {
                    dst.setPosition(-1, -1);
                } else {
                    // 吃过路兵
                    if (mover.type == TYPE_PAWN && game.moveTo.equals(game.enPassantTarget)) {
                        // An empty target square reached by a pawn on enPassantTarget is an en
                        // passant capture. The captured pawn stands one row back toward the
                        // mover's side: a white pawn landing on (3,2) takes the pawn on (3,3).
                        // enPassantTarget briefly holds that square and is cleared below.
                        game.enPassantTarget.set(game.moveTo.x, game.moveTo.y + (mover.getSide() == 0 ? 1 : -1));
                        dst = game.pieceAtPoint(game.enPassantTarget);
                        if (dst != null) {
                            m.toIndex = dst.index;

                            m.dstPos = new Point();
                            m.dstPos.set(game.enPassantTarget.x, game.enPassantTarget.y);
                            m.dstMoved = dst.moved;

                            dst.setPosition(-1, -1);
                        }
                    }
                }

                // Cleared on every move and set again only after a pawn's two-row step, e.g. black
                // (2,1) to (2,3) gives (2,2).
                game.enPassantTarget.set(-1, -1);
                if (mover.type == ChessGame.TYPE_PAWN) {
                    if (Math.abs(game.moveTo.y - game.moveFrom.y) == 2) {
                        game.enPassantTarget.set(game.moveTo.x, game.moveTo.y + (mover.getSide() == 0 ? 1 : -1));
                    }
                }

                // Built before the promotion is decided, but it holds the same Move object, so a
                // type set later by the dialog is still seen.
                Runnable next = new MoveApplyRunnable(this, mover, dst, m);

                if (mover.type == TYPE_PAWN) {
                    game.noEatCount = 0;
                    if (mover.getSide() == 0 && game.moveTo.y == 0
                            || mover.getSide() == 1 && game.moveTo.y == 7) { // 兵到达底线升变

                        // The computer's pawn becomes a queen. Otherwise a type carried in
                        // pendingPromotion is used; without one, the dialog is posted with queen
                        // as a placeholder and this method returns. The move is finished by
                        // PromotionChoiceHandler, and busy stays set until then.
                        if (game.againstComputer && mover.getSide() != game.myColor) { // 电脑方升变为后
                            m.promotion = TYPE_QUEEN;
                        } else {
                            if (game.pendingPromotion == NO_PROMOTION) { // 尚未选择，弹出升变选择
                                m.promotion = TYPE_QUEEN;
                                game.activity.handler.post(new PromotionRunnable(this, mover, m, next));
                                return;
                            }

                            m.promotion = game.pendingPromotion;
                        }
                    }
                }

                next.run();
            } catch (Exception e) {
                game.animating = false;
                // After 500 ms MoveErrorRunnable clears busy and runs the callback.
                game.activity.handler.postDelayed(new MoveErrorRunnable(this), 500);
            }
        }

    }

    /**
     * Ends a review step: clears busy, refreshes the UI and runs the callback.
     */
    private static class MoveDoneRunnable implements Runnable {
        private final MoveTask moveTask;

        private MoveDoneRunnable(MoveTask moveTask) {
            this.moveTask = moveTask;
        }

        @Override
        public void run() {
            moveTask.game.busy = false;
            moveTask.game.activity.refreshBoardUi();
            moveTask.game.board.invalidate();
            if (moveTask.game.onMoveDone != null) {
                moveTask.game.onMoveDone.run();
            }
        }
    }

    /**
     * Ends a move dropped because of the animating flag, and also clears the pending squares.
     */
    private static class MoveCancelRunnable implements Runnable {
        private final MoveTask moveTask;

        private MoveCancelRunnable(MoveTask moveTask) {
            this.moveTask = moveTask;
        }

        @Override
        public void run() {
            moveTask.game.busy = false;
            moveTask.game.moveFrom = null;
            moveTask.game.moveTo = null;
            moveTask.game.activity.refreshBoardUi();
            moveTask.game.board.postInvalidate();
            if (moveTask.game.onMoveDone != null) {
                moveTask.game.onMoveDone.run();
            }
        }
    }

    /**
     * Runs half a second after an exception in MoveTask and clears busy so play can go on.
     */
    private static class MoveErrorRunnable implements Runnable {
        private final MoveTask moveTask;

        private MoveErrorRunnable(MoveTask moveTask) {
            this.moveTask = moveTask;
        }

        @Override
        public void run() {
            moveTask.game.busy = false;
            moveTask.game.activity.refreshBoardUi();
            moveTask.game.board.postInvalidate();
            if (moveTask.game.onMoveDone != null) {
                moveTask.game.onMoveDone.run();
            }
        }
    }

    /**
     * Commits a move that MoveTask has placed on the board. It updates the clocks, applies the
     * promotion, appends to history, flips the turn and sets the highlights. It then checks
     * whether the side to move is mated, stalemated or drawn by repetition, and otherwise starts
     * the next turn, after a check pulse when the moved piece gives check.
     */
    private static class MoveApplyRunnable implements Runnable {
        private final MoveTask moveTask;
        private final ChessPiece piece;
        private final ChessPiece captured;
        private final Move move;

        private MoveApplyRunnable(MoveTask moveTask, ChessPiece piece, ChessPiece captured, Move move) {
            this.moveTask = moveTask;
            this.piece = piece;
            this.captured = captured;
            this.move = move;
        }

        @Override
        public void run() {
            moveTask.game.pendingPromotion = NO_PROMOTION;

            // Example: a knight move without capture takes noEatCount from 4 to 5; a pawn move, a
            // capture or a promotion sets it to 0.
            if (piece.type == TYPE_PAWN || captured != null || move.promotion != NO_PROMOTION) {
                moveTask.game.noEatCount = 0;
            } else {
                moveTask.game.noEatCount++;
            }
            if (move.promotion != NO_PROMOTION) // 电脑方升变时棋子也要变
                piece.type = move.promotion;

            moveTask.game.history.add(move); // 添加历史记录

            // The full-move number rises after black's move, so a game starts at 1 and reads 2
            // once both sides have moved.
            if (piece.getSide() == 1) { // 黑方走完一步，回合数加1
                moveTask.game.fullMoveCount++;
            }

            ChessGame.setTurnOf(moveTask.game, ChessGame.turnOf(moveTask.game) == 1 ? 0 : 1); // 切换走子方

            // 人机对战轮到玩家时，标出电脑刚走的棋子和起点
            if (moveTask.game.isPlayerTurn() && moveTask.game.againstComputer) {
                // The computer's piece and its start square are both marked. The tap listener's
                // side check keeps this marker from acting as a move.
                moveTask.game.selectedPos = piece.getPosition();
                moveTask.game.legalTargets = new ArrayList<Point>();
                moveTask.game.legalTargets.add(new Point(moveTask.game.moveFrom.x,
                        moveTask.game.moveFrom.y));
            } else {
                moveTask.game.selectedPos = null;
                moveTask.game.legalTargets = null;
            }

            moveTask.game.busy = false;

            moveTask.game.updateHints(); // 基于最新状态更新提示

            moveTask.game.board.postInvalidate();

            // The turn has already flipped, so isPlayerTurn here means the other side just moved
            // and the player may now be mated. In two-player mode myColor is 0, so "player" means
            // white.
            if (moveTask.game.isPlayerTurn()) { // 玩家被将死，判负
                if (!moveTask.game.isKingSafe(moveTask.game.myColor)) {
                    moveTask.game.endGame(2);
                    moveTask.game.activity.handler.post(new GameOverRunnable(this));
                    if (moveTask.game.onMoveDone != null) {
                        moveTask.game.onMoveDone.run();
                    }
                    return;
                }
            } else {
                if (!moveTask.game.isKingSafe(moveTask.game.getOpponentSide())) { // 对方被将死，判胜
                    moveTask.game.endGame(1);
                    ChessActivity.grantRewardDiamonds(moveTask.game.activity,
                            ResHelper.getString(R.string.lib_wins), 1L, true);
                    moveTask.game.activity.scheduleEndGameCheck();
                    if (moveTask.game.onMoveDone != null) {
                        moveTask.game.onMoveDone.run();
                    }
                    return;
                }
            }

            // Play goes on only when the side to move has a legal move and there is no threefold
            // repetition; otherwise the game is a draw. The mate checks above run first, so a side
            // in check with no escape has already ended the game.
            if ((moveTask.game.isPlayerTurn() && ChessGame.hasSideLegalMove(moveTask.game, moveTask.game.myColor)
                    || !moveTask.game.isPlayerTurn() && ChessGame.hasSideLegalMove(moveTask.game, moveTask.game.getOpponentSide()))
                    && !ChessGame.isRepetitionDraw(moveTask.game)) { // continue game

                moveTask.game.activity.refreshBoardUi();
                Runnable doAI = new PostMoveRunnable(this);
                Point kingPos = moveTask.game.findKing(piece.getOpponentSide()).getPosition();
                // Only a check given by the moved piece itself starts the pulse. The next turn
                // then runs after the pulse instead of immediately, and the game stays busy until
                // it does.
                if (piece.tryMove(kingPos, false)) {
                    // busy is set again so taps wait until the pulse ends and PostMoveRunnable
                    // clears it.
                    moveTask.game.busy = true;
                    moveTask.game.board.startPulse(kingPos, doAI);
                } else {
                    // Clears the check marker when the move gives no check.
                    moveTask.game.board.highlightPoint.x = -1;
                    doAI.run();
                }
            } else {
                // 无子可走或三次重复：和棋
                moveTask.game.endGame(3);
                moveTask.game.activity.handler.post(new CheckmateRunnable(this));
                if (moveTask.game.onMoveDone != null) {
                    moveTask.game.onMoveDone.run();
                }
                return;
            }

        }
    }

    /**
     * Posted after the player is mated; hands the end of the game to the activity.
     */
    private static class GameOverRunnable implements Runnable {
        private final MoveApplyRunnable applyRunnable;

        private GameOverRunnable(MoveApplyRunnable applyRunnable) {
            this.applyRunnable = applyRunnable;
        }

        @Override
        public void run() {
            applyRunnable.moveTask.game.activity.scheduleEndGameCheck();
        }
    }

    /**
     * Posted when the game ends as a draw by no legal move or by repetition; it asks the activity
     * for the result screen through showResultAdOrDialog(true).
     */
    private static class CheckmateRunnable implements Runnable {
        private final MoveApplyRunnable applyRunnable;

        private CheckmateRunnable(MoveApplyRunnable applyRunnable) {
            this.applyRunnable = applyRunnable;
        }

        @Override
        public void run() {
            applyRunnable.moveTask.game.activity.showResultAdOrDialog(true);
        }
    }

    /**
     * Starts the next turn. It clears busy and, on the computer's turn against the computer,
     * either declares the 50-move draw or asks the engine for a move. In other cases it only runs
     * the callback.
     */
    private static class PostMoveRunnable implements Runnable {
        private final MoveApplyRunnable applyRunnable;

        private PostMoveRunnable(MoveApplyRunnable applyRunnable) {
            this.applyRunnable = applyRunnable;
        }

        @Override
        public void run() {
            applyRunnable.moveTask.game.busy = false;
            if (!applyRunnable.moveTask.game.isPlayerTurn()) {
                if (applyRunnable.moveTask.game.againstComputer) {
                    // 100 half-moves without a pawn move or capture equals 50 moves by each side.
                    if (applyRunnable.moveTask.game.noEatCount >= 100) { // 50回合(100步)无吃子无动兵：和棋
                        applyRunnable.moveTask.game.endGame(3);
                        applyRunnable.moveTask.game.activity.handler.post(new DrawRunnable(this));
                    } else {
                        applyRunnable.moveTask.game.requestEngineMove();
                    }
                }
            }

            if (applyRunnable.moveTask.game.onMoveDone != null) {
                applyRunnable.moveTask.game.onMoveDone.run();
            }
        }
    }

    /**
     * Posted for the 50-move draw.
     */
    private static class DrawRunnable implements Runnable {
        private final PostMoveRunnable postMoveRunnable;

        private DrawRunnable(PostMoveRunnable postMoveRunnable) {
            this.postMoveRunnable = postMoveRunnable;
        }

        @Override
        public void run() {
            // A draw shows the result dialog at once, without the result ad.
            postMoveRunnable.applyRunnable.moveTask.game.activity.showResultDialog();
        }
    }

    /**
     * Posted on the UI handler; it opens the promotion dialog for the pawn's side, and the choice
     * comes back through PromotionChoiceHandler.
     */
    public class PromotionRunnable implements Runnable {
        private final MoveTask moveTask;
        private final ChessPiece piece;
        private final Move move;
        private final Runnable next;

        private PromotionRunnable(MoveTask moveTask, ChessPiece piece, Move move, Runnable next) {
            this.moveTask = moveTask;
            this.piece = piece;
            this.move = move;
            this.next = next;
        }

        @Override
        public void run() {
            moveTask.game.activity.showPromotionDialog(piece.getSide(),
                    new PromotionChoiceHandler(this));
        }
    }

    /**
     * Sets the chosen type on both the piece and the Move, then runs the waiting
     * MoveApplyRunnable, which writes the same type again from move.promotion.
     */
    private static class PromotionChoiceHandler implements PromotionChoiceListener {
        private final PromotionRunnable promotionRunnable;

        private PromotionChoiceHandler(PromotionRunnable promotionRunnable) {
            this.promotionRunnable = promotionRunnable;
        }

        @Override
        public void onPromotionChosen(int pieceType) {
            promotionRunnable.piece.type = pieceType;
            promotionRunnable.move.promotion = pieceType;
            try {
                promotionRunnable.next.run();
            } catch (Exception e) {
                promotionRunnable.moveTask.game.animating = false;
                promotionRunnable.moveTask.game.activity.handler.postDelayed(
                        new PromotionRetryRunnable(this),
                        500);
            }
        }
    }

    /**
     * Runs half a second after the delayed apply fails, clears busy and runs the callback.
     */
    private static class PromotionRetryRunnable implements Runnable {
        private final PromotionChoiceHandler handler;

        private PromotionRetryRunnable(PromotionChoiceHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            handler.promotionRunnable.moveTask.game.busy = false;
            handler.promotionRunnable.moveTask.game.activity.refreshBoardUi();
            handler.promotionRunnable.moveTask.game.board.postInvalidate();
            if (handler.promotionRunnable.moveTask.game.onMoveDone != null) {
                handler.promotionRunnable.moveTask.game.onMoveDone.run();
            }
        }
    }

    // 对方阵营
    public int getOpponentSide() {
        // Relative to myColor, not to the side to move.
        return myColor == 0 ? 1 : 0;
    }

    // 在后台线程中让引擎为对方走一步
    public void requestEngineMove() {
        // Runs the engine search off the UI thread. The book is used when the remote config
        // enables it for the level or within the first two half-moves. Each computer move takes at
        // least 400 ms, and the result goes through makeMove from this thread.
        new Thread() {
            @Override
            public void run() {
                if (ChessGame.this.showLevel == 4) {
                    ChessGame.this.activity.showWaitingHintLater();
                }

                long startTime = System.currentTimeMillis();

                Move m = getEngineMove(ChessGame.this.getOpponentSide(), false,
                        remoteConfig.useOpen(showLevel) || history.size() <= 2);

                long useTime = (System.currentTimeMillis() - startTime);
                // Example: a 150 ms search sleeps a further 250 ms.
                if (useTime < 400)
                    UiUtils.sleep(400 - useTime); // 电脑走子至少间隔400毫秒

                if (ChessGame.this.showLevel == 4)
                    ChessGame.this.activity.hideThinkingText();

                // With no move, nothing happens if the engine's side is not mated and still has a
                // legal move; otherwise the player wins.
                if (m == null) {
                    // 引擎无走法：若对方未被将死且仍有合法走法则不处理，否则判玩家胜
                    if (isSideKingSafe(ChessGame.this, ChessGame.this.getOpponentSide())
                            && hasSideLegalMove(ChessGame.this, ChessGame.this.getOpponentSide())) {
                        return;
                    }
                    ChessGame.this.endGame(1);
                    ChessGame.this.activity.scheduleEndGameCheck();
                } else {
                    makeMove(m, false, null);
                }

            }
        }.start();
    }

    // 结束对局并记录统计：1=玩家胜，2=玩家负，其他=和棋
    public void endGame(int result) {
        // Every result sets gameFinished and stops taps. A win or loss against the computer
        // updates the per-level counters and time stats, and a win also logs an analytics event
        // and may lower the best time. The draw branch counts draws only against the computer, but
        // calls saveGameTime in every mode.
        gameResult = result;
        if (result == 2) {
            gameFinished = true;
            hintActive = false;
            running = false;
            if (againstComputer) {
                int times = GamePrefs.getInstance().getLoseTimes(showLevel);
                GamePrefs.getInstance().setLoseTimes(showLevel, times + 1);

                saveGameTime();
            }
        } else if (result == 1) {
            gameFinished = true;
            hintActive = false;
            running = false;
            if (againstComputer) {
                int times = GamePrefs.getInstance().getWinTimes(showLevel);
                GamePrefs.getInstance().setWinTimes(showLevel, times + 1);

                String key = AppPaths.statKey(showLevel, true);
                if (key != null)
                    Analytics.getInstance().logEvent(key, null);

                // 更新最短获胜用时
                int minTime = GamePrefs.getInstance().getMinTime(showLevel);
                if (usedTime < minTime) {
                    GamePrefs.getInstance().setMinTime(showLevel, usedTime);
                }

                saveGameTime();
            }
        } else {
            gameFinished = true;
            running = false;
            if (againstComputer) {
                int times = GamePrefs.getInstance().getDrawTimes(showLevel);
                GamePrefs.getInstance().setDrawTimes(showLevel, times + 1);
            }
            saveGameTime();
        }

        this.board.refreshHighlight();
    }

    public static boolean isSideKingSafe(ChessGame game, int side) {
        // Static forms of the instance checks, used from the move runnables and the engine thread.
        return game.isKingSafe(side);
    }

    public static boolean hasSideLegalMove(ChessGame game, int side) {
        return game.hasLegalMove(side);
    }

    public static boolean isRepetitionDraw(ChessGame game) {
        return game.isThreefoldRepetition();
    }

    public static int setTurnOf(ChessGame game, int turn) {
        game.turn = turn;
        return turn;
    }

    public static int turnOf(ChessGame game) {
        return game.turn;
    }

    public static boolean isLegalTargetOf(ChessGame game, Point point) {
        return game.isLegalTarget(point);
    }

    public void setActivity(ChessActivity activity) {
        this.activity = activity;
    }

    /**
     * Pops up to count moves, newest first, restoring each piece's square and moved flag, the
     * captured piece, the en passant square, both clocks, the castling rook and a promoted pawn.
     * The turn flips only when exactly one move is undone, so undoing the player's move and the
     * computer's reply leaves the player to move. Returns false when the game is over or nothing
     * was undone.
     */
    public boolean undoMoves(int count) {
        if (gameFinished)
            return false;

        int undone = 0;
        while (count > 0 && getMoveCount() > 0) {
            Move last = history.remove(history.size() - 1);
            ChessPiece mover = pieces[last.fromIndex];
            ChessPiece dst = last.toIndex >= 0 ? pieces[last.toIndex] : null;

            mover.setPosition(last.fromPos);
            mover.moved = last.srcMoved;

            if (dst != null) {
                // An en passant capture goes back to dstPos, the square beside the target.
                dst.setPosition(last.dstPos == null ? last.toPos : last.dstPos);
                dst.moved = last.dstMoved;
            }

            enPassantTarget.set(last.enPassantX, last.enPassantY);

            noEatCount = last.halfMoveNum;
            fullMoveCount = last.fullMoveNum;

            // 检查是否是王车易位，如果是，需要将车也返回到原位
            if (mover.type == TYPE_KING) {
                // After castling, the rook stands on column 5 (king side) or 3 (queen side) and
                // returns to its corner. Example: a black queen-side castle (4,0)->(2,0) moves the
                // rook from (3,0) back to (0,0).
                if (Math.abs(last.toPos.x - last.fromPos.x) == 2) {
                    boolean bCastlingKingSide = last.toPos.x > last.fromPos.x;
                    int rookCol = bCastlingKingSide ? 5 : 3;

                    ChessPiece rook = pieceAt(rookCol, last.toPos.y);
                    if (rook != null && rook.type == TYPE_ROOK) {
                        rook.setPosition(bCastlingKingSide ? 7 : 0, last.toPos.y);
                        rook.moved = false; // 车也恢复到未移动状态
                    }
                }
            }

            // 处理兵的升变悔棋
            if (last.promotion != NO_PROMOTION) {
                // A promoted piece becomes a pawn again on its start square.
                mover.type = TYPE_PAWN;
            }

            undone++;
            count--;
        }

        if (undone == 0)
            return false;

        // 只悔一步时切换走子方
        if (undone == 1) {
            // After two undone moves the side to move is the same as before, so the turn is left
            // alone.
            turn = turn == 1 ? 0 : 1;
        }

        selectedPos = null;
        legalTargets = null;
        gameFinished = false;

        board.refreshHighlight();
        board.postInvalidate();
        activity.refreshBoardUi();

        // If the computer is now to move, it replies at once; otherwise the hints are refreshed.
        if (!isPlayerTurn() && againstComputer) {
            requestEngineMove();
        } else {
            updateHints();
        }
        return true;
    }

    // 复盘：前进一步
    public void stepForward() {
        // Moves the cursor forward only while it is before the last history entry.
        if (canRedo()) {
            historyCursor++;
            // Forward review passes the stored move with animate set. While reviewMode is true,
            // MoveTask only replays history up to the cursor.
            makeMove(history.get(historyCursor), true, null);
        }
    }

    // 复盘：后退一步
    public void stepBack() {
        // The cursor can go down to -1, which shows the starting layout.
        if (canUndo()) {
            historyCursor--;
            refreshTask.run();
        }
    }

    // 复盘：跳到指定步
    public void goToMove(int i) {
        // Values past the end are capped at the last index. Any negative value shows the starting
        // layout with white to move, since the replay loop does not run and MoveTask sets turn 0.
        historyCursor = i >= history.size() ? history.size() - 1 : i;
        refreshTask.run();
    }

    public boolean canRedo() {
        return historyCursor < history.size() - 1;
    }

    /**
     * Sets up a new game. It picks the player's side, resets the engine and sets its level, clears
     * the board, counts and logs the game per level, and resets the game fields. If the computer
     * plays white, it moves first. Exceptions are swallowed.
     */
    public void startNewGame(int level, boolean versusComputer) {
        try {
            showLevel = level;

            int selectSide = GamePrefs.getInstance().getPlayAs();
            // A stored choice of 2 means a random side.
            if (selectSide == 2) {
                Random r = new Random();
                selectSide = r.nextBoolean() ? 0 : 1;
            }
            // Two-player mode (level 100) always gives myColor 0, so white is the "player".
            myColor = level == 100 ? 0 : selectSide;

            noEatCount = 0;
            NativeChessGames.resetEngine();

            setEngineLevel(false);

            setRunning(true);

            // 统计每个难度的游戏次数
            int times = GamePrefs.getInstance().getTotalTimes(level);
            GamePrefs.getInstance().setTotalTimes(level, times + 1);

            // 上报每个难度的开局事件
            String key = AppPaths.statKey(level, false);
            if (null != key) {
                String theme = GamePrefs.getInstance().getTheme();
                // A theme name ending in "_" loses that last character before it is logged, and an
                // empty name is logged as "default".
                if (theme == null || theme.length() == 0)
                    theme = "default";
                else if (theme.endsWith("_"))
                    theme = theme.substring(0, theme.length() - 1);
                Bundle bd = new Bundle();
                bd.putString("themeNameInNew", theme);
                Analytics.getInstance().logEvent(key, bd);
            }

            againstComputer = versusComputer;
            turn = 0;
            usedTime = 0;
            selectedPos = null;
            legalTargets = null;
            gameFinished = false;
            hintActive = false;
            gameSaved = false;
            gameResult = 0;

            this.enPassantTarget.set(-1, -1);
            this.fullMoveCount = 1;
            this.undoCount = 0;
            this.hintCount = 0;

            this.updateHints();

            this.board.highlightPoint.x = -1;
            this.board.postInvalidate();

            if (!isPlayerTurn() && versusComputer) {
                requestEngineMove();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Converts to square names: column 4, row 6 gives "e2", and column 0, row 0 gives "a8".
     */
    public final String toSquareName(Point pos) {
        return "" + (char) (pos.x + 'a') + (8 - pos.y);
    }

}
