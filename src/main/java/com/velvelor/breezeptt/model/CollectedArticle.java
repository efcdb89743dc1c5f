package com.velvelor.breezeptt.model;

/**
 * One collected article as stored in the Firebase database under CollectedArticles/<userId>/<AID>.
 */
public class CollectedArticle {
  public String AID;
  public String board;
  public String title;
}
