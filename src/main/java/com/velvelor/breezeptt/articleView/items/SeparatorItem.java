package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.holder.ArticleCounter;

public class SeparatorItem extends ArticleCounter {

  /**
   * Fixed constant 13, distinct from every other item class here.
   */
  @Override
  public int count() {
    return 13;
  }
}
