/*
 * Event payload carrying the board name and article id of an opened article.
 */
package com.velvelor.breezeptt.event;

public class ArticleOpenEvent {
    public ArticleOpenEvent(String board, int articleId, String title) {
        this.board = board;
        this.articleId = articleId;
    }

    public String board;
    public int articleId;
}
