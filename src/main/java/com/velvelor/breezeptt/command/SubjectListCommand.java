/*
 * Groups a board's article rows into subject items, one per thread title, and passes the list to
 * finish once fetching completes. execute checks that the terminal shows the named board, keeps
 * its state in boardState and starts a fetch of 20. buildSubjectList then walks the board snapshot
 * from nextIndex, so repeated calls by a subclass add only rows not yet seen. subjectList and
 * subjectsByTitle carry over between those calls: items are appended to the list and indexed by
 * title in the map.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.ArticleInfo;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.model.SubjectItem;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.BoardFilteredArticlesListState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubjectListCommand extends PttCommand {
    List<SubjectItem> subjectList;
    /**
     * Maps a title to its open subject item, so later rows with the same title merge into that
     * item.
     */
    HashMap<String, SubjectItem> subjectsByTitle;
    String boardName;
    BoardArticlesListState boardState;
    /**
     * Snapshot index of the first row not yet merged; buildSubjectList moves it to the snapshot
     * size.
     */
    int nextIndex = 0;
    boolean newestFirst;

    public SubjectListCommand(String boardName, boolean newestFirst) {
        this(boardName, null, null, 0, newestFirst);
    }

    @Override
    public void onEvent(EventType type, Object target){
        if(type == EventType.BOARD_ARTICLES_FETCHED_COMPLETED) {
            List<SubjectItem> result = buildSubjectList();
            finish(result);
        } else if (type == EventType.BOARD_NO_ARTICLES){
            // A board with no articles fails with NO_ITEMS; in both branches super.onEvent still
            // runs afterwards.
            fail(ErrorCode.NO_ITEMS, null);
        }
        super.onEvent(type, target);
    }

    @Override
    public void execute(Object target){
        State current = Terminal.getInstance().getPttState();
        if(!(current instanceof BoardArticlesListState)){
            fail(ErrorCode.WRONG_PTT_STATE, " current state is " + current);
            return;
        }
        BoardArticlesListState s = (BoardArticlesListState)current;
        if(!s.getLabel().equalsIgnoreCase(boardName)){
            fail(ErrorCode.WRONG_PTT_STATE, " current board is " + s.getLabel());
            return;
        }
        boardState = s;
        Logger.logVerbose("SUB","startFetch 20");
        // The batch size of 20 is fixed here; PageCountCommand uses its own pageSize.
        boardState.startFetch(20, newestFirst);
    }

    public int getNextIndex() {
        return nextIndex;
    }

    public HashMap<String, SubjectItem> getSubjectsByTitle() {
        return subjectsByTitle;
    }

    public List<SubjectItem> buildSubjectList(){
        // boardState is used without a null check, so execute or a subclass must have set it
        // first.
        List<ArticleInfo> snapshot = boardState.snapshotArticles();
        // focused article has pushed stuffs
        boolean isCertain = false;
        if(boardState instanceof BoardFilteredArticlesListState) {
            // isCertain is true only for a filtered board whose focused article has push or author
            // items.
            isCertain = ((BoardFilteredArticlesListState) boardState).checkFocusedArticle().hasPushOrAuthorItem();
        }

        for(int i=nextIndex;i<snapshot.size();i++) {
            ArticleInfo entry = snapshot.get(i);
            if(entry.isDeleted()) {
                // deleted articles
                continue;
            } else if(entry.isPinned) {
                // fixed subject
                SubjectItem fixedSubject = new SubjectItem();
                // Each pinned row becomes its own item and never enters subjectsByTitle, so it is
                // not merged with rows of the same title.
                fixedSubject.isTopFixed = true;
                fixedSubject.topFixedItemID = entry.index;
                fixedSubject.subject = entry.content;
                fixedSubject.latestAuthor = entry.author;
                fixedSubject.latestDate = entry.title;
                fixedSubject.maxPushCount = AnsiTextUtils.parseScore(entry.pushCount);
                // isAllRead takes the negation of entry.isRead, the same as for new thread items.
                fixedSubject.isAllRead = !entry.isRead;
                fixedSubject.hasNewPushItemCount = entry.hasPush ? 1 : 0;

                subjectList.add(fixedSubject);
                continue;
            }

            String key = entry.content;
            SubjectItem preSubject = subjectsByTitle.get(key);

            // An item that already holds its thread's first article is closed: it leaves the map
            // and the row opens a new item. Example rows A reply, A original, A reply give two
            // items, with the first two rows together and the last alone.
            if(preSubject != null && preSubject.includeFirstArticle){
                // because it is cached whenever an Item is mutable
                subjectsByTitle.remove(key);
                preSubject = null;
            }

            if(preSubject == null) { // new subject item
                preSubject = new SubjectItem();
                preSubject.includeFirstArticle = false;
                preSubject.subject = key;
                preSubject.articleCount = 1;
                // A row without the reply arrow counts as the thread's first article.
                if(!entry.hasArrow)
                    preSubject.includeFirstArticle = true;

                preSubject.firstAuthor = entry.author;
                preSubject.firstDate = entry.title;
                preSubject.firstArticleID = entry.index;
                // The first row's score starts both the total and the maximum.
                preSubject.totalPushCount = AnsiTextUtils.parseScore(entry.pushCount);
                preSubject.maxPushCount = preSubject.totalPushCount;
                preSubject.isAllRead =  !entry.isRead;
                if(entry.hasPush)
                    preSubject.hasNewPushItemCount++;

                if(!preSubject.isAllRead) {
                    preSubject.unReadArticleNumberInThread ++;
                    preSubject.unReadArticleID = entry.index;
                }

                subjectList.add(preSubject);
                subjectsByTitle.put(key, preSubject);
            } else { // existing subject item
                if(!entry.hasArrow)
                    preSubject.includeFirstArticle = true;

                // The first* fields are overwritten by every merged row, so they end with the
                // values of the last row processed.
                preSubject.firstAuthor = entry.author;
                preSubject.firstDate = entry.title;
                preSubject.firstArticleID = entry.index;

                // articleCount grows by one per merged row unless articleCountRetrieved is set on
                // the item.
                if(!preSubject.articleCountRetrieved) {
                    preSubject.articleCount++; // update article count
                }

                int score = AnsiTextUtils.parseScore(entry.pushCount);
                preSubject.totalPushCount += score;

                if(score > preSubject.maxPushCount){ // update max push cont
                    preSubject.maxPushCount = score;
                }

                if(entry.hasPush)
                    preSubject.hasNewPushItemCount++;

                // isAllRead only changes from true to false, when a merged row has isRead set;
                // nothing here sets it back to true.
                if(preSubject.isAllRead){
                    if(entry.isRead && preSubject.isAllRead)
                        preSubject.isAllRead = false;
                }

                // Each row merged while isAllRead is false counts as unread, and unReadArticleID
                // ends with the last such row's index.
                if(!preSubject.isAllRead) {
                    preSubject.unReadArticleNumberInThread ++;
                    preSubject.unReadArticleID = entry.index;
                }
            }

            // Subjects that include a first article are marked uncertain only when isCertain
            // holds.
            if(preSubject.includeFirstArticle && isCertain){
                preSubject.isUncertain = true;
            }

            // The latest* fields are filled once, from the first row that reaches an item; later
            // rows leave them alone.
            if(preSubject.latestAuthor == null){
                preSubject.latestAuthor = entry.author;
                preSubject.latestDate = entry.title;
                preSubject.latestArticleID = entry.index;
            }
        }

        // Deleted and pinned rows are passed over as well, because nextIndex jumps straight to the
        // snapshot size.
        nextIndex = snapshot.size();
        // Returns the list held by the command, so it includes items from earlier calls as well.
        return subjectList;
    }

    @Override
    public String toString() {
        return "GetSubjectListCommand[" + boardName +"]";
    }

    public SubjectListCommand(String boardName, List<SubjectItem> subjectList,
                              HashMap<String, SubjectItem> subjectsByTitle,
                              int lastArticleItem, boolean newestFirst) {
        this.boardName = boardName;
        this.newestFirst = newestFirst;
        this.subjectsByTitle = subjectsByTitle;
        if(subjectList != null)
            this.subjectList = (List<SubjectItem>)((ArrayList)subjectList).clone();
        // lastArticleItem is the snapshot index where merging resumes; the two-argument
        // constructor passes 0.
        this.nextIndex = lastArticleItem;
        if(this.subjectsByTitle == null) this.subjectsByTitle = new HashMap<>();
        if(this.subjectList == null) this.subjectList = new ArrayList<SubjectItem>();
    }
}
