/*
 * Keeps the chess game's settings and statistics in one SharedPreferences store, chosen once when
 * the object is built. The static init must run before getInstance, which returns null until then,
 * and callers of getInstance then share that one instance. Reads pass a fixed default for keys
 * never written. Each setter opens its own editor and calls apply, so later reads see the new
 * value at once while the disk write happens in the background. Statistics are kept per dimension
 * by appending the number to a key prefix, and generic getters and setters let callers use keys of
 * their own.
 */
package app.chess;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galnono.android.game.library.background.GameBackground;

import util.EInkSupport;

import java.util.ArrayList;
import java.util.List;

public class GamePrefs {
    public final SharedPreferences prefs;
    /**
     * Shared instance, set by init and replaced if init runs again; null before the first init.
     */
    public static GamePrefs instance;

    public static void init(Context context) {
        instance = new GamePrefs(context);
    }

    public static GamePrefs getInstance() {
        return instance;
    }

    /**
     * Chooses the store once: the default preferences if they already hold KEY_VERSION_CODE, else
     * the private file. Writes from this object go only to the chosen store, so when the private
     * file was chosen, setVersionCode writes there and the default store still lacks the key.
     */
    public GamePrefs(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The default preferences are only used once they hold a version code
        if (!sp.contains("KEY_VERSION_CODE")) {
            sp = context.getSharedPreferences("chessint__prefs", Context.MODE_PRIVATE);
        }
        prefs = sp;
    }

    /**
     * Reads the same KEY_WIN_TIMES_ key that setWinTimes writes, e.g. 3 reads KEY_WIN_TIMES_3; 0
     * when never stored.
     */
    public int getWinTimes(int difficulty) {
        return prefs.getInt("KEY_WIN_TIMES_" + difficulty, 0);
    }

    public int getRateClickTimes() {
        return prefs.getInt("KEY_RATE_CLICK_TIMES", 0);
    }

    public int getVersionCode() {
        return prefs.getInt("KEY_VERSION_CODE", 0);
    }

    public String getTheme() {
        return prefs.getString("KEY_THEME", null);
    }

    /**
     * Defaults to 1, the first id offered by the theme dialog.
     */
    public int getThemeId() {
        return prefs.getInt("KEY_THEME_ID", 1);
    }

    public int getPlayTime() {
        return prefs.getInt("KEY_PLAY_TIME", 0);
    }

    public boolean isRateDlgShown() {
        return prefs.getBoolean("KEY_RATE_DLG_SHOWN", false);
    }

    public boolean isHighlightMoveablePieces() {
        return prefs.getBoolean("KEY_HIGHLIGHT_MOVEABLE_PIECES", false);
    }

    public boolean isEnableAnimation() {
        return prefs.getBoolean("KEY_ENABLE_ANIMATION", true);
    }

    public boolean isNightMode() {
        return prefs.getBoolean("KEY_NIGHT_MODE", false);
    }

    public boolean isPolicyDlgShown() {
        return prefs.getBoolean("KEY_POLICY_DLG_SHOWN", false);
    }

    public boolean isEnableSound() {
        return prefs.getBoolean("KEY_ENABLE_SOUND", true);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public void saveInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void saveLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void saveString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setEnableAnimation(boolean enable) {
        prefs.edit().putBoolean("KEY_ENABLE_ANIMATION", enable).apply();
    }

    public void saveText(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Puts a # after each name, e.g. [a, b] becomes "a#b#", stored under KEY_AVATAR_FILES with the
     * number appended and no separator, such as KEY_AVATAR_FILES2; getAvatarFiles splits it back.
     */
    public void saveAvatarFiles(List<String> files, int dimen) {
        StringBuilder sb = new StringBuilder();
        for (String f : files) {
            sb.append(f);
            sb.append("#");
        }
        prefs.edit().putString("KEY_AVATAR_FILES" + dimen, sb.toString()).apply();
    }

    public void setBackground(int background) {
        prefs.edit().putInt("KEY_BACKGROUND", background).apply();
    }

    public void setBoardLabel(boolean boardLabel) {
        prefs.edit().putBoolean("KEY_BOARD_LABEL", boardLabel).apply();
    }

    public void setCurrSaveGameName(String name) {
        prefs.edit().putString("KEY_CURR_SAVE_GAME_NAME", name).apply();
    }

    public void setCurrSaveGameStep(int step) {
        prefs.edit().putInt("KEY_CURR_SAVE_GAME_STEP", step).apply();
    }

    /**
     * Stored as a long; getDiamondNum reads it back and gives 10 when it was never set.
     */
    public void setDiamondNum(long diamondNum) {
        saveLong("KEY_DIAMOND_NUM", diamondNum);
    }

    /**
     * Uses the chessint_Game_Num key rather than a KEY_ name, and this class reads it only through
     * the generic getInt.
     */
    public void setGameNum(int num) {
        prefs.edit().putInt("chessint_Game_Num", num).apply();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * One flag per dimension under KEY_SEND_TIME_ plus the number; isSendTime reads it back with
     * default false.
     */
    public void setSendTime(int dimension, boolean value) {
        prefs.edit().putBoolean("KEY_SEND_TIME_" + dimension, value).apply();
    }

    public String getCurrSaveGameName() {
        return prefs.getString("KEY_CURR_SAVE_GAME_NAME", null);
    }

    public void setGamePauseTime(long now) {
        prefs.edit().putLong("KEY_GAME_PAUSE_TIME", now).apply();
    }

    /**
     * -1 when no step has been stored, so 0 still counts as a real step.
     */
    public int getCurrSaveGameStep() {
        return prefs.getInt("KEY_CURR_SAVE_GAME_STEP", -1);
    }

    public void setHighlightMoveablePieces(boolean highlightMoveablePieces) {
        prefs.edit().putBoolean("KEY_HIGHLIGHT_MOVEABLE_PIECES",
                highlightMoveablePieces).apply();
    }

    public boolean isBoardLabel() {
        return prefs.getBoolean("KEY_BOARD_LABEL", true);
    }

    public void setHintLevel(int hintLevel) {
        prefs.edit().putInt("KEY_HINT_LEVEL", hintLevel).apply();
    }

    public boolean isSendTime(int dimension) {
        return prefs.getBoolean("KEY_SEND_TIME_" + dimension, false);
    }

    public void setLastAddAdProbTime(long now) {
        prefs.edit().putLong("KEY_LAST_ADD_AD_PROB_TIME", now).apply();
    }

    /**
     * Like the other SharedPreferences getters, throws ClassCastException if the key holds a value
     * of another type.
     */
    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setMoreGameStartTime(long time) {
        prefs.edit().putLong("KEY_MORE_GAME_START_TIME", time).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void setNightMode(boolean enable) {
        prefs.edit().putBoolean("KEY_NIGHT_MODE", enable).apply();
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void setPlayAs(int playAs) {
        prefs.edit().putInt("KEY_PLAY_AS", playAs).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void setAvgTime(int dimension, int value) {
        prefs.edit().putInt("KEY_AVG_TIME_" + dimension, value).apply();
    }

    /**
     * Sums getTotalTimes for dimensions 1 to 4 only; e.g. totals 3, 0, 5 and 2 give 10, and counts
     * stored under any other number are left out.
     */
    public int getTotalTimesAll() {
        int[] dimensions = {1, 2, 3, 4};
        int total = 0;
        for (int dimension : dimensions) {
            total += getTotalTimes(dimension);
        }
        return total;
    }

    public void setDrawTimes(int dimension, int drawTimes) {
        prefs.edit().putInt("KEY_DRAW_TIMES_" + dimension, drawTimes).apply();
    }

    public String getStringOrNull(String key) {
        return prefs.getString(key, null);
    }

    public void setLoseTimes(int dimension, int loseTimes) {
        prefs.edit().putInt("KEY_LOSE_TIMES_" + dimension, loseTimes).apply();
    }

    /**
     * Splits the string that saveAvatarFiles wrote and drops empty pieces, so "a#b#" gives [a, b],
     * and an absent key, read as "", gives an empty list.
     */
    public List<String> getAvatarFiles(int dimension) {
        List<String> list = new ArrayList<>();
        String files = prefs.getString("KEY_AVATAR_FILES" + dimension, "");
        for (String f : files.split("#")) {
            if (!TextUtils.isEmpty(f)) {
                list.add(f);
            }
        }
        return list;
    }

    public void setMinTime(int dimension, int minTime) {
        prefs.edit().putInt("KEY_MIN_TIME_" + dimension, minTime).apply();
    }

    /**
     * Falls back to GameBackground.DEFAULT_BACKGROUND when no background has been chosen.
     */
    public int getBackground() {
        return prefs.getInt("KEY_BACKGROUND", GameBackground.DEFAULT_BACKGROUND);
    }

    public void setTotalTimes(int dimension, int totalTimes) {
        prefs.edit().putInt("KEY_TOTAL_TIMES_" + dimension, totalTimes).apply();
    }

    public long getDiamondNum() {
        return getLong("KEY_DIAMOND_NUM", 10);
    }

    public void setWinTimes(int dimension, int winTime) {
        prefs.edit().putInt("KEY_WIN_TIMES_" + dimension, winTime).apply();
    }

    public long getGamePauseTime() {
        return prefs.getLong("KEY_GAME_PAUSE_TIME", 0);
    }

    public void setPolicyDlgShown(boolean shown) {
        prefs.edit().putBoolean("KEY_POLICY_DLG_SHOWN", shown).apply();
    }

    /**
     * Defaults to 9 when never set.
     */
    public int getHintLevel() {
        return prefs.getInt("KEY_HINT_LEVEL", 9);
    }

    /**
     * Only ever sets the flag to true; within this class it goes back to false only through remove
     * with its key.
     */
    public void setRateDlgShown() {
        prefs.edit().putBoolean("KEY_RATE_DLG_SHOWN", true).apply();
    }

    public void setEnableSound(boolean b) {
        prefs.edit().putBoolean("KEY_ENABLE_SOUND", b).apply();
    }

    /**
     * isEInkDevice is evaluated on each call, and its result is used only while KEY_E_INK_MODE is
     * absent.
     */
    public boolean isEInkMode() {
        return getBoolean("KEY_E_INK_MODE", EInkSupport.isEInkDevice());
    }

    public void setTheme(String theme) {
        prefs.edit().putString("KEY_THEME", theme).apply();
    }

    public long getLastAddAdProbTime() {
        return prefs.getLong("KEY_LAST_ADD_AD_PROB_TIME", 0);
    }

    public void setThemeId(int themeId) {
        prefs.edit().putInt("KEY_THEME_ID", themeId).apply();
    }

    public long getMoreGameStartTime() {
        return prefs.getLong("KEY_MORE_GAME_START_TIME", 0);
    }

    public void setPlayTime(int playTime) {
        prefs.edit().putInt("KEY_PLAY_TIME", playTime).apply();
    }

    /**
     * Defaults to 2 when never set.
     */
    public int getPlayAs() {
        return prefs.getInt("KEY_PLAY_AS", 2);
    }

    public void setVersionCode(int versionCode) {
        prefs.edit().putInt("KEY_VERSION_CODE", versionCode).apply();
    }

    public int getAvgTime(int dimension) {
        return prefs.getInt("KEY_AVG_TIME_" + dimension, 0);
    }

    public int getDrawTimes(int dimension) {
        return prefs.getInt("KEY_DRAW_TIMES_" + dimension, 0);
    }

    public int getLoseTimes(int dimension) {
        return prefs.getInt("KEY_LOSE_TIMES_" + dimension, 0);
    }

    public int getMinTime(int dimension) {
        return prefs.getInt("KEY_MIN_TIME_" + dimension, 0);
    }

    public int getTotalTimes(int dimension) {
        return prefs.getInt("KEY_TOTAL_TIMES_" + dimension, 0);
    }
}
