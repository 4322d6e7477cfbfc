/*
 * Ad placement setup for the chess toolbar and dialogs, built on AdConfig. menuCodes lists pairs
 * of item type and position code, and createItems walks it two entries at a time, producing a
 * plain AdItem or a styled NativeAdItem for each pair. nameOf maps a position code back to a
 * readable name through menuNames. The defaults resource, enabled flag and version are fixed
 * overrides.
 */
package app.chess;

import java.util.ArrayList;
import java.util.List;

import ads.AdConfig;
import ads.AdItem;
import nativead.AdStyle;
import nativead.NativeAdItem;
import util.ResHelper;

public class ToolbarConfig extends AdConfig {
    /**
     * Indexed by position code minus 20000, e.g. 20004 maps to "hint" and 20000 to "bottom".
     */
    public static String[] menuNames = new String[]{
            "bottom",
            "newGame",
            "settingChg",
            "newDlg",
            "hint",
            "settingDlg",
            "undo",
            "open",
            "result_page",
            "heart",
            "diamond"
    };
    // pairs of (item type, position code)
    public static int[] menuCodes = new int[]{
            3, 20000,
            2, 20000,
            3, 20003,
            2, 20003,
            3, 20005,
            2, 20005,
            1, 20001,
            0, 20001,
            1, 20002,
            0, 20002,
            1, 20004,
            0, 20004,
            1, 20006,
            0, 20006,
            4, 20007,
            1, 20008,
            0, 20008,
            1, 20009,
            0, 20009,
            1, 20010,
            0, 20010,
    };

    /**
     * Created lazily by the first getInstance call.
     */
    public static ToolbarConfig instance = null;

    public static ToolbarConfig getInstance() {
        if (instance == null) {
            instance = new ToolbarConfig();
        }
        return instance;
    }

    @Override
    public List<AdItem> createItems() {
        List<AdItem> l = new ArrayList<>();
        for (int i = 0; i < menuCodes.length; i += 2) {

            int type = menuCodes[i];
            // Types 0, 1, 3 and 4 become plain AdItems, type 2 becomes a NativeAdItem with the
            // app's colors, and any other type is skipped.
            if (type == 3 || type == 1 || type == 0 || type == 4) {
                l.add(new AdItem(menuCodes[i], menuCodes[i + 1]));
            } else if (type == 2) {
                AdStyle style = new AdStyle();
                style.bodyColor = style.titleColor = ResHelper.getColor(R.color.native_ad_txt_color);
                style.buttonBackground = ResHelper.getDrawable(R.drawable.chessint_ad_button_bg02);
                style.buttonTextColor = ResHelper.getColor(R.color.setting_dlg_btn_txt_color);
                // The last argument is true only for position 20000, the bottom entry.
                l.add(new NativeAdItem(menuCodes[i], menuCodes[i + 1], style, menuCodes[i + 1] == 20000));
            }
        }
        return l;
    }

    public static String nameOf(int code) {
        // Codes 20000 to 20999 are rebased to start at 0; a result outside menuNames gives null,
        // e.g. 20011 becomes 11, which is past the eleven names, so null.
        if (code >= 20000 && code < 21000)
            code -= 20000;
        if (code < 0 || code >= menuNames.length) return null;
        return menuNames[code];
    }

    @Override
    public int getDefaultsRes() {
        return R.xml.chessint_remote_config_defaults;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public int getVersion() {
        return 8;
    }

}
