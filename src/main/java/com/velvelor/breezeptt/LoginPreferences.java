/*
 * Keeps the saved-login choice, the user name and the password in the app's private settings
 * preferences, through one lazily created shared instance.
 */
package com.velvelor.breezeptt;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginPreferences {
    private static LoginPreferences instance;
    /**
     * Read once, from the application instance, when the singleton is first built.
     */
    SharedPreferences preferences = PTTApplication.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);;

    private LoginPreferences() {

    }

    public static LoginPreferences getInstance() {
        if (instance == null)
            instance = new LoginPreferences();

        return instance;
    }

    /**
     * Writes all three keys through one editor; apply updates memory at once and writes to disk in
     * the background.
     */
    public void saveLogin(boolean saveLoginInfo, String userName, String password) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("saveLoginInfo", saveLoginInfo);
        editor.putString("userName", userName);
        editor.putString("password", password);
        editor.apply();
    }

    public String getPassword() {
        return preferences.getString("password", "");
    }

    public String getUserName() {
        return preferences.getString("userName", "");
    }

    public boolean isSaveLoginInfo() {
        return preferences.getBoolean("saveLoginInfo", false);
    }

    /**
     * Removing the keys, rather than blanking them, makes the getters fall back to empty strings
     * and false.
     */
    public void clearLogin() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("saveLoginInfo");
        editor.remove("userName");
        editor.remove("password");
        editor.apply();
    }
}
