/*
 * Plain holder for one parsed article: author, date text, title, numeric ID and styled body.
 */
package com.velvelor.breezeptt.model;

import android.text.SpannableStringBuilder;

public class ArticleContentItem {

  public String author;
  public String dateTime;
  public String title;
  public int ID;
  public SpannableStringBuilder contentSpannable;


}
