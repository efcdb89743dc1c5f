/*
 * Checks that starting the Robolectric application leaves the app as on a device. The runner's
 * application is the PTTApplication singleton, Fresco is initialized and the ANSI screen size is
 * set. Realm's default configuration carries schema version 3 with RealmSchemaMigration.
 */
package com.velvelor.breezeptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

/** PTTApplication.onCreate runs whole, as on a device (TestPTTApplication only adds the native library folder). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAsOnADevice() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PTTApplication);
        // assertSame compares identity, so a second, separately created PTTApplication would fail
        // here even if it were otherwise equal.
        assertSame(RuntimeEnvironment.getApplication(), PTTApplication.getInstance());
        assertTrue(Fresco.hasBeenInitialized());
        assertTrue(AnsiTextUtils.screenWidth > 0 && AnsiTextUtils.screenHeight > 0);
        assertEquals(3L, Realm.getDefaultConfiguration().getSchemaVersion());
        assertTrue(Realm.getDefaultConfiguration().getMigration() instanceof RealmSchemaMigration);
    }
}
