/*
 * Holds a ThreadFlowActivity.ArticleEntry as its host; setEnabled takes a flag but does nothing
 * with it, and count() returns the fixed value 6.
 */
package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.ThreadFlowActivity;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;

/**
 * ThreadActionItem — item bound to a thread entry.
 */
public class ThreadActionItem extends ArticleCounter {

  public ThreadFlowActivity.ArticleEntry host;

  public ThreadActionItem(ThreadFlowActivity.ArticleEntry host) {
    this.host = host;
  }

  public void setEnabled(boolean bool) {
  }

  @Override
  public int count() {
    return 6;
  }
}
