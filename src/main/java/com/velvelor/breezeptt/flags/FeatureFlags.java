/*
 * Holds one process-wide on/off switch that starts enabled. setEnabled changes it for every
 * caller, and reset turns it back on.
 */
package com.velvelor.breezeptt.flags;

public class FeatureFlags {
    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void reset() {
        enabled = true;
    }

    public static void setEnabled(boolean enabled) {
        FeatureFlags.enabled = enabled;
    }
}
