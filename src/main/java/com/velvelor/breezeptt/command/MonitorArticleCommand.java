/*
 * Checks one watched article for new updates and stores the outcome. execute first reports an
 * empty partial result, then navigates to the board's article list and asks that list state to
 * jump to the article by identifier, passing the reply title and body. The result arrives either
 * as a MONITOR_ARTICLE_RESULT event or as ARTICLE_IS_DELETED. The deleted case is turned into a
 * result that marks the article missing with no update. Either way, the update flag is written to
 * the matching Realm record before the command finishes, and a missing board fails the command.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.model.MonitorArticleItem;
import com.velvelor.breezeptt.model.MonitorArticleResult;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

import io.realm.Realm;
import io.realm.RealmQuery;

public class MonitorArticleCommand extends PttCommand {
    State articleState = null;
    ArticleIdentifier identifier;
    MonitorArticleResult result;
    String replyTitle;
    String replyBody;

    public MonitorArticleCommand(ArticleIdentifier identifier, String replyTitle, String replyBody) {
        this.identifier = identifier;
        if (replyTitle == null) {
            this.replyTitle = "";
        } else {
            // A leading "Re:" is cut and the rest trimmed, so "Re: hello" becomes "hello"; a null
            // title becomes empty.
            this.replyTitle = replyTitle.startsWith("Re:") ? replyTitle.substring(3).trim() : replyTitle;
        }
        this.replyBody = replyBody;
        this.articleState = new BoardArticlesListState(identifier.getBoardName());
    }

    private void sendReply() {
        if(!(Terminal.getInstance().getPttState() instanceof BoardArticlesListState)){
            fail(ErrorCode.WRONG_PTT_STATE, null);
            return;
        }
        BoardArticlesListState listState = (BoardArticlesListState) Terminal.getInstance().getPttState();
        listState.jumpToArticle(identifier, replyTitle, replyBody);
    }

    @Override
    public void onEvent(EventType event, Object data) {
        if (event == EventType.PTTSTATE_CHANGE) {
            // Reaching the target list returns before super.onEvent; state changes to any other
            // screen fall through to it.
            if(data.equals(articleState)) {
                sendReply();
                return;
            }
        } else if(event == EventType.MONITOR_ARTICLE_RESULT) {
            this.result = (MonitorArticleResult) data;
            continueNavigation(result.hasNewUpdate);
            finish(result);
            return;
        } else if(event == EventType.ARTICLE_IS_DELETED) {
            result = new MonitorArticleResult();
            result.isArticleExisted = false;
            result.hasNewUpdate = false;
            continueNavigation(result.hasNewUpdate);
            finish(result);
            return;
        } else if(event == EventType.BOARD_NOT_FOUND) {
            fail(ErrorCode.NO_SUCH_BOARD, identifier.getBoardName());
            clearLastActioned();
        }
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object data) {
        notifyPartial(null);
        if(startNavigateToState(articleState)) {
            sendReply();
        }
    }

    /**
     * Inside one Realm transaction, this updates the first MonitorArticleItem that matches host,
     * board and AID and whose userid is either the current user's or empty; with no match nothing
     * changes. The finally closes the Realm instance opened here even if the transaction throws.
     */
    private void continueNavigation(final boolean hasNewUpdate) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmQuery<MonitorArticleItem> finder = realm.where(MonitorArticleItem.class);
                    finder.equalTo("pttHost", AppPreferences.getInstance().getPttType());
                    finder.equalTo("boardName", identifier.getBoardName());
                    finder.equalTo("AID", identifier.getAID());
                    finder.beginGroup();
                    finder.equalTo("userid", Terminal.getInstance().getUserId());
                    finder.or();
                    finder.equalTo("userid", "");
                    finder.endGroup();
                    MonitorArticleItem item = finder.findFirst();
                    if (item != null) {
                        item.setHasUpdate(hasNewUpdate);
                    }
                }
            });
        } finally {
            realm.close();
        }
    }
}
