/*
 * Wraps Firebase Remote Config behind one lazily created instance, with defaults loaded from the
 * remote_config_default XML resource. The getters read the active values, so they return those
 * defaults until fetchRemoteConfig succeeds and activates a fetched set. A fetch therefore affects
 * only reads made after it completes.
 */
package com.velvelor.breezeptt.serverside;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ansi.Logger;

public class RemoteConfigManager {
    static RemoteConfigManager instance;
    /**
     * This field is static, so the constructor sets it and every instance method shares it.
     */
    static FirebaseRemoteConfig remoteConfig;

    private RemoteConfigManager() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_default);
    }

    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    public boolean isArticleServerRecordEnabled() {
        return remoteConfig.getBoolean("enableArticleServerRecord");
    }

    public void fetchRemoteConfig() {
        remoteConfig.fetch()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // remoteConfig.activateFetched() is called only after a successful fetch. A failure only
                        // writes a log line.
                        if (task.isSuccessful()) {
                            Logger.logVerbose("RCONFIG", "remote config Fetch Succeeded");
                            remoteConfig.activateFetched();
                        } else {
                            Logger.logVerbose("RCONFIG", "remote config Fetch failed");
                        }
                    }
                });
    }

    public boolean isAnnouncementEnabled() {
        return remoteConfig.getBoolean("showAnnoucement");
    }

    public int getThreadNativeAdPos() {
        // The cast narrows the long value; a value outside the int range wraps around.
        return (int) remoteConfig.getLong("threadNativeAdPos");
    }
}
