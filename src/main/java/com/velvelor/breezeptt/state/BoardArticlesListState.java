/*
 * Tracks a bulletin-board article list shown in the terminal as a State. It recognizes the screen
 * from its header and bottom lines, and it parses the visible rows with ARTICLE_LINE_PATTERN into
 * ArticleInfo items. A fetch begins in startFetch or loadMoreArticles, which send scroll or page
 * keys and set flags such as isScrolling and waitingNextPage. Each terminal update reaches
 * onTerminalChange, which waits until the redraw and the cursor position fit those flags and then
 * calls appendFetchedArticles. appendFetchedArticles adds the new items and asks for another page
 * until fetchLimit or the end of the board is reached, then posts
 * BOARD_ARTICLES_FETCHED_COMPLETED. onNextState, selectArticle and jumpToArticle turn requests
 * into key sequences, and their later steps also continue from onTerminalChange through the same
 * shared flags.
 */
package com.velvelor.breezeptt.state;

import android.text.TextUtils;

import com.velvelor.breezeptt.ArticleInfo;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.DateUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.model.MonitorArticleResult;
import com.velvelor.breezeptt.model.SearchCriteria;
import com.velvelor.breezeptt.model.SearchCriteria.CriteriaItem;
import com.velvelor.breezeptt.model.SearchCriteria.SearchItem;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoardArticlesListState extends State implements Labeled {
    /**
     * Items added during the current fetch; it is compared with fetchLimit and reset to 0 by
     * startFetch, loadMoreArticles and onStateResume.
     */
    int fetchedCount = 0;
    /**
     * When true, rows are read bottom-up and paging goes backward from the newest article; when
     * false, rows are read top-down and paging goes forward.
     */
    boolean latestFirst;
    /**
     * First screen row that holds an article; the constructor sets it to 3, below the header rows.
     */
    int topRow;
    /**
     * Last article row, which is the row count minus 2, so the bottom menu bar is never parsed.
     */
    int bottomRow;
    String boardName;
    Terminal screen;
    /**
     * Items kept in the order the walk reaches them, so the last element is the furthest item so
     * far; appendFetchedArticles uses its index as the boundary for the next page.
     */
    ArrayList<ArticleInfo> fetchedArticles = new ArrayList<ArticleInfo>();
    /**
     * In thread mode, matching rows are held here until the thread's first article is found, and
     * only then moved into fetchedArticles.
     */
    ArrayList<ArticleInfo> pendingArticles = new ArrayList<ArticleInfo>();
    /**
     * Source of negative ids for pinned rows. It advances only when parsing with countPinned set,
     * and startFetch resets it to 0.
     */
    int pinnedIdCounter = 0;
    /**
     * Cursor article number from the last checkCursor call, or the row number when the cursor is
     * on a pinned row. An empty value means no cursor has been seen yet.
     */
    private String prevCursor = "";
    boolean isFetching = false;

    int fetchLimit = 100;
    String boardTitle = "";
    boolean isScrolling = false;
    boolean isScrollingUp = false;
    /**
     * Set when startFetch is called while a page request is still pending; onTerminalChange
     * replays the fetch once the cursor marker is redrawn.
     */
    boolean pagePending = false;
    boolean cursorMoveOnFetch = false;
    /**
     * True when the cursor row's mark is '=' or '~'. selectArticle reports it with
     * CURRENT_ARTICLE_HAS_NEW_UPDATE before it enters the article.
     */
    boolean hasNewUpdate = false;
    boolean threadSearchStarted = false;
    /**
     * Lowest positive index seen in this fetch, starting from 10000. In newest-first mode,
     * reachEnd reports the end once it drops to 1.
     */
    int smallestFetchedId = 10000;
    /**
     * Thread mode: set once the row whose author and date match the thread search is reached.
     */
    boolean threadFound = false;
    /**
     * Thread mode: set when a non-reply row follows the found thread; every later row is then
     * skipped.
     */
    boolean skipThreadArticles = false;
    SearchCriteria searchCriteria = null;

    /**
     * selectArticle runs in two phases. This flag marks that the first phase has sent its keys,
     * and articleSelectReady marks that the enter key has already been sent.
     */
    boolean isSelectingArticle = false;
    boolean articleSelectReady = false;

    /**
     * jumpToArticle flow: waitingAidResult waits for the AID prompt, waitingMonitorResult waits
     * for the cursor to land, and monitorAuthor is the author the landed row is compared with.
     */
    boolean waitingMonitorResult = false;
    boolean waitingAidResult = false;
    String monitorAuthor = null;

    /**
     * Set while a page key is outstanding. onTerminalChange clears it once a row with the cursor
     * marker is drawn at the cursor position.
     */
    boolean waitingNextPage = false;
    ArticleIdentifier pendingIdentifier;
    /**
     * AID to type once the AID prompt appears while a selection is in progress.
     */
    private String pendingSearchAid = null;

    /**
     * The working list set aside when loadMoreArticles is given a caller list; startFetch or the
     * next loadMoreArticles without a list restores it.
     */
    ArrayList<ArticleInfo> cachedArticles = null;

    /**
     * The most recent shallow copy returned by snapshotArticles; the ArticleInfo objects are
     * shared with fetchedArticles.
     */
    ArrayList<ArticleInfo> snapshotList;

    /**
     * Groups: 1 is the number or pinned star, 2 the read/update mark, 3 the push count, 4 the
     * date, 5 the author, 6 the marker (□, 轉, R: or ˇ), and 7 the title. The leading class also
     * admits a literal '|' and whitespace, so unselected rows match too.
     */
    public static Pattern ARTICLE_LINE_PATTERN = Pattern
            .compile("^[\u25cf|>|\u00b4|\\s]"
                    + "\\s*(\\d+|\u2605\\s{1,2}" // matches: number or pinned star
                    + ")\\s(\\+|\\w|~|!|\\s|=|s|S" // matches: read/update mark
                    + ")(爆|\\d{2}|\\s\\d|XX|X\\d|\\s{2})([\\s|\\d]\\d\\/\\d{2})" // matches: pushcount,date
                    + "\\s([\\S|-]\\S*\\.?)\\s*(□|轉|R:|ˇ\\s)\\s*(.+)" // matches:  author, arrow/isMark,title
                    + "\\s*$");

    /**
     * True only when no row above the last has more than 3 updated columns while the last row has
     * more than 70. onStateResume reads such a reply, which redrew only the bottom line, as a
     * search with no result.
     */
    protected static boolean onlyUpdateLastLine(Terminal screen) {
        for (int i = 0; i < screen.getRows() - 1; i++) {
            if (screen.getLineUpdatedCols(i) > 3) {
                Logger.logVerbose("SEARCH", "onlyUpdateLastLine checking:  " + i + " updated:" + screen.getLineUpdatedCols(i));
                return false;
            }
        }
        if (screen.getLineUpdatedCols(screen.getRows() - 1) > 70) {
            Logger.logVerbose("SEARCH", "onlyUpdateLastLine lastline updated :" + screen.getLineUpdatedCols(screen.getRows() - 1));
            return true;
        }
        Logger.logVerbose("SEARCH", "onlyUpdateLastLine return false");
        return false;
    }

    /**
     * Finds the first article row starting with a cursor marker and stops there even if the row
     * does not match the pattern, keeping prevCursor in that case. While a selection is in
     * progress, it posts PTTSTATE_INNERSTATE_CHANGE when the cursor number changes, or when it
     * stays the same and the last screen line is blank. For example, prevCursor "1200" and a new
     * cursor "1201" post the event.
     */
    private void checkCursor() {
        String cursor = prevCursor;
        for (int i = topRow; i <= bottomRow; i++) {
            String line = Terminal.getInstance().getLine(i);
            if (line.startsWith(">") || line.startsWith("\u25cf")) {
                Matcher matcher = ARTICLE_LINE_PATTERN.matcher(line);
                if (matcher.find()) {
                    cursor = matcher.group(1).trim();
                    // A pinned row has no number, so its row index stands in as the cursor key;
                    // moving between pinned rows still counts as a change.
                    if (cursor.equals("\u2605")) {
                        cursor = String.valueOf(i);
                    }
                    hasNewUpdate = matcher.group(2).equals("=") | matcher.group(2).equals("~");
                }
                break;
            }
        }
        Logger.logVerbose("BOARD", "checkCursor prevCursor=" + prevCursor + " newCursor=" + cursor);
        // An empty prevCursor is treated like an unchanged cursor, so the first check after a
        // reset never counts as a move.
        if (cursor.equals(prevCursor) || TextUtils.isEmpty(prevCursor)) {
            if (isSelectingArticle) {
                String lastLine = Terminal.getInstance().getLine(Terminal.getInstance().getRows() - 1).trim();
                if (TextUtils.isEmpty(lastLine)) {
                    Logger.logVerbose("BOARD", "last line is empty while isSelectingArticle");
                    Terminal.getInstance().notifyPttEvent(EventType.PTTSTATE_INNERSTATE_CHANGE, null);
                }
            }

        } else {
            Logger.logVerbose("BOARD", "cursor change isSelectingArticle=" + isSelectingArticle);
            if (isSelectingArticle) {
                Terminal.getInstance().notifyPttEvent(EventType.PTTSTATE_INNERSTATE_CHANGE, null);
            }
        }
        // Stored even when nothing was found, so a later call compares against this value.
        prevCursor = cursor;

    }

    /**
     * Builds the author, date and title of the cursor row. This works only when the cursor is
     * within rows 3 to 22 and sits on a marker in its column: '>' at column 0, or the other marker
     * at column 1. A row with the R: marker and title "hello " gives the title "Re: hello".
     * Otherwise it returns null.
     */
    private ArticleIdentifier.MatchingRequirement buildRequirement() {
        if (Terminal.getInstance().getCursorRow() < 3 || Terminal.getInstance().getCursorRow() > 22) {
            return null;
        }

        String line = Terminal.getInstance().getLine(Terminal.getInstance().getCursorRow());
        ArticleIdentifier.MatchingRequirement requirement = new ArticleIdentifier.MatchingRequirement();
        if ((Terminal.getInstance().getCursorCol() == 0 && line.startsWith(">")) || (Terminal.getInstance().getCursorCol() == 1 && line.startsWith("\u25cf"))) {

            Matcher matcher = ARTICLE_LINE_PATTERN.matcher(line);
            if (matcher.find()) {
                String date = matcher.group(4);
                String author = matcher.group(5);
                boolean hasArrow = "R:".equals(matcher.group(6));
                String title = matcher.group(7);
                if (title != null) {
                    title = (hasArrow ? "Re: " : "") + title.trim();
                }
                requirement.setMatchingAuthor(author);
                requirement.setMatchingDate(date);
                requirement.setMatchingTitle(title);
                return requirement;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Uses the same row and column checks as buildRequirement and returns group 1 untrimmed. For a
     * pinned row this is the star text, not a number.
     */
    private String getCursorArticleId() {
        if (Terminal.getInstance().getCursorRow() < 3 || Terminal.getInstance().getCursorRow() > 22) {
            return null;
        }

        String line = Terminal.getInstance().getLine(Terminal.getInstance().getCursorRow());
        if ((Terminal.getInstance().getCursorCol() == 0 && line.startsWith(">")) || (Terminal.getInstance().getCursorCol() == 1 && line.startsWith("\u25cf"))) {

            Matcher matcher = ARTICLE_LINE_PATTERN.matcher(line);
            if (matcher.find()) {
                return matcher.group(1);
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * A new list state defaults to newest-first.
     */
    public BoardArticlesListState(String boardName) {
        this(boardName, true);
    }

    /**
     * Scanning from bottomRow upward, returns the first non-blank row, or topRow when every
     * article row is blank. This is the row that End should leave the cursor on.
     */
    private int getScreenLastItemRow() {
        for (int i = bottomRow; i >= topRow; i--) {
            String line = Terminal.getInstance().getLine(i).trim();
            if (!TextUtils.isEmpty(line)) {
                return i;
            }
        }
        return topRow;
    }

    /**
     * Only clears the flag; appendFetchedArticles then returns at once, so page replies that are
     * still on their way add nothing.
     */
    public void stopFetch() {
        Logger.logVerbose("BOARD", "stopFetch");
        isFetching = false;
    }

    /**
     * articleMode and listMode are fields inherited from State, set here for every list state.
     */
    public BoardArticlesListState(String boardName, boolean latestFirst) {
        Pattern.compile("^[>|\u25cf]\\s*(\\d+|\u2605)");
        this.boardName = boardName;
        this.screen = Terminal.getInstance();
        this.latestFirst = latestFirst;
        this.topRow = 3;
        this.bottomRow = screen.getRowCount() - 2; // exclude the bottom menu bar
        articleMode = true;
        listMode = true;

    }

    /**
     * Step used by parseScreenArticles: upward in newest-first mode, downward otherwise.
     */
    private int nextRow(int row) {
        if (latestFirst) {
            return row - 1;
        } else {
            return row + 1;
        }
    }

    @Override
    public String getLabel() {
        return boardName;
    }

    /**
     * Ignored while a fetch runs. It starts from an empty list, and when cursorMoveOnFetch is set,
     * it first moves the cursor to the start of the walk.
     */
    public void startFetch(int itemCount, boolean cursorMoveOnFetch) {

        if (isFetching) {
            return;
        }
        // These are stored before the waitingNextPage check, so the deferred call in onTerminalChange
        // reuses the same limit and mode.
        this.cursorMoveOnFetch = cursorMoveOnFetch;
        this.fetchLimit = itemCount;
        if (waitingNextPage) {
            Logger.logVerbose("BOARD", "startFetch pending due to  waitingNextPage=true");
            this.pagePending = true;
            return;
        }
        // Row 3 is the first article row, and the empty-board text there ends the request with
        // BOARD_NO_ARTICLES.
        String firstLine = Terminal.getInstance().getLine(3).substring(3).trim();
        if (firstLine.contains("沒有文章...")) {
            Terminal.getInstance().notifyPttEvent(EventType.BOARD_NO_ARTICLES, null);
            isFetching = false;
            return;
        }

        Logger.logVerbose("BOARD", "startFetch:" + itemCount + " latestFirst=" + latestFirst);
        // A list swapped in by loadMoreArticles is restored as the working list before being
        // cleared.
        if (cachedArticles != null) {
            fetchedArticles = cachedArticles;
            cachedArticles = null;
        }
        // Clears the restored working list; a caller list that loadMoreArticles swapped in is
        // dropped, not cleared.
        fetchedArticles.clear();
        pendingArticles.clear();

        pinnedIdCounter = 0;
        fetchedCount = 0;
        isFetching = true;
        // Reset to its 10000 start value so reachEnd does not see the previous fetch's lowest id.
        smallestFetchedId = 10000;
        threadFound = false;
        skipThreadArticles = false;
        // The whole board fits on one screen when a blank row and article 1 are both visible, so
        // one parse finishes the fetch.
        if (isFetchDone()) {
            appendFetchedArticles();
            // appendFetchedArticles usually completes the fetch itself, for example when article 1
            // makes reachEnd true in newest-first mode. The check stops a second completion event
            // and covers the case where parsing failed and the flag is still set.
            if (isFetching) {
                isFetching = false;
                Terminal.getInstance().notifyPttEvent(EventType.BOARD_ARTICLES_FETCHED_COMPLETED, null);
            }
            return;
        }

        // Without a cursor move, the rows on screen are parsed from where they stand.
        if (!cursorMoveOnFetch) {
            appendFetchedArticles();
        } else {

            if (latestFirst) {

                // Newest-first is already at the end when a blank row is visible and the cursor
                // sits on the article column. Otherwise End, or End then Up when the cursor is on
                // bottomRow, is sent. onTerminalChange then waits for the cursor to land on the matching
                // row.
                if (hasBlankLine() && isCursorOnArticleColumn()) {
                    appendFetchedArticles();
                    return;
                } else {
                    isScrolling = true;

                    // When the cursor is already on bottomRow, End is followed by Up;
                    // onTerminalChange then waits for the row just above the last item instead of
                    // the last item itself.
                    if (Terminal.getInstance().getCursorRow() == bottomRow && isCursorOnArticleColumn()) {
                        isScrollingUp = true;
                        PttActions.sendEndAndUp();
                    } else {
                        isScrollingUp = false;
                        PttActions.sendEnd();
                    }

                }
            } else {
                // Oldest-first is already at the start when the cursor is on the top row and
                // article 1 is the first row, so the screen is parsed at once through onTerminalChange.
                if (Terminal.getInstance().getCursorRow() == topRow && isCursorOnArticleColumn()) {
                    ArrayList<ArticleInfo> screenArticles = getScreenArticles();
                    if (screenArticles.size() > 0 && screenArticles.get(0).index == 1) {

                        onTerminalChange();
                        return;
                    }
                }
                // Line updates are cleared before the key is sent, so onTerminalChange's per-row update
                // counts reflect only the reply.
                Terminal.getInstance().resetLineUpdates();
                PttActions.sendZeroEnter();
            }
        }
    }

    /**
     * Turns a requested next state into keys for this screen. A target on the same board is
     * reached with in-board keys; a target on another board goes through selectBoard. getClass
     * comparisons exclude subclasses, so those fall through to later branches or to super.
     */
    @Override
    public void onNextState(State nextState) {
        if (nextState == null)
            return;

        // An OriginalTitleState is handled as an ArticleViewState for its article id.
        if (nextState instanceof OriginalTitleState) {
            OriginalTitleState originalTitleState = (OriginalTitleState) nextState;
            nextState = new ArticleViewState(originalTitleState.getArticleId(), false);
        }

        if (nextState.getClass() == MainMenuState.class) {
            PttActions.goBack();
        } else if (nextState.getClass() == ArticleViewState.class) {
            ArticleViewState articleNextState = (ArticleViewState) nextState;
            // Board names are compared without case, matching equals.
            if (articleNextState.getLabel().equalsIgnoreCase(boardName)) {
                if (articleNextState.getEssenceSequence() != null) {
                    PttActions.sendInput("z");
                } else if (articleNextState.hasAidOnly()) {
                    // An AID-only target is selected in two steps: selectArticle sends "#", and
                    // onTerminalChange types the AID at the prompt.
                    selectArticle(0, articleNextState.getAid(), null, articleNextState.getMatchingRequirement());
                } else if (articleNextState.getSearchCriteria() != null) {
                    Terminal.getInstance().resetLineUpdates();
                    // threadSearchStarted makes sure the search keys are sent only once per entry
                    // into this state; onStateStop clears it. Only the first criterion with a value is
                    // sent before returning.
                    if (!threadSearchStarted) {
                        if (articleNextState.getSearchCriteria().isThreadSearch()) {
                            Logger.logVerbose("TAG", "search Thread title");
                            PttActions.searchByThreadTitle(articleNextState.getSearchCriteria());
                            threadSearchStarted = true;
                            return;
                        }
                        // Only the first criterion with a non-null value is sent. An item whose
                        // searchItem is none of the three types still sets threadSearchStarted and
                        // ends the loop without sending anything.
                        Iterator<CriteriaItem> iterator = articleNextState.getSearchCriteria().getItems().iterator();
                        while (iterator.hasNext()) {
                            CriteriaItem criteria = (CriteriaItem) iterator.next();
                            if (criteria.value == null)
                                continue;
                            if (criteria.searchItem == SearchItem.TITLE) {
                                PttActions.searchByKeyword(criteria, null, false);

                            } else if (criteria.searchItem == SearchItem.AUTHOR) {
                                PttActions.searchByAuthor(criteria, null);
                            } else if (criteria.searchItem == SearchItem.PUSHCOUNT) {
                                PttActions.searchByPushCount(criteria, null);

                            }
                            threadSearchStarted = true;
                            return;
                        }
                    }
                } else {
                    selectArticle(articleNextState.getArticleNumber(), null, null, articleNextState.getMatchingRequirement());


                }

            } else {
                PttActions.selectBoard(articleNextState.getLabel());
            }
        } else if (nextState.getClass() == BoardArticlesListState.class) {
            BoardArticlesListState boardState = (BoardArticlesListState) nextState;
            if (!boardState.getLabel().equalsIgnoreCase(boardName))
                PttActions.selectBoard(boardState.getLabel());
        } else if (nextState.getClass() == BoardFilteredArticlesListState.class) {

            // Line updates are cleared before the search keys so the reply can be judged on its
            // own, for example by onlyUpdateLastLine.
            Terminal.getInstance().resetLineUpdates();
            BoardFilteredArticlesListState filteredState = (BoardFilteredArticlesListState) nextState;
            if (!threadSearchStarted) {
                if (filteredState.getSearchCriteria().isThreadSearch()) {
                    Logger.logVerbose("TAG", "search Thread title");
                    PttActions.searchByThreadTitle(filteredState.getSearchCriteria());
                    threadSearchStarted = true;
                    return;
                }
                Iterator<CriteriaItem> iterator = filteredState.getSearchCriteria().getItems().iterator();
                while (iterator.hasNext()) {
                    CriteriaItem criteria = (CriteriaItem) iterator.next();
                    if (criteria.value == null)
                        continue;
                    if (criteria.searchItem == SearchItem.TITLE) {

                        // Only this path passes the exact-match setting; the article-view search
                        // path above always passes false.
                        PttActions.searchByKeyword(criteria, null, filteredState.isExactMatch());
                    } else if (criteria.searchItem == SearchItem.AUTHOR) {
                        PttActions.searchByAuthor(criteria, null);
                    } else if (criteria.searchItem == SearchItem.PUSHCOUNT) {
                        PttActions.searchByPushCount(criteria, null);
                    }
                    threadSearchStarted = true;
                    return;

                }
            }
        } else if (nextState instanceof BoardAnnouncementState) {
            BoardAnnouncementState announcementNextState = (BoardAnnouncementState) nextState;
            if (announcementNextState.boardName.equalsIgnoreCase(boardName)) {
                // reset lastlineUpdates
                Terminal.getInstance().resetLineUpdates();
                // Line updates are cleared first so the reply's updates are counted on their own.
                PttActions.sendInput("b");
            } else {
                PttActions.selectBoard(announcementNextState.boardName);
            }
        } else if (nextState.getClass() == StartNewArticleState.class) {
            StartNewArticleState newArticleState = (StartNewArticleState) nextState;
            if (newArticleState.getBoardName().equalsIgnoreCase(boardName)) {
                PttActions.sendCtrlP();
            } else {
                PttActions.selectBoard(newArticleState.getBoardName());
            }
        } else if (nextState instanceof BoardEssenseState) {
            BoardEssenseState essanceState = (BoardEssenseState) nextState;
            if (essanceState.getLabel().equals(this.getLabel())) {
                PttActions.sendInput("z");
            } else {
                PttActions.selectBoard(essanceState.getLabel());
            }
        } else if (nextState instanceof OnlineUser) {
            OnlineUser onlineUserState = (OnlineUser) nextState;
            // getCursorAuthor returns null off the article column. equals then fails, and the
            // request goes to super.
            String authorThis = this.getCursorAuthor();
            if (onlineUserState.getUserId().equals(authorThis)) {
                // A single control character is sent when the requested user is the author under
                // the cursor.
                PttActions.sendInput("\u0011");
            } else {
                super.onNextState(nextState);
            }
        } else {
            super.onNextState(nextState);
        }

    }

    /**
     * True when any article row, from bottomRow up to topRow, is blank after trimming. A blank row
     * means the list ends on this screen.
     */
    private boolean hasBlankLine() {
        int start = bottomRow;

        for (int row = start; row >= topRow;) {
            String line = screen.getLine(row).trim();
            if (TextUtils.isEmpty(line)) {
                return true;
            }
            row--;
        }
        return false;
    }

    /**
     * True only when article 1 is visible and a blank row is too; a full screen that includes
     * article 1 does not count.
     */
    private boolean isFetchDone() {
        ArrayList<ArticleInfo> items = getScreenArticles();
        boolean hasTopArticle = false;
        for (ArticleInfo item : items) {
            if (item.index == 1) {
                hasTopArticle = true;
                break;
            }
        }

        return hasBlankLine() && hasTopArticle;

    }

    /**
     * Newest-first is at the end once article 1 has been seen. Oldest-first is at the end when a
     * blank row shows, or when the cursor sits on bottomRow in the article column; for example, a
     * 22-article board listed from row 3 leaves rows after the last article blank.
     */
    private boolean reachEnd() {
        if (latestFirst) {
            return smallestFetchedId == 1;
        } else {

            boolean hasBlankItem = hasBlankLine();
            boolean cursorInBottomItem = false;
            if (Terminal.getInstance().getCursorRow() == bottomRow && isCursorOnArticleColumn()) {
                cursorInBottomItem = true;
            }
            Logger.logVerbose("BOARD", "REVERSE] reachEnd? hasBlankItem=" + hasBlankItem + " , cursorInBottomItem= " + cursorInBottomItem);
            return hasBlankItem || cursorInBottomItem;

        }
    }

    /**
     * Appends the articles on screen that lie beyond the last fetched one and
     * pages further until the fetch limit or the end of the board is reached.
     */
    private void appendFetchedArticles() {
        if (!isFetching)
            return;
        // Parsed with countPinned set, so each pinned row gets the next negative id; a null result
        // from an unparsable number ends the call and leaves isFetching as it was.
        ArrayList<ArticleInfo> screenArticles = parseScreenArticles(true);
        if (screenArticles == null)
            return;
        // The boundary starts at an extreme so every row passes on the first page. A negative last
        // index, from a pinned row, also resets it.
        int latestID = (latestFirst) ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        if (fetchedArticles.size() > 0) {
            latestID = fetchedArticles.get(fetchedArticles.size() - 1).index;
            if (latestID < 0) {
                latestID = (latestFirst) ? Integer.MAX_VALUE : Integer.MIN_VALUE;
            }
        }
        if (screenArticles.size() > 0) {
            Logger.logVerbose("SUB", "screen articles " + screenArticles.get(screenArticles.size() - 1).index + " to " + screenArticles.get(0).index + " lastestID=" + latestID);
        }

        int appendedCount = 0;
        String prevTitle = null;
        for (ArticleInfo newItem : screenArticles) {
            // Only rows beyond the boundary are taken. For example, in newest-first mode with the
            // last fetched index 1181 and a page showing 1161 to 1200, rows 1161 to 1180 are added
            // and the rest are logged as ignored.
            if ((latestFirst && newItem.index < latestID) || (!latestFirst && newItem.index > latestID)) {
                // keep only articles of the searched thread
                if (searchCriteria != null) {
                    // Rows whose content, after AnsiTextUtils.trimLastChar, differs from the TITLE
                    // criterion are skipped and do not move prevTitle.
                    String orignalTitle = AnsiTextUtils.trimLastChar(newItem.content);
                    String searchTitle = searchCriteria.get(SearchItem.TITLE);
                    if (!searchTitle.equals(orignalTitle)) {
                        Logger.logDebug("THD", "subject=" + newItem.content + " is not thread " + searchTitle);
                        continue;
                    }

                    if (threadFound && !newItem.hasArrow) {
                        skipThreadArticles = true;
                    }
                    if (skipThreadArticles)
                        continue;

                    // ArticleInfo.title holds the date column (group 4), so this compares the
                    // row's date with the thread search date.
                    if (newItem.author.equals(searchCriteria.getThreadSearchAuthor()) && newItem.title.equals(searchCriteria.getThreadSearchDate())) {
                        Logger.logVerbose("THD", "found thread first article , start fetching, id=" + newItem.index);
                        threadFound = true;

                        fetchedArticles.addAll(pendingArticles);

                        // The held rows count toward fetchLimit but not toward appendedCount.
                        fetchedCount = fetchedCount + pendingArticles.size();
                        pendingArticles.clear();
                    }
                    if (!threadFound) {
                        if (prevTitle == null) {
                            prevTitle = newItem.title;
                        }
                        if (!newItem.hasArrow) {
                            // A non-reply row is compared with the previous row's date; when
                            // DateUtils reports more than 14 days between them, the held
                            // candidates are dropped and the run starts over from this row.
                            if (DateUtils.instance.daysBetween(newItem.title, prevTitle) > 14) {
                                pendingArticles.clear();
                            }
                        }
                        pendingArticles.add(newItem);
                        prevTitle = newItem.title;
                        continue;

                    } else {
                        prevTitle = newItem.title;
                    }
                }

                fetchedArticles.add(newItem);
                fetchedCount++;
                appendedCount++;
            } else {
                Logger.logVerbose("SUB", "ignore " + newItem.index);
            }
            // Updated for every positive index on screen, including rows ignored by the boundary,
            // so reachEnd sees article 1 as soon as it is displayed.
            if (newItem.index > 0 && newItem.index < smallestFetchedId) {
                smallestFetchedId = newItem.index;
            }
        }

        // The fetch keeps paging until fetchLimit items are counted or reachEnd is true. onTerminalChange
        // calls back here once the new page is drawn, because waitingNextPage is set.
        if (fetchedCount < fetchLimit && !reachEnd()) {
            // If nothing new was added outside thread mode (the page did not move: the top of a
            // search result), the fetch stops and completes with what it has.
            if (appendedCount == 0 && searchCriteria == null) {
                Logger.logDebug("BOARD", "fetch 0 article this time, stop");
                isFetching = false;
                Terminal.getInstance().notifyPttEvent(EventType.BOARD_ARTICLES_FETCHED_COMPLETED, null);
                return;
            }
            Logger.logVerbose("BOARD", "mFetchedItemCount=" + fetchedCount + " page up");
            // Line updates are cleared before the page key, so onTerminalChange's check that every
            // article row was updated reflects only the new page.
            Terminal.getInstance().resetLineUpdates();
            waitingNextPage = true;
            if (latestFirst) {
                PttActions.previousPage();
            } else {
                PttActions.nextPage();
            }
        } else {

            isFetching = false;
            Terminal.getInstance().notifyPttEvent(EventType.BOARD_ARTICLES_FETCHED_COMPLETED, null);
        }
    }

    /**
     * Returns a list state when row 0 has a board header and the bottom lines show the list hint,
     * a blank line or the AID prompt; otherwise it returns null. The board name lies between the
     * last occurrences of two delimiter code points in row 0. For example, with begin at 10 and
     * end at 15, the name is characters 11 to 14, and characters 8 and 9 are checked against 看板.
     */
    public static State recognize(Terminal screen) {
        String firstRow = screen.getLine(0);
        String boardName = "";
        String previousTWtext = "";
        int end = firstRow.lastIndexOf(12299);
        int begin = firstRow.lastIndexOf(12298);
        if (end != -1 && begin != -1 && end - begin > 1) {
            if (end >= begin + 1)
                boardName = firstRow.substring(begin + 1, end);
            // check if previous word is 看板
            if (begin >= 2) {
                previousTWtext = firstRow.substring(begin - 2, begin);
            }

        } else {
            // Without the delimiters, the board last tracked by PttActions is used.
            boardName = PttActions.getCurrentBoard();
        }
        String searchAidLine = screen.getLine(screen.getRowCount() - 1);

        boolean updateCompleted = true;
        // Counted as complete when either of the bottom two rows changed in this update, or when
        // the second-last row is blank.
        if (screen.getLineUpdatedCols(screen.getRows() - 2) > 0 || screen.getLineUpdatedCols(screen.getRows() - 1) > 0 || TextUtils.isEmpty(screen.getLine(screen.getRows() - 2).trim())) {
            updateCompleted = true;
        } else {
            updateCompleted = false;

        }

        // A half-drawn cursor row leaves the screen undecided, so recognition waits for a later
        // update.
        if (hasCursorPartialUpdate()) {
            Logger.logDebug("BOARD", "cursor partial update , ignore");
            return null;
        }

        if (!updateCompleted) {
            Logger.logVerbose("BOARD", "updateCompleted ==false , screen not update completed , wait");

        }
        boolean isCursorRollback = false;
        // A cursor beyond column 1 means it is not on the article column, which excludes the
        // list-hint case below.
        if (Terminal.getInstance().getCursorCol() > 1) {
            isCursorRollback = true;
        }

        boolean boardRefresed = false;
        if (updateCompleted) {
            // When a search is pending, the header must show the 看板 word before the name;
            // otherwise a header with either prefix is accepted.
            if (previousTWtext.equals("看板") || !PttActions.isSearchPending()) {
                if (firstRow.startsWith("【徵求中】") || firstRow.startsWith("【板主")) {
                    if ((searchAidLine.startsWith(" 文章選讀") || TextUtils.isEmpty(searchAidLine.trim())) && !isCursorRollback) {
                        boardRefresed = true;
                    } else if (searchAidLine.startsWith("搜尋文章代碼(AID): #")) {
                        boardRefresed = true;
                    }
                }
            }
            if (boardRefresed) {
                // A requested board that differs from the one shown is reported with
                // BOARD_NOT_FOUND, and the request flag is cleared either way.
                if (PttActions.boardRequested && !PttActions.getCurrentBoard().equalsIgnoreCase(boardName)) {
                    Terminal.getInstance().notifyPttEvent(EventType.BOARD_NOT_FOUND, PttActions.getCurrentBoard());
                }
                PttActions.boardRequested = false;
                return canonicalize(new BoardArticlesListState(boardName));
            }
        }
        return null;
    }

    /**
     * On return to this state, the screen is resynced and all paging flags are reset, so a
     * deferred fetch from before is not replayed. checkCursor refreshes prevCursor from the
     * current screen.
     */
    @Override
    public void onStateResume() {
        super.onStateResume();
        Terminal.getInstance().syncScreen();
        fetchedCount = 0;
        isFetching = false;
        waitingNextPage = false;
        pagePending = false;
        checkCursor();
        ArrayList<ArticleInfo> screenArticles = getScreenArticles();
        if (screenArticles.size() == 0) {
            Logger.logVerbose("SUB", "onStateResume screen articles empty");
        } else {
            Logger.logVerbose("SUB", "onStateResume screen articles " + screenArticles.get(screenArticles.size() - 1).index
                    + " to " + screenArticles.get(0).index);
        }
        // A reply that rewrote only the bottom line is reported as a search with no result.
        if (onlyUpdateLastLine(Terminal.getInstance())) {
            Terminal.getInstance().notifyPttEvent(EventType.BOARD_ARTICLES_SEARCH_NO_RESULT, null);
        }
    }

    /**
     * The board title is the text between the first "】" and "看板《", or the end of the line. For
     * example, "【板主:x】Some title 看板《B》" gives "Some title". Nothing is set when "】" is missing.
     */
    @Override
    public void onStateStart() {
        super.onStateStart();
        String firstRow = Terminal.getInstance().getLine(0);
        int titleStart = firstRow.indexOf("】");
        int titleEnd = firstRow.indexOf("看板《");
        if (titleStart != -1) {
            int end = titleEnd == -1 ? firstRow.length() : titleEnd;
            titleStart++;
            this.boardTitle = firstRow.substring(titleStart, end).trim();
        }
    }

    @Override
    public void onStateStop() {
        super.onStateStop();
        Logger.logVerbose("BOARD", "onStateStop");
        isSelectingArticle = false;
        articleSelectReady = false;
        threadSearchStarted = false;
        waitingMonitorResult = false;
        waitingAidResult = false;
        monitorAuthor = null;

    }

    /**
     * Cursor row from the last update in which the cursor sat on the article column. Oldest-first
     * mode uses it to tell a fresh arrival at row 22 from staying there.
     */
    int lastCmdCursorRow = -1;

    @Override
    public void onTerminalChange() {
        Logger.logVerbose("BOARD", "onTerminalChange  cursorCol =" + Terminal.getInstance().getCursorCol() + " cursorRow=" + Terminal.getInstance().getCursorRow());
        if (isSelectingArticle) {
            if (pendingSearchAid != null) {
                String lastLine = screen.getLine(screen.getRows() - 1);
                if (lastLine.startsWith("搜尋文章代碼(AID): #")) {
                    // "-1" never equals a real cursor key, so the next checkCursor sees a change
                    // and posts PTTSTATE_INNERSTATE_CHANGE for the selection.
                    prevCursor = "-1";
                    PttActions.sendTextAfterPrompt(boardName, pendingSearchAid);
                    pendingSearchAid = null;
                    return;
                } else {
                    Logger.logVerbose("BOARD", "wait # symobol");
                    return;
                }
            }
        }
        // The page counts as redrawn only when every article row has updated columns, or when the
        // last row changed, which overrides the row check.
        boolean pageUpdateCompeleted = true;

        for (int i = topRow; i <= bottomRow; i++) {
            if (screen.getLineUpdatedCols(i) == 0) {
                pageUpdateCompeleted = false;
            }
        }
        if (screen.getLineUpdatedCols(screen.getRows() - 1) > 0) {
            pageUpdateCompeleted = true;
            Logger.logWarning("UPDATECHECK", "last row updated , pageUpdateCompeleted=true");
        }

        if (waitingAidResult) {
            String lastLine = screen.getLine(screen.getRows() - 1);
            if (lastLine.startsWith("搜尋文章代碼(AID): #")) {
                // The AID is typed with a carriage return, and the flow then waits for the cursor
                // to land so the row can be checked.
                PttActions.sendInput(pendingIdentifier.getAID() + "\r");
                waitingAidResult = false;
                waitingMonitorResult = true;
                return;
            }
        }

        // While a monitor result is awaited, every update returns here, and fetch handling is
        // suspended until the cursor reaches the article column.
        if (waitingMonitorResult) {
            if (isCursorOnArticleColumn()) {
                checkFocusedArticle();
                waitingMonitorResult = false;
            }
            return;
        }

        if (!latestFirst) {
            int lastCursorRowLine = -1;
            if (isCursorOnArticleColumn()) {
                lastCursorRowLine = Terminal.getInstance().getCursorRow();
            }

            // In oldest-first mode, a cursor that moved onto row 22, outside a selection, ends the
            // fetch with the items gathered so far.
            if (lastCursorRowLine == 22 && lastCursorRowLine != lastCmdCursorRow && !this.isSelectingArticle) {
                Logger.logVerbose("UPDATECHECK", "reach last row, only cursor change");
                isFetching = false;
                Terminal.getInstance().notifyPttEvent(EventType.BOARD_ARTICLES_FETCHED_COMPLETED, null);
                return;
            }
        }

        if (isCursorOnArticleColumn()) {
            lastCmdCursorRow = Terminal.getInstance().getCursorRow();
        }

        boolean isCursorInBeginningofLine = false;

        if (isCursorOnArticleColumn() && Terminal.getInstance().getCursorRow() >= topRow && Terminal.getInstance().getCursorRow() <= bottomRow) {
            isCursorInBeginningofLine = true;
        }

        boolean hasCursorSymbolInCursor = false;
        String lineInBetween = Terminal.getInstance().getLine(Terminal.getInstance().getCursorRow());
        if ((Terminal.getInstance().getCursorCol() == 0 && lineInBetween.startsWith(">"))
                || (Terminal.getInstance().getCursorCol() == 1 && lineInBetween.startsWith("\u25cf"))) {
            hasCursorSymbolInCursor = true;
        }

        if (hasCursorSymbolInCursor) {
            // A startFetch deferred by a pending page runs once the page shows the cursor marker;
            // both flags are cleared after it runs.
            if (waitingNextPage && pagePending) {
                waitingNextPage = false;
                Logger.logVerbose("BOARD", "runStartFetch After Page Updated");

                startFetch(fetchLimit, cursorMoveOnFetch);
                pagePending = false;
                waitingNextPage = false;
                return;
            }
            waitingNextPage = false;
        }

        boolean isCursorInCorrectRow = true;
        if (isScrolling) {
            Logger.logVerbose("BOARD", "scrollingBottomAndup=" + isScrollingUp + " getScreenLastItemRow=" + getScreenLastItemRow() + " getCursorRow()=" + Terminal.getInstance().getCursorRow());
            if (!isScrollingUp) {

                // After End alone, the cursor must be on the last non-blank row.
                if (Terminal.getInstance().getCursorRow() == getScreenLastItemRow()) {
                    isCursorInCorrectRow = true;
                } else {
                    isCursorInCorrectRow = false;
                }
            } else {
                int targetRow = getScreenLastItemRow();
                // After End then Up, the target is one row above the last item, unless the last
                // item is topRow.
                if (targetRow != topRow) {
                    targetRow = targetRow - 1;
                }
                if (Terminal.getInstance().getCursorRow() == targetRow) {
                    isCursorInCorrectRow = true;
                } else {
                    isCursorInCorrectRow = false;
                }
            }

        }

        boolean isScrollToEndDone = false;
        if (isScrolling) {
            if (isCursorInBeginningofLine && isCursorInCorrectRow) {
                isScrollToEndDone = true;
            } else {
                isScrollToEndDone = false;
            }
        } else {
            isScrollToEndDone = false;
        }

        Logger.logVerbose("BOARD", "onTerminalChange  pageUpdateCompeleted=" + pageUpdateCompeleted + ", isCursorInBeginningofLine=" + isCursorInBeginningofLine + " isScrollToEndDone=" + isScrollToEndDone
                + " isCursorInCorrectRow=" + isCursorInCorrectRow + " hasCursorSymbolInCursor=" + hasCursorSymbolInCursor);

        // Items are appended when a scroll has landed, or when a full redraw shows the cursor
        // marker at the cursor on an article row; checkCursor runs first to refresh prevCursor and
        // hasNewUpdate.
        if (isScrollToEndDone || (pageUpdateCompeleted && isCursorInBeginningofLine && hasCursorSymbolInCursor)) {
            Logger.logVerbose("BOARD", "updateListFromTerminal");
            isScrolling = false;
            isScrollingUp = false;
            checkCursor();
            appendFetchedArticles();
        }

    }

    /**
     * Reads the first row from 0 to 23 that starts with a cursor marker and posts
     * MONITOR_ARTICLE_RESULT. A row by monitorAuthor is reported as existing, with hasNewUpdate
     * set for a new or updated mark; any other author is reported as missing. No event is posted
     * when no marker is found or the row does not parse.
     */
    private void checkFocusedArticle() {
        boolean checkFocusingArticleSucceeded = true;
        String pendingUpdateLine = null;
        for (int i = 0; i <= 23; i++) {
            String lineInBetween = Terminal.getInstance().getLine(i);
            if (lineInBetween.startsWith("\u25cf") || lineInBetween.startsWith(">")) {
                pendingUpdateLine = lineInBetween;
                break;
            }
        }

        if (pendingUpdateLine == null) {
            checkFocusingArticleSucceeded = false;
            Logger.logVerbose("UPDATECHECK", "no cursor mark found");
            return;
        }

        String author = null;
        String date = null;
        String title = null;
        boolean setHasNew = false;
        boolean hasNew = true;
        boolean isThreadFound = false;

        String lineInBetween = pendingUpdateLine;

        Matcher matcher = ARTICLE_LINE_PATTERN.matcher(lineInBetween);
        if (matcher.find()) {
            setHasNew = matcher.group(2).equals("+") || matcher.group(2).equals("M") || matcher.group(2).equals("S");
            isThreadFound = matcher.group(2).equals("=") || matcher.group(2).equals("~");
            date = matcher.group(4);
            author = matcher.group(5);
            title = matcher.group(7).trim();
        } else {
            Logger.logVerbose("UPDATECHECK", "checkFocusingArticleSucceeded:  not match");
            checkFocusingArticleSucceeded = false;
            return;
        }

        hasNew = setHasNew;
        if (checkFocusingArticleSucceeded) {
            if (author.equals(monitorAuthor)) {
                MonitorArticleResult result = new MonitorArticleResult();
                result.hasNewUpdate = hasNew | isThreadFound;
                result.isArticleExisted = true;
                Terminal.getInstance().notifyPttEvent(EventType.MONITOR_ARTICLE_RESULT, result);

            } else {
                MonitorArticleResult result = new MonitorArticleResult();
                result.hasNewUpdate = false;
                result.isArticleExisted = false;
                Terminal.getInstance().notifyPttEvent(EventType.MONITOR_ARTICLE_RESULT, result);
            }
        }
    }

    /**
     * True when any row from 3 to 22 starts with either of two prefixes that mark a partly drawn
     * cursor; recognize then returns null.
     */
    static boolean hasCursorPartialUpdate() {
        for (int i = 3; i < 23; i++) {
            String lineInBetween = Terminal.getInstance().getLine(i);
            if (lineInBetween.startsWith(" \u00b4") || lineInBetween.startsWith("\u00a1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses without advancing pinnedIdCounter, so every pinned row gets the counter's current
     * negative value, which is 0 right after a reset.
     */
    public ArrayList<ArticleInfo> getScreenArticles() {
        return parseScreenArticles(false);
    }

    /**
     * Shallow copy: later adds and clears to fetchedArticles do not change it, but the items are
     * shared.
     */
    public List<ArticleInfo> snapshotArticles() {
        snapshotList = (ArrayList<ArticleInfo>) fetchedArticles.clone();
        return snapshotList;
    }

    public String getBoardTitle() {
        return boardTitle;
    }

    /**
     * Parses whatever row the cursor is on when it sits in column 0 or 1, without the row-range
     * check of buildRequirement; the author is returned trimmed.
     */
    public String getCursorAuthor() {
        if (!isCursorOnArticleColumn()) {
            return null;
        }

        String line = Terminal.getInstance().getLine(Terminal.getInstance().getCursorRow());
        Matcher matcher = ARTICLE_LINE_PATTERN.matcher(line);
        if (matcher.find()) {
            return matcher.group(5).trim();
        } else {
            return null;
        }

    }

    @Override
    public String toString() {
        return "BoardArticlesListState: board=" + boardName;
    }

    /**
     * Returns the trimmed push-count column of the cursor row, for example two digits, "XX" or 爆,
     * or an empty string when that column is blank.
     */
    public String getCursorPushCount() {
        if (!isCursorOnArticleColumn()) {
            return null;
        }

        String line = Terminal.getInstance().getLine(Terminal.getInstance().getCursorRow());
        Matcher matcher = ARTICLE_LINE_PATTERN.matcher(line);
        if (matcher.find()) {
            return matcher.group(3).trim();
        } else {
            return null;
        }

    }

    /**
     * Columns 0 and 1 are where '>' and the other cursor marker are drawn.
     */
    protected boolean isCursorOnArticleColumn() {
        if (Terminal.getInstance().getCursorCol() > 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A row whose author column is "-" counts as deleted.
     */
    public boolean isCursorArticleDeleted() {
        if (isCursorOnArticleColumn()) {
            String line = Terminal.getInstance().getLine(Terminal.getInstance().getCursorRow());
            Matcher matcher = ARTICLE_LINE_PATTERN.matcher(line);
            if (matcher.find()) {
                String author = matcher.group(5);
                String title = matcher.group(7).trim();
                if (author.trim().equals("-")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Equal only to another instance of exactly this class whose board name matches without case.
     */
    @Override
    public boolean equals(Object o) {

        if (o == null)
            return false;
        if (o.getClass() != BoardArticlesListState.class)
            return false;
        BoardArticlesListState ls = (BoardArticlesListState) o;
        return ls.boardName.equalsIgnoreCase(this.boardName);
    }

    public void loadMoreArticles(int itemCount) {
        loadMoreArticles(itemCount, null);
    }

    /**
     * Continues the current list with another fetchLimit of items. A non-null list becomes the
     * working list, and the old one is set aside in cachedArticles; with no list, the set-aside
     * one is restored. At the end of the board, BOARD_ARTICLES_REACH_END is posted instead.
     */
    public void loadMoreArticles(int itemCount, ArrayList<ArticleInfo> articles) {
        if (isFetching) {
            Logger.logVerbose("CMD", "mIsFetching=true");
            return;
        }
        if (articles != null) {
            cachedArticles = fetchedArticles;
            fetchedArticles = articles;
        } else {
            if (cachedArticles != null) {
                fetchedArticles = cachedArticles;
                cachedArticles = null;
            }
        }
        if (reachEnd()) {
            Terminal.getInstance().notifyPttEvent(EventType.BOARD_ARTICLES_REACH_END, null);
            return;
        }
        Logger.logVerbose("CMD", "[BOARD] getMoreArticles");
        isFetching = true;
        fetchedCount = 0;
        this.fetchLimit = itemCount;
        Terminal.getInstance().resetLineUpdates();
        ArrayList<ArticleInfo> screenArticles = getScreenArticles();
        if (screenArticles.size() > 0 && fetchedArticles.size() > 0) {
            // The last fetched item and the screen's last listed item mark where the walk stopped;
            // in newest-first mode both are the lowest number. For example, with 1181 fetched and
            // 1161 shown, the cursor first jumps to 1181.
            int fetchedToppestId = fetchedArticles.get(fetchedArticles.size() - 1).index;
            int screenToppestId = screenArticles.get(screenArticles.size() - 1).index;
            Logger.logVerbose("SUB", "getMoreArticles fetchedToppestID=" + fetchedToppestId + " , screenToppestID=" + screenToppestId);
            // When the screen's last listed article is not the last fetched one, the cursor first
            // jumps to that article. isFetching stays set and onTerminalChange appends from there.
            if (screenToppestId != fetchedToppestId) {
                Logger.logVerbose("SUB", "go to item " + fetchedToppestId);
                PttActions.goToItem(fetchedToppestId);
                return;
            }
        }
        Logger.logVerbose("BOARD", "page up");
        // onTerminalChange clears the flag when the new page shows the cursor marker and then
        // calls appendFetchedArticles.
        waitingNextPage = true;
        if (latestFirst) {
            PttActions.previousPage();
        } else {
            PttActions.nextPage();
        }
    }

    /**
     * Walks the article rows in fetch order and skips blank or unmatched rows. It returns null
     * only when a number does not fit in an int.
     */
    private ArrayList<ArticleInfo> parseScreenArticles(boolean countPinned) {
        int row;
        if (latestFirst) {
            row = bottomRow;
        } else {
            row = topRow;
        }
        ArrayList<ArticleInfo> list = new ArrayList<ArticleInfo>();
        while (row >= topRow && row <= bottomRow) {
            String line = screen.getLine(row);
            if (line != null && !TextUtils.isEmpty(line.trim())) {
                ArticleInfo item = new ArticleInfo();
                Matcher matcher = ARTICLE_LINE_PATTERN.matcher(line);
                if (matcher.find()) {
                    String id = matcher.group(1).trim();
                    if (id.equals("\u2605")) {
                        // pinned articles get negative ids
                        if (countPinned) {
                            pinnedIdCounter++;
                        }
                        // With countPinned false the counter does not move, so repeated pinned
                        // rows share one id.
                        item.index = -pinnedIdCounter;
                        item.isPinned = true;
                    } else {
                        item.isPinned = false;
                        try {
                            item.index = Integer.valueOf(id);
                        } catch (NumberFormatException e) {
                            Logger.logDebug("BOARD", "cannot parse ID:" + line);
                            return null;
                        }
                    }
                    // ArticleInfo keeps "new" in isRead and "updated" in hasPush, the fields its readers use.
                    item.isRead = matcher.group(2).equals("+") || matcher.group(2).equals("M") || matcher.group(2).equals("S");
                    item.hasPush = matcher.group(2).equals("=") || matcher.group(2).equals("~");
                    item.pushCount = matcher.group(3).trim();
                    item.title = matcher.group(4);
                    item.author = matcher.group(5);
                    item.hasArrow = matcher.group(6).equals("R:");
                    item.isForwarded = matcher.group(6).equals("轉");
                    item.content = matcher.group(7).trim();
                    list.add(item);
                } else {
                    Logger.logDebug("BOARD", "NOT able to parse:" + line);
                }
            }
            row = nextRow(row);
        }
        int maxId = 0;
        for (int i = 0; i < list.size(); i++) {
            int id = list.get(i).index;
            if (id > maxId) {
                maxId = id;
            }
        }
        int idBase = maxId / 100000;
        // ids far below the largest one are truncated on screen; derive them from a neighbour
        for (int i = 0; i < list.size(); i++) {
            ArticleInfo item = list.get(i);
            int id = item.index;
            // A positive id more than 99950 below the largest is replaced. The search moves
            // outward from offset 1, first before and then after the row, for a positive neighbour
            // whose id differs by more than 20. The fixed id is the neighbour's id plus their
            // position gap. In newest-first order, for [100003, 100002, 2], the 2 takes 100002 +
            // (1 - 2) = 100001. If no neighbour passes, the id stays as it is.
            if (id > 0 && maxId - id > 99950) {
                int offset = 1;
                while (true) {
                    int neighbour = i - offset;
                    boolean found;
                    if (neighbour < 0 || list.get(neighbour).index <= 0 || Math.abs(list.get(neighbour).index - item.index) <= 20) {
                        int after = i + offset;
                        if (after >= list.size() || list.get(after).index <= 0 || Math.abs(list.get(after).index - item.index) <= 20) {
                            if (neighbour >= 0 || after < list.size()) {
                                offset++;
                                continue;
                            }
                            found = false;
                            neighbour = 0;
                        } else {
                            neighbour = after;
                            found = true;
                        }
                    } else {
                        found = true;
                    }
                    if (found) {
                        int fixedId = list.get(neighbour).index + (neighbour - i);
                        Logger.logVerbose("BOARD", "fix ID from " + item.index + " to " + fixedId);
                        item.index = fixedId;
                        break;
                    }
                    Logger.logVerbose("BOARD", "fix ID : " + item.index + " but failed to found one");
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Ignored for another board. It sends "#" and lets onTerminalChange type the AID when one is
     * set; otherwise it types the article number with a carriage return. Either way,
     * checkFocusedArticle later compares the landed row with author. When neither is set, no key
     * is sent.
     */
    public void jumpToArticle(ArticleIdentifier identifier, String title, String author) {
        if (!boardName.equalsIgnoreCase(identifier.getBoardName())) {
            return;
        }
        monitorAuthor = author;
        pendingIdentifier = identifier;
        if (!TextUtils.isEmpty(identifier.getAID())) {
            waitingAidResult = true;
            PttActions.sendInput("#");
        } else if (identifier.getArticleNumber() != 0) {
            PttActions.sendInput(String.valueOf(identifier.getArticleNumber()) + "\r");
            waitingMonitorResult = true;
        }
    }

    /**
     * A null requirement matches anything, and null fields are not checked. Otherwise the cursor
     * row must parse, and author, date and title must all equal the requested ones, with "Re: "
     * added for reply rows.
     */
    private boolean matchesRequirement(ArticleIdentifier.MatchingRequirement requirement) {
        if (requirement == null) {
            return true;
        }
        ArticleIdentifier.MatchingRequirement current = buildRequirement();
        if (current == null) {
            return false;
        }
        boolean isAuthorMatched = requirement.getMatchingAuthor() == null
                || requirement.getMatchingAuthor().equals(current.getMatchingAuthor());
        boolean isDateMatched = requirement.getMatchingDate() == null
                || requirement.getMatchingDate().equals(current.getMatchingDate());
        boolean isTitleMatched = requirement.getMatchingTitle() == null
                || requirement.getMatchingTitle().equals(current.getMatchingTitle());
        if (!isAuthorMatched) {
            Logger.logVerbose("SEARCH", "isAuthorMatched false " + requirement.getMatchingAuthor() + " current:"
                    + current.getMatchingAuthor());
        }
        if (!isDateMatched) {
            Logger.logVerbose("SEARCH", "isDateMatched false " + requirement.getMatchingDate() + " current:"
                    + current.getMatchingDate());
        }
        if (!isTitleMatched) {
            Logger.logVerbose("SEARCH", "isTitleMatched false " + requirement.getMatchingTitle() + " current:"
                    + current.getMatchingTitle());
        }
        return isAuthorMatched && isDateMatched && isTitleMatched;
    }

    /**
     * Runs in two phases. The first call moves the cursor, by number, by "#" plus the AID, or
     * directly when the cursor already shows the number. A later call while isSelectingArticle is
     * set checks the cursor row and sends enter at most once, guarded by articleSelectReady.
     */
    public void selectArticle(int articleId, String aid, SearchCriteria criteria, ArticleIdentifier.MatchingRequirement requirement) {
        // A thread search with id -1 skips both phases and goes straight to the article.
        if (articleId == -1 && criteria != null && criteria.isThreadSearch()) {
            isSelectingArticle = false;
            PttActions.goToArticle(new ArticleIdentifier(boardName, criteria, articleId));
            return;
        }
        if (isSelectingArticle) {
            Logger.logVerbose("ART", "selectArticle phase2,  enter, " + toString());
            // A mismatch cancels the current command and ends the selection, so the next call
            // starts over at phase one.
            if (!matchesRequirement(requirement)) {
                Logger.logVerbose("ART", "select Article Not MATCHING");
                Terminal.getInstance().notifyPttEvent(EventType.SELECT_ARTICLE_NOT_MATCHED_REQUIREMENT, null);
                PttCommand.cancelCurrent();
                isSelectingArticle = false;
                return;
            }
            // For a deleted row, the selection ends without entering.
            if (isCursorArticleDeleted()) {
                Terminal.getInstance().notifyPttEvent(EventType.ARTICLE_IS_DELETED, null);
                isSelectingArticle = false;
            } else if (!articleSelectReady) {
                if (hasNewUpdate) {
                    Terminal.getInstance().notifyPttEvent(EventType.CURRENT_ARTICLE_HAS_NEW_UPDATE, null);
                }
                PttActions.enterCursorArticle();
                articleSelectReady = true;
            }
        } else {
            Logger.logVerbose("ART", "selectArticle article_id=" + articleId + " AID=" + aid);
            isSelectingArticle = true;
            articleSelectReady = false;
            // When articleId is 0 and aid is null, the flag is set but no key is sent.
            if (articleId != 0) {
                String cursorId = getCursorArticleId();
                if (cursorId != null) {
                    String strId = Integer.toString(articleId);
                    String idAtCursor = cursorId.trim();
                    Logger.logVerbose("ART", "strID=" + strId + "idAtCursor=" + idAtCursor);
                    if (strId.equals(idAtCursor)) {
                        PttActions.selectArticleDirectly(boardName, criteria, articleId);
                        return;
                    }
                }
                PttActions.goToArticle(new ArticleIdentifier(boardName, criteria, articleId));
            } else if (aid != null) {
                getCursorArticleId();
                // Set before "#" goes out: the prompt's onTerminalChange (terminal thread) types it.
                pendingSearchAid = aid;
                PttActions.sendInput("#");
            }
        }
    }

}
