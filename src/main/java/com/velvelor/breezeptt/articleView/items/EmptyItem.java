package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.holder.ArticleCounter;

public class EmptyItem extends ArticleCounter {

  /**
   * Fixed constant 5: the spacer between thread entries draws as a SeparatorViewHolder.
   */
  @Override
  public int count() {
    return 5;
  }
}
