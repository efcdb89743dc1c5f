/*
 * Searches a board's articles using title, push-count and author criteria. execute builds a
 * filtered article-list state and navigates to it. When that state becomes current through a later
 * PTTSTATE_CHANGE, push statistics are computed from the screen articles and the command
 * completes. A no-result event completes quietly when stopOnEmpty is set; otherwise it saves the
 * last criteria item and fails with NO_ITEMS. setIgnoreCache only has an effect if it is called
 * before execute, because execute reads the flag when it builds the state.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.ArticleInfo;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.model.SearchCriteria;
import com.velvelor.breezeptt.state.BoardFilteredArticlesListState;
import com.velvelor.breezeptt.state.State;

import java.util.List;

public class SearchArticlesCommand extends PttCommand {
    boolean reverse;
    SearchCriteria criteria;
    String boardName;
    String title;
    String pushCount;
    String author;
    SearchCriteria.CriteriaItem criteriaItem;

    int maxPush = 0;
    int pushMax = 0;
    boolean ignoreCache = false;
    boolean stopOnEmpty = false;
    BoardFilteredArticlesListState searchTask = null;

    public SearchArticlesCommand(String boardName, SearchCriteria criteria, boolean reverse) {
        // By default a search with no results fails instead of completing.
        this(boardName, criteria, reverse, false);
    }

    public SearchArticlesCommand(String boardName, SearchCriteria criteria, boolean reverse, boolean stopOnEmpty) {
        setCriteria(boardName, criteria);
        this.reverse = reverse;
        this.stopOnEmpty = stopOnEmpty;
    }

    public void setCriteria(String boardName, SearchCriteria criteria) {
        this.boardName = boardName;
        this.criteria = criteria;
        // These three values are used only by toString, which leaves out any of them that is null.
        title = criteria.get(SearchCriteria.SearchItem.TITLE);
        pushCount = criteria.get(SearchCriteria.SearchItem.PUSHCOUNT);
        author = criteria.get(SearchCriteria.SearchItem.AUTHOR);
    }

    @Override
    public void onEvent(EventType event, Object data) {
        if (event == EventType.PTTSTATE_CHANGE) {
            if (Terminal.getInstance().getPttState() instanceof BoardFilteredArticlesListState) {
                BoardFilteredArticlesListState readTask = (BoardFilteredArticlesListState) Terminal.getInstance().getPttState();
                // Only a state equal to the one built in execute ends the command. Any other state
                // falls through to the base handling.
                if (readTask.equals(searchTask)) {
                    computePushStats(readTask);
                    complete();
                    return;
                }
            }
        } else if (event == EventType.BOARD_ARTICLES_SEARCH_NO_RESULT) {
            if (stopOnEmpty) {
                complete();
                return;
            }
            // Saved before failing, so callers can read it through getCriteriaItem.
            criteriaItem = PttActions.getLastCriteriaItem();
            fail(ErrorCode.NO_ITEMS, "");
            return;
        }
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object data) {
        State state = Terminal.getInstance().getPttState();
        Terminal.getInstance().resetLineUpdates();
        searchTask = new BoardFilteredArticlesListState(boardName, criteria, reverse, ignoreCache);
        // On true the command completes without push statistics, because computePushStats runs
        // only on the PTTSTATE_CHANGE path.
        if (startNavigateToState(searchTask)) {
            complete();
        }
    }

    public SearchCriteria.CriteriaItem getCriteriaItem() {
        return criteriaItem;
    }

    public int getPushMax() {
        return pushMax;
    }

    public void setStopOnEmpty() {
        stopOnEmpty = true;
    }

    public void setIgnoreCache() {
        ignoreCache = true;
    }

    /**
     * pushMax ends as the largest index. maxPush is the largest numeric push count, with "爆"
     * counted as 100. Non-numeric values are skipped, and maxPush is not reset between calls.
     */
    private void computePushStats(BoardFilteredArticlesListState task) {
        List<ArticleInfo> ais = task.getScreenArticles();
        pushMax = 0;
        for (ArticleInfo ai : ais) {
            int realIndex = ai.index;
            if (ai.index > pushMax) {
                pushMax = ai.index;
            }
            boolean isRead = ai.isRead;
            int push = 0;
            try {
                // Example: pushCount values "12", "爆" and a non-numeric value give maxPush 100.
                // The non-numeric value throws NumberFormatException, and the empty catch skips
                // it.
                if ("爆".equals(ai.pushCount)) {
                    push = 100;
                } else {
                    push = Integer.valueOf(ai.pushCount);
                }
                if (push > maxPush) {
                    maxPush = push;
                }
            } catch (NumberFormatException ex) {
            }
        }
    }

    @Override
    public String toString() {
        // Example: board Test with only a title "foo" gives SearchArticlesCommand[Test
        // title:foo,].
        String s = "SearchArticlesCommand[" + boardName;
        if (title != null) s += " title:" + title + ",";
        if (pushCount != null) s += " pushCount:" + pushCount + ",";
        if (author != null) s += " author:" + author + ",";
        s += "]";
        return s;

    }
}
