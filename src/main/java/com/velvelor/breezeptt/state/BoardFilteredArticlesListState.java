package com.velvelor.breezeptt.state;

import android.text.TextUtils;

import com.velvelor.breezeptt.model.SearchCriteria;
import com.velvelor.breezeptt.model.SearchCriteria.CriteriaItem;
import com.velvelor.breezeptt.model.SearchCriteria.SearchItem;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * The article list of a board narrowed by a search (title, author, push count or thread). It is
 * the board list screen shown while a search is pending, with a header that does not name the
 * board after "看板", which is how the plain list recogniser tells the two apart.
 */
public class BoardFilteredArticlesListState extends BoardArticlesListState {

    SearchCriteria filterCriteria;
    boolean ignoreCache;

    public BoardFilteredArticlesListState(String boardName, SearchCriteria criteria) {
        this(boardName, criteria, true, false);
    }

    /**
     * ignoreCache replaces the instance kept for an equal filtered list with this one, so the next
     * recognition keeps this search's order.
     */
    public BoardFilteredArticlesListState(String boardName, SearchCriteria criteria, boolean latestFirst, boolean ignoreCache) {
        super(boardName, latestFirst);
        this.filterCriteria = criteria;
        this.ignoreCache = ignoreCache;
        // The base class keeps only the articles of the thread when it holds a thread search.
        if (criteria != null && criteria.isThreadSearch()) {
            this.searchCriteria = criteria;
        }
        if (ignoreCache) {
            State.uncache(this);
            State.canonicalize(this);
        }
    }

    /**
     * Row 0 is a board list header ("【板主" or "【徵求中】") while a search is pending, row 23 is
     * the list status line or blank with the cursor on the article column, or the AID prompt that
     * "#" opens (as the plain list takes it: its AID is typed there). The board is the one the app
     * selected, the criteria the last search sent.
     */
    public static State recognize(Terminal t) {
        String firstRow = t.getLine(0);
        if (!(firstRow.startsWith("【板主") || firstRow.startsWith("【徵求中】"))) {
            return null;
        }
        if (!PttActions.isSearchPending()) {
            return null;
        }
        if (hasCursorPartialUpdate()) {
            return null;
        }
        int rows = t.getRows();
        boolean updateCompleted = t.getLineUpdatedCols(rows - 2) > 0 || t.getLineUpdatedCols(rows - 1) > 0
                || TextUtils.isEmpty(t.getLine(rows - 2).trim());
        String lastRow = t.getLine(rows - 1);
        boolean listShown = (lastRow.startsWith(" 文章選讀") || TextUtils.isEmpty(lastRow.trim())) && t.getCursorCol() <= 1
                || lastRow.startsWith("搜尋文章代碼(AID): #");
        if (updateCompleted && listShown) {
            return canonicalize(new BoardFilteredArticlesListState(PttActions.getCurrentBoard(), PttActions.quickSearchCriteria));
        }
        return null;
    }

    public SearchCriteria getSearchCriteria() {
        return filterCriteria;
    }

    /**
     * A thread search wants the exact title, so its keyword is sent in one go ("\r\n$"), without
     * waiting for the search prompt.
     */
    public boolean isExactMatch() {
        return filterCriteria != null && filterCriteria.isThreadSearch();
    }

    /**
     * The criteria the focused list was narrowed by; empty when there are none.
     */
    public SearchCriteria checkFocusedArticle() {
        return filterCriteria != null ? filterCriteria : new SearchCriteria();
    }

    @Override
    public void onNextState(State nextState) {
        if (nextState == null) {
            return;
        }
        if (nextState.getClass() == BoardFilteredArticlesListState.class) {
            // A wider search on the same board adds its first missing criterion; anything else
            // goes back to the plain list first.
            BoardFilteredArticlesListState target = (BoardFilteredArticlesListState) nextState;
            if (target.getLabel().equalsIgnoreCase(getLabel()) && filterCriteria != null && target.filterCriteria != null) {
                SearchCriteria diff = target.filterCriteria.getDiffCriteria(filterCriteria);
                if (!diff.isEmpty()) {
                    Terminal.getInstance().resetLineUpdates();
                    CriteriaItem item = diff.getItems().get(0);
                    if (item.searchItem == SearchItem.AUTHOR) {
                        PttActions.searchByAuthor(item, filterCriteria);
                    } else if (item.searchItem == SearchItem.PUSHCOUNT) {
                        PttActions.searchByPushCount(item, filterCriteria);
                    } else {
                        PttActions.searchByKeyword(item, filterCriteria, false);
                    }
                    return;
                }
            }
            PttActions.goBack();
            return;
        }
        if (nextState.getClass() == BoardArticlesListState.class) {
            PttActions.goBack();
            return;
        }
        if (nextState.getClass() == ArticleViewState.class) {
            // An article of this very result list is selected here instead of searching again.
            ArticleViewState article = (ArticleViewState) nextState;
            if (article.getLabel().equalsIgnoreCase(getLabel()) && article.getSearchCriteria() != null
                    && article.getSearchCriteria().equals(filterCriteria)) {
                selectArticle(article.getArticleNumber(), null, filterCriteria, article.getMatchingRequirement());
                return;
            }
        }
        super.onNextState(nextState);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != BoardFilteredArticlesListState.class) {
            return false;
        }
        BoardFilteredArticlesListState other = (BoardFilteredArticlesListState) o;
        if (!other.getLabel().equalsIgnoreCase(getLabel())) {
            return false;
        }
        if (filterCriteria == null || other.filterCriteria == null) {
            return filterCriteria == other.filterCriteria;
        }
        return filterCriteria.equals(other.filterCriteria);
    }

    @Override
    public String toString() {
        return "BoardFilteredArticlesListState: board=" + getLabel() + " " + filterCriteria;
    }
}
