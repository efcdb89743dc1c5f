/*
 * Process-wide application object that exposes itself through a static accessor and holds session
 * flags (login, host type, background state, notification switch, saved host) that other code
 * reads and sets. On creation it stores the instance first. It then configures image loading over
 * OkHttp and screen sizing for ANSI text. After that it sets up the default Realm database at
 * schema version 3 with a migration, then crash reporting, the host type from preferences, a
 * remote-config fetch and the ads SDK. Multidex is installed when the base context attaches, which
 * happens before onCreate.
 */
package com.velvelor.breezeptt;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig;
import com.google.android.gms.ads.MobileAds;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.serverside.RemoteConfigManager;
import com.velvelor.breezeptt.settings.AppPreferences;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import okhttp3.OkHttpClient;

public class PTTApplication extends MultiDexApplication {
	/**
	 * Set in onCreate; null before that runs.
	 */
	private static PTTApplication instance;

	boolean loggedIn = false;
	boolean ptt2Host = false;

	boolean inBackground = false;

	int savedHostId = -1;
	boolean notifyEnabled = false;

	boolean monitorActive = false;

	public static PTTApplication getInstance()
	{
		return instance;
	}

	private static OkHttpClient createHttpClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		return builder.build();
	}

	/**
	 * monitorActive is true only while in background and when the given host equals the one from
	 * setSavedHostId; with saved id 2, setActiveHost(2, true) gives true and setActiveHost(2,
	 * false) gives false.
	 */
	public void setActiveHost(int hostId, boolean inBackground) {
		this.inBackground = inBackground;

		if (inBackground)
			monitorActive = (hostId == savedHostId);
		else
			monitorActive = false;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	public boolean isInBackground() {
		return inBackground;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public boolean isPtt2Host() {
		return ptt2Host;
	}

	public boolean isMonitorActive() {
		return monitorActive;
	}

	public void updatePtt2Host() {
		final String pttHost = AppPreferences.getInstance().getPttType();
		// Any type other than exactly "ptt" counts as the second host; a null type throws here.
		ptt2Host = !pttHost.equals("ptt");
	}

	@Override
	public void onCreate()
	{
		// Assigned first so getInstance is non-null for everything initialized below.
		instance = this;
		super.onCreate();

		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		// Init fresco
		ImagePipelineConfig.Builder configBuilder = OkHttpImagePipelineConfigFactory.newBuilder(this, createHttpClient());
		configBuilder.setProgressiveJpegConfig(new SimpleProgressiveJpegConfig());
		configBuilder.setDownsampleEnabled(true);
		configBuilder.setResizeAndRotateEnabledForNetwork(true);
		Fresco.initialize(this, configBuilder.build());

		AnsiTextUtils.initScreenSize();

		// Init realm
		Realm.init(this);

		RealmConfiguration.Builder realmConfigBuilder = new RealmConfiguration.Builder();
		// Data stored under an older schema version goes through RealmSchemaMigration when Realm
		// opens it.
		realmConfigBuilder.schemaVersion(3L);
		realmConfigBuilder.migration(new RealmSchemaMigration());
		Realm.setDefaultConfiguration(realmConfigBuilder.build());

		Fabric.with(this, new Crashlytics());

		updatePtt2Host();
		RemoteConfigManager.getInstance().fetchRemoteConfig();
		MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
	}

	public void setLoggedIn(boolean value)
	{
		loggedIn = value;
	}

	public boolean isNotifyEnabled() {
		return notifyEnabled;
	}

	public void setNotifyEnabled(boolean notifyEnabled) {
		this.notifyEnabled = notifyEnabled;
	}

	public void setSavedHostId(int savedHostId) {
		this.savedHostId = savedHostId;
	}
}
