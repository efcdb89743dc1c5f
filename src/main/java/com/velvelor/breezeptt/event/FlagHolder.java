/*
 * Wraps a single boolean fixed at construction and read back through getEnabled.
 */
package com.velvelor.breezeptt.event;

public class FlagHolder {
    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }

    boolean enabled;

    public boolean getEnabled() {
        return enabled;
    }
}
