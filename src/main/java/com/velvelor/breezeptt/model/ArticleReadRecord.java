/*
 * Realm-persisted record of one article read, holding host, user, board, AID, author, subject,
 * date text, read time as a long, and an action string. The public getters and setters go through
 * the realmGet$/realmSet$ accessors rather than the fields, so a Realm proxy that overrides those
 * accessors serves the stored values. Thread records reuse AID as a text code, from which the read
 * and total counts are parsed on demand.
 */
package com.velvelor.breezeptt.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_velvelor_breezeptt_model_ArticleReadRecordRealmProxyInterface;

public class ArticleReadRecord extends RealmObject implements com_velvelor_breezeptt_model_ArticleReadRecordRealmProxyInterface {

  private String pttHost;
  private String userid;
  private long readTime;
  private String DateTime;
  private String author;
  private String boardName;
  private String subject;
  private String AID;
  private String action;

  /**
   * Only a proxy instance attaches its Realm context here; a plain unmanaged instance skips this
   * and uses its own fields.
   */
  public ArticleReadRecord() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  public String getAID() {
    return realmGet$AID();
  }

  public String getAction() {
    return realmGet$action();
  }

  public String getAuthor() {
    return realmGet$author();
  }

  public String getBoardName() {
    return realmGet$boardName();
  }

  public String getDateTime() {
    return realmGet$DateTime();
  }

  public String getPttHost() {
    return realmGet$pttHost();
  }

  /**
   * Example: AID "#THREAD#3#10" becomes "3#10" once the eight-character prefix is dropped, splits
   * to ["3", "10"] and returns 3. Any parse failure returns 0, including AID exactly "#THREAD#",
   * which splits to one empty string.
   */
  public int getReadArticleCount() {
    if(!isThreadArtile()) {
      return 0;
    }
    // Thread AIDs look like "#THREAD#<read>#<total>".
    String[] data = realmGet$AID().substring(8).split("#");
    if (data == null || data.length < 1) {
      return 0;
    }
    try {
      int count = Integer.valueOf(data[0]);
      return count;
    } catch (Exception ex) {
      return 0;
    }
  }

  public long getReadTime() {
    return realmGet$readTime();
  }

  public String getSubject() {
    return realmGet$subject();
  }

  /**
   * Second number of the thread code: "#THREAD#3#10" returns 10, while "#THREAD#3" has only one
   * part and returns 0.
   */
  public int getTotalArticleCount() {
    if(!isThreadArtile()) {
      return 0;
    }
    String[] data = realmGet$AID().substring(8).split("#");
    if(data == null || data.length < 2) {
      return 0;
    }
    try {
      int total = Integer.valueOf(data[1]);
      return total;
    } catch (Exception ex) {
      return 0;
    }
  }

  public String getUserid() {
    return realmGet$userid();
  }

  /**
   * Null-safe check; both count getters rely on it before calling substring(8), which needs the
   * full prefix present.
   */
  public boolean isThreadArtile() {
    return realmGet$AID() != null && realmGet$AID().startsWith("#THREAD#");
  }

  public void setAID(String AID) {
    realmSet$AID(AID);
  }

  public void setAction(String action) {
    realmSet$action(action);
  }

  public void setAuthor(String author) {
    realmSet$author(author);
  }

  public void setBoardName(String boardName) {
    realmSet$boardName(boardName);
  }

  public void setDateTime(String dateTime) {
    realmSet$DateTime(dateTime);
  }

  public void setPttHost(String host) {
    realmSet$pttHost(host);
  }

  public void setReadTime(long readTime) {
    realmSet$readTime(readTime);
  }

  public void setSubject(String subject) {
    realmSet$subject(subject);
  }

  public void setUserid(String username) {
    realmSet$userid(username);
  }

  /**
   * Accessor pairs the public getters and setters delegate to; keep each realmGet$/realmSet$
   * matched to its field, or the public methods read the wrong value.
   */
  @Override
  public String realmGet$AID() {
    return AID;
  }

  @Override
  public String realmGet$DateTime() {
    return DateTime;
  }

  @Override
  public String realmGet$action() {
    return action;
  }

  @Override
  public String realmGet$author() {
    return author;
  }

  @Override
  public String realmGet$boardName() {
    return boardName;
  }

  @Override
  public String realmGet$pttHost() {
    return pttHost;
  }

  @Override
  public long realmGet$readTime() {
    return readTime;
  }

  @Override
  public String realmGet$subject() {
    return subject;
  }

  @Override
  public String realmGet$userid() {
    return userid;
  }

  public void realmSet$AID(String AID) {
    this.AID = AID;
  }

  public void realmSet$DateTime(String DateTime) {
    this.DateTime = DateTime;
  }

  public void realmSet$action(String action) {
    this.action = action;
  }

  public void realmSet$author(String author) {
    this.author = author;
  }

  public void realmSet$boardName(String boardName) {
    this.boardName = boardName;
  }

  public void realmSet$pttHost(String pttHost) {
    this.pttHost = pttHost;
  }

  public void realmSet$readTime(long readTime) {
    this.readTime = readTime;
  }

  public void realmSet$subject(String subject) {
    this.subject = subject;
  }

  public void realmSet$userid(String userid) {
    this.userid = userid;
  }
}
