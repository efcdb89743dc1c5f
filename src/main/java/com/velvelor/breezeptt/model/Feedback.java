/*
 * Plain holder for one feedback entry: date, comment, name, rating and version text.
 */
package com.velvelor.breezeptt.model;

public class Feedback {

  public String date;
  public String comment;
  public String name;
  public int rate;
  public String version;

}
