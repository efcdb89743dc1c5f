package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.holder.ArticleCounter;

/**
 * Item that carries a two-method callback.
 */
public class ListenerItem extends ArticleCounter {

  /**
   * Public field with no initializer; it stays null until assigned.
   */
  public Callback2 listener;

  @Override
  public int count() {
    return 12;
  }

  /** Two-method callback. */
  public interface Callback2 {
    void onSelect();

    void onCancel();
  }
}
