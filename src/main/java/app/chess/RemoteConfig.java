/*
 * Wraps the remote ConfigClient singleton to supply tunable values: random move selection and
 * frequency, search depth and opening use per difficulty level, plus several dialog timings and
 * counters. The constructor initializes the client with the bundled defaults resource and starts a
 * fetch. Each getter then reads one key, or returns a fallback when config is null.
 */
package app.chess;

import com.galnono.android.game.chess.inter.App;

import remote.ConfigClient;

public class RemoteConfig {
    public ConfigClient config;

    public RemoteConfig() {
        try {
            // Any exception here is printed and swallowed, leaving config null; the getters below
            // then answer their fallback values (-1, network never required, for the network
            // dialog time).
            ConfigClient.init(App.context, AppPaths.enabled);
            config = ConfigClient.getInstance();
            config.setDefault(R.xml.chessint_remote_config_defaults);

            config.fetch();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing; no state is released here.
     */
    public void clear() {
    }

    public int getRandomStepSelect(int level) {
        // Any level other than 1 to 3 keeps the starting value 0, just as a null config does.
        Long r = new Long(0);
        if (config == null)
            return r.intValue();
        if (level == 1)
            r = config.getLong("chessint_Easy_Random_Step_Select");
        else if (level == 2)
            r = config.getLong("chessint_Normal_Random_Step_Select");
        else if (level == 3)
            r = config.getLong("chessint_Hard_Random_Step_Select");


        // Each Long is narrowed to int, so only values that fit in 32 bits come through unchanged.
        return r.intValue();
    }

    public int getRandomStepFreq(int level) {
        // Same level mapping and 0 fallback as getRandomStepSelect, read from the frequency keys.
        Long r = new Long(0);
        if (config == null)
            return r.intValue();
        if (level == 1)
            r = config.getLong("chessint_Easy_Random_Step_Freq");
        else if (level == 2)
            r = config.getLong("chessint_Normal_Random_Step_Freq");
        else if (level == 3)
            r = config.getLong("chessint_Hard_Random_Step_Freq");

        return r.intValue();
    }

    public int getSearchDepth(int level) {
        // Depth falls back to 1 when config is null or the level is outside 1 to 4, so expert
        // (level 4) has a key here but not in the random-step getters.
        Long r = new Long(1);
        if (config == null)
            return r.intValue();
        if (level == 1)
            r = config.getLong("chessint_Easy_Search_Depth");
        else if (level == 2)
            r = config.getLong("chessint_Normal_Search_Depth");
        else if (level == 3)
            r = config.getLong("chessint_Hard_Search_Depth");
        else if (level == 4)
            r = config.getLong("chessint_Expert_Search_Depth");
        return r.intValue();
    }

    public boolean useOpen(int level) {
        // Only levels 1 and 2 read a key; any other level, and a null config, give true.
        Boolean r = true;
        if (config == null)
            return r;
        if (level == 1)
            r = config.getBoolean("chessint_Easy_Use_Open");
        else if (level == 2)
            r = config.getBoolean("chessint_Normal_Use_Open");


        return r;
    }

    public long getSkipButtonTime() {
        return config == null ? 0 : config.getLong("chessint_network_dlg_skip_button_time");
    }

    public long getStartNetworkDlgTime() {
        return config == null ? -1 : config.getLong("chessint_start_network_dlg_time");
    }

    public int getResumeDlgTime() {
        // The Long read from config is narrowed to int; a null config gives 0.
        return config == null ? 0 : config.getLong("chessint_Show_Resume_Dlg_Time").intValue();
    }


    public int getGameNum() {
        return config == null ? 0 : config.getLong("chessint_Game_Num").intValue();
    }

    public long getStartupTime() {
        return config == null ? 0 : config.getLong("chessint_startup_time");
    }
}
