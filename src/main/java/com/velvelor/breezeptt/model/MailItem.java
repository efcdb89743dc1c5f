package com.velvelor.breezeptt.model;

/**
 * Mail list entry. equals needs a non-null MailItem argument, or the cast or field access throws.
 */
public class MailItem {

  public int id;
  public String date;
  public String author;
  public String subject;
  public boolean isReply;
  public boolean isUnRead;
  public boolean hasReplied;

  /**
   * Two mails are identical when their ids are the same.
   * @param another the mail to compare with
   * @return true if both mails have the same id
   */
  @Override
  public boolean equals(Object another) {
    // Identical id means same mail.
    return ((MailItem)another).id == this.id;
  }
}
