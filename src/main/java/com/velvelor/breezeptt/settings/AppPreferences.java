/*
 * Gives typed access to the app's default SharedPreferences through one lazily created instance.
 * Each getter reads the store on every call with its own default, so nothing is cached and the
 * next call sees any change. getSettingsCode packs several settings into one string, and
 * getAdOption logs an analytics event on every call. setPttType also tells the application to
 * refresh its host.
 */
package com.velvelor.breezeptt.settings;

import androidx.preference.PreferenceManager;

import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.analytics.FirebaseEvents;

public class AppPreferences {
    private static AppPreferences instance;

    private AppPreferences() {
    }

    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    /**
     * Maps two flags to a mode. Auto display with wifi-only off gives auto, auto display with
     * wifi-only on gives wifi_only, and auto display off gives manual whatever the wifi-only flag
     * holds.
     */
    public String getPhotoDisplayMode() {
        boolean autoDisplayPhoto = isAutoDisplayPhoto();
        boolean autoDisplayPhotoWifiOnly = isAutoDisplayPhotoWifiOnly();

        String autoDisplayMode;
        if (autoDisplayPhoto && !autoDisplayPhotoWifiOnly) {
            autoDisplayMode = "auto";
        } else if (autoDisplayPhoto && autoDisplayPhotoWifiOnly) {
            autoDisplayMode = "wifi_only";
        } else if (!autoDisplayPhoto) {
            autoDisplayMode = "manual";
        } else {
            autoDisplayMode = "not_defined";
        }

        return autoDisplayMode;
    }

    /**
     * Builds a letter-tagged code. A to D carry digits, with C being 2 for auto, 1 for wifi_only,
     * 0 for manual and 3 otherwise; E and F append the boolean as text. With all defaults (auto
     * login on, SSH on, auto display on with wifi-only off, no reverse list, no top banner, no
     * reverse gesture) the result is A1B1C2D0EfalseFfalse.
     */
    public String getSettingsCode() {
        String mode = getPhotoDisplayMode();
        int modeIndex = 3;
        if (mode.equals("auto")) {
            modeIndex = 2;
        } else if (mode.equals("wifi_only")) {
            modeIndex = 1;
        } else if (mode.equals("manual")) {
            modeIndex = 0;
        }
        return "A" + (isAutoLogin() ? 1 : 0) +
                "B" + (isUseSsh() ? 1 : 0) +
                "C" + modeIndex +
                "D" + (isReverseArticleList() ? 1 : 0) +
                "E" + isBannerAdShowInTop() +
                "F" + isReverseGesture();
    }

    public boolean isAutoLogin() {
        return PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getBoolean("settings_autoLogin", true);
    }

    public boolean isAutoRotateScreen() {
        return PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getBoolean("settings_autoRotateScreen", true);
    }

    public boolean isReverseGesture() {
        return PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getBoolean("settings_reverseGesture", false);
    }

    public boolean isShowBoardAnnouncement() {
        return PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getBoolean("settings_showBoardAnnoucement", true);
    }

    public boolean isAutoDisplayPhoto() {
        return PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getBoolean("settings_autoDisplayPhoto", true);
    }

    public boolean isAutoDisplayPhotoWifiOnly() {
        return PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getBoolean("settings_autoDisplayPhotoWifiOnly", false);
    }

    public boolean isReverseArticleList() {
        return PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getBoolean("settings_ReverseArticleList", false);
    }

    public boolean isUseSsh() {
        return PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getBoolean("settings_useSSH", true);
    }

    public void setConfirmDeleteConnection(String mode) {
        // apply() writes to disk asynchronously but updates the in-memory value at once, so the
        // getter sees the new mode immediately.
        PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).edit().putString("settings_confirmDeleteConnection", mode).apply();
    }

    public String getConfirmDeleteConnection() {
        // A stored value equal to this literal label is read back as ask, so callers get the same
        // code whether the label or the code was saved.
        String deleteMode = PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getString("settings_confirmDeleteConnection", "ask");
        if (deleteMode.equals("總是詢問")) {
            deleteMode = "ask";
        }
        return deleteMode;
    }

    public void setContentTextSize(float size) {
        PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).edit().putFloat("settings_contentTextSize", size).apply();
    }

    public float getContentTextSize() {
        // 17 is the default size and also the value that resetContentTextSize writes back.
        float contentTextSize = PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getFloat("settings_contentTextSize", 17);
        return contentTextSize;
    }

    public void resetContentTextSize() {
        setContentTextSize(17);
    }

    public boolean isPttopiaSignatureEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getBoolean("settings_addPTTopiaSignature", true);
    }

    public void setPttopiaSignature(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).edit().putBoolean("settings_addPTTopiaSignature", enabled).apply();
    }

    public String getAutoFollowOnPostArticle() {
        return PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getString("settings_autoFollowOnPostArticle", "ask");
    }

    public boolean isAutoFollowOnPushCommentArticle() {
        return PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getBoolean("settings_autoFollowOnPushCommentArticle", false);
    }

    public boolean isShowBbsIconInAppMenu() {
        return PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getBoolean("settings_showBBSIconInAppMenu", false);
    }

    /**
     * Whatever the parameter name, any strategy string is stored here; the getter returns Secure
     * until one has been saved.
     */
    public void setConnectionStrategy(String telnet) {
        PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).edit().putString("settings_connectionStrategy", telnet).apply();
    }

    public String getConnectionStrategy() {
        String strategy = PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getString("settings_connectionStrategy", "Secure");
        return strategy;
    }

    public String getAdOption() {
        String value = PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getString("settings_AdOption", "alwaysEnabled");
        // This is the storage-package AppPreferences, a different class with the same simple name.
        // Its flag is set by GeneralSettingsFragment when the ad option item is clicked.
        if (com.velvelor.breezeptt.storage.AppPreferences.getInstance().isAdOptionsOpened()) {
            // The stored value is logged only after that flag is set; before that, not_open_dialog
            // is logged, but the stored value is still returned.
            FirebaseEvents.logAdType(value);
        } else {
            FirebaseEvents.logAdType("not_open_dialog");
        }
        return value;
    }

    public boolean isBannerAdShowInTop() {
        return PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getBoolean("settings_BannerAdShowInTop", false);
    }

    /**
     * apply() makes the new value visible to readers at once, before updatePtt2Host runs.
     */
    public void setPttType(String type) {
        PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).edit().putString("settings_PTT_type", type).apply();
        PTTApplication.getInstance().updatePtt2Host();
    }

    public String getPttType() {
        // Returns ptt until setPttType stores another type.
        String pttType = PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).getString("settings_PTT_type", "ptt");
        return pttType;
    }
}
