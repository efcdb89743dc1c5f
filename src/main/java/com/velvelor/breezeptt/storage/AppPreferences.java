/*
 * Keeps app settings in two stores. A plain SharedPreferences file holds flags, timestamps and
 * display choices. A SecurePreferences file holds the username and password. Credential keys and
 * the favorite-changed flag pass through scopedKey, so each PTT type has its own values, while the
 * other keys are shared. The single instance is created lazily by getInstance, and its constructor
 * moves any login left in LoginPreferences into the secure store. The LoginPreferences login is
 * then cleared, so the move happens once.
 */
package com.velvelor.breezeptt.storage;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.velvelor.breezeptt.LoginPreferences;
import com.securepreferences.SecurePreferences;
import com.velvelor.breezeptt.PTTApplication;

public class AppPreferences {
    private static AppPreferences singleton = null;

    private SharedPreferences prefs;
    private SecurePreferences securePrefs;

    /**
     * The type "ptt" keeps the key unchanged; any other type appends "_" and the type, so type "x"
     * reads "password_x". The type is read from the settings AppPreferences on every call, so
     * switching type changes which stored values are seen.
     */
    private static String scopedKey(String key) {
        if (com.velvelor.breezeptt.settings.AppPreferences.getInstance().getPttType().equals("ptt")) {
            return key;
        } else {
            return key + "_" + com.velvelor.breezeptt.settings.AppPreferences.getInstance().getPttType();
        }
    }

    private AppPreferences() {
        prefs = PTTApplication.getInstance().getSharedPreferences("persistent", android.content.Context.MODE_PRIVATE);
        // On P and newer, the constructor with an explicit salt and an iteration count of 10000 is
        // used; older releases use the shorter constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            securePrefs = new SecurePreferences(PTTApplication.getInstance(), "<SECURE_PREFS_PASSWORD>", "<SECURE_PREFS_SALT>", "persistent_secure", 10000);
        } else {
            securePrefs = new SecurePreferences(PTTApplication.getInstance(), "<SECURE_PREFS_PASSWORD>", "persistent_secure");
        }
        // Try to migrate old login info
        String username = LoginPreferences.getInstance().getUserName();
        String password = LoginPreferences.getInstance().getPassword();
        // Migration runs only when a legacy username exists; the password is copied even if it is
        // empty.
        if (!TextUtils.isEmpty(username)) {
            saveCredentials(username, password);

            // Removes any plain copies under these keys from the "persistent" file.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("username");
            editor.remove("password");
            editor.apply();

            // The copied save-login choice comes before clearLogin, which would otherwise wipe the
            // value being read.
            setShouldSavePassword(LoginPreferences.getInstance().isSaveLoginInfo());

            LoginPreferences.getInstance().clearLogin();
            setBetaUser(true);
        }
    }

    /**
     * Lazily creates the instance on first use; later calls return that same object.
     */
    public static AppPreferences getInstance() {
        if (singleton == null)
            singleton = new AppPreferences();
        return singleton;
    }

    /**
     * Both keys are written through one editor, and apply() stores them to disk asynchronously.
     */
    public void saveCredentials(String username, String password) {
        SecurePreferences.Editor editor = securePrefs.edit();
        editor.putString(scopedKey("username"), username);
        editor.putString(scopedKey("password"), password);
        editor.apply();
    }

    public long getLastUsageTimestamp() {
        // Returns 0 when no usage has been recorded.
        return prefs.getLong("lastUsageTimestamp", 0L);
    }

    public String getPassword() {
        // Returns an empty string, not null, when no password is stored for the current type.
        return securePrefs.getString(scopedKey("password"), "");
    }

    public String getUsername() {
        return securePrefs.getString(scopedKey("username"), "");
    }

    public void setUsePTTopiaCategory(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("usePTTopiaCategory", enabled);
        editor.apply();
    }

    public void setUseSubjectMode(boolean useSubjectMode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("useSubjectMode", useSubjectMode);
        editor.apply();
    }

    public boolean isDeleteConnectionHintShown() {
        return prefs.getBoolean("hasShowHintForDeleteConnection", false);
    }

    public boolean isPostSignatureOptionShown() {
        return prefs.getBoolean("hasShowPostPTTopiaSignatureOption", false);
    }

    public boolean isBeautyGalleryHintShown() {
        return prefs.getBoolean("hasShownHintForBeautyGallery", false);
    }

    public boolean isBeautyGalleryAgreed() {
        return prefs.getBoolean("isAgreedEnteringBeautyGallery", false);
    }

    /**
     * True only when securePrefs.getEncryptedString returns a non-empty password for the scoped key while getString
     * returns an empty one.
     */
    public boolean isPasswordRecoveryNeeded() {
        if (TextUtils.isEmpty(securePrefs.getEncryptedString(scopedKey("password"), ""))) {
            return false;
        } else if (!TextUtils.isEmpty(securePrefs.getString(scopedKey("password"), ""))) {
            return false;
        }
        return true;
    }

    public boolean isFavoriteChanged() {
        // Defaults to true, so a type with no stored value counts as changed.
        return prefs.getBoolean(scopedKey("isFavoriteChanged"), true);
    }

    public boolean isUsePTTopiaCategory() {
        return prefs.getBoolean("usePTTopiaCategory", true);
    }
    
    public boolean isUseSubjectMode() {
        return prefs.getBoolean("useSubjectMode", false);
    }

    public void markAdOptionsOpened() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hasOpenedAdOptions", true);
        editor.apply();
    }

    public void markAccountClearErrorShown() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hasShowAccountClearError", true);
        editor.apply();
    }

    public void markDeleteConnectionHintShown() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hasShowHintForDeleteConnection", true);
        editor.apply();
    }

    public void markPostSignatureOptionShown() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hasShowPostPTTopiaSignatureOption", true);
        editor.apply();
    }

    /**
     * Stores wall-clock milliseconds from System.currentTimeMillis.
     */
    public void updateLastUsageTimestamp() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastUsageTimestamp", System.currentTimeMillis());
        editor.apply();
    }

    public boolean shouldSavePassword() {
        return prefs.getBoolean("shouldSavePassword", true);
    }

    public void setHomeCardsOrder(String str) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("homeCardsOrderStringV2", str);
        editor.apply();
    }

    public void setPreviousForwardEmail(String address) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("previousForwardEmail", address);
        editor.apply();
    }

    public void setShouldSavePassword(boolean shouldSavePassword) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shouldSavePassword", shouldSavePassword);
        editor.apply();
    }

    public void setBetaUser(boolean isBetaUser) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isBetaUser", isBetaUser);
        editor.apply();
    }

    public boolean isAdOptionsOpened() {
        return prefs.getBoolean("hasOpenedAdOptions", false);
    }

    public boolean isAccountClearErrorShown() {
        return prefs.getBoolean("hasShowAccountClearError", false);
    }

    public void setFavoriteChanged(boolean changed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(scopedKey("isFavoriteChanged"), changed);
        editor.apply();
    }

    public void setBeautyGalleryHintShown(boolean isBeautyGalleryHintShown) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hasShownHintForBeautyGallery", isBeautyGalleryHintShown);
        editor.apply();
    }

    public void setBeautyGalleryAgreed(boolean isAgreed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAgreedEnteringBeautyGallery", isAgreed);
        editor.apply();
    }

    public String getPreviousForwardEmail() {
        // Returns null, unlike the credential getters, which return "".
        return prefs.getString("previousForwardEmail", null);
    }

    public String getHomeCardsOrder() {
        return prefs.getString("homeCardsOrderStringV2", null);
    }

    public Boolean isHomeCardVisible(String card) {
        // Each card has its own key, "homeCardsVisible_" plus the card name, and is visible by
        // default; the result is boxed to Boolean.
        return prefs.getBoolean("homeCardsVisible_" + card, true);
    }

    public void setHomeCardVisible(String card, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("homeCardsVisible_" + card, value);
        editor.apply();
    }
}
