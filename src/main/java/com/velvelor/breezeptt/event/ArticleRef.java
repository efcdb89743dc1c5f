/*
 * Wraps one ArticleIdentifier in a public field so it can be passed around as a single object.
 */
package com.velvelor.breezeptt.event;

import com.velvelor.breezeptt.model.ArticleIdentifier;

public class ArticleRef {

    public ArticleRef(ArticleIdentifier article) {
        this.article = article;
    }

    public ArticleIdentifier article;
}
