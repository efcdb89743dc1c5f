package com.velvelor.breezeptt;

import android.content.Context;

import b.o.a_2;
import b.o.b_2;

import com.crashlytics.android.Crashlytics;
import com.facebook.imagepipeline.decoder.f_2;
import com.google.android.gms.ads.MobileAds;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.serverside.RemoteConfigManager;
import com.velvelor.breezeptt.settings.AppPreferences;

import io.realm.w;
import io.realm.z;

public class PTTApplication extends b_2 {
	private static PTTApplication instance;

	boolean loggedIn = false;
	boolean pttHostDefault = false;

	boolean inBackground = false;

	int savedHostId = -1;
	boolean notifyEnabled = false;

	boolean monitorActive = false;

	public static PTTApplication getInstance()
	{
		return instance;
	}

	private static e.v createHttpClient() {
		e.v.b_2 builder = new e.v.b_2();
		return builder.a();
	}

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
		a_2.c(this);
	}

	public boolean isInBackground() {
		return inBackground;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public boolean isPttHostDefault() {
		return pttHostDefault;
	}

	public boolean isMonitorActive() {
		return monitorActive;
	}

	public void updatePttHostDefault() {
		final String pttHost = AppPreferences.getInstance().getPttType();
		pttHostDefault = !pttHost.equals("ptt");
	}

	@Override
	public void onCreate()
	{
		instance = this;
		super.onCreate();

		androidx.appcompat.app.g.a(true);

		// Init fresco
		d.a.e.e.i.b_2 configBuilder = d.a.e.b.a.a_2.a(this, createHttpClient());
		configBuilder.a(new f_2());
		configBuilder.b(true);
		configBuilder.a(true);
		com.facebook.drawee.b.a.c_2.a(this, configBuilder.a());

		AnsiTextUtils.initScreenSize();

		// Init realm
		w.b(this);

		z.a_2 realmConfigBuilder = new z.a_2();
		realmConfigBuilder.a(3L);
		realmConfigBuilder.a(new RealmSchemaMigration());
		w.b(realmConfigBuilder.a());

		io.fabric.sdk.android.c_2.a(this, new Crashlytics());

		updatePttHostDefault();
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
