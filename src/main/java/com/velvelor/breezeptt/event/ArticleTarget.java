/*
 * Bundles an ArticleIdentifier with its board and title in public, mutable fields, all three set
 * by the one constructor.
 */
package com.velvelor.breezeptt.event;

import com.velvelor.breezeptt.model.ArticleIdentifier;

public class ArticleTarget {
    public String board;
    public String title;

    public ArticleTarget(ArticleIdentifier articleID, String board, String title) {
        article = articleID;
        this.title = title;
        this.board = board;
    }

    public ArticleIdentifier article;
}
