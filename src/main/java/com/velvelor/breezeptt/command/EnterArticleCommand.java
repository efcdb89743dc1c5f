/*
 * Moves the terminal to one article's view and ends when that view is ready or an event settles
 * the outcome. execute builds the target ArticleViewState, keeps it in lastState and asks for
 * navigation; if navigation reports ready at once, the command completes right away. Otherwise
 * onEvent watches state changes and article events: an empty article, a missing board, a deleted
 * article or an unmet requirement fails the command, while a ready view completes it. A new-update
 * event only sets a flag that callers read through hasNewUpdate.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.state.EmptyArticleState;
import com.velvelor.breezeptt.state.State;

public class EnterArticleCommand extends PttCommand {
    State lastState;
    ArticleIdentifier articleId;
    boolean newUpdateFlag = false;

    public EnterArticleCommand(ArticleIdentifier articleId) {
        // The getter results are discarded; these calls only dereference articleId, so a null
        // identifier throws NullPointerException here rather than later.
        articleId.getBoardName();
        articleId.getArticleNumber();
        articleId.getAID();
        this.articleId = articleId;
    }

    @Override
    public void onEvent(EventType type, Object target){
        if(type == EventType.PTTSTATE_CHANGE){
            State s = (State)target;
            if(s instanceof EmptyArticleState){
                fail(ErrorCode.ARTICLE_EMPTY, null);
                return;
            }

            // The state reached equals the requested one; completion waits until that view reports
            // ready, and the event goes no further than this command in either case.
            if(s.equals(lastState)){
                if(((ArticleViewState)s).isReady()){
                    complete();
                }
                return;
            }

            // named article entered
            if(s instanceof ArticleViewState && ((ArticleViewState)s).getLabel() == null
                    && articleId.getBoardName() == null){
                // Reached when the identifier has no board name and the view has no label; that
                // view is accepted as the target.
                complete();
                return;
            }
        } else if(type == EventType.BOARD_NOT_FOUND){
            fail(ErrorCode.NO_SUCH_BOARD, (String) target);
            // The last-actioned mark is cleared after failing, the same as for a deleted article.
            clearLastActioned();
            return;
        } else if(type == EventType.ARTICLE_READY_TO_LOAD){
            // an article is ready
            complete();
        } else if(type == EventType.ARTICLE_IS_DELETED){
            clearLastActioned(); // article deleted, no need to trace
            fail(ErrorCode.ARTICLE_EMPTY, null);
        } else if(type == EventType.CURRENT_ARTICLE_HAS_NEW_UPDATE){
            // set the loading information
            newUpdateFlag = true;
            // Returns before the base handler, so this event only sets the flag.
            return;
        } else if(type == EventType.SELECT_ARTICLE_NOT_MATCHED_REQUIREMENT){
            fail(ErrorCode.ERROR_NOT_MATCH_REQUIREMENT, null);
            return;
        }

        super.onEvent(type, target);
    }

    @Override
    public void execute(Object target){
        // Kept in lastState so that later PTTSTATE_CHANGE events can be compared with it through
        // equals.
        lastState = new ArticleViewState(articleId, false);		    // trigger start navigate to
        boolean ready = startNavigateToState(lastState);
        if(ready){
            complete();
        }
    }

    public boolean hasNewUpdate(){
        return newUpdateFlag;
    }

    @Override
    public String toString() {
        return "EnterArticleCommand " + articleId;
    }
}
