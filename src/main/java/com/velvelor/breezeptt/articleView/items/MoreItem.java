package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.pmore.PmorePlayer;

/**
 * MoreItem — article item that carries a {@link PmorePlayer}.
 */
public class MoreItem extends ArticleCounter {

  /**
   * Fixed per-class constant; count() returns 9, the view type of PmoreAnimationViewHolder.
   */
  public PmorePlayer menu;

  public MoreItem(PmorePlayer menu) {
    this.menu = menu;
  }

  @Override
  public int count() {
    return 9;
  }
}
