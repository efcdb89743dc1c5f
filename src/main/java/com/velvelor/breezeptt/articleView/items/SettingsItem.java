/*
 * Records whether photos should be shown automatically, computed once in the constructor from
 * AppPreferences and the Wi-Fi state; the other public flags are plain fields with no logic in
 * this class.
 */
package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.settings.AppPreferences;

/**
 * Item whose enabled flag follows the photo auto-display settings.
 */
public class SettingsItem extends ArticleCounter {

  public String text;

  public boolean pendingUpdate = false;
  public boolean dirty = false;
  public boolean enabledAtCreate;
  public boolean enabled;
  public boolean locked = false;
  public boolean sticky = false;

  public SettingsItem(String text) {
    this.text = text;

    // enabledAtCreate keeps the creation-time result while enabled may later be overwritten;
    // calling computeEnabled again re-reads the current settings.
    enabledAtCreate = computeEnabled();

    enabled = enabledAtCreate;
  }

  /** Photos are shown automatically if enabled, and on Wi-Fi only when so restricted. */
  public boolean computeEnabled() {
    boolean enabled;

    // Example: auto-display on with the Wi-Fi restriction and no Wi-Fi connection gives false.
    if (!AppPreferences.getInstance().isAutoDisplayPhoto()) {
      enabled = false;
    } else if (!AppPreferences.getInstance().isAutoDisplayPhotoWifiOnly()) {
      enabled = true;
    } else if (AnsiTextUtils.isWifiConnected()) {
      enabled = true;
    } else {
      enabled = false;
    }

    return enabled;
  }

  @Override
  public int count() {
    return 2;
  }
}
