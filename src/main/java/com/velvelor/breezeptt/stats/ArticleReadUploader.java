/*
 * Records an article read in the Firebase Realtime Database when remote config allows it. Reads
 * are kept under ArticleRead, keyed by board and article ID, and updated inside a transaction. The
 * first read creates a record. Later reads add to the total read length and the count, refresh the
 * last-read time, and keep the largest push count seen.
 */
package com.velvelor.breezeptt.stats;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.model.ArticleReadServerRecord;
import com.velvelor.breezeptt.serverside.RemoteConfigManager;

import java.util.Calendar;

public class ArticleReadUploader {
    public static void uploadRecord(final String board, final String articleID,
                                    final String subject,
                                    final String author,
                                    final int pushItemCount,
                                    final long createTime,
                                    final long readLength) {

        if (!RemoteConfigManager.getInstance().isArticleServerRecordEnabled()) {
            Logger.logVerbose("POP", "enableArticleServerRecord=false");
            return;
        }
        // The key joins board and article ID with "!", so the same ID on different boards gets
        // separate records.
        String key = "" + board + "!" + articleID;

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference().child("ArticleRead");
        // A transaction keeps concurrent reads by different clients from overwriting each other's
        // counts.
        ref.child(key).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Firebase may run this handler more than once, first against a locally cached
                // value that can be null. So the null branch can run even when a server record
                // exists, and is then retried with the real data.
                ArticleReadServerRecord record = mutableData.getValue(
                        ArticleReadServerRecord.class);

                if (record==null) {
                    record = new ArticleReadServerRecord();
                    record.subject = subject;
                    record.author = author;
                    record.createTime = createTime;
                    record.readLenth = readLength;
                    record.readCount = 1;
                    record.pushItemCount = pushItemCount;
                    record.lastReadTime = Calendar.getInstance().getTimeInMillis();
                } else {
                    record.readLenth += readLength;
                    record.lastReadTime = Calendar.getInstance().getTimeInMillis();
                    record.readCount++;
                    // Keeps the maximum: a stored count of 5 stays 5 when a read reports 3, and
                    // becomes 8 when one reports 8.
                    if (pushItemCount>record.pushItemCount) {
                        record.pushItemCount = pushItemCount;
                    }
                }

                mutableData.setValue(record);

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed,
                                   DataSnapshot data) {

            }
        });
    }
}
