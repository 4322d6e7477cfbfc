/*
 * Runs the main chess screen: onCreate inflates a portrait or landscape layout, wires the toolbar
 * and review buttons, and binds currentGame to the on-screen ChessBoard, while a second, smaller
 * board renders thumbnails offscreen. Actions such as new game, undo, hint and settings changes
 * first go through ToolbarConfig ad checks, which may retry once after a 2 s loading dialog,
 * before they run. Shared flags carry state between these flows: readyForInput, pendingGameMode
 * with pendingLevelName, pendingAction, and inReviewMode. A one-second sessionTimer counts play
 * time and refills hearts. onStop writes the live game to a temp file with a JSON sidecar, and
 * loadGameFromIntent restores that file, opens an incoming .fic, or falls back to the level
 * dialog. Review mode swaps a loaded save into currentGame and parks the live game in savedGame
 * until closeSavedGameView swaps it back.
 */
package com.galnono.android.game.chess.inter;

import core.Analytics;
import app.chess.AppPaths;
import app.chess.AvatarPicker;
import app.chess.R;
import app.chess.GamePrefs;
import app.chess.RemoteConfig;
import common.JsonObj;
import app.chess.ThemeDialogController;
import app.chess.ToolbarConfig;
import core.UiUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galnono.android.game.library.background.GameBackground;
import com.galnono.android.game.library.ui.fooclasses.BadgeImageView;

import ui.AgreementDialog;
import ui.ButtonItem;
import ui.ChangelogDialog;
import ui.ConfirmDialog;
import ui.DiamondDialog;
import ui.FavoriteDialog;
import ui.HeartDialog;
import ui.HeartManager;
import ui.ImageItem;
import ui.InputDialog;
import ui.Item;
import ui.LineItem;
import ui.ListDialog;
import ui.LoadingDialog;
import ui.MessageDialog;
import ui.NetworkDialog;
import ui.ReviewDialog;
import ui.RewardListDialog;
import ui.StatsDialog;
import ui.TextItem;
import ui.ToggleItem;

import util.BaseAnim;
import util.ImageUtil;
import util.BookLoader;
import util.DeviceUtil;
import util.DisplayUtil;
import util.NetUtils;
import util.ResHelper;
import util.ShortcutUtil;
import util.SystemUtils;
import util.TimeUtil;
import util.ToastUtil;

import adlistener.GameEventCallback;
import adlistener.GameEventCallbacks;
import adstyle.NativeAdStyle;
import base.BaseActivity;
import effects.CelebrationEffect;
import effects.RateHelper;
import ui.AppContext;
import promo.GamePromo;
import reward.RewardToast;
import theme.ListenerRegistry;
import theme.ThemedInflater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ChessActivity extends BaseActivity {

    /**
     * Default save folder for .fic games and their .png thumbnails. onCreate replaces it with the
     * external-storage path, or with the app files folder on SDK 30 and above, before anything
     * reads it.
     */
    public static String SAVE_DIR_PATH = "/sdcard/gameSave/chess/save/";
    public static String SHARE_URL = "http://share.example";
    /**
     * File name under SAVE_DIR_PATH that holds the copy of an externally opened .fic.
     * openSavedGame checks for this name to offer favoriting instead of rename, share and delete.
     */
    public static String TMP_OPENED_NAME = "gameTmpOpened";
    /**
     * Index order passed to showNative for every native ad slot on this screen.
     */
    public static int[] NATIVE_AD_INDEXES = {3, 2};
    /**
     * Index order passed to showAd for the new-game and settings-change full-screen ads.
     */
    public static int[] FULLSCREEN_AD_INDEXES = {0, 1};
    /**
     * Exact measure spec of 64 dp, computed once in the static block after DisplayUtil is
     * available.
     */
    public static int BOARD_MEASURE_SPEC;

    public ImageView rivalIcon;
    public ImageView hintIcon;
    public ImageView undoIcon;
    public ImageView settingDot;
    public ImageView endButton;
    /**
     * Label shown in levelText when startNewGameFlow runs. A level button sets it together with
     * pendingGameMode.
     */
    public String pendingLevelName;
    public ImageView newButton;
    public ImageView themeButton;
    public ThemeDialogController themeMenu;
    public ImageView recommendButton;
    public ImageView myHintIcon;
    public ImageView rivalHintIcon;
    public ImageView settingButton;
    public TextView heartCountText;
    public TextView heartTimeText;
    public View heartView;
    public TextView diamondCountText;
    public View nightView;
    public View hintButton;
    public View undoButton;
    public FrameLayout levelRow;
    public LinearLayout undoRow;
    public HeartDialog heartDialog;
    public ChangelogDialog changelogDialog;
    public LinearLayout savedTitleContainer;
    public LinearLayout titleContainer;
    public LinearLayout prevButton;
    public LinearLayout nextButton;
    public TextView savedNameText;
    public TextView prevText;
    public RateHelper backgroundImporter;
    public TextView nextText;
    public GameBackground background;
    public ImageView renameButton;
    public FrameLayout animationLayer;
    public ImageView deleteButton;
    public LinearLayout contentContainer;
    public ImageView closeButton;
    public LinearLayout vsContainer;
    public ImageView shareButton;
    public LinearLayout bottomToolBar;
    public ImageView favoriteButton;
    public LinearLayout heartBg;
    public ImageView prevIcon;
    public LinearLayout diamondBar;
    public ImageView nextIcon;
    /**
     * Path of the temp game saved in onStop, set by loadGameFromIntent. Until it is set, onStop
     * saves nothing.
     */
    public String tmpSavePath;
    public ChessBoard board;
    /**
     * Offscreen board that captureBoardBitmap draws into for thumbnails. It is never bound as the
     * live board.
     */
    public ChessBoard smallBoard;
    public ImageView myPieceIcon;
    public ImageView rivalPieceIcon;
    public ImageView myAvatar;
    /**
     * Game that input and the UI act on. During review it is the loaded save, and the live game
     * waits in savedGame.
     */
    public ChessGame currentGame = new ChessGame();
    public TextView levelText = null;
    public TextView timeText = null;
    public TextView undoText = null;
    public TextView hintText = null;
    public TextView thinkingText = null;
    public Handler handler = new Handler();
    public FrameLayout adBanner = null;
    /**
     * Cleared whenever a dialog or ad takes over and set again when it closes. The session clock
     * only advances usedTime while it is true.
     */
    public boolean readyForInput = false;
    /**
     * True when the startup ad shown in onCreate succeeded. It keeps readyForInput false in
     * onResume and loadGameFromIntent so input stays off behind the ad.
     */
    public boolean startAdShown = false;
    public boolean introDone = false;
    /**
     * True while a saved game is being reviewed. It stops sessionTimer from counting and switches
     * refreshBoardUi to the prev/next buttons.
     */
    public boolean inReviewMode = false;
    public GameEventCallback gameListener = new ChessActivity$GameEventListener(this);
    /**
     * Number of moves an ad-deferred undo must take back: 2 against the computer, 1 in two-player,
     * 0 when nothing is pending. showUndoAdFlow performs it on the no-ad path.
     */
    public int pendingAction = 0;

    /**
     * Undo against the computer takes back two moves, the engine reply and the player's own, so it
     * is the player's turn again. In two-player mode it takes back one move. The click handler
     * disables hint and undo before posting this, so they come back only when the player can move.
     */
    public Runnable undoRunnable = new Runnable() {
        @Override
        public void run() {
            ChessGame game = currentGame;
            // A finished or stopped game ignores undo, even if the runnable was posted before the
            // game ended.
            if (!game.gameFinished && game.running) {
                if (game.againstComputer) {
                    if (game.isPlayerTurn()) {
                        // undoCount grows only once the player's turn is reached, so the 100 ms
                        // re-posts below do not count extra undos.
                        currentGame.undoCount++;
                        // showUndoAdFlow(false) returns true only when an ad actually showed. On
                        // false the undo happens here at once. On true the move count is parked in
                        // pendingAction, and after the 3 s wait gameListener gets an ad-closed
                        // call for index 0, id 20006.
                        if (!showUndoAdFlow(false)) {
                            pendingAction = 0;
                            currentGame.undoMoves(2);
                            // Buttons are re-enabled only when the player may move or in
                            // two-player mode. Otherwise they stay disabled until refreshBoardUi
                            // decides.
                            if (currentGame.isPlayerTurn() || !currentGame.againstComputer) {
                                setHintEnabled(true);
                                setUndoEnabled(true);
                            }
                        } else {
                            pendingAction = 2;
                            dismissLoadingAfterDelay(new Runnable() {
                                @Override
                                public void run() {
                                    gameListener.onAdClosed(0, 20006);
                                }
                            });
                        }
                    } else {
                        // The engine is thinking: stop its search and run this runnable again in
                        // 100 ms. The retry repeats until it is the player's turn or the game is
                        // no longer running.
                        NativeChessGames.stopEngine();
                        handler.postDelayed(this, 100L);
                    }
                } else if (!showUndoAdFlow(false)) {
                    pendingAction = 0;
                    currentGame.undoMoves(1);
                    if (currentGame.isPlayerTurn() || !currentGame.againstComputer) {
                        setHintEnabled(true);
                        setUndoEnabled(true);
                    }
                } else {
                    pendingAction = 1;
                    dismissLoadingAfterDelay(new Runnable() {
                        @Override
                        public void run() {
                            gameListener.onAdClosed(0, 20006);
                        }
                    });
                }
            }
        }
    };

    /**
     * Seconds played in the current foreground session. onStop adds it into totalSeconds and
     * resets it to 0.
     */
    public int sessionSeconds = 0;
    /**
     * Total play seconds across sessions, read from GamePrefs in onResume and written back in
     * onStop.
     */
    public int totalSeconds = 0;
    /**
     * Mirror GamePrefs send-time slots 1 to 3, so each 60/120/180-second threshold is recorded at
     * most once.
     */
    public boolean reminded60 = false;
    public boolean reminded120 = false;
    public boolean reminded180 = false;

    /**
     * Posted in onResume and removed in onPause, so it ticks once a second only while the screen
     * is in front. It stops counting session time in review mode but still advances the heart
     * timer.
     */
    public Runnable sessionTimer = new Runnable() {
        @Override
        public void run() {
            if (!inReviewMode) {
                sessionSeconds++;
                try {
                    // The else-if chain records at most one threshold per tick. For example, with
                    // totalSeconds 200 and no flags set, slot 1 is written on the first tick, slot
                    // 2 on the second and slot 3 on the third.
                    if (totalSeconds + sessionSeconds > 60 && !reminded60) {
                        reminded60 = true;
                        GamePrefs.getInstance().setSendTime(1, true);
                    } else if (totalSeconds + sessionSeconds > 120 && !reminded120) {
                        reminded120 = true;
                        GamePrefs.getInstance().setSendTime(2, true);
                    } else if (totalSeconds + sessionSeconds > 180 && !reminded180) {
                        reminded180 = true;
                        GamePrefs.getInstance().setSendTime(3, true);
                    }

                    // The game clock runs only while input is allowed and a game is in progress,
                    // so time spent in dialogs and ads is not added to usedTime.
                    if (readyForInput) {
                        if (currentGame.running && !currentGame.gameFinished) {
                            timeText.setText(formatTime(++currentGame.usedTime));
                        }
                    }
                } catch (Exception e) {
                }
            }
            // The heart refill countdown runs outside the review check and keeps ticking while a
            // save is reviewed.
            updateHeartTimer();
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Registered with ListenerRegistry in onCreate and removed in onPause when finishing. It
     * re-reads every themed color and drawable through ResHelper after the theme prefix changes.
     */
    public Runnable themeRunnable = new Runnable() {
        @Override
        public void run() {
            refreshBoardUi();

            levelText.setTextColor(ResHelper.getColor(R.color.window_text_color));
            savedNameText.setTextColor(ResHelper.getColor(R.color.window_text_color));
            timeText.setTextColor(ResHelper.getColor(R.color.window_text_color));
            thinkingText.setTextColor(ResHelper.getColor(R.color.window_text_color));
            undoText.setTextColor(ResHelper.getColor(R.color.window_text_color));
            hintText.setTextColor(ResHelper.getColor(R.color.window_text_color));
            diamondCountText.setTextColor(ResHelper.getColor(R.color.diamond_num_and_time_color));
            // Heart and diamond views can be absent from a layout, so each one is null-checked
            // before styling.
            if (heartTimeText != null) heartTimeText.setTextColor(ResHelper.getColor(R.color.diamond_num_and_time_color));

            undoIcon.setImageDrawable(ResHelper.getDrawable(R.drawable.chessint_toolbar_cancel));
            hintIcon.setImageDrawable(ResHelper.getDrawable(R.drawable.chessint_toolbar_hint));
            endButton.setImageDrawable(ResHelper.getDrawable(R.drawable.chessint_toolbar_draw));
            themeButton.setImageDrawable(ResHelper.getDrawable(R.drawable.chessint_toolbar_theme));
            newButton.setImageDrawable(ResHelper.getDrawable(R.drawable.chessint_toolbar_new));
            recommendButton.setImageDrawable(ResHelper.getDrawable(R.drawable.chessint_toolbar_recommend));
            settingButton.setImageDrawable(ResHelper.getDrawable(R.drawable.chessint_toolbar_setting));
            deleteButton.setImageDrawable(ResHelper.getDrawable(R.drawable.chessint_toolbar_delete));
            renameButton.setImageDrawable(ResHelper.getDrawable(R.drawable.chessint_toolbar_rename));
            closeButton.setImageDrawable(ResHelper.getDrawable(R.drawable.chessint_toolbar_close));
            prevIcon.setImageDrawable(ResHelper.getDrawable(R.drawable.chessint_toolbar_previous));
            nextIcon.setImageDrawable(ResHelper.getDrawable(R.drawable.chessint_toolbar_next));
            myAvatar.setImageDrawable(ResHelper.getDrawable(R.drawable.chessint_vs_people));
            // The rival icon depends on the mode, so a theme change mid-game keeps the computer or
            // person picture.
            if (currentGame.againstComputer) rivalIcon.setImageDrawable(ResHelper.getDrawable(R.drawable.chessint_vs_cpu));
            else rivalIcon.setImageDrawable(ResHelper.getDrawable(R.drawable.chessint_vs_people));

            vsContainer.setBackground(ResHelper.getDrawable(R.drawable.chessint_vs_bg));
            if (bottomToolBar != null) {
                bottomToolBar.setBackground(ResHelper.getDrawable(R.drawable.chessint_toolbar_setting_bg));
            }
            if (heartBg != null) heartBg.setBackground(ResHelper.getDrawable(R.drawable.chessint_toolbar_heart_bg));
            if (diamondBar != null) diamondBar.setBackground(ResHelper.getDrawable(R.drawable.chessint_toolbar_heart_bg));

            // Native ad styling uses theme colors too, so it is rebuilt on each theme change.
            applyNativeAdStyle();
        }
    };

    /**
     * Created in onCreate. It supplies the timings used for startup, the network dialog, the skip
     * button and the resume dialog.
     */
    public RemoteConfig remoteConfig = null;
    public ToolbarConfig adManager = null;

    /**
     * Gate the hint background task blocks on before it plays the found move. checkHintAd or
     * cancelLoading open it, and the task closes it again after waiting.
     */
    public ConditionVariable loadingGate = new ConditionVariable();
    /**
     * Set when the loading dialog is dismissed by the user or cancelLoading runs. It makes a
     * waiting hint task skip its move.
     */
    public boolean loadingCancelled = false;

    public Drawable myAvatarDrawable = null;
    public Drawable rivalAvatarDrawable = null;
    /**
     * Mode chosen in the level dialog: 1 to 4 for computer levels, 100 for two-player, -1 when
     * nothing is pending.
     */
    public int pendingGameMode = -1;
    public ListDialog levelDialog = null;

    public boolean overlayShown = false;
    public Runnable permissionCallback = null;

    public LoadingDialog loadingDialog = null;
    /**
     * Replaces any open loading dialog. Its dismiss listener treats a user dismiss as cancel: it
     * sets loadingCancelled and stops the engine. dismissLoadingDialog clears that listener first,
     * so its own dismiss does neither.
     */
    public Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                loadingDialog = new LoadingDialog(ChessActivity.this, ResHelper.getDrawable(R.drawable.chessint_loading));
                loadingDialog.setCancelButtonVisible(false);
                loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        loadingCancelled = true;
                        NativeChessGames.stopEngine();
                    }
                });
                loadingDialog.show();
            } catch (Exception e) {
            }
        }
    };

    public LoadingDialog newGameDialog = null;
    /**
     * Shows the non-cancelable new-game wait dialog and replaces any earlier one.
     * showNewGameDialogDelayed posts it 300 ms later, and dismissNewGameDialog removes it.
     */
    public Runnable showNewGameDialogRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (newGameDialog != null) {
                    newGameDialog.dismiss();
                }
                newGameDialog = new LoadingDialog(ChessActivity.this, ResHelper.getDrawable(R.drawable.chessint_loading));
                newGameDialog.setCancelButtonVisible(false);
                newGameDialog.setCanceledOnTouchOutside(false);
                newGameDialog.setCancelable(false);
                newGameDialog.show();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Posted with a 1.5 s delay by showWaitingHintLater, so quick engine replies never show the
     * thinking label. hideThinkingText removes the pending post.
     */
    public Runnable showThinkingRunnable = new Runnable() {
        @Override
        public void run() {
            thinkingText.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Guards showResumeDialog against stacking a second copy. The dialog's dismiss listener resets
     * it.
     */
    public boolean resumeDialogShowing = false;
    /**
     * Non-null only while the favorite dialog is open. onActivityResult needs it to add an
     * imported file and returns early without it.
     */
    public FavoriteAdapter favoriteList = null;
    /**
     * Live game parked while a save is reviewed. closeSavedGameView restores it, and onStop saves
     * it instead of the reviewed game.
     */
    public ChessGame savedGame = null;
    /**
     * Save file name with its 4-character extension, such as "x.fic". It is null or empty outside
     * review.
     */
    public String currentSaveName = null;
    /**
     * Last path segment of an externally opened .fic, set only after the copy into TMP_OPENED_NAME
     * succeeded. The favorite button renames the copy to a free name based on it.
     */
    public String openedFilePath = null;
    /**
     * Set when the diamond button ran the first daily reward, so the diamond dialog opens after
     * the reward dialog closes.
     */
    public boolean rewardPending = false;

    /**
     * Grants the daily login reward. KEY_SAVED_REWARD_DAYS stores the day-start timestamps of the
     * current streak joined by "-", and the streak length plus one is today's reward. For example,
     * "d1-d2-d3" with today one day after d3 gives dayIndex 4 and 4 diamonds. Nothing is granted
     * without network or when today is already in the string.
     */
    public Runnable dailyRewardRunnable = new Runnable() {
        @Override
        public void run() {
            if (!NetUtils.isNetworkAvailable(ChessActivity.this))
                return;

            long today = TimeUtil.getDayStart(System.currentTimeMillis());
            String days = GamePrefs.getInstance().getString("KEY_SAVED_REWARD_DAYS", "");

            String[] his = days.split("-");
            // An empty string would still split into one element, so emptiness is checked
            // directly: no history means day 1.
            int dayIndex = TextUtils.isEmpty(days) ? 1 : his.length + 1;
            if (dayIndex >= 2) {
                try {
                    // When daysBetween reports a gap of more than one day since the last recorded
                    // day, the streak restarts at day 1. A parse failure keeps the counted index.
                    long diff = TimeUtil.daysBetween(today + "", his[his.length - 1]);
                    if (diff > 1)
                        dayIndex = 1;
                } catch (ParseException e) {
                }
            }
            try {
                if (!days.contains(today + "")) {
                    // The streak wraps after seven days: an eighth consecutive day starts again at
                    // day 1, and the save below restarts the string.
                    if (dayIndex >= 8)
                        dayIndex = 1;

                    if (dayIndex <= 7) {
                        // With reminders turned off, the reward is granted with only a toast and
                        // no dialog.
                        if (GamePrefs.getInstance().getBoolean("KEY_NOT_REMIND_REWARD", false)) {
                            ChessActivity.grantRewardDiamonds(ChessActivity.this, ResHelper.getString(R.string.lib_text_login_everyday), dayIndex, true);
                        } else {
                            final List<Integer> ints = new ArrayList<>();
                            final List<String> strs = new ArrayList<>();
                            // Builds the seven day slots, with values 1 to 7 and ordinal labels,
                            // for the reward dialog.
                            for (int i = 0; i < 7; i++) {
                                ints.add(i + 1);
                                strs.add(ResHelper.formatString(R.string.lib_day_ordinal, (i + 1)));
                            }

                            final RewardListDialog b = new RewardListDialog(ChessActivity.this, ResHelper.getString(R.string.lib_text_login_everyday), dayIndex, ints, strs);
                            b.setPositiveButton(ResHelper.getString(R.string.lib_button_confirm), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    b.dismiss();
                                }
                            });

                            int buttonColor = ResHelper.getColor(R.color.button_name_color);
                            b.setTitleColor(buttonColor);
                            b.setDayTextColor(buttonColor);
                            b.setButtonTextColor(ResHelper.getColor(R.color.setting_dlg_btn_txt_color));
                            final int finalDayIndex = dayIndex;
                            b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // The reward is granted when the dialog closes, not when it
                                    // opens. The amount equals the day index.
                                    ChessActivity.grantRewardDiamonds(ChessActivity.this, ResHelper.getString(R.string.lib_text_login_everyday), finalDayIndex, true);

                                    if (rewardPending) {
                                        rewardPending = false;
                                        showDiamondDialog();
                                    }
                                    // The fly animation runs from the dialog's reward view to the
                                    // heart or diamond toolbar icon, depending on the reward type.
                                    View diamondIcon = findViewById(R.id.iv_diamond);
                                    View target = b.isHeartReward() ? findViewById(R.id.iv_heart) : diamondIcon;

                                    Rect to = new Rect();
                                    target.getGlobalVisibleRect(to);

                                    BaseAnim.showFly(animationLayer, b.getRewardView(), to, finalDayIndex, b.isHeartReward() ? R.drawable.lib_toolbar_heart : R.drawable.lib_toolbar_diamond);
                                }
                            });
                            b.setIconSize(DisplayUtil.dp2px(48));
                            b.show();
                        }

                        // The streak is saved right after the reward is shown or granted, before
                        // any dismiss. Day 1 replaces the history, and later days append "-today".
                        if (dayIndex == 1) {
                            GamePrefs.getInstance().saveString("KEY_SAVED_REWARD_DAYS", today + "");
                        } else {
                            GamePrefs.getInstance().saveString("KEY_SAVED_REWARD_DAYS", days + (TextUtils.isEmpty(days) ? "" : "-") + today);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    static {
        // Maps background ids to their full-size and thumbnail drawables. applyTheme and
        // GameBackground.setup refer to these ids.
        GameBackground.register(1, new int[]{R.drawable.lib2_bg_01, R.drawable.lib2_bg_01_thumbnail});
        GameBackground.register(14, new int[]{R.drawable.lib2_bg_14, R.drawable.lib2_bg_14_thumbnail});
        GameBackground.register(15, new int[]{R.drawable.lib2_bg_15, R.drawable.lib2_bg_15_thumbnail});
        GameBackground.register(12, new int[]{R.drawable.lib2_bg_12, R.drawable.lib2_bg_12_thumbnail});
        GameBackground.register(53, new int[]{R.drawable.lib2_bg_53, R.drawable.lib2_bg_53_thumbnail});
        GameBackground.register(4, new int[]{R.drawable.lib2_bg_04, R.drawable.lib2_bg_04_thumbnail});
        GameBackground.register(7, new int[]{R.drawable.lib2_bg_07, R.drawable.lib2_bg_07_thumbnail});
        GameBackground.register(8, new int[]{R.drawable.lib2_bg_08, R.drawable.lib2_bg_08_thumbnail});
        GameBackground.register(11, new int[]{R.drawable.lib2_bg_11, R.drawable.lib2_bg_11_thumbnail});
        GameBackground.register(26, new int[]{R.drawable.lib2_bg_26, R.drawable.lib2_bg_26_thumbnail});
        GameBackground.register(27, new int[]{R.drawable.lib2_bg_27, R.drawable.lib2_bg_27_thumbnail});
        GameBackground.register(37, new int[]{R.drawable.lib2_bg_37, R.drawable.lib2_bg_37_thumbnail});
        GameBackground.register(44, new int[]{R.drawable.lib2_bg_44, R.drawable.lib2_bg_44_thumbnail});
        GameBackground.register(45, new int[]{R.drawable.lib2_bg_45, R.drawable.lib2_bg_45_thumbnail});
        GameBackground.register(28, new int[]{R.drawable.lib2_bg_28, R.drawable.lib2_bg_28_thumbnail});
        // 64 dp measured as an exact size.
        BOARD_MEASURE_SPEC = View.MeasureSpec.makeMeasureSpec(DisplayUtil.dp2px(64), View.MeasureSpec.EXACTLY);
    }

    /**
     * Subtracts without a floor of its own. Callers check the balance first, as the heart exchange
     * does with at least 2.
     */
    public static void spendDiamonds(Context context, long amount) {
        long balance = GamePrefs.getInstance().getDiamondNum() - amount;
        GamePrefs.getInstance().setDiamondNum(balance);
        if (context instanceof ChessActivity) {
            ((ChessActivity) context).refreshDiamondCount();
        }
    }

    private void showChangelog(View v) {
        // Created on first use and reused for every later tap on the version text.
        if (changelogDialog == null) {
            changelogDialog = new ChangelogDialog(this, "2024-01-18 19:36:34");
        }
        changelogDialog.display();
    }

    /**
     * Adds diamonds and caps the balance at 9999. For example, 9995 plus a 7-day reward stores
     * 9999, and the toast shows that capped total. Being static with a Context lets dialogs and
     * listeners call it, and the on-screen count refreshes only when the context is this activity.
     */
    public static void grantRewardDiamonds(Context context, String label, long amount, boolean showToast) {
        GamePrefs.getInstance().setDiamondNum(Math.min(9999L, GamePrefs.getInstance().getDiamondNum() + amount));
        if (showToast) {
            new RewardToast(context, label, amount).setTotal(GamePrefs.getInstance().getDiamondNum()).show();
        }
        if (context != null && context instanceof ChessActivity) {
            ((ChessActivity) context).refreshDiamondCount();
        }
    }

    /**
     * Lists saved .fic games newest first. A tap closes this dialog and its parent, then opens the
     * save in review at offset -1. The left button imports a file, and the right button shares
     * every listed save.
     */
    public void showFavoriteDialog(final ListDialog parentDialog) {
        // The adapter reads SAVE_DIR_PATH in its constructor, so the count used in the title is
        // already known here.
        final FavoriteAdapter favAdapter = new FavoriteAdapter();
        String title;
        if (favAdapter.getItemCount() > 0) {
            title = ResHelper.getString(R.string.lib_favorite) + " (" + favAdapter.getItemCount() + ")";
        } else {
            title = ResHelper.getString(R.string.lib_favorite);
        }
        final FavoriteDialog b = new FavoriteDialog(this, title, favAdapter);
        favAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                parentDialog.dismiss();
                b.dismiss();
                // getGame returns the game cached by onBindViewHolder, which has always run for a
                // row that can be tapped.
                ChessGame g = favAdapter.getGame(pos);
                String name = favAdapter.getFileName(pos);
                openSavedGame(g, name, -1);
            }
        });

        b.setTitleColor(ResHelper.getColor(R.color.setting_dlg_btn_txt_color));
        b.setItemSpacing(ResHelper.getDimen(R.dimen.dp8));

        // The native slot is attempted only when index 2 or 3 is loaded for id 20003. If showing
        // under id 20005 then fails, the empty container is hidden.
        boolean loaded2 = adManager.isLoaded(2, 20003);
        boolean loaded3 = adManager.isLoaded(3, 20003);
        if ((loaded2 || loaded3) && !adManager.showNative(b.getAdContainer(), NATIVE_AD_INDEXES, 20005)) {
            b.hideAdContainer();
        }

        if (favAdapter.getItemCount() > 0) {
            b.addRightButton(ResHelper.getDrawable(R.drawable.chessint_toolbar_share), ResHelper.getDrawable(R.drawable.chessint_click_bg), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = null;
                    // Several saves go out as one ACTION_SEND_MULTIPLE with a content URI per file
                    // from ChessProvider. A single save uses plain ACTION_SEND.
                    if (favAdapter.getItemCount() > 1) {
                        it = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        ArrayList<Uri> listUri = new ArrayList<Uri>();
                        for (int i = 0; i < favAdapter.getItemCount(); i++) {
                            listUri.add(ChessProvider.toUri(favAdapter.getFileName(i)));
                        }
                        it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listUri);
                    } else {
                        it = new Intent(Intent.ACTION_SEND);
                        it.putExtra(Intent.EXTRA_STREAM, ChessProvider.toUri(favAdapter.getFileName(0)));
                    }
                    it.setType("application/fic");
                    try {
                        // Without an app that accepts the share, startActivity throws, and the
                        // user gets a failure toast.
                        startActivity(it);
                    } catch (Exception e) {
                        Toast.makeText(ChessActivity.this, R.string.lib_operation_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        b.addLeftButton(
                ResHelper.getDrawable(R.drawable.chessint_toolbar_new), ResHelper.getDrawable(R.drawable.chessint_click_bg), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("*/*");
                        try {
                            // The picked file comes back to onActivityResult under request 60003,
                            // which copies it into the save folder and the open list.
                            startActivityForResult(i, 60003);
                        } catch (Exception e) {
                            Toast.makeText(ChessActivity.this, R.string.lib_operation_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });

        // Exposes the adapter to onActivityResult only while this dialog is up. The dismiss
        // listener clears it.
        this.favoriteList = favAdapter;
        b.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                favoriteList = null;
            }
        });
        b.show();
    }

    public void showResultDialog() {
        showResultAdOrDialog(false);
    }

    /**
     * With showAd set and a decided result (1 or 2), the game-over dialog waits behind a
     * full-screen ad for id 20008, tried at index 1 then 0. Draws, no ad, or a failed show bring
     * the dialog up at once with afterAd false.
     */
    public void showResultAdOrDialog(boolean showAd) {
        if (showAd) {
            int result = currentGame.gameResult;
            if (result == 1 || result == 2) {
                if (ToolbarConfig.getInstance().showAd(new int[]{1, 0}, 20008)) {
                    // A one-shot listener: it removes itself and shows the dialog with afterAd
                    // true when the 20008 ad closes or fails, posted to the UI thread. Events for
                    // other ids pass through to the default handlers and leave it registered.
                    ToolbarConfig.getInstance().addListener(new GameEventCallback() {
                        private void continueToResult() {
                            ToolbarConfig.getInstance().removeListener(this);
                            showGameOverDialog(true);
                        }

                        @Override
                        public void onAdClosed(int index, int id) {
                            handleAdEnd(index, id);
                        }

                        @Override
                        public void onAdFailed(int index, int id) {
                            handleAdEnd(index, id);
                        }

                        public final void handleAdEnd(int index, int id) {
                            if (id == 20008) {
                                UiUtils.postOnUi(this::continueToResult);
                            }
                        }

                        @Override
                        public void onAdLoaded(int index, int id) {
                            GameEventCallbacks.defaultOnAdLoaded(this, index, id);
                        }

                        @Override
                        public void onAdShown(int index, int id) {
                            GameEventCallbacks.defaultOnAdShown(this, index, id);
                        }

                        @Override
                        public void onAdClicked(int index, int id) {
                            GameEventCallbacks.defaultOnAdClicked(this, index, id);
                        }

                        @Override
                        public void onAdRewarded(int index, int id) {
                            GameEventCallbacks.defaultOnAdRewarded(this, index, id);
                        }

                        @Override
                        public void onAdLoadFailed(int index, int id) {
                            GameEventCallbacks.defaultOnAdLoadFailed(this, index, id);
                        }
                    });
                    return;
                }
            }
        }
        showGameOverDialog(false);
    }

    /**
     * Shows the result dialog with level, time and action buttons. afterAd true skips the rate
     * prompt, so a player who just watched an ad is not asked to rate as well.
     */
    public final void showGameOverDialog(boolean afterAd) {
        refreshBoardUi();
        String titleText;
        // Title order: draw first; then win or lose against the computer; in two-player mode the
        // winning color follows from the result and myColor. For example, result 2 with myColor 1
        // shows the white-wins title.
        if (this.currentGame.gameResult == 3) {
            titleText = ResHelper.getString(R.string.lib_game_draw);
        } else if (this.currentGame.againstComputer) {
            if (this.currentGame.gameResult == 1) {
                titleText = ResHelper.getString(R.string.lib_win_title);
            } else {
                titleText = ResHelper.getString(R.string.lib_lose_hint);
            }
        } else if ((this.currentGame.gameResult == 1 && this.currentGame.myColor == 0) || (this.currentGame.gameResult == 2 && this.currentGame.myColor == 1)) {
            titleText = ResHelper.getString(R.string.lib_white_win);
        } else {
            titleText = ResHelper.getString(R.string.lib_black_win);
        }

        final MessageDialog dialog = new MessageDialog(this, titleText, R.layout.chessint_game_win_items);

        TextView winLevel = dialog.findViewById(R.id.level_value);
        TextView winTime = dialog.findViewById(R.id.time_value);
        winLevel.setText(levelName(this.currentGame.showLevel));
        winTime.setText(formatTime(this.currentGame.usedTime));

        View rewardView = dialog.findViewById(R.id.v_reward_container);
        // The reward row shows only for result 1.
        if (rewardView != null)
            rewardView.setVisibility(this.currentGame.gameResult == 1 ? View.VISIBLE : View.GONE);

        Drawable playAgainDraw = null;
        // The play-again icon mirrors the stored side: 1 shows the b_ piece, 0 the r_ piece, and
        // random shows the random icon.
        int playAs = GamePrefs.getInstance().getPlayAs();
        if (playAs == 1) {
            playAgainDraw = ResHelper.getDrawable(R.drawable.chessint_b_jiang);
        } else if (playAs == 0) {
            playAgainDraw = ResHelper.getDrawable(R.drawable.chessint_r_jiang);
        } else {
            playAgainDraw = ResHelper.getDrawable(R.drawable.chessint_toolbar_random);
        }

        dialog.setActionButtons(new Drawable[]{
                        ResHelper.getDrawable(R.drawable.chessint_toolbar_statistics),
                        playAgainDraw,
                        ResHelper.getDrawable(R.drawable.chessint_toolbar_favorite),
                        ResHelper.getDrawable(R.drawable.chessint_toolbar_share)},
                new View.OnClickListener[]{
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showStatsDialog();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Play again lets the player pick a side, then opens the level
                                // dialog. The result dialog is dismissed in a later post, so the
                                // next dialog is already showing when it goes.
                                showSideSelectDialog(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLevelDialog(true);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                });
                            }
                        },
                        new ChessActivity$ConfirmClickListener(this, dialog),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shareApp();
                                Analytics.getInstance().logEvent("Click_Result_Page_Share", null);
                            }
                        }},
                null);

        // A game already saved cannot be added to favorites again, so action 2 is disabled.
        if (this.currentGame.gameSaved) {
            dialog.disableAction(2);
        }

        dialog.setPositiveButton(R.string.lib_new_game, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLevelDialog(true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.setTextColor(ResHelper.getColor(R.color.setting_dlg_btn_txt_color));
        dialog.setButtonNameColor(ResHelper.getColor(R.color.button_name_color));
        dialog.enableNightMode(GamePrefs.getInstance().isNightMode(), ResHelper.getColor(R.color.night_mode_mask));
        dialog.show();

        // The rate prompt appears at most once: only after a computer win without an ad, with no
        // rate clicks yet, more than 3 games played, and the recommend feature on. The shown flag
        // is written before the 300 ms post, so a second result dialog cannot trigger it again.
        if (!afterAd && this.currentGame.againstComputer && this.currentGame.gameResult == 1
                && GamePrefs.getInstance().getRateClickTimes() == 0
                && GamePrefs.getInstance().getTotalTimesAll() > 3
                && !GamePrefs.getInstance().isRateDlgShown()
                && UiUtils.isRecommendEnabled(this)) {

            GamePrefs.getInstance().setRateDlgShown();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        showRateDialog();
                    } catch (Exception e) {
                    }
                }
            }, 300);
        }
    }

    /**
     * Asks a player who returns after a long absence whether to continue or start over. Back and
     * outside taps are blocked, so one of the two buttons must be used. Dismissing clears the
     * pause time, so onResume will not show it again until the next onStop records a new one.
     */
    public void showResumeDialog() {
        if (resumeDialogShowing) {
            return;
        }
        List<Item> items = new ArrayList<>();

        final String newGameName = ResHelper.getString(R.string.lib_new_game);
        final String resumeGameText = ResHelper.getString(R.string.lib_resume_game);

        int nameColor = ResHelper.getColor(R.color.setting_dlg_btn_txt_color);
        ButtonItem newGameItem = new ButtonItem(newGameName).setRounded(true);
        ButtonItem resumeGameItem = new ButtonItem(resumeGameText).setRounded(true);

        newGameItem.setButtonText(newGameName).setButtonTextColor(nameColor).setButtonBackground(R.drawable.chessint_btn_click_blue_selector);
        resumeGameItem.setButtonText(resumeGameText).setButtonTextColor(nameColor).setButtonBackground(R.drawable.chessint_btn_click_gray_selector);

        items.add(newGameItem);
        items.add(resumeGameItem);

        // The native ad row is added only when it was actually shown, so a failed load leaves no
        // empty space.
        boolean loaded2 = adManager.isLoaded(2, 20003);
        boolean loaded3 = adManager.isLoaded(3, 20003);
        if (loaded2 || loaded3) {
            ImageItem adItem = new ImageItem(this, DisplayUtil.dp2px(56));
            adItem.setTopMargin(DisplayUtil.dp2px(24));
            if (adManager.showNative(adItem.container, NATIVE_AD_INDEXES, 20003)) {
                items.add(adItem);
            }
        }

        final ListDialog b = new ListDialog(this, items);
        newGameItem.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The level dialog opens first, and this one closes 200 ms later, so there is no
                // frame without a dialog.
                showLevelDialog(true);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        b.dismiss();
                    }
                }, 200);
            }
        });

        resumeGameItem.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b.dismiss();
                // Resume may show a full-screen ad. Clearing pendingGameMode first means no level
                // choice is pending while that ad is up, and requestNewGameAd turns input back on
                // whenever no ad shows.
                pendingGameMode = -1;
                requestNewGameAd(false);
            }
        });

        b.enableNightMode(GamePrefs.getInstance().isNightMode(), ResHelper.getColor(R.color.night_mode_mask));
        b.setCanceledOnTouchOutside(false);
        b.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                resumeDialogShowing = false;
                GamePrefs.getInstance().setGamePauseTime(0L);
            }
        });
        b.skipBackPress(true);

        // Input stays off until a button is chosen. The resume path re-enables it through
        // requestNewGameAd.
        readyForInput = false;
        resumeDialogShowing = true;
        b.show();
    }

    public boolean hasNewFeature() {
        return GamePromo.isMoreGamesEnabled();
    }

    /**
     * Plays CelebrationEffect full-screen in animationLayer. It must run after layout, since the
     * layer's size sets the effect area and start point.
     */
    public final void showWinOverlay(final Runnable r) {
        final CelebrationEffect effect = new CelebrationEffect();
        effect.init(this, animationLayer.getWidth(), animationLayer.getHeight());
        // A one-element array lets the redraw runnable inside the anonymous view refer to that
        // same view.
        final View[] effectView = new View[1];
        effectView[0] = new View(this) {
            public boolean finished = false;
            public Runnable redraw = new Runnable() {
                @Override
                public void run() {
                    effectView[0].invalidate();
                }
            };

            @Override
            public void onDraw(Canvas canvas) {
                if (effect.isFinished()) {
                    // r runs once, on the first frame after the effect finishes. The flag is set
                    // only when r is non-null, and once finished no further redraw is scheduled.
                    if (!finished) {
                        if (r != null) {
                            finished = true;
                            r.run();
                        }
                    }
                    return;
                }

                long t1 = System.currentTimeMillis();
                effect.draw(canvas);
                long diff = System.currentTimeMillis() - t1;

                // Targets about 20 ms per frame. For example, a 7 ms draw schedules the next
                // redraw in 13 ms, and a draw over 20 ms redraws at once.
                diff = (diff > 20) ? 0 : (20 - diff);
                animationLayer.postDelayed(redraw, diff);
            }
        };

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        animationLayer.addView(effectView[0], params);
        effect.start(animationLayer.getWidth() / 2, animationLayer.getHeight() / 2);

        effectView[0].invalidate();
    }

    /**
     * Shows the non-cancelable wait dialog after 300 ms, then after 3 s closes it and runs r. r
     * runs only if the dialog field is still set then, so a dismissNewGameDialog that ran earlier
     * also skips r.
     */
    public void dismissLoadingAfterDelay(final Runnable r) {
        showNewGameDialogDelayed();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (newGameDialog != null) {
                    dismissNewGameDialog();
                    if (r != null) r.run();
                }
            }
        }, 3000);
    }

    /**
     * Replaces any open heart dialog. It offers a rewarded ad for id 20009 when index 0 or 1 is
     * loaded, plus an exchange of 2 diamonds for 1 heart. Input is off until the dialog closes.
     */
    public void showHeartDialog() {
        if (heartDialog != null) {
            heartDialog.dismiss();
        }

        boolean adAvailable = ToolbarConfig.getInstance().isAnyLoaded(new int[]{0, 1}, 20009);
        heartDialog = new HeartDialog(this, HeartManager.getInstance().getHeartCount(), HeartManager.getInstance().getRemainingTime(false), HeartManager.MAX_HEARTS, adAvailable);
        heartDialog.setButtonColor(ResHelper.getColor(R.color.white));

        heartDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                heartDialog = null;
                readyForInput = true;
            }
        });

        heartDialog.setWatchAdListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Availability is checked again at click time, because the ad may have been used
                // or expired since the dialog opened.
                boolean adAvailable = ToolbarConfig.getInstance().isAnyLoaded(new int[]{0, 1}, 20009);
                boolean shown = adAvailable && ToolbarConfig.getInstance().showAd(
                        new int[]{0, 1}, 20009);

                if (adAvailable) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ad_shown", shown ? "1" : "0");
                    Analytics.getInstance().logEvent("Click_heart_page_video", bundle);
                }

                // The dialog stays open with a try-later toast when no ad showed. It closes only
                // once the ad is up.
                if (!shown || heartDialog == null) {
                    Toast.makeText(ChessActivity.this, R.string.lib_try_later, Toast.LENGTH_LONG).show();
                } else {
                    heartDialog.dismiss();
                }
            }
        });

        heartDialog.setExchangeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With fewer than 2 diamonds the exchange opens the diamond dialog instead of
                // going negative.
                if (GamePrefs.getInstance().getDiamondNum() >= 2) {
                    spendDiamonds(ChessActivity.this, 2);
                    HeartManager.getInstance().setHeartCount(HeartManager.getInstance().getHeartCount() + 1);
                    refreshHeartCount();
                    if (heartDialog != null) {
                        heartDialog.update(HeartManager.getInstance().getHeartCount(), HeartManager.getInstance().getRemainingTime(false));
                        heartDialog.dismiss();
                    }
                } else {
                    showDiamondDialog();
                }
            }
        });

        readyForInput = false;
        heartDialog.show();
    }

    /**
     * @return true if the daily reward was processed, false otherwise
     */
    public final boolean checkDailyReward() {
        // Only the very first reward runs from here, while the streak key has never been written.
        // Later rewards come from onResume posting dailyRewardRunnable, so this returns false and
        // the diamond click opens the diamond dialog.
        if (!GamePrefs.getInstance().contains("KEY_SAVED_REWARD_DAYS")) {
            if (!NetUtils.isNetworkAvailable(ChessActivity.this)) {
                return false;
            }
            dailyRewardRunnable.run();
            return true;
        }
        return false;
    }

    public void openLoadingGate() {
        loadingGate.open();
    }

    /**
     * Decides whether the no-network notice comes before loading the game. The remote interval is
     * in hours: -1 never shows the notice, and a positive value skips it for that long after the
     * first recorded start. For example, 24 skips it for 24 × 3600 × 1000 = 86,400,000 ms. An
     * interval of 0 always checks the network.
     */
    public final void checkNetworkAndLoadGame() {
        long timeInterval = remoteConfig.getStartNetworkDlgTime();
        long time = GamePrefs.getInstance().getMoreGameStartTime();
        long tmpTime = System.currentTimeMillis();

        // The first start time is recorded once, on the first run, and every later call measures
        // from it.
        if (time == 0) {
            GamePrefs.getInstance().setMoreGameStartTime(tmpTime);
            time = tmpTime;
        }

        if (timeInterval == -1 || (timeInterval > 0 && tmpTime - time < timeInterval * 3600L * 1000L)) {
            loadGameFromIntent();
        } else if (NetUtils.isNetworkAvailable(ChessActivity.this)) {
            loadGameFromIntent();
        } else {
            try {
                final NetworkDialog b = new NetworkDialog(ChessActivity.this, ResHelper.getString(R.string.lib_no_network_feature), ResHelper.getString(R.string.lib_button_continue));
                b.setButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        b.dismiss();
                    }
                });

                // Loading continues from the dismiss listener, so closing the dialog by button or
                // by back both lead to the game.
                b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        loadGameFromIntent();
                    }
                });

                b.show();

                // For the configured number of ms the dialog can be neither cancelled nor closed
                // with its button, then both are enabled.
                long delay = remoteConfig.getSkipButtonTime();
                if (delay > 0) {
                    b.setCancelable(false);
                    b.setButtonEnabled(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            b.setCancelable(true);
                            b.setButtonEnabled(true);
                        }
                    }, delay);
                }

                Analytics.getInstance().logEvent("no_network", null);
            } catch (Exception e) {
                // If the dialog cannot be shown, the game loads directly, so startup never stalls
                // here.
                loadGameFromIntent();
            }
        }
    }

    /**
     * Hint flow. The search is started through searchHintAsync, and its result waits on loadingGate.
     * The gate opens at once when no ad plays and stays closed while an ad plays. With retry and
     * nothing loaded, a loading dialog shows for 2 s and the check then runs once more without
     * retry.
     */
    public final void checkHintAd(boolean retry) {
        float hintRate1 = adManager.getShowRate(1, 20004);
        float hintRate0 = adManager.getShowRate(0, 20004);
        boolean remoteConfigPrior = ToolbarConfig.getInstance().isEnabled();

        // Runs the ad path only when ads are enabled and at least one hint show rate is non-zero.
        if (remoteConfigPrior && (!UiUtils.isZero(hintRate1) || !UiUtils.isZero(hintRate0))) {
            boolean loaded1 = adManager.isLoaded(1, 20004);
            boolean loaded0 = adManager.isLoaded(0, 20004);

            // With retry, the engine search starts before the ad, so it works while the ad plays.
            // Without retry it starts further down.
            if (retry) searchHintAsync();

            boolean hasLoaded = loaded0 || loaded1;
            boolean adSuccess = false;

            if (hasLoaded) {
                adSuccess = adManager.showAd(new int[]{1, 0}, 20004);
            }

            try {
                Bundle bundle = new Bundle();
                bundle.putString("adShown", adSuccess ? "1" : "0");
            } catch (Exception e) {
            }

            // With retry and nothing loaded, a loading dialog covers a 2 s wait, then the check
            // runs once more without retry.
            if (!hasLoaded && retry) {
                handler.post(showLoadingRunnable);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        checkHintAd(false);
                    }
                }, 2000);
            } else {
                if (!adSuccess) {
                    // Without retry the search has not started yet.
                    if (!retry)
                        searchHintAsync();
                    // Without an ad the gate opens at once and the found move is played as soon as
                    // the search ends. With an ad it stays closed until openLoadingGate or
                    // cancelLoading runs, or until the task's 60 s wait runs out.
                    openLoadingGate();
                } else {
                    if (!retry)
                        searchHintAsync();
                }
            }
            return;
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putString("adShown", "0");
        } catch (Exception e) {
        }

        // Ads off or zero rates: search and open the gate straight away.
        searchHintAsync();
        openLoadingGate();
    }

    public final void clearLevelStats() {
        // Only the four computer levels keep statistics. Two-player mode 100 has none to reset.
        for (int l = 1; l <= 4; l++) {
            GamePrefs.getInstance().setWinTimes(l, 0);
            GamePrefs.getInstance().setMinTime(l, 0);
            GamePrefs.getInstance().setDrawTimes(l, 0);
            GamePrefs.getInstance().setLoseTimes(l, 0);
            GamePrefs.getInstance().setAvgTime(l, 0);
            GamePrefs.getInstance().setTotalTimes(l, 0);
        }
    }

    public void showLoadingDialogDelayed() {
        // The 1.5 s delay means searches that finish sooner never show the dialog, because
        // dismissLoadingDialog also removes the pending post.
        handler.postDelayed(showLoadingRunnable, 1500);
    }

    /**
     * Starting a game costs one heart. With none left, the heart dialog opens and the caller gets
     * false and must stop.
     */
    public boolean consumeHeart() {
        long heart = HeartManager.getInstance().getHeartCount();
        if (heart <= 0) {
            showHeartDialog();
            return false;
        }

        HeartManager.getInstance().setHeartCount(heart - 1);
        refreshHeartCount();
        return true;
    }

    public void showLoadingDialogAfter(long delay) {
        handler.postDelayed(showLoadingRunnable, delay);
    }

    /**
     * Restores the screen at startup in this order: an incoming .fic file, then the temp game from
     * the last onStop, then a save that was under review, and finally the level dialog. Every
     * exception is swallowed, and the agreement check is still scheduled at the end.
     */
    public final void loadGameFromIntent() {
        try {
            // The temp save lives in app-private storage. Its folder is created up front, so
            // onStop can write to it later.
            tmpSavePath = getFilesDir().getAbsolutePath() + "/chessint_/tmp_saved_game";
            File tmpSavePathFile = new File(tmpSavePath);
            File tmpSaveParent = tmpSavePathFile.getParentFile();
            if (!tmpSaveParent.exists()) {
                tmpSaveParent.mkdirs();
            }

            // Name and step of the save that was under review at the last onStop, or empty when
            // none was.
            currentSaveName = GamePrefs.getInstance().getCurrSaveGameName();
            int offset = GamePrefs.getInstance().getCurrSaveGameStep();
            String filename = getIntent().getDataString();
            // Content URIs carry no file name, so the provider's display name is used to test for
            // the .fic extension.
            if (filename != null && filename.startsWith("content://")) {
                filename = queryDisplayName(getIntent().getData());
            }

            openedFilePath = null;
            if (filename != null && filename.endsWith(".fic")) {
                // Copies the opened file in 100 KB chunks into TMP_OPENED_NAME and makes it the
                // save to review. The offset becomes -1, the same start favorites use. A failed
                // copy leaves the stored save name in place.
                try (InputStream in = getContentResolver().openInputStream(getIntent().getData());
                     FileOutputStream out = new FileOutputStream(SAVE_DIR_PATH + TMP_OPENED_NAME)) {
                    byte[] buf = new byte[1024 * 100];
                    int count = 0;
                    while ((count = in.read(buf)) > 0) {
                        out.write(buf, 0, count);
                    }
                    out.flush();
                    currentSaveName = TMP_OPENED_NAME;
                    // keep only the last path segment so a later copy stays inside the save folder
                    openedFilePath = new File(filename).getName();
                    offset = -1;
                } catch (Exception ignored) {
                }
            }

            if (tmpSavePathFile.exists()) {
                try {
                    // The sidecar's state is applied to currentGame before the move data is
                    // loaded.
                    String buf = UiUtils.readFile(tmpSavePath + ".info");
                    JsonObj saveInfo = JsonObj.parse(buf);
                    currentGame.restoreState(saveInfo);

                    // The sidecar's state is applied first, then the moves are loaded. loaded is
                    // false when the move data cannot be read.
                    boolean loaded = currentGame.loadGame(tmpSavePath, false);

                    if (loaded) {
                        currentGame.hintActive = false;
                        currentGame.startGame();
                        levelText.setText(levelName(currentGame.showLevel));
                        timeText.setText(formatTime(currentGame.usedTime));
                        refreshBoardUi();

                        // Input stays off while the startup ad is up, and onResume keeps it off
                        // for the same reason.
                        if (!startAdShown) {
                            readyForInput = true;
                        }
                    }

                    // A save name means a review was open. If that save loads, openSavedGame shows
                    // it with the just-restored live game parked behind it. Otherwise the live
                    // game continues.
                    if (!UiUtils.isEmpty(currentSaveName)) {
                        ChessGame game = new ChessGame();
                        if (!game.loadGame(SAVE_DIR_PATH + currentSaveName, true)) {
                            if (this.currentGame.board != null)
                                this.currentGame.board.refreshHighlight();
                            if (loaded) {
                                if (!currentGame.gameFinished) {
                                    // If it is the computer's turn in the restored game, the
                                    // engine is asked to move, so the game does not wait forever.
                                    if (!currentGame.isPlayerTurn() && currentGame.againstComputer) {
                                        currentGame.requestEngineMove();
                                    }
                                } else {
                                    // A finished or unreadable game goes straight to the result
                                    // dialog, without an ad.
                                    showResultAdOrDialog(false);
                                }
                            } else {
                                showResultAdOrDialog(false);
                            }
                        } else {
                            openSavedGame(game, currentSaveName, offset);
                        }
                    } else {
                        if (this.currentGame.board != null)
                            this.currentGame.board.refreshHighlight();
                        if (loaded) {
                            if (!currentGame.gameFinished) {
                                if (!currentGame.isPlayerTurn() && currentGame.againstComputer) {
                                    currentGame.requestEngineMove();
                                }
                            } else {
                                showResultAdOrDialog(false);
                            }
                        } else {
                            showResultAdOrDialog(false);
                        }
                    }

                    board.invalidate();
                } catch (Exception ignored) {
                    if (!UiUtils.isEmpty(currentSaveName)) {
                        ChessGame game = new ChessGame();
                        if (!game.loadGame(SAVE_DIR_PATH + currentSaveName, true)) {
                            // fromUser false: with no game running, showLevelDialog makes the
                            // dialog non-cancelable, so a level must be picked.
                            showLevelDialog(false);
                        } else {
                            openSavedGame(game, currentSaveName, offset);
                        }
                    } else {
                        showLevelDialog(false);
                    }
                }
            } else {
                if (!UiUtils.isEmpty(currentSaveName)) {
                    ChessGame game = new ChessGame();
                    if (!game.loadGame(SAVE_DIR_PATH + currentSaveName, true)) {
                        showLevelDialog(false);
                    } else {
                        openSavedGame(game, currentSaveName, offset);
                    }
                } else {
                    showLevelDialog(false);
                }
            }
        } catch (Exception ignored) {
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The agreement prompt shows 300 ms later, only on the "play" channel and only
                // until it has been accepted. Declining finishes the activity.
                if (UiUtils.isChannel("play"
                        .toLowerCase())
                        && !GamePrefs.getInstance().isPolicyDlgShown())
                    showUserAgreement();
            }
        }, 300);
    }

    /**
     * New-game ad for id 20001. It returns true when the caller must wait: either an ad showed,
     * and the level buttons then start the game after dismissLoadingAfterDelay's 3 s, or a retry
     * was scheduled. Ads disabled, zero rates, or a failed show return false, and the game starts
     * at once.
     */
    public final boolean requestNewGameAdFlow(boolean retry) {
        float showRate1 = adManager.getShowRate(1, 20001);
        float showRate0 = adManager.getShowRate(0, 20001);

        boolean remoteConfigPrior = ToolbarConfig.getInstance().isEnabled();

        if (!remoteConfigPrior || (UiUtils.isZero(showRate1) && UiUtils.isZero(
                showRate0))) {
            Bundle bundle = new Bundle();
            bundle.putString("adShown", "0");
            Analytics.getInstance().logEvent("Click_New", bundle);
            return false;
        }

        boolean loaded1 = adManager.isLoaded(1, 20001);
        boolean loaded0 = adManager.isLoaded(0, 20001);
        boolean adSuccess = false;

        if (loaded1 || loaded0) {
            // Index 0 is tried first and index 1 only when 0 failed or was not loaded.
            if (loaded0) {
                adSuccess = adManager.showSingleAd(0, 20001);
            }
            if (!adSuccess && loaded1) {
                adSuccess = adManager.showSingleAd(1, 20001);
            }

            if (adSuccess) {
                Bundle bundle = new Bundle();
                bundle.putString("adShown", "1");
                Analytics.getInstance().logEvent("Click_New", bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("adShown", "0");
                Analytics.getInstance().logEvent("Click_New", bundle);
            }

            // The wait is reported only on the final attempt, so a retried flow is logged once.
            if (!retry) {
                reportAdWait(20001, adSuccess, true);
            }
        } else if (retry) {
            handler.post(showLoadingRunnable);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    requestNewGameAdFlow(false);
                }
            }, 2000);
            return true;
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("adShown", "0");
            Analytics.getInstance().logEvent("Click_New", bundle);
            reportAdWait(20001, false, false);
        }

        return adSuccess;
    }

    /**
     * Renders a thumbnail: binds the game to the offscreen board in review mode at its last move,
     * then captures without writing a file. The adapter saves the result itself.
     */
    public final Bitmap renderBoardBitmap(ChessGame game, String path) {
        game.setActivity(this);
        game.bindBoard(smallBoard);
        game.reviewMode = true;
        game.goToMove(game.history.size());
        return captureBoardBitmap(game, path, false);
    }

    /**
     * Ad shown when the player resumes. Each path that ends with no ad on screen sets
     * readyForInput back to true. After a successful show, input stays off.
     */
    public final void requestNewGameAd(boolean retry) {
        float showRate1 = adManager.getShowRate(1, 20001);
        float showRate0 = adManager.getShowRate(0, 20001);

        boolean remoteConfigPrior = ToolbarConfig.getInstance().isEnabled();

        if (!remoteConfigPrior || (UiUtils.isZero(showRate1) && UiUtils.isZero(
                showRate0))) {
            readyForInput = true;
            return;
        }

        boolean loaded1 = adManager.isLoaded(1, 20001);
        boolean loaded0 = adManager.isLoaded(0, 20001);
        boolean adSuccess = false;

        if (loaded1 || loaded0) {
            pendingGameMode = -1;
            adSuccess = adManager.showAd(FULLSCREEN_AD_INDEXES, 20001);

            if (!adSuccess) readyForInput = true;

            if (!retry) {
                reportAdWait(20001, adSuccess, true);
            }
        } else if (retry) {
            handler.post(showLoadingRunnable);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    requestNewGameAd(false);
                }
            }, 2000);
        } else {
            readyForInput = true;
            reportAdWait(20001, false, false);
        }
    }

    /**
     * Acts only on a real change and dims the button to 40% when disabled. setHintEnabled and
     * setUndoEnabled follow the same pattern.
     */
    public void setEndButtonEnabled(boolean enable) {
        boolean res = endButton.isEnabled();
        if (res && enable) return;
        if (!res && !enable) return;
        endButton.setEnabled(enable);
        endButton.setAlpha(enable ? 1.0f : 0.4f);
    }

    /**
     * Offers the four levels, two-player, and favorites, plus a native ad row when one shows.
     */
    public void showLevelDialog(final boolean fromUser) {
        List<Item> items = new ArrayList<>();

        final String level1 = ResHelper.getString(R.string.lib_level_easy);
        final String level2 = ResHelper.getString(R.string.lib_level_normal);
        final String level3 = ResHelper.getString(R.string.lib_level_hard);
        final String level4 = ResHelper.getString(R.string.lib_level_expert);
        final String p2p = ResHelper.getString(R.string.lib_two_player) + " - " + ResHelper.getString(R.string.lib_Offline);
        final String favor = ResHelper.getString(R.string.lib_favorite);

        int nameColor = ResHelper.getColor(R.color.setting_dlg_btn_txt_color);
        ButtonItem level1But = new ButtonItem(level1).setRounded(true);
        ButtonItem level2But = new ButtonItem(level2).setRounded(true);
        ButtonItem level3But = new ButtonItem(level3).setRounded(true);
        ButtonItem level4But = new ButtonItem(level4).setRounded(true);
        ButtonItem pvpBut = new ButtonItem(p2p).setRounded(true);
        ButtonItem favoriteBut = new ButtonItem(favor).setRounded(true);

        level1But.setButtonText(level1).setButtonTextColor(nameColor).setButtonBackground(R.drawable.chessint_btn_click_green_selector);
        level2But.setButtonText(level2).setButtonTextColor(nameColor).setButtonBackground(R.drawable.chessint_btn_click_yellow_selector);
        level3But.setButtonText(level3).setButtonTextColor(nameColor).setButtonBackground(R.drawable.chessint_btn_click_red_selector);
        level4But.setButtonText(level4).setButtonTextColor(nameColor).setButtonBackground(R.drawable.chessint_btn_click_blue_selector);
        pvpBut.setButtonText(p2p).setButtonTextColor(nameColor).setButtonBackground(R.drawable.chessint_btn_click_gray_selector);
        favoriteBut.setButtonText(favor).setButtonTextColor(nameColor).setButtonBackground(R.drawable.chessint_btn_click_green_selector);

        items.add(level1But);
        items.add(level2But);
        items.add(level3But);
        items.add(level4But);
        items.add(pvpBut);
        items.add(favoriteBut);

        boolean loaded2 = adManager.isLoaded(2, 20003);
        boolean loaded3 = adManager.isLoaded(3, 20003);
        if (loaded2 || loaded3) {
            ImageItem adItem = new ImageItem(this, DisplayUtil.dp2px(56));
            adItem.setTopMargin(DisplayUtil.dp2px(24));
            if (adManager.showNative(adItem.container, NATIVE_AD_INDEXES, 20005)) {
                items.add(adItem);
            }
        }

        final ListDialog c = new ListDialog(this, items);

        level1But.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each level button stores its mode and label, then starts at once or after the 3
                // s wait when a new-game ad showed. startNewGameFlow reads both fields, so they
                // must be set before it runs.
                pendingGameMode = 1;
                pendingLevelName = level1;
                c.dismiss();

                if (!requestNewGameAdFlow(false)) {
                    startNewGameFlow();
                } else {
                    dismissLoadingAfterDelay(new Runnable() {
                        @Override
                        public void run() {
                            startNewGameFlow();
                        }
                    });
                }
            }
        });

        level2But.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingGameMode = 2;
                pendingLevelName = level2;
                c.dismiss();

                if (!requestNewGameAdFlow(false)) {
                    startNewGameFlow();
                } else {
                    dismissLoadingAfterDelay(new Runnable() {
                        @Override
                        public void run() {
                            startNewGameFlow();
                        }
                    });
                }
            }
        });

        level3But.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingGameMode = 3;
                pendingLevelName = level3;
                c.dismiss();

                if (!requestNewGameAdFlow(false)) {
                    startNewGameFlow();
                } else {
                    dismissLoadingAfterDelay(new Runnable() {
                        @Override
                        public void run() {
                            startNewGameFlow();
                        }
                    });
                }
            }
        });

        level4But.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingGameMode = 4;
                pendingLevelName = level4;
                c.dismiss();

                if (!requestNewGameAdFlow(false)) {
                    startNewGameFlow();
                } else {
                    dismissLoadingAfterDelay(new Runnable() {
                        @Override
                        public void run() {
                            startNewGameFlow();
                        }
                    });
                }
            }
        });

        pvpBut.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingGameMode = 100;
                pendingLevelName = ResHelper.getString(R.string.lib_two_player);
                c.dismiss();

                if (!requestNewGameAdFlow(false)) {
                    startNewGameFlow();
                } else {
                    dismissLoadingAfterDelay(new Runnable() {
                        @Override
                        public void run() {
                            startNewGameFlow();
                        }
                    });
                }
            }
        });

        // Favorites are handled by ChessActivity$ActionClickListener, which receives this dialog.
        favoriteBut.setOnButtonClickListener(new ChessActivity$ActionClickListener(ChessActivity.this, c));

        c.enableNightMode(GamePrefs.getInstance().isNightMode(), ResHelper.getColor(R.color.night_mode_mask));
        // Dismissal restores input and forgets the dialog. This also fires when a level button
        // closes it.
        c.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                readyForInput = true;
                levelDialog = null;
            }
        });
        readyForInput = false;
        // Before the first game, neither back nor an outside tap closes the dialog, so a mode must
        // be chosen.
        if (!currentGame.running && !currentGame.gameFinished) {
            c.setCanceledOnTouchOutside(false);
            c.skipBackPress(true);
        }
        c.show();
        ChessActivity.this.levelDialog = c;
        // Removes the temp save from onStop, so a restart shows no stale game until the next
        // onStop writes a new one.
        try {
            (new File(tmpSavePath)).delete();
        } catch (Exception ex) {
        }
    }

    public void setHintEnabled(boolean enabled) {
        boolean res = hintButton.isEnabled();
        if (res && enabled) return;
        if (!res && !enabled) return;

        hintButton.setEnabled(enabled);
        hintText.setAlpha(enabled ? 1.0f : 0.4f);
        hintIcon.setAlpha(enabled ? 1.0f : 0.4f);
    }

    /**
     * Stores the side as 0 white, 1 black or 2 random, deletes the temp save, closes the dialog,
     * then runs r.
     */
    public void showSideSelectDialog(final Runnable r) {
        int nameColor = ResHelper.getColor(R.color.setting_dlg_btn_txt_color);
        List<Item> items = new ArrayList<>();

        String white = ResHelper.getString(R.string.lib_white);
        String black = ResHelper.getString(R.string.lib_black);
        String random = ResHelper.getString(R.string.lib_random);

        ButtonItem whiteBut = new ButtonItem(white).setRounded(true);
        ButtonItem blackBut = new ButtonItem(black).setRounded(true);
        ButtonItem randomBut = new ButtonItem(random).setRounded(true);

        whiteBut.setButtonText(white).setButtonTextColor(nameColor).setButtonBackground(R.drawable.chessint_btn_click_green_selector);
        blackBut.setButtonText(black).setButtonTextColor(nameColor).setButtonBackground(R.drawable.chessint_btn_click_yellow_selector);
        randomBut.setButtonText(random).setButtonTextColor(nameColor).setButtonBackground(R.drawable.chessint_btn_click_red_selector);

        items.add(whiteBut);
        items.add(blackBut);
        items.add(randomBut);

        final ListDialog b = new ListDialog(this, items);

        whiteBut.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new File(tmpSavePath)).delete();
                GamePrefs.getInstance().setPlayAs(0);
                b.dismiss();
                if (r != null) r.run();
            }
        });

        blackBut.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new File(tmpSavePath)).delete();
                GamePrefs.getInstance().setPlayAs(1);
                b.dismiss();
                if (r != null) r.run();
            }
        });

        randomBut.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new File(tmpSavePath)).delete();
                GamePrefs.getInstance().setPlayAs(2);
                b.dismiss();
                if (r != null) r.run();
            }
        });

        b.enableNightMode(GamePrefs.getInstance().isNightMode(), ResHelper.getColor(R.color.night_mode_mask));
        b.setDlgBkDim(true);
        b.show();
    }

    /**
     * Sets the state and alpha every time, with no change check.
     */
    public void setIconEnabled(ImageView icon, boolean enable) {
        icon.setEnabled(enable);
        icon.setAlpha(enable ? 1.0f : 0.4f);
    }

    /**
     * Declining finishes the activity. Accepting records the choice, so loadGameFromIntent does
     * not ask again.
     */
    public void showUserAgreement() {
        final AgreementDialog b = new AgreementDialog(this);
        b.setNegativeButton(ResHelper.getString(R.string.user_agreement_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b.dismiss();
                ChessActivity.this.finish();
            }
        });
        b.setPositiveButton(ResHelper.getString(R.string.user_agreement_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GamePrefs.getInstance().setPolicyDlgShown(true);
                b.dismiss();
            }
        });
        b.setCanceledOnTouchOutside(false);
        b.setTextColor(ResHelper.getColor(R.color.setting_dlg_btn_txt_color));
        b.setButtonBackground(R.drawable.chessint_btn_click_blue_selector);
        b.show();
    }

    /**
     * The argument sets clickability, while the dimming follows canRedo.
     */
    public void setNextButtonEnabled(boolean enable) {
        nextButton.setEnabled(enable);
        nextText.setAlpha(currentGame.canRedo() ? 1.0f : 0.4f);
        nextIcon.setAlpha(currentGame.canRedo() ? 1.0f : 0.4f);
    }

    /**
     * Shows a promotion choice dialog for when a pawn reaches the last rank.
     */
    public void showPromotionDialog(final int color, final ChessGame.PromotionChoiceListener c) {
        // Codes passed to onPromotionChosen: queen 1, bishop 2, rook 3, knight 4. Color 0 uses the r_
        // drawables. The dialog cannot be closed without a choice.
        final MessageDialog b = new MessageDialog(this, null, R.layout.chessint_promotion);
        ImageView queen = b.findViewById(R.id.chessint_promote_queen);
        queen.setImageResource(color == 0 ? R.drawable.chessint_r_queen : R.drawable.chessint_b_queen);
        queen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b.dismiss();
                if (c != null) {
                    c.onPromotionChosen(1);
                }
            }
        });
        ImageView rook = b.findViewById(R.id.chessint_promote_che);
        rook.setImageResource(color == 0 ? R.drawable.chessint_r_ju : R.drawable.chessint_b_ju);
        rook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b.dismiss();
                if (c != null) {
                    c.onPromotionChosen(3);
                }
            }
        });
        ImageView knight = b.findViewById(R.id.chessint_promote_ma);
        knight.setImageResource(color == 0 ? R.drawable.chessint_r_ma : R.drawable.chessint_b_ma);
        knight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b.dismiss();
                if (c != null) {
                    c.onPromotionChosen(4);
                }
            }
        });
        ImageView bishop = b.findViewById(R.id.chessint_promote_xiang);
        bishop.setImageResource(color == 0 ? R.drawable.chessint_r_xiang : R.drawable.chessint_b_xiang);
        bishop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b.dismiss();
                if (c != null) {
                    c.onPromotionChosen(2);
                }
            }
        });
        b.setCanceledOnTouchOutside(false);
        b.skipBackPress(true);
        b.show();
    }

    /**
     * The argument only sets clickability; dimming follows canUndo. The prev/next click handlers
     * pass false, and refreshBoardUi later enables both by canUndo and canRedo.
     */
    public void setPrevButtonEnabled(boolean enable) {
        prevButton.setEnabled(enable);
        prevText.setAlpha(currentGame.canUndo() ? 1.0f : 0.4f);
        prevIcon.setAlpha(currentGame.canUndo() ? 1.0f : 0.4f);
    }

    /**
     * The stored star count pre-fills the dialog, and each rating or cancel is logged with the
     * device country. The last runnable counts rate-button clicks, and only the first three notify
     * ToolbarConfig. For example, a stored count of 2 becomes 3 and notifies, while 3 becomes 4
     * and does not.
     */
    public void showRateDialog() {
        ReviewDialog.show(this,
                GamePrefs.getInstance().getInt("KEY_STAR", 0),
                new ReviewDialog.Callback() {
                    @Override
                    public void onRated(int star) {
                        GamePrefs.getInstance().saveInt("KEY_STAR", star);

                        Bundle bundle = new Bundle();
                        bundle.putString("country", SystemUtils.getCountry(AppContext.context));
                        bundle.putInt("star", star);
                        Analytics.getInstance().logEvent("review", bundle);
                    }

                    @Override
                    public void onCancel() {
                        Bundle bundle = new Bundle();
                        bundle.putString("country", SystemUtils.getCountry(AppContext.context));
                        bundle.putInt("star", 0);
                        Analytics.getInstance().logEvent("review", bundle);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        int clickTime = GamePrefs.getInstance().getInt("KEY_RATE_CLICK_TIMES", 0);
                        GamePrefs.getInstance().saveInt("KEY_RATE_CLICK_TIMES", clickTime + 1);

                        if (clickTime < 3) {
                            ToolbarConfig.getInstance().onRateClicked();
                        }
                    }
                });
    }

    public void setUndoEnabled(boolean enabled) {
        boolean res = undoButton.isEnabled();
        if (res && enabled) return;
        if (!res && !enabled) return;

        undoButton.setEnabled(enabled);

        undoText.setAlpha(enabled ? 1.0f : 0.4f);
        undoIcon.setAlpha(enabled ? 1.0f : 0.4f);
    }

    /**
     * Resign or offer a draw.
     */
    public void showResignDialog() {
        final MessageDialog b = new MessageDialog(this, ResHelper.getString(R.string.lib_abort_game) + "?", 0);

        b.setPositiveButton(R.string.lib_resign_game, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In two-player mode the side to move resigns: result 2 if it is the player's
                // turn, else 1. Result 1 also grants 1 diamond. Against the computer, resigning is
                // always result 2.
                if (!currentGame.againstComputer) {
                    int winner = currentGame.isPlayerTurn() ? 2 : 1;
                    currentGame.endGame(winner);
                    if (winner == 1) {
                        ChessActivity.grantRewardDiamonds(ChessActivity.this, ResHelper.getString(R.string.lib_wins), 1, true);
                    }
                } else {
                    currentGame.endGame(2);
                }
                showResultAdOrDialog(true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        b.dismiss();
                    }
                });
            }
        });

        b.setNegativeButton(R.string.lib_game_draw, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentGame.againstComputer) {
                    // The computer accepts a draw only in a long game. Otherwise the dialog closes
                    // with a refusal toast and the game goes on.
                    if (!currentGame.isLongGame()) {
                        Toast.makeText(ChessActivity.this, R.string.lib_reject_draw, Toast.LENGTH_LONG).show();
                        b.dismiss();
                        return;
                    }
                }

                currentGame.endGame(3);
                showResultDialog();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        b.dismiss();
                    }
                });
            }
        });

        b.setTextColor(ResHelper.getColor(R.color.setting_dlg_btn_txt_color));
        b.enableNightMode(GamePrefs.getInstance().isNightMode(), ResHelper.getColor(R.color.night_mode_mask));
        b.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                readyForInput = true;
            }
        });
        // Input stays off until this dialog closes, however it is closed.
        readyForInput = false;
        b.show();
    }

    /**
     * Enters review: parks the live game in savedGame, binds the loaded game to the main board at
     * the given move, and switches the toolbar to prev/next.
     */
    public void openSavedGame(ChessGame game, String name, int offset) {
        inReviewMode = true;
        savedTitleContainer.setVisibility(View.VISIBLE);

        savedGame = currentGame;
        currentSaveName = name;

        // A file that was opened from outside and not yet stored can only be favorited. Stored
        // saves get rename, share and delete instead.
        if (name != null && name.equalsIgnoreCase(TMP_OPENED_NAME)) {
            setIconEnabled(renameButton, false);
            setIconEnabled(shareButton, false);
            setIconEnabled(deleteButton, false);
            setIconEnabled(favoriteButton, true);
            favoriteButton.setImageResource(R.drawable.chessint_toolbar_favorite);
        } else {
            setIconEnabled(renameButton, true);
            setIconEnabled(shareButton, true);
            setIconEnabled(deleteButton, true);
            setIconEnabled(favoriteButton, false);
            favoriteButton.setImageResource(R.drawable.chessint_toolbar_favorite_click);
        }

        currentGame = game;
        game.setActivity(this);
        currentGame.bindBoard(board);
        currentGame.reviewMode = true;

        titleContainer.setVisibility(View.GONE);
        prevButton.setVisibility(View.VISIBLE);
        undoButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        hintButton.setVisibility(View.GONE);

        board.setGame(currentGame);
        currentGame.goToMove(offset);
        // The name loses its 4-character extension, for example "match.fic" becomes "match", so
        // name must be non-null with an extension.
        savedNameText.setText(name.substring(0, name.length() - 4));
        refreshBoardUi();
        // Position display: cursor 4 in a 20-move game shows "5/20".
        timeText.setText((currentGame.historyCursor + 1) + "/" + currentGame.getMoveCount());
        levelText.setText(levelName(currentGame.showLevel));

        thinkingText.setVisibility(View.VISIBLE);
        thinkingText.setText(currentGame.getResultText());

        board.invalidate();
    }

    /**
     * Ad after a settings or theme change, for id 20002. Every path that ends with no ad on screen
     * sets readyForInput back to true.
     */
    public final void requestSettingsChangeAd(boolean retry) {
        float showRate1 = adManager.getShowRate(1, 20002);
        float showRate0 = adManager.getShowRate(0, 20002);

        boolean remoteConfigPrior = ToolbarConfig.getInstance().isEnabled();

        if (!remoteConfigPrior || (UiUtils.isZero(showRate1) && UiUtils.isZero(
                showRate0))) {
            readyForInput = true;
            return;
        }

        boolean loaded1 = adManager.isLoaded(1, 20002);
        boolean loaded0 = adManager.isLoaded(0, 20002);
        boolean adSuccess = false;

        if (loaded1 || loaded0) {
            adSuccess = adManager.showAd(FULLSCREEN_AD_INDEXES, 20002);
            if (!adSuccess) readyForInput = true;

            if (!retry) {
                reportAdWait(20002, adSuccess, true);
            }
        } else if (retry) {
            handler.post(showLoadingRunnable);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    requestSettingsChangeAd(false);
                }
            }, 2000);
        } else {
            reportAdWait(20002, false, false);
            readyForInput = true;
        }
    }

    /**
     * Leaves review: detaches the reviewed game, rebinds the parked live game, and clears the
     * stored save name, so a restart does not reopen the review.
     */
    public void closeSavedGameView() {
        currentGame.setActivity(null);
        currentGame.bindBoard(null);
        currentGame = savedGame;
        savedGame = null;
        currentSaveName = null;
        GamePrefs.getInstance().setCurrSaveGameName("");

        currentGame.setActivity(this);
        currentGame.bindBoard(board);
        currentGame.reviewMode = false;

        savedTitleContainer.setVisibility(View.GONE);
        titleContainer.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.GONE);
        undoButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
        hintButton.setVisibility(View.VISIBLE);

        refreshBoardUi();
        inReviewMode = false;
        board.invalidate();

        levelText.setText(levelName(currentGame.showLevel));

        thinkingText.setVisibility(View.INVISIBLE);
        thinkingText.setText(ResHelper.getString(R.string.lib_thinking));

        // A finished live game leads straight to the level dialog. If the computer is to move, the
        // engine is asked, since it may have been interrupted by the review.
        if (currentGame.gameFinished) {
            showLevelDialog(true);
        } else if (!currentGame.isPlayerTurn() && currentGame.againstComputer) {
            currentGame.requestEngineMove();
        }
    }

    /**
     * needRefresh is an array so the listeners can set it. On dismiss, any change leads to
     * requestSettingsChangeAd; otherwise input is simply re-enabled.
     */
    public void showSettingsDialog() {
        final boolean[] needRefresh = new boolean[]{false};
        List<Item> items = new ArrayList<>();

        final int nameColor = ResHelper.getColor(R.color.setting_dlg_btn_txt_color);
        int unSelectColor = ResHelper.getColor(R.color.setting_unselect_txt_color);
        int buttonColor = ResHelper.getColor(R.color.button_name_color);

        ToggleItem soundItem = new ToggleItem(ResHelper.getString(R.string.lib_settings_sounds_title));
        soundItem.setLabels(ResHelper.getString(R.string.lib_on),
                ResHelper.getString(R.string.lib_off), nameColor, nameColor, unSelectColor);
        soundItem.setSwitchBackground(R.drawable.chessint_switch_bg);
        soundItem.setChecked(GamePrefs.getInstance().isEnableSound());
        // Each toggle writes its setting at once and marks needRefresh, so closing the dialog can
        // run the settings-change ad.
        soundItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GamePrefs.getInstance().setEnableSound(isChecked);
                needRefresh[0] = true;
            }
        });
        soundItem.setTitleColor(buttonColor);

        ToggleItem animationItem = new ToggleItem(ResHelper.getString(R.string.lib_animation));
        animationItem.setLabels(ResHelper.getString(R.string.lib_on),
                ResHelper.getString(R.string.lib_off), nameColor, nameColor, unSelectColor);
        animationItem.setSwitchBackground(R.drawable.chessint_switch_bg);
        animationItem.setChecked(GamePrefs.getInstance().isEnableAnimation());
        animationItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GamePrefs.getInstance().setEnableAnimation(isChecked);
                needRefresh[0] = true;
            }
        });
        animationItem.setTitleColor(buttonColor);

        final ButtonItem playAsItem = new ButtonItem(ResHelper.getString(R.string.lib_play_as));
        String pText;
        int f;
        int playAs = GamePrefs.getInstance().getPlayAs();
        if (playAs == 0) {
            pText = ResHelper.getString(R.string.lib_white);
            f = R.drawable.chessint_btn_click_green_selector;
        } else if (playAs == 1) {
            pText = ResHelper.getString(R.string.lib_black);
            f = R.drawable.chessint_btn_click_yellow_selector;
        } else {
            pText = ResHelper.getString(R.string.lib_random);
            f = R.drawable.chessint_btn_click_red_selector;
        }
        playAsItem.setButtonText(pText).setButtonTextColor(nameColor);
        playAsItem.setButtonBackground(f);

        playAsItem.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The side choice applies from the next game, as the toast says, and the button
                // text and color are updated to match.
                showSideSelectDialog(new Runnable() {
                    @Override
                    public void run() {
                        String pText;
                        int f;
                        int playAs = GamePrefs.getInstance().getPlayAs();
                        if (playAs == 0) {
                            pText = ResHelper.getString(R.string.lib_white);
                            f = R.drawable.chessint_btn_click_green_selector;
                        } else if (playAs == 1) {
                            pText = ResHelper.getString(R.string.lib_black);
                            f = R.drawable.chessint_btn_click_yellow_selector;
                        } else {
                            pText = ResHelper.getString(R.string.lib_random);
                            f = R.drawable.chessint_btn_click_red_selector;
                        }
                        playAsItem.setButtonText(pText).setButtonTextColor(nameColor);
                        playAsItem.setButtonBackground(f);
                        UiUtils.showToast(R.string.lib_setting_take_effect, Toast.LENGTH_LONG);
                        needRefresh[0] = true;
                    }
                });
            }
        });
        playAsItem.setTitleColor(buttonColor);

        ToggleItem boardLabelItem = new ToggleItem(ResHelper.getString(R.string.lib_enable_label));
        boardLabelItem.setLabels(ResHelper.getString(R.string.lib_on),
                ResHelper.getString(R.string.lib_off), nameColor, nameColor, unSelectColor);
        boardLabelItem.setSwitchBackground(R.drawable.chessint_switch_bg);
        boardLabelItem.setChecked(GamePrefs.getInstance().isBoardLabel());
        boardLabelItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GamePrefs.getInstance().setBoardLabel(isChecked);
                // Board labels and move highlighting redraw the board at once, and highlighting
                // also recomputes the hints.
                board.invalidate();
                needRefresh[0] = true;
            }
        });
        boardLabelItem.setTitleColor(buttonColor);

        ButtonItem statsButton = new ButtonItem(ResHelper.getString(R.string.lib_title_activity_statistics));
        statsButton.setButtonBackground(R.drawable.chessint_btn_click_blue_selector);
        statsButton.setButtonText(ResHelper.getString(R.string.lib_action_view)).setButtonTextColor(nameColor);
        statsButton.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatsDialog();
            }
        });
        statsButton.setTitleColor(buttonColor);

        Item lineItem = new LineItem(R.drawable.chessint_line_input);
        lineItem.setTopMargin(DisplayUtil.dp2px(24));
        Item rateDesc = new TextItem(ResHelper.getString(R.string.lib_app_rate_hint));
        rateDesc.setTopMargin(DisplayUtil.dp2px(16));
        rateDesc.setTitleColor(buttonColor);

        final ButtonItem rateItem = new ButtonItem(ResHelper.getString(R.string.lib_app_rate));
        rateItem.setButtonText(ResHelper.getString(R.string.lib_app_rate)).setButtonTextColor(nameColor).setRounded(true).setButtonBackground(R.drawable.chessint_btn_click_yellow_selector);
        rateItem.setTopMargin(DisplayUtil.dp2px(16));

        rateItem.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRateDialog();
            }
        });

        final ButtonItem moreGamesItem = new ButtonItem(ResHelper.getString(R.string.lib_more_games));
        moreGamesItem.setButtonText(ResHelper.getString(R.string.lib_more_games)).setButtonTextColor(nameColor).setRounded(true).setButtonBackground(R.drawable.chessint_btn_click_blue_selector);
        moreGamesItem.setTopMargin(DisplayUtil.dp2px(8));
        moreGamesItem.setDot(ResHelper.getBadgeDrawable(R.drawable.chessint_dot), DisplayUtil.dp2px(8), DisplayUtil.dp2px(8), DisplayUtil.dp2px(16));
        if (GamePromo.hasNewBadge()) {
            moreGamesItem.showDot(true);
        }

        moreGamesItem.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GamePrefs.getInstance().setGameNum(remoteConfig.getGameNum());
                UiUtils.openMoreGames(ChessActivity.this);
                if (settingDot != null) {
                    settingDot.setVisibility(View.GONE);
                }
                if (GamePromo.hasNewBadge()) {
                    GamePromo.setNewBadge(false);
                }
                moreGamesItem.showDot(false);
                refreshGameIconBadge();
            }
        });

        final ButtonItem hintLevelItem = new ButtonItem(ResHelper.getString(R.string.lib_hint_level));
        hintLevelItem.setButtonBackground(R.drawable.chessint_btn_click_green_selector);
        hintLevelItem.setButtonText("" + GamePrefs.getInstance().getHintLevel()).setButtonTextColor(nameColor);
        hintLevelItem.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHintLevelDialog(new Runnable() {
                    @Override
                    public void run() {
                        int level = GamePrefs.getInstance().getHintLevel();
                        hintLevelItem.setButtonText("" + level).setButtonTextColor(nameColor);
                        needRefresh[0] = true;
                    }
                });
            }
        });
        hintLevelItem.setTitleColor(buttonColor);

        ToggleItem autoHighLightItem = new ToggleItem(ResHelper.getString(R.string.lib_auto_high_light));
        autoHighLightItem.setSimpleLabels(ResHelper.getString(R.string.lib_on),
                ResHelper.getString(R.string.lib_off), nameColor);
        autoHighLightItem.setSwitchBackground(R.drawable.chessint_switch_bg);
        autoHighLightItem.setChecked(GamePrefs.getInstance().isHighlightMoveablePieces());
        autoHighLightItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GamePrefs.getInstance().setHighlightMoveablePieces(isChecked);
                currentGame.updateHints();
                board.invalidate();
                needRefresh[0] = true;
            }
        });
        autoHighLightItem.setTitleColor(buttonColor);

        TextItem versionItem = new TextItem(ResHelper.getString(R.string.lib_version) + " 0.9");
        versionItem.setTopMargin(DisplayUtil.dp2px(16));
        versionItem.setTitleColor(nameColor);

        items.add(soundItem);
        items.add(animationItem);
        items.add(playAsItem);
        items.add(hintLevelItem);
        items.add(boardLabelItem);
        items.add(autoHighLightItem);
        items.add(statsButton);

        items.add(lineItem);
        items.add(rateDesc);
        items.add(rateItem);

        if (hasNewFeature())
            items.add(moreGamesItem);

        items.add(versionItem);

        // The settings native row needs index 2 or 3 loaded for id 20005 and is added only if
        // showing succeeds.
        boolean loaded2 = adManager.isLoaded(2, 20005);
        boolean loaded3 = adManager.isLoaded(3, 20005);
        if (loaded2 || loaded3) {
            ImageItem adItem = new ImageItem(ChessActivity.this, DisplayUtil.dp2px(56));
            adItem.setTopMargin(DisplayUtil.dp2px(24));
            if (adManager.showNative(adItem.container, NATIVE_AD_INDEXES, 20005)) {
                items.add(adItem);
            }
        }

        final ListDialog dialog = new ListDialog(ChessActivity.this, items);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (needRefresh[0]) {
                    requestSettingsChangeAd(false);
                } else {
                    readyForInput = true;
                }
            }
        });
        dialog.enableNightMode(GamePrefs.getInstance().isNightMode(), ResHelper.getColor(R.color.night_mode_mask));

        readyForInput = false;

        versionItem.getTextView().setGravity(Gravity.CENTER);
        versionItem.getTextView().setAlpha(0.5f);
        // Tapping the faded version text opens the changelog.
        versionItem.getTextView().setOnClickListener(v -> showChangelog(v));
        dialog.show();
    }

    /**
     * Formats seconds as HH:MM:SS, with 0 shown as "--:--:--". For example, 3725 gives 01:02:05.
     * Hours of 100 or more print all their digits.
     */
    public String formatTime(int seconds) {
        if (seconds == 0) return "--:--:--";
        int hour = seconds / 3600;
        int minute = (seconds % 3600) / 60;
        int second = seconds % 60;

        return ((hour < 10 ? "0" + hour : "" + hour) + ":"
                + (minute < 10 ? "0" + minute : "" + minute) + ":"
                + (second < 10 ? "0" + second : "" + second));
    }

    /**
     * Accepts only whole numbers from 1 to 12. Any error shows a toast and keeps the dialog open.
     * The keyboard opens 300 ms after show, once the input view is on screen.
     */
    public void showHintLevelDialog(final Runnable r) {

        String levelStr = "" + GamePrefs.getInstance().getHintLevel();
        final InputDialog b = new InputDialog(this, ResHelper.getString(R.string.lib_hint_level) + "(1-12)", levelStr);

        b.setPositiveButton(R.string.lib_button_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String levelStr = b.getInput();
                int level = 0;
                try {
                    level = Integer.parseInt(levelStr);
                } catch (Exception e) {
                    Toast.makeText(ChessActivity.this, R.string.lib_error, Toast.LENGTH_LONG).show();
                    return;
                }

                if (level < 1) {
                    Toast.makeText(ChessActivity.this, ResHelper.getString(R.string.lib_error) + "(<1)", Toast.LENGTH_LONG).show();
                    return;
                } else if (level > 12) {
                    Toast.makeText(ChessActivity.this, ResHelper.getString(R.string.lib_error) + "(>12)", Toast.LENGTH_LONG).show();
                    return;
                }

                GamePrefs.getInstance().setHintLevel(level);
                b.dismiss();
                if (r != null) r.run();
            }
        });
        b.setTextColor(ResHelper.getColor(R.color.setting_dlg_btn_txt_color));
        b.setInputTextColor(Color.BLACK);
        b.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                b.showKeyboard();
            }
        }, 300);
    }

    /**
     * One stats row: the average time for a level, formatted like the game clock.
     */
    public final StatsDialog.Row createAvgTimeItem(int level) {
        int value = GamePrefs.getInstance().getAvgTime(level);
        return new StatsDialog.Row(ResHelper.getString(R.string.lib_avg_time), formatTime(value));
    }

    /**
     * Groups win, draw, loss and average time for each of the four levels. Reset asks for
     * confirmation, then closes both dialogs and clears all four levels.
     */
    public void showStatsDialog() {
        List<StatsDialog.Group> levels = new ArrayList<>();

        StatsDialog.Group esl1 = new StatsDialog.Group();
        esl1.title = ResHelper.getString(R.string.lib_level_easy);
        esl1.background = R.drawable.chessint_button_bg_green;
        esl1.rows = new ArrayList<>();
        esl1.rows.add(createWinsItem(1));
        esl1.rows.add(createDrawItem(1));
        esl1.rows.add(createLoseItem(1));
        esl1.rows.add(createAvgTimeItem(1));

        StatsDialog.Group esl2 = new StatsDialog.Group();
        esl2.title = ResHelper.getString(R.string.lib_level_normal);
        esl2.background = R.drawable.chessint_button_bg_yellow;
        esl2.rows = new ArrayList<>();
        esl2.rows.add(createWinsItem(2));
        esl2.rows.add(createDrawItem(2));
        esl2.rows.add(createLoseItem(2));
        esl2.rows.add(createAvgTimeItem(2));

        StatsDialog.Group esl3 = new StatsDialog.Group();
        esl3.title = ResHelper.getString(R.string.lib_level_hard);
        esl3.background = R.drawable.chessint_button_bg_blue;
        esl3.rows = new ArrayList<>();
        esl3.rows.add(createWinsItem(3));
        esl3.rows.add(createDrawItem(3));
        esl3.rows.add(createLoseItem(3));
        esl3.rows.add(createAvgTimeItem(3));

        StatsDialog.Group esl4 = new StatsDialog.Group();
        esl4.title = ResHelper.getString(R.string.lib_level_expert);
        esl4.background = R.drawable.chessint_button_bg_green;
        esl4.rows = new ArrayList<>();
        esl4.rows.add(createWinsItem(4));
        esl4.rows.add(createDrawItem(4));
        esl4.rows.add(createLoseItem(4));
        esl4.rows.add(createAvgTimeItem(4));

        levels.add(esl1);
        levels.add(esl2);
        levels.add(esl3);
        levels.add(esl4);

        int dimColor = ResHelper.getColor(R.color.setting_dlg_btn_txt_color);
        final StatsDialog b = new StatsDialog(ChessActivity.this, levels, dimColor, dimColor);

        b.addButton(ResHelper.getString(R.string.lib_reset), -1, ResHelper.getColor(R.color.reset_text_color), true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MessageDialog d = new MessageDialog(b.getContext(), ResHelper.getString(R.string.lib_reset) + "?", 0);
                d.setPositiveButton(R.string.lib_button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        b.dismiss();
                        d.dismiss();

                        clearLevelStats();
                    }
                });
                d.setNegativeButton(R.string.lib_button_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });
                d.setTextColor(ResHelper.getColor(R.color.setting_dlg_btn_txt_color));
                d.show();
            }
        });

        b.setColors(ResHelper.getColor(R.color.button_name_color), ResHelper.getColor(R.color.setting_dlg_btn_txt_color));
        b.setTextSize(16);
        b.enableNightMode(GamePrefs.getInstance().isNightMode(), ResHelper.getColor(R.color.night_mode_mask));
        // Each group has 4 rows, so the height is 4 × 48 dp on tablets or 4 × 32 dp otherwise.
        b.setItemHeight(DisplayUtil.dp2px(UiUtils.isTablet(this) ? 48 : 32) * 4);
        b.setDlgBkDim(true);
        b.setScrollable(false);
        b.show(-1);
    }

    public final StatsDialog.Row createDrawItem(int level) {
        int value = GamePrefs.getInstance().getDrawTimes(level);
        return new StatsDialog.Row(ResHelper.getString(R.string.lib_draws), "" + value);
    }

    public void showThemeDialog() {
        themeMenu = new ThemeDialogController(this);
        themeMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Releases the theme dialog's resources, then logs the theme name without its
                // trailing "_". For example, "theme03_" logs "theme03", and a null or empty name
                // logs "default".
                themeMenu.dialog.release();
                String themeName = GamePrefs.getInstance().getTheme();
                if (themeName != null && themeName.length() != 0) {
                    if (themeName.endsWith("_")) themeName = themeName.substring(0, themeName.length() - 1);
                } else {
                    themeName = "default";
                }

                Bundle bundle = new Bundle();
                bundle.putString("themeName", themeName);
                Analytics.getInstance().logEvent("Menu_Theme_Select", bundle);

                // A changed theme goes through requestSettingsChangeAd, which also restores input.
                if (themeMenu.isSelected()) {
                    requestSettingsChangeAd(false);
                } else {
                    readyForInput = true;
                }
            }
        });
        readyForInput = false;
        themeMenu.show();
    }

    /**
     * Finds and plays a hint move. onPreExecute runs first on the UI thread: it schedules the
     * loading dialog, clears the cancel flag and closes the gate. The background search for
     * myColor then runs with hintActive set.
     */
    public void searchHintAsync() {
        new AsyncTask<Void, String, String>() {
            @Override
            public String doInBackground(Void... params) {
                currentGame.hintActive = true;
                ChessGame game = currentGame;
                ChessGame.Move move = game.getEngineMove(game.myColor, true, true);
                currentGame.hintActive = false;
                // The loading dialog goes away as soon as the search ends, even if the move must
                // still wait for an ad.
                dismissLoadingDialog();

                // Waits up to 60 s for the gate, then closes it again for the next hint. A timeout
                // does not cancel, so the move is still played.
                loadingGate.block(60000);
                loadingGate.close();
                // A cancel skips the move and only refreshes the UI on the main thread, so buttons
                // match the unchanged position.
                if (loadingCancelled) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshBoardUi();
                        }
                    });
                    return "";
                }
                if (move != null) {
                    currentGame.makeMove(move, true, null);
                }
                return "";
            }

            @Override
            public void onPreExecute() {
                showLoadingDialogDelayed();
                loadingCancelled = false;
                loadingGate.close();
            }

            @Override
            public void onPostExecute(String result) {
            }
        }.execute(new Void[]{null, null, null});
    }

    /**
     * Delay of 1.5 s before the thinking label appears. hideThinkingText cancels it if the reply
     * comes sooner.
     */
    public void showWaitingHintLater() {
        handler.postDelayed(showThinkingRunnable, 1500);
    }

    /**
     * Maps modes to labels. Any unknown mode shows the easy label.
     */
    public final String levelName(int level) {
        if (level == 1) return ResHelper.getString(R.string.lib_level_easy);
        else if (level == 2) return ResHelper.getString(R.string.lib_level_normal);
        else if (level == 3) return ResHelper.getString(R.string.lib_level_hard);
        else if (level == 4) return ResHelper.getString(R.string.lib_level_expert);
        else if (level == 100) return ResHelper.getString(R.string.lib_two_player);
        return ResHelper.getString(R.string.lib_level_easy);
    }

    /**
     * Undo ad for id 20006, tried at index 1 then 0. It returns true when an ad showed or a retry
     * was scheduled. Without retry and without an ad, it performs any undo parked in pendingAction
     * and resets it to 0. Exceptions make it return false.
     */
    public final boolean showUndoAdFlow(boolean retry) {
        try {
            float showRate1 = adManager.getShowRate(1, 20006);
            float showRate0 = adManager.getShowRate(0, 20006);

            boolean remoteConfigPrior = ToolbarConfig.getInstance().isEnabled();

            if (remoteConfigPrior && (!UiUtils.isZero(showRate1) || !UiUtils.isZero(showRate0))) {
                boolean loaded1 = adManager.isLoaded(1, 20006);
                boolean hasLoaded = adManager.isLoaded(0, 20006) || loaded1;
                boolean adSuccess = false;

                if (hasLoaded) {
                    adSuccess = adManager.showAd(new int[]{1, 0}, 20006);
                }
                new Bundle().putString("adShown", adSuccess ? "1" : "0");

                if (retry && !hasLoaded) {
                    handler.post(showLoadingRunnable);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            showUndoAdFlow(false);
                        }
                    }, 2000);
                    return true;
                }

                if (!retry && !adSuccess) {
                    int action = pendingAction;
                    if (action > 0) {
                        currentGame.undoMoves(action);
                        // Button updates are posted to the handler, so this also works when called
                        // from a listener off the UI thread.
                        if (currentGame.isPlayerTurn() || !currentGame.againstComputer) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setHintEnabled(true);
                                    setUndoEnabled(true);
                                }
                            });
                        }
                        pendingAction = 0;
                    }
                }
                return adSuccess;
            }
            new Bundle().putString("adShown", "0");
        } catch (Exception e) {
        }
        return false;
    }

    public final StatsDialog.Row createLoseItem(int level) {
        int value = GamePrefs.getInstance().getLoseTimes(level);
        return new StatsDialog.Row(ResHelper.getString(R.string.lib_lose), "" + value);
    }

    /**
     * Centers a tagged result icon in animationLayer. It grows from 0 to 1.6× in 300 ms, settles
     * back to 1× in 80 ms, then runs r. The win icon shows for result 1, or for result 2 in
     * two-player mode.
     */
    public final void playVictoryIcon(final Runnable r) {
        final ImageView victor = new ImageView(this);
        int gameResult = currentGame.gameResult;
        boolean showWin = (gameResult == 1) || (gameResult == 2 && !currentGame.againstComputer);
        // The tag lets playVictoryShrink find this view later.
        victor.setTag("victorIconView");
        victor.setImageResource(showWin ? R.drawable.chessint_victory : R.drawable.lib_game_fail);

        Drawable d = victor.getDrawable();
        int iconWidth = d.getIntrinsicWidth();
        int iconHeight = d.getIntrinsicHeight();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconWidth, iconHeight);
        params.leftMargin = (this.animationLayer.getWidth() - iconWidth) / 2;
        params.topMargin = (this.animationLayer.getHeight() - iconHeight) / 2;
        this.animationLayer.addView(victor, params);

        final int pivotX = iconWidth / 2;
        final int pivotY = iconHeight / 2;
        Animation grow = new ScaleAnimation(0, 1.6f, 0, 1.6f, pivotX, pivotY);
        grow.setInterpolator(new AccelerateInterpolator());
        grow.setDuration(300);
        grow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                victor.clearAnimation();
                Animation shrink = new ScaleAnimation(1.6f, 1, 1.6f, 1f, pivotX, pivotY);
                shrink.setInterpolator(new AccelerateInterpolator());
                shrink.setDuration(80);
                victor.setAnimation(shrink);

                shrink.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (r != null) {
                            r.run();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                shrink.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        victor.setAnimation(grow);
        grow.start();
    }

    /**
     * Reads the display name of a content URI. It returns null when there are no rows or the query
     * fails, and the cursor is always closed.
     */
    public String queryDisplayName(Uri contentUri) {
        ContentResolver cr = getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(contentUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reads the size in bytes of a content URI, or -1 when there are no rows or the query fails.
     */
    public long queryFileSize(Uri contentUri) {
        ContentResolver cr = getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(contentUri, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return -1;
            }
            cursor.moveToFirst();
            return cursor.getLong(0);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * The heart is taken first. Without one, the flow stops at the heart dialog and
     * pendingGameMode keeps its value. The second startNewGame argument is false only for two-player
     * mode 100.
     */
    public final void startNewGameFlow() {
        // Without a heart the flow stops at the heart dialog, and pendingGameMode keeps its value.
        if (!consumeHeart()) {
            return;
        }

        currentGame.startNewGame(pendingGameMode, pendingGameMode != 100);
        levelText.setText(pendingLevelName);
        (new File(tmpSavePath)).delete();
        readyForInput = true;
        refreshBoardUi();
        // Reset to -1 only after the game has started.
        pendingGameMode = -1;
    }

    public final StatsDialog.Row createWinsItem(int level) {
        int value = GamePrefs.getInstance().getWinTimes(level);
        return new StatsDialog.Row(ResHelper.getString(R.string.lib_wins), "" + value);
    }

    /**
     * Does nothing unless overlayShown is set. Child animations are cleared before the views are
     * removed, so endless ones such as the victory light stop.
     */
    public void clearOverlayViews() {
        if (overlayShown) {
            overlayShown = false;
            for (int i = 0; i < animationLayer.getChildCount(); ++i) {
                View c = animationLayer.getChildAt(i);
                if (c == null) continue;
                c.clearAnimation();
            }
            animationLayer.removeAllViews();
        }
    }

    /**
     * On SDK 30 and above saves live in app-private storage, so no permission is needed. Below SDK
     * 23 the permission is granted at install. Otherwise it checks the grant, where 0 means
     * granted.
     */
    public boolean hasStoragePermission() {
        if (DeviceUtil.sdkVersion() >= 30) {
            return true;
        }

        return !(Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0);
    }

    /**
     * Makes a waiting hint task skip its move and wake at once, instead of waiting out the 60 s.
     */
    public void cancelLoading() {
        loadingCancelled = true;
        loadingGate.open();
    }

    /**
     * Cancels a pending show and then dismisses on the handler. The listener is cleared first and
     * the field nulled, so dismissLoadingAfterDelay's check sees it as gone.
     */
    public void dismissNewGameDialog() {
        handler.removeCallbacks(showNewGameDialogRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (newGameDialog != null) {
                    try {
                        newGameDialog.setOnDismissListener(null);
                        newGameDialog.dismiss();
                        newGameDialog = null;
                    } catch (Throwable e) {
                    }
                }
            }
        });
    }

    /**
     * Called every second by sessionTimer. At the heart cap the countdown stays at REFILL_MILLIS
     * with a fixed 600-second label. Below the cap, 1000 ms is taken off each tick, and when it
     * reaches 0 one heart is added and the countdown restarts at REFILL_MILLIS. For example, 1000
     * ms left becomes 0, giving heart + 1.
     */
    public void updateHeartTimer() {
        long hearts = HeartManager.getInstance().getHeartCount();
        long nextDelay = HeartManager.REFILL_MILLIS;
        if (hearts >= HeartManager.MAX_HEARTS) {
            HeartManager.getInstance().setRemainingTime(HeartManager.REFILL_MILLIS, false);
            if (heartTimeText != null) heartTimeText.setText(TimeUtil.format(600L));
            if (heartDialog != null)
                heartDialog.update(HeartManager.getInstance().getHeartCount(), HeartManager.REFILL_MILLIS);
            return;
        }

        long delay = HeartManager.getInstance().getRemainingTime(false);
        if (delay > 0) {
            delay -= 1000;
            if (heartTimeText != null) heartTimeText.setText(TimeUtil.format(delay / 1000));
        }

        if (delay <= 0) {
            long heart = HeartManager.getInstance().getHeartCount();
            if (heart < HeartManager.MAX_HEARTS) {
                HeartManager.getInstance().setHeartCount(heart + 1);
                if (heartTimeText != null)
                    heartTimeText.setText(TimeUtil.format(600L));
            } else {
                nextDelay = delay;
            }
            HeartManager.getInstance().setRemainingTime(nextDelay, false);
            refreshHeartCount();
            delay = nextDelay;
        } else {
            HeartManager.getInstance().setRemainingTime(delay, false);
        }

        if (heartDialog != null)
            heartDialog.update(HeartManager.getInstance().getHeartCount(), delay);
    }

    /**
     * Posted to the handler so the hint task can call it from its background thread. The dismiss
     * listener is removed first, so this dismiss neither cancels the hint nor stops the engine.
     */
    public void dismissLoadingDialog() {
        handler.removeCallbacks(showLoadingRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    try {
                        loadingDialog.setOnDismissListener(null);
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    } catch (Throwable e) {
                    }
                }
            }
        });
    }

    public void refreshDiamondCount() {
        diamondCountText.setText("" + GamePrefs.getInstance().getDiamondNum());
    }

    /**
     * Removes the pending show and hides the label on the handler, so it is safe from the engine's
     * callbacks.
     */
    public void hideThinkingText() {
        handler.removeCallbacks(showThinkingRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                thinkingText.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * With a promo icon configured, the icon replaces the settings dot and carries its own dot
     * while a new game is flagged. A tap clears the flag, launches the shortcut and redraws.
     * Without the icon, the settings dot shows only when more games are enabled and a new one is
     * flagged.
     */
    public final void refreshGameIconBadge() {
        BadgeImageView icon = findViewById(R.id.iv_game_icon);

        if (GamePromo.hasGameIcon()) {
            icon.setVisibility(View.VISIBLE);
            settingDot.setVisibility(View.GONE);

            if (GamePromo.hasNewBadge()) {
                icon.setShowDot(true);
                icon.setDot(ResHelper.getBadgeDrawable(R.drawable.lib_dot), DisplayUtil.dp2px(8), DisplayUtil.dp2px(6), DisplayUtil.dp2px(2));
            } else {
                icon.setShowDot(false);
            }

            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GamePromo.setNewBadge(false);
                    ShortcutUtil.launch(ChessActivity.this);
                    GamePromo.markIconClicked();
                    refreshGameIconBadge();
                }
            });
        } else {
            boolean showPoint = GamePromo.isMoreGamesEnabled() && GamePromo.hasNewBadge();
            icon.setVisibility(View.GONE);
            settingDot.setVisibility(showPoint ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finds the tagged result icon, pops it from 1× to 1.6× in 80 ms, shrinks it to nothing in 300
     * ms, then runs r. The icon is reset to the win or lose image by the same rule as
     * playVictoryIcon.
     */
    public final void playVictoryShrink(final Runnable r) {
        View victorIcon = null;
        for (int i = 0; i < this.animationLayer.getChildCount(); ++i) {
            victorIcon = this.animationLayer.getChildAt(i);
            Object tag = victorIcon.getTag();

            if (tag instanceof String && "victorIconView".equalsIgnoreCase((String) tag)) {
                break;
            }
        }

        if (victorIcon == null) {
            r.run();
            return;
        }

        final ImageView victor = (ImageView) victorIcon;
        int gameResult = currentGame.gameResult;
        boolean showWin = (gameResult == 1) || (gameResult == 2 && !currentGame.againstComputer);
        victor.setImageResource(showWin ? R.drawable.chessint_victory : R.drawable.lib_game_fail);

        Drawable d = victor.getDrawable();
        int iconWidth = d.getIntrinsicWidth();
        int iconHeight = d.getIntrinsicHeight();

        final int pivotX = iconWidth / 2;
        final int pivotY = iconHeight / 2;
        Animation grow = new ScaleAnimation(1, 1.6f, 1, 1.6f, pivotX, pivotY);
        grow.setInterpolator(new AccelerateInterpolator());
        grow.setDuration(80);

        grow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                victor.clearAnimation();
                Animation shrink = new ScaleAnimation(1.6f, 0, 1.6f, 0, pivotX, pivotY);
                shrink.setInterpolator(new AccelerateInterpolator());
                shrink.setDuration(300);

                victor.setAnimation(shrink);
                shrink.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (r != null) {
                            r.run();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                shrink.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        victor.requestLayout();
        victor.setAnimation(grow);
        grow.start();
    }

    public void refreshHeartCount() {
        if (heartCountText != null) {
            heartCountText.setText("" + HeartManager.getInstance().getHeartCount());
        }
    }

    /**
     * Starts the UCI engine with one thread per available processor, stops any search, and sets
     * options without NNUE and with 4 principal variations.
     */
    public final void initEngine() {
        NativeChessGames.ucciEngineInit(Runtime.getRuntime().availableProcessors());
        NativeChessGames.stopEngine();
        NativeChessGames.ucciSetCommand("setoption name Use NNUE value false");
        NativeChessGames.ucciSetCommand("setoption name MultiPV value 4");
    }

    /**
     * Reloads both avatar drawables and posts a board refresh, so picker callbacks can call it
     * from any thread.
     */
    public void updateAvatars() {
        if (AvatarPicker.getInstance().hasAvatar(60001)) {
            this.myAvatarDrawable = AvatarPicker.getInstance().getAvatarDrawable(60001);
        } else {
            this.myAvatarDrawable = null;
        }

        if (AvatarPicker.getInstance().hasAvatar(60002)) {
            this.rivalAvatarDrawable = AvatarPicker.getInstance().getAvatarDrawable(60002);
        } else {
            this.rivalAvatarDrawable = null;
        }

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ChessActivity.this.refreshBoardUi();
            }
        });
    }

    public void applyBackground() {
        background.load(GamePrefs.getInstance().getBackground());
    }

    /**
     * Maps a theme id to a background id and a resource prefix. Id 1 uses background 45 with a
     * null prefix, the default look. An unknown id keeps the background and sets the prefix to
     * null. refresh reloads the background at once.
     */
    public void applyTheme(boolean refresh) {
        int style = GamePrefs.getInstance().getThemeId();
        String themeStr = null;
        if (style == 1) {
            GamePrefs.getInstance().setBackground(45);
        } else if (style == 2) {
            GamePrefs.getInstance().setBackground(8);
            themeStr = "theme02_";
        } else if (style == 3) {
            GamePrefs.getInstance().setBackground(7);
            themeStr = "theme03_";
        } else if (style == 4) {
            GamePrefs.getInstance().setBackground(1);
            themeStr = "theme04_";
        } else if (style == 5) {
            GamePrefs.getInstance().setBackground(14);
            themeStr = "theme05_";
        } else if (style == 6) {
            GamePrefs.getInstance().setBackground(44);
            themeStr = "theme06_";
        } else if (style == 7) {
            GamePrefs.getInstance().setBackground(26);
            themeStr = "theme07_";
        } else if (style == 8) {
            GamePrefs.getInstance().setBackground(28);
            themeStr = "theme08_";
        }

        GamePrefs.getInstance().setTheme(themeStr);
        ListenerRegistry.getInstance().setThemePrefix(themeStr);
        if (refresh) {
            int bgId = GamePrefs.getInstance().getBackground();
            background.load(bgId);
        }
    }

    /**
     * winResult follows the same win rule as playVictoryIcon. The check runs after 1 s.
     */
    public void scheduleEndGameCheck() {
        boolean winResult = currentGame.gameResult == 1 || (currentGame.gameResult == 2 && !currentGame.againstComputer);

        handler.postDelayed(new ChessActivity$GameEndCheckTask(ChessActivity.this, winResult), 1000);
    }

    /**
     * Three results arrive here: avatar picks (60001 for the player, 60002 for the rival), a
     * custom background pick, and a save file picked from the favorite dialog (60003).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 60001 || requestCode == 60002) && resultCode == RESULT_OK && data != null) {
            AvatarPicker.getInstance().importAvatar(requestCode, data);
        } else if (requestCode == rate.RateHelper.REQUEST_PICK_BACKGROUND && resultCode == RESULT_OK && data != null) {
            // The loading dialog shows at once and the theme dialog closes, since the import may
            // take a while. The final callback removes the loading dialog and offers the
            // settings-change ad.
            showLoadingDialogAfter(0);
            if (themeMenu != null && themeMenu.isShowing()) themeMenu.dismiss();
            backgroundImporter.importBackground(data, new Runnable() {
                @Override
                public void run() {
                    GamePrefs.getInstance().setBackground(GameBackground.CUSTOM_IMAGE);
                    applyBackground();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    GamePrefs.getInstance().setBackground(GameBackground.CUSTOM_VIDEO);
                    applyBackground();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    requestSettingsChangeAd(false);
                }
            }, GamePrefs.getInstance().getBackground());
        } else if (requestCode == 60003 && resultCode == RESULT_OK) {
            if (favoriteList == null) {
                return;
            }

            String filename = queryDisplayName(data.getData());
            // Only .fic and .fcc files are accepted. A .fcc is stored under the .fic extension.
            if (filename == null || (!filename.endsWith(".fic") && !filename.endsWith(".fcc"))) {
                Toast.makeText(ChessActivity.this, R.string.lib_wrong_file_type, Toast.LENGTH_LONG).show();
            } else {
                // keep only the last path segment so the copy stays inside the save folder
                filename = new File(filename).getName();
                long fileSize = queryFileSize(data.getData());
                // Files of 1,000,000 bytes or more, or with an unknown size, are rejected with the
                // wrong-type toast.
                if (fileSize < 0 || fileSize >= 1000 * 1000) {
                    Toast.makeText(ChessActivity.this, R.string.lib_wrong_file_type, Toast.LENGTH_LONG).show();
                    return;
                }

                String targetName = filename;
                if (filename.endsWith(".fcc"))
                    targetName = filename.substring(0, filename.length() - 4) + ".fic";
                String filenamePattern = filename.substring(0, filename.length() - 4);
                int index = 0;
                // Finds a free name among the listed saves. For example, if "a.fic" is taken, the
                // next tries are "a(1).fic" and then "a(2).fic".
                while (favoriteList.contains(targetName)) {
                    index++;
                    targetName = filenamePattern + "(" + index + ")" + ".fic";
                }

                try (InputStream in = getContentResolver().openInputStream(data.getData());
                     FileOutputStream out = new FileOutputStream(SAVE_DIR_PATH + targetName)) {
                    byte[] buf = new byte[1024 * 100];
                    int count = 0;
                    while ((count = in.read(buf)) > 0) {
                        out.write(buf, 0, count);
                    }
                    out.flush();
                    // The copy goes to the front of the open list. A failed copy is only logged.
                    favoriteList.addFile(targetName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle save) {
        // Picks the landscape layout when the display is wider than tall. AvatarPicker gets the
        // activity before super.onCreate.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        AvatarPicker.getInstance().setActivity(this);
        Log.e("EEE", "use table layout, size:(" + size.x + "x" + size.y + ")");
        int layout = size.x > size.y ? R.layout.chessint_main_table_land : R.layout.chessint_main_table;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onCreate(save);
        setContentView(ThemedInflater.from(this).inflate(layout, null));

        remoteConfig = new RemoteConfig();
        currentGame.remoteConfig = remoteConfig;

        adManager = ToolbarConfig.getInstance();
        adManager.init(this);
        // The activity's ad listener is added here and removed in onPause when finishing.
        adManager.addListener(this.gameListener);

        if (GamePrefs.getInstance().getVersionCode() != 1) {
            GamePrefs.getInstance().setVersionCode(1);
        }

        // Ad show probabilities are reset at most once every 86,400,000 ms (24 hours), measured
        // from the last reset.
        long lastTime = GamePrefs.getInstance().getLastAddAdProbTime();
        long curTime = System.currentTimeMillis();
        if (curTime - lastTime >= 86400000L) {
            GamePrefs.getInstance().setLastAddAdProbTime(curTime);
            adManager.dailyReset();
        }

        applyNativeAdStyle();

        board = findViewById(R.id.board);
        smallBoard = findViewById(R.id.small_board);
        board.attachStyleListener();
        smallBoard.attachStyleListener();
        currentGame.setActivity(this);
        currentGame.bindBoard(this.board);

        ListenerRegistry.getInstance().addThemeListener(themeRunnable);

        SoundPlayer.getInstance();

        settingButton = findViewById(R.id.menu_setting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsDialog();
            }
        });

        undoButton = findViewById(R.id.game_undo);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo is ignored outside a running game. Both buttons are disabled first, and any
                // queued undo is removed, so double taps run it once.
                if (!currentGame.gameFinished && currentGame.running) {
                    setUndoEnabled(false);
                    setHintEnabled(false);
                    handler.removeCallbacks(undoRunnable);
                    handler.post(undoRunnable);
                }
            }
        });

        newButton = findViewById(R.id.menu_new);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks before abandoning a game that has moves. Confirming records it as result 2
                // and schedules the end-game check. With no moves, or a finished game, the level
                // dialog opens directly.
                if (currentGame != null && !currentGame.gameFinished && currentGame.history.size() > 0) {
                    final MessageDialog b = new MessageDialog(ChessActivity.this, ResHelper.getString(R.string.lib_end_game), 0);
                    b.setPositiveButton(R.string.lib_button_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            b.dismiss();
                            currentGame.endGame(2);
                            scheduleEndGameCheck();
                        }
                    });

                    b.setNegativeButton(R.string.lib_button_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            b.dismiss();
                        }
                    });
                    b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            readyForInput = true;
                        }
                    });
                    b.setTextColor(ResHelper.getColor(R.color.setting_dlg_btn_txt_color));
                    b.setButtonNameColor(ResHelper.getColor(R.color.button_name_color));
                    readyForInput = false;
                    b.show();
                } else {
                    showLevelDialog(true);
                }
            }
        });

        themeButton = findViewById(R.id.menu_theme);
        themeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showThemeDialog();
            }
        });

        endButton = findViewById(R.id.menu_end);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!currentGame.gameFinished && currentGame.running) {
                    showResignDialog();
                }
            }
        });

        recommendButton = findViewById(R.id.menu_recommend);
        if (UiUtils.isRecommendEnabled(this)) {
            recommendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.openMoreGames(ChessActivity.this);
                    Analytics.getInstance().logEvent("Click_Recomm", null);
                }
            });
        } else {
            recommendButton.setVisibility(View.GONE);
        }

        findViewById(R.id.menu_night).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Night mode flips the stored flag and paints or clears the mask view.
                boolean nightMode = !GamePrefs.getInstance().isNightMode();
                GamePrefs.getInstance().setNightMode(nightMode);
                nightView.setBackgroundColor(nightMode ? ResHelper.getColor(R.color.night_mode_mask) : 0);
            }
        });

        GameBackground.setup(AppPaths.bgPath, AppPaths.videoDir, 45);

        background = findViewById(R.id.v_background);
        background.setVideoView(findViewById(R.id.video_view));
        backgroundImporter = new RateHelper(background, AppPaths.bgPath, AppPaths.videoDir);

        // Older installs kept only the theme prefix, so the first run derives a theme id from it
        // and applies it without reloading the background.
        if (!GamePrefs.getInstance().contains("KEY_THEME_ID")) {
            String themeStr = GamePrefs.getInstance().getTheme();
            int theme = 1;
            if ("theme02_".equals(themeStr))
                theme = 2;
            else if ("theme03_".equals(themeStr))
                theme = 3;
            GamePrefs.getInstance().setThemeId(theme);
            applyTheme(false);
        }

        int currentBg = GamePrefs.getInstance().getBackground();
        // load returns the id it actually used, which is stored when it differs from the
        // preference.
        int bg = background.load(currentBg);
        if (currentBg != bg)
            GamePrefs.getInstance().setBackground(bg);

        animationLayer = findViewById(R.id.animation);
        contentContainer = findViewById(R.id.content_container);
        vsContainer = findViewById(R.id.vs_container);
        bottomToolBar = findViewById(R.id.bottom_tool_bar);
        heartBg = findViewById(R.id.v_heart_bg);
        diamondBar = findViewById(R.id.v_diamond_tb);
        levelRow = findViewById(R.id.level_row);
        undoRow = findViewById(R.id.undo_row);

        savedTitleContainer = findViewById(R.id.show_mode_title_container);
        savedTitleContainer.setVisibility(View.GONE);
        titleContainer = findViewById(R.id.title_container);

        savedNameText = findViewById(R.id.show_mode_name);
        renameButton = findViewById(R.id.show_mode_rename);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rename and delete need a stored save, so they do nothing outside review of a
                // saved file.
                if (UiUtils.isEmpty(currentSaveName))
                    return;

                final String savedName = currentSaveName;
                final String name = savedName.substring(0, savedName.length() - 4);

                final InputDialog b = new InputDialog(ChessActivity.this, ResHelper.getString(R.string.lib_action_rename), name);
                b.setPositiveButton(R.string.lib_button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String newName = b.getInput();
                        if (UiUtils.isEmpty(newName)) {
                            Toast.makeText(ChessActivity.this, R.string.lib_can_not_be_null, Toast.LENGTH_LONG).show();
                        } else {
                            // A new name that already exists is refused. Otherwise the .fic and
                            // its .png thumbnail are renamed together, and the label and
                            // currentSaveName follow.
                            String newSave = SAVE_DIR_PATH + newName + ".fic";
                            File renameFile = new File(newSave);
                            if (renameFile.exists()) {
                                Toast.makeText(ChessActivity.this, R.string.lib_already_exists, Toast.LENGTH_LONG).show();
                            } else {
                                try {
                                    (new File(SAVE_DIR_PATH + currentSaveName)).renameTo(renameFile);
                                    File newPng = new File(SAVE_DIR_PATH + newName + ".png");
                                    (new File(SAVE_DIR_PATH + name + ".png")).renameTo(newPng);
                                } catch (Exception ex) {
                                }

                                currentSaveName = newName + ".fic";
                                savedNameText.setText(newName);
                                b.dismiss();
                            }
                        }
                    }
                });
                b.setNegativeButton(R.string.lib_button_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        b.dismiss();
                    }
                });
                b.setTextColor(ResHelper.getColor(R.color.setting_dlg_btn_txt_color));
                b.setInputTextColor(Color.WHITE);
                b.show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        b.showKeyboard();
                    }
                }, 300);
            }
        });

        deleteButton = findViewById(R.id.show_mode_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UiUtils.isEmpty(currentSaveName))
                    return;

                final String savedName = currentSaveName;
                final String name = savedName.substring(0, savedName.length() - 4);

                final ConfirmDialog b = new ConfirmDialog(ChessActivity.this, ResHelper.getString(R.string.lib_action_delete),
                        ResHelper.getString(R.string.lib_action_delete) + " \"" + name + "\"?");
                b.setNegativeButton(R.string.lib_button_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        b.dismiss();
                    }
                });
                b.setPositiveButton(R.string.lib_button_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes the save and its thumbnail, then leaves review.
                        try {
                            (new File(SAVE_DIR_PATH + currentSaveName)).delete();
                            (new File(SAVE_DIR_PATH + name + ".png"))
                                    .delete();
                        } catch (Exception ex) {
                        }
                        b.dismiss();
                        closeSavedGameView();
                    }
                });

                b.setTextColor(ResHelper.getColor(R.color.setting_dlg_btn_txt_color));
                b.setButtonTextColor(ResHelper.getColor(R.color.setting_dlg_btn_txt_color));
                b.show();
            }
        });

        shareButton = findViewById(R.id.show_mode_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Intent.ACTION_SEND);
                it.putExtra(Intent.EXTRA_STREAM, ChessProvider.toUri(currentSaveName));
                it.setType("application/fic");
                try {
                    startActivity(it);
                } catch (Exception e) {
                    Toast.makeText(ChessActivity.this, R.string.lib_operation_failed, Toast.LENGTH_LONG).show();
                }
            }
        });

        favoriteButton = findViewById(R.id.show_mode_favorite);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an externally opened file can be favorited. The temp copy is renamed to the
                // first free name in the save folder, for example "x.fic", then "x(1).fic", and so
                // on.
                if (openedFilePath == null)
                    return;

                String filename = new File(openedFilePath).getName();
                String filenamePattern = filename.substring(0, filename.length() - 4);
                int index = 0;
                while (new File(SAVE_DIR_PATH + filename).exists()) {
                    index++;
                    filename = filenamePattern + "(" + index + ")" + ".fic";
                }

                File tFile = new File(SAVE_DIR_PATH + TMP_OPENED_NAME);
                if (tFile.renameTo(new File(SAVE_DIR_PATH + filename))) {
                    currentSaveName = filename;
                    setIconEnabled(renameButton, true);
                    setIconEnabled(shareButton, true);
                    setIconEnabled(deleteButton, true);
                    setIconEnabled(favoriteButton, false);
                    favoriteButton.setImageResource(R.drawable.chessint_toolbar_favorite_click);
                    Toast.makeText(ChessActivity.this, R.string.lib_operation_succ, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ChessActivity.this, R.string.lib_operation_failed, Toast.LENGTH_LONG).show();
                }
            }
        });

        closeButton = findViewById(R.id.show_mode_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSavedGameView();
            }
        });

        prevButton = findViewById(R.id.show_mode_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both review buttons are disabled before stepping. refreshBoardUi is what enables
                // them again by canUndo and canRedo.
                if (currentGame.canUndo()) {
                    setPrevButtonEnabled(false);
                    setNextButtonEnabled(false);
                    currentGame.stepBack();
                    timeText.setText((currentGame.historyCursor + 1) + "/" + currentGame.getMoveCount());
                }
            }
        });
        prevButton.setVisibility(View.GONE);

        nextButton = findViewById(R.id.show_mode_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentGame.canRedo()) {
                    setPrevButtonEnabled(false);
                    setNextButtonEnabled(false);
                    currentGame.stepForward();
                    timeText.setText((currentGame.historyCursor + 1) + "/" + currentGame.getMoveCount());
                }
            }
        });
        nextButton.setVisibility(View.GONE);

        prevText = findViewById(R.id.tv_show_mode_prev);
        nextText = findViewById(R.id.tv_show_mode_next);
        prevIcon = findViewById(R.id.iv_show_mode_prev);
        nextIcon = findViewById(R.id.iv_show_mode_next);

        // In portrait, shrinks margins when the space left beside a square board is tight. spare
        // is height − width − 296 dp. For example, spare 40 dp gives shortage 30 dp and step 10
        // dp, so top 78 dp and bottom 12 dp. A shortage of 50 dp gives step 16 dp, so the fixed
        // 72/8 dp pair.
        if (size.x < size.y) {
            int spare = Math.abs(size.y - size.x) - DisplayUtil.dp2px(296);
            if (spare < DisplayUtil.dp2px(70)) {
                int shortage = DisplayUtil.dp2px(70) - spare;
                int step = shortage / 3;

                int topMargin, bottomMargin;

                if (step < DisplayUtil.dp2px(12)) {
                    topMargin = DisplayUtil.dp2px(88) - step;
                    bottomMargin = DisplayUtil.dp2px(22) - step;
                } else if (shortage < DisplayUtil.dp2px(72)) {
                    topMargin = DisplayUtil.dp2px(72);
                    bottomMargin = DisplayUtil.dp2px(8);
                } else if (shortage < DisplayUtil.dp2px(84)) {
                    topMargin = DisplayUtil.dp2px(68);
                    bottomMargin = DisplayUtil.dp2px(4);
                } else {
                    topMargin = DisplayUtil.dp2px(65);
                    bottomMargin = DisplayUtil.dp2px(1);
                }

                if (topMargin > 0 && contentContainer.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams contentLp = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
                    contentLp.topMargin = topMargin;
                    contentContainer.setLayoutParams(contentLp);
                }
                if (bottomMargin > 0 && levelRow.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) levelRow.getLayoutParams();
                    lp.bottomMargin = bottomMargin;
                    levelRow.setLayoutParams(lp);
                }
                if (bottomMargin > 0 && undoRow.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) undoRow.getLayoutParams();
                    lp2.topMargin = bottomMargin;
                    undoRow.setLayoutParams(lp2);
                }
            }
        }

        adBanner = findViewById(R.id.ad_banner);

        levelText = findViewById(R.id.text_level);
        levelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the level label logs the current FEN, and tapping the time label logs
                // the engine's reply to the current position.
                Log.e("EEE", currentGame.toFen(currentGame.getTurn(), true));
            }
        });

        thinkingText = findViewById(R.id.text_thinking);

        timeText = findViewById(R.id.text_time);
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("EEE", "position fen " + NativeChessGames.ucciSetCommand(currentGame.toUcciPosition()));
            }
        });
        undoText = findViewById(R.id.tv_undo);

        myPieceIcon = findViewById(R.id.my_piece);
        rivalPieceIcon = findViewById(R.id.rival_piece);
        myAvatar = findViewById(R.id.my_icon);
        rivalIcon = findViewById(R.id.rival_icon);
        nightView = findViewById(R.id.night_view);
        nightView.setBackgroundColor(GamePrefs.getInstance().isNightMode() ? ResHelper.getColor(R.color.night_mode_mask) : 0);
        myHintIcon = findViewById(R.id.my_icon_hint);
        rivalHintIcon = findViewById(R.id.rival_icon_hint);
        myHintIcon.setVisibility(View.GONE);
        rivalHintIcon.setVisibility(View.GONE);

        hintIcon = findViewById(R.id.iv_hint);
        hintText = findViewById(R.id.tv_hint);

        undoIcon = findViewById(R.id.iv_undo);
        settingDot = findViewById(R.id.menu_setting_dot);
        refreshGameIconBadge();

        hintButton = findViewById(R.id.game_hint);
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!currentGame.gameFinished && currentGame.running) {
                    currentGame.hintCount++;
                    setHintEnabled(false);
                    setUndoEnabled(false);
                    checkHintAd(false);
                }
            }
        });

        myAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AvatarPicker.getInstance().showPicker(60001);
            }
        });

        rivalIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!currentGame.againstComputer) {
                    AvatarPicker.getInstance().showPicker(60002);
                }
            }
        });

        // The opening book is loaded once into the MoveTree singleton. Later activity instances
        // find it already filled.
        if (!MoveTree.getInstance().hasMoves()) {
            MoveTree.getInstance().loadMoves(BookLoader.load(getResources().openRawResource(R.raw.openbook)));
        }

        rivalIcon.setImageResource(R.drawable.chessint_vs_cpu);

        if (AvatarPicker.getInstance().hasAvatar(60001)) {
            this.myAvatarDrawable = AvatarPicker.getInstance().getAvatarDrawable(60001);
        } else {
            this.myAvatarDrawable = null;
        }

        if (AvatarPicker.getInstance().hasAvatar(60002)) {
            this.rivalAvatarDrawable = AvatarPicker.getInstance().getAvatarDrawable(60002);
        } else {
            this.rivalAvatarDrawable = null;
        }

        heartView = findViewById(R.id.v_heart);
        heartCountText = findViewById(R.id.tv_heart_num);
        heartTimeText = findViewById(R.id.tv_heart_time);

        heartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHeartDialog();
            }
        });
        if (heartTimeText != null)
            heartTimeText.setText(TimeUtil.format(HeartManager.getInstance().getRemainingTime(true) / 1000));
        refreshHeartCount();

        findViewById(R.id.v_diamond).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first reward runs here if it has never been given, and the diamond dialog
                // follows after that reward dialog closes.
                if (checkDailyReward()) {
                    rewardPending = true;
                    return;
                }
                showDiamondDialog();
                refreshDiamondCount();
            }
        });

        diamondCountText = findViewById(R.id.tv_diamond_num);
        refreshDiamondCount();

        initEngine();

        setUndoEnabled(false);
        setHintEnabled(false);

        try {
            // Sets the save folder before any save or import runs. On SDK 30 and above it is moved
            // into app-private storage.
            SAVE_DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gameSave/chess/save/";
        } catch (Exception e) {
            Log.e("EEE", "getExternalStorageException", e);
            SAVE_DIR_PATH = "/sdcard/gameSave/chess/save/";
        }
        if (DeviceUtil.sdkVersion() >= 30) {
            SAVE_DIR_PATH = getFilesDir().getAbsolutePath() + "/save/";
        }
        // an opened or imported file is copied into this folder before any save has made it
        new File(SAVE_DIR_PATH).mkdirs();

        Log.e("EEE", "favorPath: " + SAVE_DIR_PATH);

        startAdShown = false;
        introDone = false;

        // Startup ad at index 4 for id 20007. While it shows, input stays off.
        if (ToolbarConfig.getInstance().isLoaded(4, 20007)
                && ToolbarConfig.getInstance().showSingleAd(4, 20007)) {
            startAdShown = true;
            readyForInput = false;
        }

        // With a startup delay, a splash background covers the screen until loading begins.
        // Without one, loading starts at once.
        long delay = remoteConfig.getStartupTime();
        if (delay > 0) {
            animationLayer.setBackgroundResource(R.drawable.chessint_start_bg);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    introDone = true;
                    animationLayer.setBackground(null);
                    checkNetworkAndLoadGame();
                }
            }, delay);
        } else {
            introDone = true;
            checkNetworkAndLoadGame();
        }
    }

    @Override
    public void onPause() {
        // Stops the timers and saves hearts. When finishing, the theme listener, remote config and
        // ad listener are released.
        super.onPause();
        readyForInput = false;
        handler.removeCallbacks(sessionTimer);
        SystemUtils.removeCallbacks(dailyRewardRunnable);
        adManager.onPause();
        HeartManager.getInstance().save();

        if (isFinishing()) {
            ListenerRegistry.getInstance().removeThemeListener(themeRunnable);

            if (remoteConfig != null)
                remoteConfig.clear();
            adManager.removeListener(gameListener);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Banner native ad for id 20000, shown only when index 2 or 3 is loaded.
        boolean loaded3 = adManager.isLoaded(3, 20000);
        boolean loaded2 = adManager.isLoaded(2, 20000);
        if (loaded3 || loaded2)
            adManager.showNative(adBanner, NATIVE_AD_INDEXES, 20000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The callback is one-shot: it is cleared before use and runs only if the permission was
        // granted.
        if (permissionCallback == null) return;
        Runnable r = permissionCallback;
        permissionCallback = null;
        if (hasStoragePermission())
            r.run();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Reloads the stored totals, so play time and reminder flags continue across sessions.
            totalSeconds = GamePrefs.getInstance().getPlayTime();
            reminded60 = GamePrefs.getInstance().isSendTime(1);
            reminded120 = GamePrefs.getInstance().isSendTime(2);
            reminded180 = GamePrefs.getInstance().isSendTime(3);
        } catch (Exception e) {
        }

        HeartManager.getInstance().getRemainingTime(true);
        refreshHeartCount();

        // Removing before posting keeps one sessionTimer chain, even if onResume runs twice
        // without an onPause.
        handler.removeCallbacks(sessionTimer);
        handler.post(sessionTimer);

        try {
            adManager.onResume();
            int showResumeGameInterval = remoteConfig.getResumeDlgTime();
            if (showResumeGameInterval > 0 && !currentGame.gameFinished && currentGame.running && !currentGame.reviewMode) {
                long backgroundTime = GamePrefs.getInstance().getGamePauseTime();
                long curTime = System.currentTimeMillis();

                // The resume dialog appears after more than getResumeDlgTime seconds in the
                // background; for example, 30 means 30,000 ms. A backgroundTime of 0 means none
                // was recorded.
                if (backgroundTime > 0 && curTime - backgroundTime > showResumeGameInterval * 1000) {
                    showResumeDialog();
                } else {
                    readyForInput = true;
                }
            } else {
                readyForInput = true;
            }

            // The startup ad outranks the branches above and keeps input off.
            if (startAdShown) {
                readyForInput = false;
            }
        } catch (Throwable e) {
            readyForInput = true;
        }

        SystemUtils.removeCallbacks(dailyRewardRunnable);
        // Checks the daily reward 1 s after resuming, replacing any earlier pending check.
        SystemUtils.postDelayed(dailyRewardRunnable, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The background start time is recorded only for a live game in progress, which is what
        // onResume compares against.
        if (!currentGame.gameFinished && currentGame.running && !currentGame.reviewMode) {
            long curTime = System.currentTimeMillis();
            GamePrefs.getInstance().setGamePauseTime(curTime);
        }

        totalSeconds += sessionSeconds;
        sessionSeconds = 0;

        if (isFinishing()) {
            pendingGameMode = -1;
        }

        GamePrefs.getInstance().setPlayTime(totalSeconds);
        // Nothing is saved before loadGameFromIntent has set the temp path.
        if (UiUtils.isEmpty(tmpSavePath))
            return;

        try {
            ChessGame g = currentGame;
            // During review the save name and cursor are stored for the next start, and the parked
            // live game is what gets saved.
            if (savedGame != null) {
                GamePrefs.getInstance().setCurrSaveGameName(currentSaveName);
                GamePrefs.getInstance().setCurrSaveGameStep(currentGame.historyCursor);
                g = savedGame;
            }

            if (g.saveGame(tmpSavePath, null)) {
                JsonObj info = new JsonObj();
                g.writeState(info);
                UiUtils.writeFile(tmpSavePath + ".info", info.toJsonString());
            }
        } catch (Exception e) {
            // If writing fails, the temp file is deleted, so a half-written game is not restored.
            try {
                (new File(tmpSavePath)).delete();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Adds an endlessly rotating light behind the result icon, sized as a square of the layer's
     * larger side. For example, a 400×600 layer gets a 600×600 light with leftMargin −100. It
     * spins once per 600 ms until clearOverlayViews clears it.
     */
    public final void showVictoryLight() {
        final ImageView light = new ImageView(this);
        light.setImageResource(R.drawable.chessint_victory_light);

        int boardWidth = animationLayer.getWidth();
        int boardHeight = animationLayer.getHeight();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(boardWidth, boardHeight);
        if (boardWidth < boardHeight) {
            params.leftMargin = (boardWidth - boardHeight) / 2;
            params.topMargin = 0;
            boardWidth = boardHeight;
        } else {
            params.leftMargin = 0;
            params.topMargin = (boardHeight - boardWidth) / 2;
        }
        params.width = boardWidth;
        params.height = boardWidth;

        animationLayer.addView(light, params);

        float pivotX = boardWidth / 2;
        float pivotY = boardWidth / 2;
        Animation rotate = new RotateAnimation(0, 360, pivotX, pivotY);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(600);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);

        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        light.setAnimation(rotate);
        rotate.start();
    }

    public void requestStoragePermission(final Runnable r) {
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        this.permissionCallback = r;
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    /**
     * Saves the current game as a .fic named after the current time, the result text and the move
     * count, with a .png thumbnail beside it. Any file with the same name is deleted first. If the
     * game cannot be saved after the thumbnail was written, the thumbnail is removed so no orphan
     * image stays.
     */
    public boolean saveGameToFile() {
        Calendar c = Calendar.getInstance();
        String name = String.format("%4d-%02d-%02d %02d-%02d-%s-%d %s",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                currentGame.getResultText(),
                currentGame.getMoveCount(),
                ResHelper.getString(R.string.lib_steps));

        String savePath = SAVE_DIR_PATH + name + ".fic";
        String bmpPath = SAVE_DIR_PATH + name + ".png";
        File dir = new File(SAVE_DIR_PATH);
        dir.mkdirs();

        (new File(savePath)).delete();

        Bitmap bitmap = captureBoardBitmap(currentGame, bmpPath, true);
        if (bitmap == null) {
            Log.e("EEE", "save bmp failed: " + bmpPath);
            Toast.makeText(ChessActivity.this, R.string.lib_operation_failed, Toast.LENGTH_LONG).show();
            return false;
        }

        if (!currentGame.saveGameToSlot(savePath)) {
            Log.e("EEE", "save game failed: " + savePath);
            (new File(bmpPath)).delete();
            Toast.makeText(ChessActivity.this, R.string.lib_operation_failed, Toast.LENGTH_LONG).show();
            return false;
        } else {
            Toast.makeText(ChessActivity.this, R.string.lib_operation_succ, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Draws the given game on the offscreen board into a bitmap and optionally writes it to
     * bmpPath. It returns null when the board has not been laid out (zero size) or drawing fails.
     */
    public final Bitmap captureBoardBitmap(ChessGame game, String bmpPath, boolean save) {
        try {
            smallBoard.setGame(game);
            int width = smallBoard.getWidth();
            int height = smallBoard.getHeight();
            if (width > 0 && height > 0) {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas bmpCanvas = new Canvas(bitmap);
                smallBoard.draw(bmpCanvas);
                if (save) {
                    ImageUtil.saveBitmap(bitmap, bmpPath);
                }
                return bitmap;
            }
            Log.e("EEE", "save bmp width/heigh is zero");
            return null;
        } catch (Throwable e) {
            Log.e("EEE", "save bmp exception", e);
            return null;
        }
    }

    /**
     * Logs how an ad wait ended for ids that have a name. A fail reason is added only when nothing
     * was loaded: "noNetwork" or "unLoaded".
     */
    public void reportAdWait(int id, boolean succ, boolean loaded) {
        try {
            String name = ToolbarConfig.nameOf(id);
            if (name == null) return;

            Bundle bundle = new Bundle();
            bundle.putString("adWait", name + (succ ? "_succ" : "_fail"));
            bundle.putBoolean("adWaitLoaded", loaded);

            if (!succ && !loaded) {
                bundle.putString("adWaitFailReason", NetUtils.isNetworkAvailable(App.context) ? "unLoaded" : "noNetwork");
            }

            Analytics.getInstance().logEvent("Ad_Wait", bundle);
        } catch (Exception e) {
        }
    }

    /**
     * Applies the same theme-colored style to the three native slot ids at index 2. It is called
     * on create and after each theme change.
     */
    public final void applyNativeAdStyle() {
        int[] ids = new int[]{20000, 20003, 20005};
        for (int i = 0; i < 3; i++) {
            NativeAdStyle config = new NativeAdStyle();
            config.bodyColor = config.titleColor = ResHelper.getColor(R.color.native_ad_txt_color);
            config.buttonBackground = ResHelper.getDrawable(R.drawable.chessint_ad_button_bg02);
            config.buttonTextColor = ResHelper.getColor(R.color.setting_dlg_btn_txt_color);
            ToolbarConfig.getInstance().setNativeStyle(2, ids[i], config);
        }
    }

    /**
     * Syncs the player panels and buttons with currentGame. Against the computer, hints are
     * allowed only on the player's turn and a rival avatar is never used.
     */
    public void refreshBoardUi() {
        boolean showMyAvatar = AvatarPicker.getInstance().hasAvatar(60001);
        boolean showRivalAvatar = AvatarPicker.getInstance().hasAvatar(60002);

        if (currentGame.myColor == 0) {
            myPieceIcon.setImageResource(R.drawable.chessint_r_jiang);
            rivalPieceIcon.setImageResource(R.drawable.chessint_b_jiang);
        } else {
            myPieceIcon.setImageResource(R.drawable.chessint_b_jiang);
            rivalPieceIcon.setImageResource(R.drawable.chessint_r_jiang);
        }

        if (showMyAvatar && this.myAvatarDrawable != null) {
            myAvatar.setImageDrawable(this.myAvatarDrawable);
        } else {
            myAvatar.setImageResource(R.drawable.chessint_vs_people);
        }

        if (currentGame.againstComputer) {
            rivalIcon.setImageResource(R.drawable.chessint_vs_cpu);
            setHintEnabled(currentGame.isPlayerTurn());
            showRivalAvatar = false;
        } else {
            if (showRivalAvatar && this.rivalAvatarDrawable != null) {
                rivalIcon.setImageDrawable(this.rivalAvatarDrawable);
            } else {
                rivalIcon.setImageResource(R.drawable.chessint_vs_people);
            }
            setHintEnabled(false);
        }

        // Outside review with no live game, highlights are cleared and undo and end are disabled.
        // The rest only applies during play or review.
        if (!inReviewMode && (!currentGame.running || currentGame.gameFinished)) {
            myAvatar.setColorFilter(0);
            rivalIcon.setColorFilter(0);
            myHintIcon.setVisibility(View.GONE);
            rivalHintIcon.setVisibility(View.GONE);

            setUndoEnabled(false);
            setEndButtonEnabled(false);
            return;
        }

        if (!inReviewMode) {
            // Ending or resigning becomes possible from 10 moves on.
            setEndButtonEnabled(currentGame.getMoveCount() >= 10);
            setUndoEnabled(true);
        } else {
            setNextButtonEnabled(currentGame.canRedo());
            setPrevButtonEnabled(currentGame.canUndo());
        }

        // The side to move is tinted, unless it shows a custom avatar, which stays untinted.
        if (!showMyAvatar)
            myAvatar.setColorFilter(currentGame.isPlayerTurn() ? ResHelper.getColor(R.color.player_select_color) : 0);
        else
            myAvatar.setColorFilter(0);

        if (!showRivalAvatar) {
            rivalIcon.setColorFilter(currentGame.isPlayerTurn() ? 0 : ResHelper.getColor(R.color.player_select_color));
        } else {
            rivalIcon.setColorFilter(0);
        }

        myHintIcon.setVisibility(currentGame.isPlayerTurn() ? View.VISIBLE : View.GONE);
        rivalHintIcon.setVisibility(currentGame.isPlayerTurn() ? View.GONE : View.VISIBLE);
    }

    public void shareApp() {
        Intent it;
        String shareMsg = ResHelper.formatString(R.string.lib_share_msg, ResHelper.getString(
                R.string.chessint_app_name), SHARE_URL);
        String title = ResHelper.getString(R.string.chessint_app_name);
        it = Intent.createChooser(UiUtils.createShareIntent(shareMsg, null, "text/plain"),
                title);
        startActivity(it);
    }

    /**
     * Any earlier wait dialog is removed first, so only one is ever pending.
     */
    public void showNewGameDialogDelayed() {
        dismissNewGameDialog();
        handler.postDelayed(showNewGameDialogRunnable, 300);
    }

    public void showDiamondDialog() {
        long lastTime = GamePrefs.getInstance().getLong("KEY_LAST_DIAMOND_AD_TIME", 0);
        // canWatch needs a loaded ad at index 0 or 1 for id 20010.
        boolean canWatch = Math.abs(System.currentTimeMillis() - lastTime) >= 0
                && ToolbarConfig.getInstance().isAnyLoaded(new int[]{0, 1}, 20010);

        List<DiamondDialog.Row> rows = new ArrayList<>();
        rows.add(new DiamondDialog.Row(ResHelper.getString(R.string.lib_first_game), "+10"));
        rows.add(new DiamondDialog.Row(ResHelper.getString(R.string.lib_text_login_everyday), "+1~+7"));
        rows.add(new DiamondDialog.Row(ResHelper.getString(R.string.lib_wins), "+1"));

        final DiamondDialog dialog = new DiamondDialog(this,
                ResHelper.getString(R.string.lib_diamond),
                ResHelper.getString(R.string.lib_current),
                GamePrefs.getInstance().getDiamondNum(),
                ResHelper.getString(R.string.lib_diamond_desc),
                rows,
                canWatch);

        if (canWatch) {
            dialog.setButtonColor(ResHelper.getColor(R.color.white));
            dialog.setWatchAdButton(2, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ToolbarConfig.getInstance().showAd(
                            new int[]{0, 1}, 20010)) {
                        dialog.dismiss();
                    } else {
                        ToastUtil.show(R.string.lib_try_later, Toast.LENGTH_LONG);
                    }
                }
            });
        } else {
            String statusText = ResHelper.getString(R.string.lib_waiting);
            boolean showTimerText = false;
            if (!NetUtils.isNetworkAvailable(this)) {
                String msg = ResHelper.getString(R.string.lib_no_network_feature);
                // Offline, the disabled button shows the no-network text up to its first comma,
                // ASCII or full-width. Text without a comma falls back to the waiting status.
                for (int i1 = 0; i1 < msg.length(); ++i1) {
                    char ch = msg.charAt(i1);
                    if (ch == ',' || ch == '\uff0c') {
                        statusText = msg.substring(0, i1);
                        dialog.setButtonColor(ResHelper.getColor(R.color.setting_dlg_btn_txt_color));
                        dialog.setDisabledButton(statusText, 2, null);
                        showTimerText = true;
                        break;
                    }
                }
            }

            if (!showTimerText) {
                dialog.setStatusText(statusText);
            }
        }

        dialog.show();
    }

    /**
     * Lists .fic files in SAVE_DIR_PATH, newest modified first, when it is created. A missing
     * folder leaves the list empty. Games and thumbnails are loaded lazily per name and cached in
     * the two maps.
     */
    public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteViewHolder> {
        public List<String> fileNames = new ArrayList<>();
        public HashMap<String, ChessGame> games = new HashMap<>();
        public HashMap<String, Bitmap> thumbnails = new HashMap<>();
        public OnItemClickListener listener = null;

        public FavoriteAdapter() {
            try {
                File saveDir = new File(SAVE_DIR_PATH);
                File[] list = saveDir.listFiles();
                List<File> sortedList = new ArrayList<File>();
                for (int i = 0; i < list.length; i++) {
                    sortedList.add(list[i]);
                }
                Collections.sort(sortedList, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return Long.compare(f2.lastModified(), f1.lastModified());
                    }
                });

                for (int i = 0; i < sortedList.size(); i++) {
                    if (sortedList.get(i).getAbsolutePath().endsWith(".fic"))
                        fileNames.add(sortedList.get(i).getName());
                }
            } catch (Exception e) {
            }
        }

        public void addFile(String path) {
            // Prepends, so a just-imported file appears at the top.
            fileNames.add(0, path);
            notifyDataSetChanged();
        }

        public ChessGame getGame(int pos) {
            return games.get(fileNames.get(pos));
        }

        public String getFileName(int pos) {
            return fileNames.get(pos);
        }

        public boolean contains(String path) {
            return fileNames.contains(path);
        }

        /**
         * The first bind of a name loads its game and thumbnail: an existing .png is decoded,
         * otherwise one is rendered on the offscreen board and saved. Both are cached even when
         * loading failed, so a broken file is not retried, and its thumbnail may be null.
         */
        @Override
        public void onBindViewHolder(FavoriteViewHolder holder, final int position) {
            String name = fileNames.get(position);
            String nameNoExt = name.substring(0, name.length() - 4);
            ChessGame g = games.get(name);
            Bitmap bitmap = thumbnails.get(name);
            if (g == null) {
                g = new ChessGame();
                try {
                    g.loadGame(SAVE_DIR_PATH + name, true);
                    String bmpPath = SAVE_DIR_PATH + nameNoExt + ".png";
                    if (!(new File(bmpPath)).exists()) {
                        bitmap = renderBoardBitmap(g, bmpPath);
                        if (bitmap != null) {
                            ImageUtil.saveBitmap(bitmap, bmpPath);
                        }
                    } else {
                        bitmap = BitmapFactory.decodeFile(bmpPath);
                    }
                } catch (Exception ex) {
                }
                games.put(name, g);
                thumbnails.put(name, bitmap);
            }
            holder.thumbnailView.setImageBitmap(bitmap);
            holder.nameView.setText(nameNoExt);
            holder.levelView.setText(levelName(g.showLevel));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnItemClickListener l = FavoriteAdapter.this.listener;
                    if (l != null)
                        l.onItemClick(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return fileNames.size();
        }

        @Override
        public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = ThemedInflater.from(ChessActivity.this).inflate(R.layout.chessint_favor_item, parent, false);
            return new FavoriteViewHolder(v);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Holds the thumbnail, name and level views of one favorite row.
     */
    public class FavoriteViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnailView;
        public TextView nameView;
        public TextView levelView;

        public FavoriteViewHolder(View v) {
            super(v);
            thumbnailView = v.findViewById(R.id.iv_thumbnail);
            nameView = v.findViewById(R.id.tv_filename);
            levelView = v.findViewById(R.id.tv_level);
        }
    }

    /**
     * Receives the adapter position of a tapped favorite row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
