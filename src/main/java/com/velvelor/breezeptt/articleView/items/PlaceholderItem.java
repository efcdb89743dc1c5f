/*
 * Stateless item whose count() always returns the fixed value 7.
 */
package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.holder.ArticleCounter;

public class PlaceholderItem extends ArticleCounter {

  @Override
  public int count() {
    return 7;
  }
}
