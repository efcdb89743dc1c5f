/*
 * Decides from the stored ad option and the Wi-Fi state whether syncing may run; a second check
 * always allows.
 */
package com.velvelor.breezeptt;

import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.settings.AppPreferences;

public class NetworkPolicy {

    public static boolean isSyncAllowed() {
        String adRestPolicy    = AppPreferences.getInstance().getAdOption();
        boolean onlyWifiSyncAllowed =
                adRestPolicy.equalsIgnoreCase("onlyWifi") && AnsiTextUtils.isWifiConnected();
        // Matching ignores case. "alwaysEnabled" allows sync at any time, "onlyWifi" allows it
        // only while Wi-Fi is connected, and any other value blocks it.
        boolean allowSync = adRestPolicy.equalsIgnoreCase("alwaysEnabled") || onlyWifiSyncAllowed;
        return allowSync;
    }

    public static boolean isAllowed() {
        // Returns true unconditionally.
        return true;
    }

}
