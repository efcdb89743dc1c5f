/*
 * Plain holder of server-side read statistics for one article: times, counts and read length.
 */
package com.velvelor.breezeptt.model;

public class ArticleReadServerRecord {
  public long createTime;
  public String author;
  public String subject;
  public long lastReadTime;
  public int readCount;
  public int pushItemCount;
  public long readLenth;
}
