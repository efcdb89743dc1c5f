/*
 * Realm-persisted record that a user on a given host visited a board, with the visit time stored
 * as a long. The public getters and setters route through the realmGet$/realmSet$ accessors, so
 * values come from the proxy when the object is managed and from the plain fields otherwise.
 */
package com.velvelor.breezeptt.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_velvelor_breezeptt_model_BoardVisitedRecordRealmProxyInterface;

public class BoardVisitedRecord extends RealmObject implements com_velvelor_breezeptt_model_BoardVisitedRecordRealmProxyInterface {

  private String pttHost;
  private String userid;
  private long dateTime;
  private String boardName;

  /**
   * Only a proxy instance injects its Realm context; instances built with new skip this.
   */
  public BoardVisitedRecord() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  public String getBoardName() {
    return realmGet$boardName();
  }

  public long getDateTime() {
    return realmGet$dateTime();
  }

  public String getPttHost() {
    return realmGet$pttHost();
  }

  public String getUserid() {
    return realmGet$userid();
  }

  public void setBoardName(String boardName) {
    realmSet$boardName(boardName);
  }

  public void setDateTime(long dateTime) {
    realmSet$dateTime(dateTime);
  }

  public void setPttHost(String pttHost) {
    realmSet$pttHost(pttHost);
  }

  public void setUserid(String userid) {
    realmSet$userid(userid);
  }

  /**
   * Accessors the public getters and setters delegate to; a renamed field needs its accessor pair
   * renamed too.
   */
  @Override
  public String realmGet$boardName() {
    return boardName;
  }

  @Override
  public long realmGet$dateTime() {
    return dateTime;
  }

  @Override
  public String realmGet$pttHost() {
    return pttHost;
  }

  @Override
  public String realmGet$userid() {
    return userid;
  }

  public void realmSet$boardName(String boardName) {
    this.boardName = boardName;
  }

  public void realmSet$dateTime(long dateTime) {
    this.dateTime = dateTime;
  }

  public void realmSet$pttHost(String pttHost) {
    this.pttHost = pttHost;
  }

  public void realmSet$userid(String userid) {
    this.userid = userid;
  }
}
