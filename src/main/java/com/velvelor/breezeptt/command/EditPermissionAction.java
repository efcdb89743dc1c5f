/*
 * The reported flag ties the steps together: it makes sure "E" is sent only once, and a later
 * board-list state counts as a denial only after that key has gone out.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.state.ArticleEditState;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;

/**
 * 進入指定文章後送出 {@code E} 嘗試編輯。
 *
 * <ul>
 *   <li>進入 {@link ArticleEditState}：完成。</li>
 *   <li>送出後回到 {@link BoardArticlesListState}：以「無法編輯」失敗。</li>
 * </ul>
 */
public class EditPermissionAction extends PttCommand {
    ArticleViewState articleState;
    ArticleIdentifier articleId;
    /**
     * Before "E" is sent, returning to a board list is not treated as a failure.
     */
    boolean reported = false;

    public EditPermissionAction(ArticleIdentifier articleId) {
        this.articleId = articleId;
        articleState = new ArticleViewState(articleId, false);
    }

    private void sendEditDenied() {
        if (reported) {
            return;
        }

        reported = true;

        // Sets the article identifier on PttActions before sending the edit key.
        PttActions.setArticleIdentifier(articleId);
        PttActions.sendInput("E");
    }

    @Override
    public void onEvent(EventType event, Object payload) {

        if (event == EventType.PTTSTATE_CHANGE) {
            if (payload.equals(articleState)) {
                sendEditDenied();
            } else if (payload instanceof ArticleEditState) {
                complete();
            } else if (payload instanceof BoardArticlesListState && reported) {
                fail(ErrorCode.OPERATION_FAILED, "無法編輯");
            }
        }

        super.onEvent(event, payload);
    }

    @Override
    public void execute(Object data) {
        if (startNavigateToState(articleState)) {
            sendEditDenied();
        }
    }
}
