/*
 * Plays four game sound effects through one SoundPool, created on the first getInstance call using
 * App.context. The constructor builds the pool with game-usage attributes and loads the raw
 * resources, keeping their pool IDs in soundIds, which play selects from by Sound value.
 */
package com.galnono.android.game.chess.inter;

import app.chess.GamePrefs;
import app.chess.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;

public class SoundPlayer {

    public static SoundPlayer instance;

    /**
     * Index 0 is capture, 1 move click, 2 king and 3 win, as filled by loadSounds.
     */
    public int[] soundIds = new int[4];

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer(App.context);
        }
        return instance;
    }

    public SoundPool soundPool;

    public SoundPlayer(Context mContext) {
        initSoundPool();
        loadSounds(mContext);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initSoundPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .build();
    }

    /**
     * SoundPool loads asynchronously, so a play right after construction may be silent.
     */
    public final void loadSounds(Context context) {
        soundIds[0] = soundPool.load(context, R.raw.chess_clear_capture3, 1);
        soundIds[1] = soundPool.load(context, R.raw.chess_click_move3, 1);
        soundIds[2] = soundPool.load(context, R.raw.chess_king4, 1);
        soundIds[3] = soundPool.load(context, R.raw.chess_win1, 1);
    }

    /**
     * Nothing plays when sound is off in GamePrefs. Effects play at half volume and WIN at full
     * volume, and KING plays at rate 2, double speed.
     */
    public void play(Sound sound) {
        if (!GamePrefs.getInstance().isEnableSound())
            return;

        switch (sound) {
            case CLICK_MOVE:
                soundPool.play(soundIds[1], 0.5f, 0.5f, 0, 0, 1f);
                break;
            case CAPTURE:
                soundPool.play(soundIds[0], 0.5f, 0.5f, 0, 0, 1f);
                break;
            case KING:
                soundPool.play(soundIds[2], 0.5f, 0.5f, 0, 0, 2f);
                break;
            case WIN:
                soundPool.play(soundIds[3], 1, 1, 0, 0, 1f);
                break;
        }
    }

    public enum Sound {
        CAPTURE,
        CLICK_MOVE,
        KING,
        WIN
    }
}
