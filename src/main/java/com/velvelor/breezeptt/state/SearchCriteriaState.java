/*
 * Recognizes the search prompts on the last row and records which kind is showing: title, author
 * or push count, each in its first-condition or added-condition form. On the next transition it
 * promotes PttActions.pendingCriteria to quickSearchCriteria and submits. The submit sends CR LF
 * plus '$' when the target is a filtered list or article view and the replaced criteria was a
 * thread search; otherwise it sends Enter.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.model.SearchCriteria;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class SearchCriteriaState extends State {

    public enum SearchType {NONE, TITLE, PUSHCOUNT, AUTHOR};

    /**
     * Stays NONE only for instances built with the no-arg constructor. recognize never returns a
     * NONE state.
     */
    SearchType searchType = SearchType.NONE;

    public SearchCriteriaState() {
        pushable = false;
        listMode = false;
        articleMode = false;
    }

    /*
    搜尋標題: mobile
     */
    public static State recognize(Terminal t) {
        final String lastLine = t.getLine(t.getRows()-1);
        // Prefixes are tried title, then author, then push count. A row matching none returns
        // null.
        SearchType searchType = SearchType.NONE;

        if (lastLine.startsWith("搜尋標題:") || lastLine.startsWith("增加條件 標題:")) {
            searchType = SearchType.TITLE;
        } else if (lastLine.startsWith("搜尋作者:") || lastLine.startsWith("增加條件 作者:")) {
            searchType = SearchType.AUTHOR;
        } else if (lastLine.startsWith("搜尋推文數高於多少") || lastLine.startsWith("增加條件 推文數:")) {
            searchType = SearchType.PUSHCOUNT;
        }

        if (searchType != SearchType.NONE) {
            return new SearchCriteriaState(searchType);
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SearchCriteriaState;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    /**
     * Like the no-arg constructor, this one keeps the prompt off the stack.
     */
    public SearchCriteriaState(SearchType type) {
        this();
        this.searchType = type;
    }

    @Override
    public void onNextState(State nextState) {
        // Line-update tracking is reset before any keys are sent, on every branch.
        Terminal.getInstance().resetLineUpdates();
        if (nextState instanceof BoardFilteredArticlesListState || nextState instanceof ArticleViewState) {
            // The thread-search test reads the criteria that is about to be replaced, not
            // pendingCriteria.
            final SearchCriteria currentCriteria = PttActions.quickSearchCriteria;
            if (currentCriteria != null && currentCriteria.isThreadSearch()) {
                PttActions.quickSearchCriteria = PttActions.pendingCriteria;
                PttActions.sendInput("\r\n$");
            } else {
                PttActions.quickSearchCriteria = PttActions.pendingCriteria;
                PttActions.sendEnter();
            }
        } else {
            PttActions.quickSearchCriteria = PttActions.pendingCriteria;
            PttActions.sendEnter();
        }
    }
}
