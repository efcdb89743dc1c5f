package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.holder.ArticleCounter;

/**
 * AuthorDateItem — the header row of a single article: author, time, title and whether the
 * terminal-mode button is shown.
 */
public class AuthorDateItem extends ArticleCounter {

  public String author;
  public String date;
  public String title;
  public boolean nativeMode;

  public AuthorDateItem(String author, String date, String title, boolean nativeMode) {
    this.author = author;
    this.date = date;
    this.title = title;
    this.nativeMode = nativeMode;
  }

  /**
   * Fixed constant 0, the view type of AuthorDateViewHolder.
   */
  @Override
  public int count() {
    return 0;
  }
}
