package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.holder.ArticleCounter;

public class SeparatorItem extends ArticleCounter {

  /**
   * Fixed constant 5, the view type of SeparatorViewHolder (shared with EmptyItem).
   */
  @Override
  public int count() {
    return 5;
  }
}
