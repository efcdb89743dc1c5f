/*
 * Holds one card option: fixed labels and values, a default, and a current value kept in
 * SharedPreferences under the card id joined to the setting key. load reads the stored string or
 * the default. updateValue stores only a different value and then raises changed, which stays set
 * until setChanged clears it. Before load runs, value is the empty string.
 */
package com.velvelor.breezeptt.home.card;

import android.content.SharedPreferences;

public final class CardSetting {

    private final String displayName;
    private final String key;
    private final String defaultValue;
    private final boolean enabled;
    private final SettingType settingType;
    /**
     * labels[i] is the text shown for values[i]; HomeCard indexes both arrays with the same
     * position.
     */
    private final String[] labels;
    private final String[] values;
    private String value;
    private boolean changed;
    private boolean hidden;

    public final String getValue() {
        return this.value;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getKey() {
        return this.key;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final String[] getValues() {
        return this.values;
    }

    public final String[] getLabels() {
        return this.labels;
    }

    public final SettingType getSettingType() {
        return this.settingType;
    }

    public final boolean isChanged() {
        return this.changed;
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    public final void setChanged(boolean changed) {
        this.changed = changed;
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    private final void persist(SharedPreferences sharedPreferences, String cardID) {
        String prefKey = this.prefKeyFor(cardID);
        // apply writes in the background without blocking the caller.
        sharedPreferences.edit().putString(prefKey, this.value).apply();
    }

    public final void load(SharedPreferences sharedPref, String cardID) {
        String prefKey = this.prefKeyFor(cardID);
        String stored = sharedPref.getString(prefKey, this.defaultValue);
        this.value = stored;
    }

    public final void updateValue(SharedPreferences sharedPreferences, String cardID, String value) {
        // Skipping equal values avoids a needless write and keeps changed false.
        if(!this.value.equals(value)) {
            this.value = value;
            this.changed = true;
            this.persist(sharedPreferences, cardID);
        }

    }

    public final String prefKeyFor(String cardID) {
        // Example: card id fav and key sort give fav_sort.
        return cardID + '_' + this.key;
    }

    public CardSetting(String displayName, String key, SettingType settingType, String defaultValue, String[] labels, String[] values, boolean enabled) {
        this.displayName = displayName;
        this.key = key;
        this.settingType = settingType;
        this.defaultValue = defaultValue;
        this.labels = labels;
        this.values = values;
        this.enabled = enabled;
        this.value = "";
    }
}
