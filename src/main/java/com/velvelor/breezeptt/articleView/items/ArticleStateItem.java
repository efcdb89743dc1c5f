/*
 * Holds three per-article display flags behind plain getters and setters; count() returns the
 * fixed value 11.
 */
package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.model.ArticleIdentifier;

/**
 * 文章狀態項目，追蹤展開/收合、隱藏/顯示和標記狀態。
 */
public class ArticleStateItem extends ArticleCounter {

  boolean expanded = false;
  boolean hidden = false;
  boolean marked = false;

  /**
   * Only expanded and hidden take the given defaults; marked starts false and changes only through
   * setMarked, and hidden has no setter in this class.
   */
  public ArticleStateItem(ArticleIdentifier articleID, boolean defaultExpand, boolean defaultHide) {

    this.expanded = defaultExpand;
    this.hidden = defaultHide;
  }

  public void setExpanded(boolean expanded) {

    this.expanded = expanded;
  }

  public boolean isHidden() {

    return hidden;
  }

  public boolean isExpanded() {

    return expanded;
  }

  public boolean isMarked() {

    return marked;
  }

  public void setMarked(boolean marked) {

    this.marked = marked;
  }

  @Override
  public int count() {

    return 11;
  }
}
