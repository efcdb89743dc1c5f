/*
 * Static Realm helpers for read history and monitored articles. Each opens the default Realm, runs
 * one synchronous transaction and closes the Realm. Records are matched by PTT type, board,
 * article ID and user. Read records are also matched by action. Monitor lookups accept either the
 * current user or an empty user ID.
 */
package com.velvelor.breezeptt.storage;

import com.velvelor.breezeptt.model.ArticleReadRecord;
import com.velvelor.breezeptt.model.MonitorArticleItem;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.terminal.Terminal;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.Calendar;

public class ArticleStore {
    /**
     * Upserts one record per PTT type, board, article ID, user and action. A new record gets every
     * field; a repeat read refreshes only readTime, so the subject and the other fields keep their
     * first values.
     */
    public static void recordArticleRead(final String boardName, final String AID, final String subject, final String author, final String dateTime, final String action) {
        Realm realmInstance = Realm.getDefaultInstance();
        realmInstance.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                String userid = Terminal.getInstance().getUserId();
                RealmQuery<ArticleReadRecord> query = realm.where(ArticleReadRecord.class);
                query.equalTo("pttHost", AppPreferences.getInstance().getPttType());
                query.equalTo("boardName", boardName);
                query.equalTo("AID", AID);
                query.equalTo("userid", userid);
                query.equalTo("action", action);

                ArticleReadRecord readRecord = query.findFirst();
                if (readRecord == null) {
                    ArticleReadRecord record = realm.createObject(ArticleReadRecord.class);
                    record.setBoardName(boardName);
                    record.setAID(AID);
                    record.setAuthor(author);
                    record.setDateTime(dateTime);
                    record.setSubject(subject);
                    record.setAction(action);
                    record.setUserid(userid);
                    record.setPttHost(AppPreferences.getInstance().getPttType());
                    record.setReadTime(Calendar.getInstance().getTimeInMillis());
                } else {
                    readRecord.setReadTime(Calendar.getInstance().getTimeInMillis());
                }
            }
        });
        // executeTransaction has already committed by this point, so closing here releases the
        // instance.
        realmInstance.close();
    }

    public static void monitorArticle(final String boardName, final String AID, final String author, final String dateTime, final String subject) {
        Realm realmInstance = Realm.getDefaultInstance();
        realmInstance.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery<MonitorArticleItem> query = realm.where(MonitorArticleItem.class);
                query.equalTo("pttHost", AppPreferences.getInstance().getPttType());
                query.equalTo("boardName", boardName);
                query.equalTo("AID", AID);
                // The group matches the current user or an empty user ID, so items saved with no
                // user are found for every account.
                query.beginGroup();
                query.equalTo("userid", Terminal.getInstance().getUserId());
                query.or();
                query.equalTo("userid", "");
                query.endGroup();


                MonitorArticleItem monitorArticleItem = query.findFirst();
                if (monitorArticleItem == null) {
                    // article doesn't exist, add to db
                    MonitorArticleItem record = realm.createObject(MonitorArticleItem.class);
                    record.setBoardName(boardName);
                    record.setAID(AID);
                    record.setAuthor(author);
                    record.setDateTime(dateTime);
                    record.setSubject(subject);
                    // New items start with no update flag and zero unread articles; an existing
                    // item only gets a new start time.
                    record.setHasUpdate(false);
                    record.setUnreadThreadArticleCount(0);
                    record.setUserid(Terminal.getInstance().getUserId());
                    record.setStartMonitorTime(Calendar.getInstance().getTimeInMillis());
                    record.setPttHost(AppPreferences.getInstance().getPttType());
                } else {
                    // already exist, update time
                    monitorArticleItem.setStartMonitorTime(Calendar.getInstance().getTimeInMillis());
                    Logger.logVerbose("MONITOR", "article already monitor");
                }
            }
        });
        realmInstance.close();
    }

    public static void unmonitorArticle(final String boardName, final String AID) {
        Realm realmInstance = Realm.getDefaultInstance();
        realmInstance.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmQuery<MonitorArticleItem> query = realm.where(MonitorArticleItem.class);
                query.equalTo("pttHost", AppPreferences.getInstance().getPttType());
                query.equalTo("boardName", boardName);
                query.equalTo("AID", AID);

                query.beginGroup();
                query.equalTo("userid", Terminal.getInstance().getUserId());
                query.or();
                query.equalTo("userid", "");
                query.endGroup();

                // Uses the same match as monitorArticle, and findFirst removes at most one item
                // per call.
                MonitorArticleItem item = query.findFirst();
                if (item != null) {
                    item.deleteFromRealm();
                }
            }
        });
        realmInstance.close();
    }
}
