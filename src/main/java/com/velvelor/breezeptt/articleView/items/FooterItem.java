package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.holder.ArticleCounter;

public class FooterItem extends ArticleCounter {

  /**
   * Fixed constant 16, distinct from every other item class here.
   */
  @Override
  public int count() {
    return 16;
  }
}
