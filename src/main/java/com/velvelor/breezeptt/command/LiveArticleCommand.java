/*
 * Fetches the comments or text added to an article after the caller's copy was taken. execute
 * navigates to the board's article list, which is filtered when the identifier carries search
 * criteria. enterArticle then navigates into the article view, and refreshFromBottom starts a
 * bottom fetch there. Each step also runs from PTTSTATE_CHANGE when navigation does not finish at
 * once. Each ARTICLE_BOTTOM_CONTENT_UPDATED batch is compared with the last item of bottomItems to
 * find where new content starts. The entered and refreshing flags keep each step from running
 * twice.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.articleView.items.CommentItem;
import com.velvelor.breezeptt.articleView.items.TextItem;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.BoardFilteredArticlesListState;
import com.velvelor.breezeptt.state.State;

import java.util.ArrayList;
import java.util.List;

public class LiveArticleCommand extends PttCommand {
    /**
     * The items the caller already shows. Only the last element is used, as the anchor that
     * fetched batches are matched against.
     */
    List<ArticleCounter> bottomItems;
    /**
     * New items collected so far. Each later batch is inserted at the front, so it ends up ahead
     * of the batches fetched before it.
     */
    List<ArticleCounter> pendingArticles = new ArrayList<>();
    com.velvelor.breezeptt.state.State enterState;
    com.velvelor.breezeptt.state.ArticleViewState liveState;
    com.velvelor.breezeptt.state.State refreshState;

    boolean entered = false;
    boolean refreshing = false;

    public LiveArticleCommand(ArticleIdentifier id, List<ArticleCounter> bottomItems) {
        this.bottomItems = bottomItems;
        if(id.getSearchCriteria()!=null) {
            enterState = new BoardFilteredArticlesListState(id.getBoardName(), id.getSearchCriteria());
        } else {
            enterState = new BoardArticlesListState(id.getBoardName());
        }
        refreshState = new ArticleViewState(id, false);
    }

    private void enterArticle() {
        Logger.logVerbose("LIVE", "startEnterArticle");
        if(entered) return;
        entered = true;
        // On true the refresh starts here. Otherwise it waits for the PTTSTATE_CHANGE handler,
        // which calls refreshFromBottom when refreshState arrives.
        if (startNavigateToState(refreshState)) {
            refreshFromBottom();
        }
    }

    private void refreshFromBottom() {
        Logger.logVerbose("LIVE", "startRefreshFromBottom");
        if(!entered) return;
        if(refreshing) return;
        refreshing = true;
        State state = Terminal.getInstance().getPttState();
        if(!state.equals(refreshState)) {
            fail(ErrorCode.WRONG_PTT_STATE, null);
            return;
        }
        liveState = (com.velvelor.breezeptt.state.ArticleViewState) state;
        liveState.startBottomFetch();
    }

    @Override
    public void onEvent(EventType event, Object data) {
        if (event == EventType.PTTSTATE_CHANGE) {
            if (data.equals(enterState)) {
                enterArticle();
            } else if (data.equals(refreshState)) {
                refreshFromBottom();
            }
        } else if (event == EventType.ARTICLE_BOTTOM_CONTENT_UPDATED) {
            List<ArticleCounter> ads = (List<ArticleCounter>) data;
            // An empty batch ends the command with whatever has been collected so far, which may
            // be an empty list.
            if(ads.size()==0) { //no new data
                Logger.logVerbose("LIVE","no new data");
                finish(pendingArticles);
                return;
            }
            ArticleCounter a = bottomItems.get(bottomItems.size()-1);
            if(a instanceof CommentItem) {
                Logger.logVerbose("LIVE","last data is PushItemData");
                // lastIndexOf relies on the item's equals, and everything after the match is new.
                // Example: in a batch of 5 with the anchor at index 2, items 3 and 4 are added.
                int found = ads.lastIndexOf(a);
                if(found==-1) {
                    Logger.logDebug("LIVE", "not found matched yet, add it all");
                    pendingArticles.addAll(0, ads);
                    // With no anchor in the batch, the whole batch is kept and the view scrolls
                    // for more. On the first page the fetch stops instead, and the command returns
                    // what it has.
                    if(!liveState.isFirstPage()) {
                        liveState.scrollToEnd();
                    } else {
                        liveState.stopBottomFetch();
                        finish(pendingArticles);
                    }
                } else {
                    pendingArticles.addAll(0, ads.subList(found+1, ads.size()));
                    liveState.stopBottomFetch();
                    finish(pendingArticles);
                }
            } else if(a instanceof TextItem) {
                Logger.logVerbose("LIVE", "last data is TextData");
                boolean mismatched = false;
                // Scans text items from the end of the batch. A candidate matches when its last
                // lines equal the anchor's last lines, compared over the shorter of the two line
                // counts. Example: an anchor of 10 lines and a candidate of 4 lines compare the
                // final 4 lines of each.
                for(int i=ads.size()-1;i>=0;--i) {
                    ArticleCounter c = ads.get(i);
                    if(c instanceof TextItem) {
                        TextItem td = (TextItem) c;
                        String textString = ((TextItem) a).plainText;
                        List<String> currentLines = AnsiTextUtils.splitLines(textString); //current
                        List<String> newLines = AnsiTextUtils.splitLines(td.plainText); //new
                        int checkLineCount = Math.min(currentLines.size(), newLines.size());
                        if(checkLineCount==0) {
                            Logger.logDebug("LIVE","checkLineCount == 0");
                            return;
                        }
                        Logger.logDebug("LIVE","current Line count="+currentLines.size()+" new line count="+newLines.size());
                        boolean found = true;
                        for(int j=0;j<checkLineCount;++j) {
                            String sNew = newLines.get(newLines.size() - j -1);
                            String sCurrent = currentLines.get(currentLines.size() - j - 1);
                            if(!sNew.equals(sCurrent)) {
                                found = false;
                                break;
                            }
                        }
                        if(found) {
                            Logger.logDebug("LIVE","found matched TextData i="+i);
                            // Only the items after the matched text block are new.
                            pendingArticles.addAll(0, ads.subList(i+1, ads.size()));
                            liveState.stopBottomFetch();
                            finish(pendingArticles);
                            return;
                        } else {
                            mismatched = true;
                        }
                    }
                }
                // mismatched is set only when some text item was compared and failed. A batch with
                // no text items leaves it false and falls through to the base handling.
                if(mismatched) {
                    Logger.logDebug("LIVE", "not found matched yet, add it all");
                    pendingArticles.addAll(0, ads);
                    if(liveState.isFirstPage()) {
                        liveState.stopBottomFetch();
                        finish(pendingArticles);
                        return;
                    } else {
                        liveState.scrollToEnd();
                    }
                }
            } else {
                fail(ErrorCode.OPERATION_FAILED, null);
            }
        }
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object data) {
        if(startNavigateToState(enterState)) {
            enterArticle();
        };
    }
}
