/*
 * Wraps a banner AdView exposed through getAdView; count() returns the fixed value 15 whatever the
 * item's state.
 */
package com.velvelor.breezeptt.articleView.items;

import com.google.android.gms.ads.AdView;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;

/**
 * Banner ad item.
 */
public class AdItem extends ArticleCounter {

  AdView adView;

  public AdView getAdView() {
    return adView;
  }

  public void setVisible(boolean visible) {
  }

  @Override
  public int count() {
    return 15;
  }
}
