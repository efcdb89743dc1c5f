/*
 * Realm-persisted draft of a message: target board or receiver, title, type, content and a
 * separate contentSpans string, stamped with host, user and update time. Unlike the other Realm
 * models here it exposes public fields and has no plain getters or setters, only the
 * realmGet$/realmSet$ accessor pairs.
 */
package com.velvelor.breezeptt.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_velvelor_breezeptt_model_DraftRealmProxyInterface;

public class Draft extends RealmObject implements com_velvelor_breezeptt_model_DraftRealmProxyInterface {

  /**
   * Realm primary key: each stored draft is identified by this string, so it must be set and
   * distinct for each draft before saving.
   */
  @PrimaryKey
  public String ID;
  public String pttHost;
  public String receiver;
  public String title;
  public String type;
  public String board;
  public String userid;
  public String articleAID;
  public int mailID;
  public long updateTime;
  public String content;
  public String contentSpans;

  /**
   * Only proxy instances attach their Realm context here; a draft built with new keeps its values
   * in these fields.
   */
  public Draft() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  /**
   * For a managed draft, read and write through these accessors rather than the public fields,
   * since a Realm proxy overrides the accessors and not field access.
   */
  @Override
  public String realmGet$ID() {
    return ID;
  }

  @Override
  public String realmGet$articleAID() {
    return articleAID;
  }

  @Override
  public String realmGet$board() {
    return board;
  }

  @Override
  public String realmGet$content() {
    return content;
  }

  @Override
  public String realmGet$contentSpans() {
    return contentSpans;
  }

  @Override
  public int realmGet$mailID() {
    return mailID;
  }

  @Override
  public String realmGet$pttHost() {
    return pttHost;
  }

  @Override
  public String realmGet$receiver() {
    return receiver;
  }

  @Override
  public String realmGet$title() {
    return title;
  }

  @Override
  public String realmGet$type() {
    return type;
  }

  @Override
  public long realmGet$updateTime() {
    return updateTime;
  }

  @Override
  public String realmGet$userid() {
    return userid;
  }

  public void realmSet$ID(String ID) {
    this.ID = ID;
  }

  public void realmSet$articleAID(String articleAID) {
    this.articleAID = articleAID;
  }

  public void realmSet$board(String board) {
    this.board = board;
  }

  public void realmSet$content(String content) {
    this.content = content;
  }

  public void realmSet$contentSpans(String contentSpans) {
    this.contentSpans = contentSpans;
  }

  public void realmSet$mailID(int mailID) {
    this.mailID = mailID;
  }

  public void realmSet$pttHost(String pttHost) {
    this.pttHost = pttHost;
  }

  public void realmSet$receiver(String receiver) {
    this.receiver = receiver;
  }

  public void realmSet$title(String title) {
    this.title = title;
  }

  public void realmSet$type(String type) {
    this.type = type;
  }

  public void realmSet$updateTime(long updateTime) {
    this.updateTime = updateTime;
  }

  public void realmSet$userid(String userid) {
    this.userid = userid;
  }
}
