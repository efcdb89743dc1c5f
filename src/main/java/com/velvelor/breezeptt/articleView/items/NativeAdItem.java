/*
 * Holds a Facebook native ad and a loaded flag that starts false; count() returns the fixed value
 * 10.
 */
package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.holder.ArticleCounter;

/**
 * Native ad slot.
 */
public class NativeAdItem extends ArticleCounter {

  boolean loaded = false;

  public com.facebook.ads.NativeAd nativeAd;

  public boolean isLoaded() {
    return loaded;
  }

  @Override
  public int count() {
    return 10;
  }
}
