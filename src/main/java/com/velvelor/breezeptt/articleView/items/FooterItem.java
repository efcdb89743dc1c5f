package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.holder.ArticleCounter;

public class FooterItem extends ArticleCounter {

  /**
   * Fixed constant 19: the trailing row draws as a ThreadEndPaddingViewHolder.
   */
  @Override
  public int count() {
    return 19;
  }
}
