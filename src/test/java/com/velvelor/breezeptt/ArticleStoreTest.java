/*
 * Checks that ArticleStore writes read records and followed-article items to Realm under the
 * stored user id, lowercased, and removes a follow again. The @Before stores credentials and a
 * fresh usage time, then empties both Realm tables, so every test starts with no rows. The test
 * counts the rows by their userid field after each batch of calls.
 */
package com.velvelor.breezeptt;

import static org.junit.Assert.assertEquals;

import com.velvelor.breezeptt.model.ArticleReadRecord;
import com.velvelor.breezeptt.model.MonitorArticleItem;
import com.velvelor.breezeptt.storage.AppPreferences;
import com.velvelor.breezeptt.storage.ArticleStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

/** ArticleStore's records of reads and follows, against the Realm stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArticleStoreTest {

    @Before public void up() {
        // the stored id (Terminal.getUserId() when not logged in) and a recent use (no login prompt)
        AppPreferences.getInstance().saveCredentials("Tester", "");
        AppPreferences.getInstance().updateLastUsageTimestamp();
        // The deletes run inside executeTransaction because Realm rejects writes made outside a
        // transaction.
        Realm.getDefaultInstance().executeTransaction(r -> {
            r.delete(ArticleReadRecord.class);
            r.delete(MonitorArticleItem.class);
        });
    }

    @Test public void storeRecordsReadsUnderTheUserIdOncePerAction() {
        ArticleStore.recordArticleRead("Test", "#1AAA", "[問題] 一", "alice", "1/01", "read");
        ArticleStore.recordArticleRead("Test", "#1AAA", "[問題] 一", "alice", "1/01", "read");
        ArticleStore.recordArticleRead("Test", "#1AAA", "[問題] 一", "alice", "1/01", "push");
        ArticleStore.monitorArticle("Test", "#1AAA", "alice", "1/01", "[問題] 一");
        Realm realm = Realm.getDefaultInstance();
        // Three read calls give two rows: the repeated "read" of #1AAA is stored once and "push"
        // is a separate action. The saved id "Tester" is found as "tester".
        assertEquals(2, realm.where(ArticleReadRecord.class).equalTo("userid", "tester").findAll().size());
        assertEquals(1, realm.where(MonitorArticleItem.class).equalTo("userid", "tester").findAll().size());
        ArticleStore.unmonitorArticle("Test", "#1AAA");
        assertEquals(0, realm.where(MonitorArticleItem.class).findAll().size());
    }
}
