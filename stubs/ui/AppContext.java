// Replaces the maker's utility library: the app-wide context and the dialog/theme resources the app hands in at start.
package ui;

import android.app.Application;
import android.content.Context;

public class AppContext {
    public static Context context;
    /** The theme's shared resources; itemBackground is the background of a list or grid item. */
    public static final Theme theme = new Theme();

    private static AppContext instance;
    private final Builder values;

    public static class Theme {
        public int itemBackground;
    }

    private AppContext(Builder builder) {
        this.values = builder;
    }

    public static void setup(Application application, Builder builder) {
        context = application;
        theme.itemBackground = builder.clickBg;
        instance = new AppContext(builder);
    }

    public static AppContext getInstance() {
        return instance;
    }

    public int getDialogBg() { return values.dialogBg; }
    public int getClickBg() { return values.clickBg; }
    public int getDialogTextColor() { return values.dialogTextColor; }
    public int getButtonTextColor() { return values.buttonTextColor; }
    public int getBtnPressed() { return values.btnPressed; }
    public int getBtnNormal() { return values.btnNormal; }
    public int getBtnYellowSelector() { return values.btnYellowSelector; }
    public int getThemeContentBg() { return values.themeContentBg; }
    public int getThemeContentBgSelect() { return values.themeContentBgSelect; }
    public int getPicEditClose() { return values.picEditClose; }
    public int getToolbarDiamondIcon() { return values.toolbarDiamondIcon; }
    public int getToolbarPlayIcon() { return values.toolbarPlayIcon; }
    public boolean isEnabled() { return values.enabled; }

    public static class Builder {
        int dialogBg, clickBg, dialogTextColor, buttonTextColor, btnPressed, btnNormal, btnYellowSelector;
        int themeContentBg, themeContentBgSelect, picEditClose, toolbarDiamondIcon, toolbarPlayIcon;
        boolean enabled;

        public Builder setDialogBg(int id) { dialogBg = id; return this; }
        public Builder setClickBg(int id) { clickBg = id; return this; }
        public Builder setDialogTextColor(int id) { dialogTextColor = id; return this; }
        public Builder setButtonTextColor(int id) { buttonTextColor = id; return this; }
        public Builder setBtnPressed(int id) { btnPressed = id; return this; }
        public Builder setBtnNormal(int id) { btnNormal = id; return this; }
        public Builder setBtnYellowSelector(int id) { btnYellowSelector = id; return this; }
        public Builder setThemeContentBg(int id) { themeContentBg = id; return this; }
        public Builder setThemeContentBgSelect(int id) { themeContentBgSelect = id; return this; }
        public Builder setPicEditClose(int id) { picEditClose = id; return this; }
        public Builder setToolbarIcons(int diamond, int play) { toolbarDiamondIcon = diamond; toolbarPlayIcon = play; return this; }
        public Builder setEnabled(boolean b) { enabled = b; return this; }
    }
}
