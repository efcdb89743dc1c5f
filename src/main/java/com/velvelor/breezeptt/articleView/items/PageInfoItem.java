package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.holder.ArticleCounter;

/**
 * PageInfoItem — the thread navigation bar: thread title with its unread and total article
 * counts.
 */
public class PageInfoItem extends ArticleCounter {

  private final String title;
  private final int unread;
  private final int total;

  public PageInfoItem(String title, int unread, int total) {
    this.title = title;
    this.unread = unread;
    this.total = total;
  }

  public String getTitle() {
    return title;
  }

  public int getUnread() {
    return unread;
  }

  public int getTotal() {
    return total;
  }

  /**
   * Fixed constant 17, the view type of ThreadNavBarViewHolder.
   */
  @Override
  public int count() {
    return 17;
  }
}
