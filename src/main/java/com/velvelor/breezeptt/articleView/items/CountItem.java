/*
 * Stores a mutable integer that starts at 0 with the no-argument constructor; getCount returns it,
 * while count() ignores it and always returns 18.
 */
package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.holder.ArticleCounter;

/**
 * CountItem — item holding a single count value.
 */
public final class CountItem extends ArticleCounter {

  private int count;

  public CountItem(int count) {
    this.count = count;
  }

  public CountItem() {
    this(0);
  }

  public final void setCount(int count) {
    this.count = count;
  }

  public final int getCount() {
    return this.count;
  }

  @Override
  public int count() {
    return 18;
  }
}
