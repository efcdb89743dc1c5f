package com.velvelor.breezeptt;

import android.content.Context;

import java.io.File;

/**
 * The app as Robolectric starts it for tests (Robolectric picks "Test" + the manifest's application
 * class by name). A device gives every app a native library folder (ApplicationInfo.nativeLibraryDir);
 * Robolectric leaves it null, and Fresco's SoLoader.init reads it. This only supplies that folder,
 * empty, before PTTApplication.onCreate runs unchanged.
 */
public class TestPTTApplication extends PTTApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        if (getApplicationInfo().nativeLibraryDir == null) {
            File dir = new File(System.getProperty("java.io.tmpdir"), "breezeptt-native-libs");
            dir.mkdirs();
            getApplicationInfo().nativeLibraryDir = dir.getAbsolutePath();
        }
    }
}
