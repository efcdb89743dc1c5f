/*
 * Keeps one lazily created instance that holds the root Firebase database reference, and writes
 * collected articles under the current terminal user's id. saveArticle writes nothing unless both
 * the article's AID and the user id are non-empty.
 */
package com.velvelor.breezeptt.serverside;

import android.text.TextUtils;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.velvelor.breezeptt.model.CollectedArticle;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * Stores collected articles in the Firebase database under the current user's id.
 */
public class ArticleCollector {
    private DatabaseReference databaseReference;
    private static ArticleCollector instance;

    private ArticleCollector() {
        databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    public static ArticleCollector getInstance() {
        if (instance == null) {
            instance = new ArticleCollector();
        }
        return instance;
    }

    public DatabaseReference getDatabase() {
        return databaseReference;
    }

    public void saveArticle(CollectedArticle article) {
        if (TextUtils.isEmpty(article.AID)) {
            return;
        }

        if (TextUtils.isEmpty(Terminal.getInstance().getUserId())) {
            return;
        }

        // The path is CollectedArticles/<user id>/<AID>. setValue replaces whatever is stored
        // there, so saving the same AID twice keeps only the latest copy.
        databaseReference
                .child("CollectedArticles")
                .child(Terminal.getInstance().getUserId())
                .child(article.AID)
                .setValue(article);
    }

}
