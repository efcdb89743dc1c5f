package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.ThreadFlowActivity;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;

/**
 * ThreadItem — item bound to a thread entry.
 */
public class ThreadItem extends ArticleCounter {

  public ThreadFlowActivity.ArticleEntry host;

  public ThreadItem(ThreadFlowActivity.ArticleEntry host) {
    this.host = host;
  }

  /**
   * Fixed constant 4, the view type of ThreadHeaderViewHolder.
   */
  @Override
  public int count() {
    return 4;
  }
}
