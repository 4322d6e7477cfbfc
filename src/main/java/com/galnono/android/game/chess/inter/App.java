/*
 * Application subclass that, on creation, stores the app context and current locale in static
 * fields and sets up the shared UI builder. It then loads game preferences, applies the saved
 * theme prefix and starts the ad SDK. Every resource lookup goes through ResourcesWrapper. The
 * stored locale is refreshed on configuration changes.
 */
package com.galnono.android.game.chess.inter;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.chess.AppPaths;
import app.chess.R;
import app.chess.GamePrefs;

import ui.AppContext;

import theme.ListenerRegistry;
import theme.ResourcesWrapper;

import base.BaseApplication;

import ads.AdSdk;

import java.util.Locale;

public class App extends BaseApplication {
    public static Context context;
    public static Locale locale;

    /**
     * Static, so it reads the Application passed in rather than this instance. Order matters:
     * GamePrefs.init must run before GamePrefs.getInstance() is read for the theme prefix.
     */
    public static void initialize(Application application) {
        context = application;
        AppPaths.enabled = false;
        locale = application.getResources().getConfiguration().locale;
        AppContext.Builder builder = new AppContext.Builder();
        builder.setDialogBg(R.drawable.chessint_dialog_bg).
            setClickBg(R.drawable.chessint_click_bg).setDialogTextColor(R.color.setting_dlg_btn_txt_color)
                .setButtonTextColor(R.color.button_name_color).setBtnPressed(R.drawable.chessint_btn_click_blue_selector)
                .setBtnNormal(R.drawable.chessint_btn_click_blue_selector).setBtnYellowSelector(R.drawable.chessint_btn_click_yellow_selector)
                .setThemeContentBg(R.drawable.chessint_theme_content_bg).setThemeContentBgSelect(R.drawable.chessint_theme_content_bg_select)
                .setPicEditClose(R.drawable.chessint_pic_edit_close).setToolbarIcons(R.drawable.lib_toolbar_diamond, R.drawable.lib_toolbar_play).setEnabled(true);
        AppContext.setup(application, builder);
        GamePrefs.init(application);
        ListenerRegistry.getInstance().setThemePrefix(GamePrefs.getInstance().getTheme());
        AdSdk.start(application);
    }

    @Override
    public Resources getResources() {
        // Resources fetched through the application are wrapped on every call, not cached here.
        return ResourcesWrapper.wrap(super.getResources());
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // If either locale is null, the stored locale is left as it is.
        if (locale == null || configuration.locale == null) {
            return;
        }
        // Here && binds tighter than ||, so the test reads: the language differs, or the stored
        // language is zh and the country differs. For example, en_US to fr_FR updates the locale,
        // and zh_CN to zh_TW updates it. But en_US to en_GB keeps the old locale.
        if (!locale.getLanguage().equalsIgnoreCase(configuration.locale.getLanguage()) ||
        locale.getLanguage().equalsIgnoreCase("zh") &&
        !locale.getCountry().equalsIgnoreCase(configuration.locale.getCountry())) {
            locale = configuration.locale;
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Runs after super.onCreate, so the base application is set up before static state is
        // filled in.
        initialize(this);
    }
}
