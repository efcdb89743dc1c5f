/*
 * Loads another batch of pageSize articles on the board list already on screen and extends a
 * subject list built earlier. The constructor passes the caller's list, title map and last
 * processed index to SubjectListCommand, so buildSubjectList continues from that index when the
 * board reports that it reached the end.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.model.SubjectItem;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.State;

import java.util.HashMap;
import java.util.List;

public class PageCountCommand extends SubjectListCommand {
    int pageSize;

    public PageCountCommand(String boardName, int pageSize, List<SubjectItem> subjectList, HashMap<String, SubjectItem> subjectsByTitle, int lastArticle) {
        super(boardName, subjectList, subjectsByTitle, lastArticle, true);
        this.pageSize = pageSize;
    }

    @Override
    public void onEvent(EventType type, Object target){
        // The result is produced here when the board reaches its end; super.onEvent still runs
        // after finish and also finishes on BOARD_ARTICLES_FETCHED_COMPLETED.
        if(type == EventType.BOARD_ARTICLES_REACH_END){
            // load more articles
            finish(buildSubjectList());
        }
        super.onEvent(type, target);
    }

    @Override
    public void execute(Object target) {
        State current = Terminal.getInstance().getPttState();
        if(!(current instanceof BoardArticlesListState)){
            fail(ErrorCode.WRONG_PTT_STATE, " current state is " + current);
            return;
        }
        BoardArticlesListState s = (BoardArticlesListState)current;
        // Board names are compared ignoring case; a different board fails instead of loading its
        // articles.
        if(!s.getLabel().equalsIgnoreCase(boardName)){
            fail(ErrorCode.WRONG_PTT_STATE, " current board is " + s.getLabel());
            return;
        }
        // boardState must be set before loading, because buildSubjectList reads its snapshot when
        // the end event arrives.
        boardState = s;

        boardState.loadMoreArticles(pageSize);
    }

    @Override
    public String toString() {
        return "getMoreSubjectCommand[" + boardName + "]";
    }

    @Override
    public void abort(String reason) {
        // stop load more articles request first
        State current = Terminal.getInstance().getPttState();
        // Stops the fetch started by execute before the base abort, but only while the terminal is
        // still on a board list.
        if((current instanceof BoardArticlesListState)) {
            BoardArticlesListState s = (BoardArticlesListState)current;
            s.stopFetch();
        }

        super.abort(reason);
    }
}
