package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.holder.ArticleCounter;

public class EmptyItem extends ArticleCounter {

  /**
   * Fixed constant 17, distinct from every other item class here.
   */
  @Override
  public int count() {
    return 17;
  }
}
