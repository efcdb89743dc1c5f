/*
 * List row for an article with one image URL, push status, and reply and unread flags.
 */
package com.velvelor.breezeptt.model;

public class ArticleWithImage {

  public int ID;
  public String title;
  public String author;
  public String date;
  public String pushStatus;
  public String imageURL;
  public boolean isReplied;
  public boolean unreadFlag;
}
