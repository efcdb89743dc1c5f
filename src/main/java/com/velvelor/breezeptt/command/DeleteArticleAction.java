/*
 * Deletes one article from a board list through a fixed sequence of screens. The sequence runs:
 * navigate to the board list, jump to the article by id, title and author, send "d" when the
 * article result event arrives, answer the confirmation with "y", then press a key on the deletion
 * notice and complete on the next screen. The boolean fields ensure each of these keys is sent at
 * most once. An ARTICLE_IS_DELETED event fails the command with NO_ITEMS.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class DeleteArticleAction extends PttCommand {
    /**
     * Guards the jump to the article.
     */
    boolean sentConfirm = false;
    boolean sentDeleteKey = false;
    boolean sentYes = false;
    /**
     * Becomes true only after the deletion notice is seen, and gates completion.
     */
    boolean deleteStarted = false;
    ArticleIdentifier articleId;
    String title;
    String author;
    BoardArticlesListState operationState;

    public DeleteArticleAction(ArticleIdentifier articleId, String title, String author) {
        this.articleId =  articleId;
        // Only an exact, case-sensitive "Re:" prefix is removed, so "Re: Hello" becomes "Hello".
        this.title = title.startsWith("Re:") ? title.substring(3).trim() : title;
        this.author = author;
        // Used both for the initial navigation and to recognize the board list in state-change
        // events.
        operationState = new BoardArticlesListState(articleId.getBoardName());
    }

    private void submitDelete() {
        State s = Terminal.getInstance().getPttState();

        if (!(s instanceof BoardArticlesListState)) {
            fail(ErrorCode.WRONG_PTT_STATE, null);
            return;
        }

        // Checks the state first, so a wrong state fails even after the jump has been sent.
        if (sentConfirm) {
            return;
        }
        sentConfirm = true;
        ((BoardArticlesListState) Terminal.getInstance().getPttState()).jumpToArticle(articleId, title, author);
    }

    private void sendDeleteKey() {
        if (sentDeleteKey) return;

        sentDeleteKey = true;
        PttActions.sendInput("d");
    }

    @Override
    public void onEvent(EventType event, Object payload) {
        if (event == EventType.PTTSTATE_CHANGE) {
            if (operationState.equals(payload)) {
                submitDelete();
            }
        } else if (event == EventType.TERMINAL_TEXT_CHANGE) {
            // Tests row index 1, the second screen row, for the confirmation prompt.
            if (Terminal.getInstance().getLine(1).startsWith("請確定刪除(Y/N)?[N]")) {
                // The first time the prompt appears it is answered with "y"; later redraws with
                // the same prompt are checked for the deletion notice instead.
                if (!sentYes) {
                    PttActions.sendInput("y\r\n");
                    sentYes = true;
                } else {
                    // Requires both the deletion text somewhere on screen and the continue prompt
                    // on row index 23.
                    if (Terminal.getInstance().getScreenText().contains("正在刪除文章:") && Terminal.getInstance().getLine(23).contains("請按任意鍵繼續")) {
                        deleteStarted = true;
                        PttActions.pressAnyKey();
                    }
                }
            } else if (deleteStarted) {
                complete();
                return;
            }
        } else if (event == EventType.MONITOR_ARTICLE_RESULT) {
            sendDeleteKey();
            return;
        } else if (event == EventType.ARTICLE_IS_DELETED) {
            fail(ErrorCode.NO_ITEMS, null);
            return;
        }

        super.onEvent(event, payload);
    }

    @Override
    public void execute(Object data) {
        if (startNavigateToState(operationState)) {
            submitDelete();
        }
    }
}
