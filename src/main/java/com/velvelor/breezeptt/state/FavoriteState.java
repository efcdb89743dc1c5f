/*
 * Turns the favorite-board list screen into a list of PTTBoard objects and drives navigation away
 * from it. recognize() picks this state from the list title, the bottom help row and PttActions'
 * current list type. A fetch starts with startFetch(), which parses the visible page, and
 * continues with fetchNext() paging down; each repaint reaches onTerminalChange(), which decides
 * whether rows 3–22 were redrawn and hands them to fetchBoards(). fetchBoards() appends boards and
 * reports BOARDLIST_FETCHED_UPDATED until it sees the end, then BOARDLIST_FETCHED_COMPLETED.
 * moveBoard() and removeBoard() mirror a reorder or delete locally, keeping each board's id equal
 * to its 1-based position.
 */
package com.velvelor.breezeptt.state;

import android.text.TextUtils;

import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.boards.BoardCoverCache;
import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.terminal.Cell;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.ArrayList;
import java.util.List;

public class FavoriteState extends State {
    /**
     * Boards collected so far, in screen order; ids are 1-based list positions.
     */
    ArrayList<PTTBoard> boards = new ArrayList<>();
    /**
     * Set once the end of the list is seen; blocks further parsing until startFetch() clears it.
     */
    boolean fetchDone = false;
    /**
     * Set by fetchNext(); lets onTerminalChange() treat a cursor move without repaint as the end
     * of the list.
     */
    boolean fetchRequested = false;
    /**
     * Stays false until startFetch(), so neither fetchBoards() nor fetchNext() acts before it.
     */
    boolean fetchActive = false;
    /**
     * Screen row of the cursor marker on the last parsed page, compared after a page-down.
     */
    int cursorRow = 0;
    /**
     * Whether the reorder prompt was on screen at the previous terminal change.
     */
    boolean reorderPrompt = false;

    public FavoriteState()
    {
        articleMode = false;
        listMode =true;
    }

    public static State recognize(Terminal terminal) {
        String highLineString = terminal.getLine(23);
        String titleLineString = terminal.getLine(0);
        boolean isCurorAtBegining = Terminal.getInstance().getCursorCol() <= 1;
        // The help text must be on the bottom row and the title must start the first row, and
        // PttActions must have opened the favorites list rather than another board list.
        if (highLineString.contains("選擇看板    (a)增加看板 (s)進入已知板名 (y)列出全部 (v/V)已讀/未讀") &&
                titleLineString.startsWith("【看板列表") && PttActions.getListType() == PttActions.ListType.LIST_FAVORITE){
            Logger.logVerbose("FAVFOLDER", "favoritestate check isCurorAtBegining="+isCurorAtBegining+" getActivatingFavoriteState() ="+PttActions.getFavoriteFolder());
            // The exact-class check excludes subclasses, so a folder state never matches here.
            if (isCurorAtBegining && PttActions.getFavoriteFolder() != null && PttActions.getFavoriteFolder().getClass() == FavoriteState.class)
            {
                return State.canonicalize(new FavoriteState());
            }
            else if (PttActions.getRestoredState() instanceof  FavoriteState)
            {
                // Reuses the restored object so boards already fetched survive, and registers it
                // as the current favorite folder.
                Logger.logVerbose("FAVFOLDER", "restoring state(FavoriteState) in stateStack");
                PttActions.setFavoriteFolder((FavoriteState) PttActions.getRestoredState());
                return State.canonicalize(PttActions.getRestoredState());
            }
            else if (isCurorAtBegining)
            {
                return State.canonicalize(new FavoriteState());
            }
            else
                return null;
        }
        return null;
    }

    /**
     * Takes 1-based positions; swapBoards(2, 3) swaps indexes 1 and 2 and gives the boards ids 3
     * and 2, matching their new places.
     */
    private void swapBoards(int i, int j)
    {
        int i0 = i-1, j0=j-1;
        if (boards == null || (boards.size() < i) | (boards.size() < j))
            return;
        PTTBoard b = boards.get(i0);
        PTTBoard c = boards.get(j0);
        boards.set(j0, b);
        boards.set(i0, c);
        b.setId(j0+1);
        c.setId(i0+1);
    }
    private void logBoards()
    {
        for (PTTBoard b : boards)
        {
            Logger.logVerbose("FAV", b.getId()+". "+ BoardCoverCache.getBoardName(b.getName()) + " " + b.getDescription());
        }
    }

    /**
     * Each row is read by fixed columns: marker 0–2, number 2–7, an 'X' at 7 for no access, the
     * new-articles mark at 8–10, name 10–23, category 28–30, description 30–64 and popularity
     * 64–67 with its color taken from cell 64.
     */
    private void fetchBoards() {
        if (!fetchActive || fetchDone)
            return;
        String line1 = Terminal.getInstance().getLine(3);
        // An empty folder finishes the fetch at once with no boards.
        if (line1.contains("--- 空目錄")) {
            fetchDone = true;
            Terminal.getInstance().notifyPttEvent(EventType.BOARDLIST_FETCHED_COMPLETED, null);
            return;
        }
        for (int row = 3; row <= 22; row++) {
            String s = Terminal.getInstance().getLineString(row);
            if (s == null)
                continue;
            String bookmarker = Big5Encoder.decode(s.substring(0, 2));
            // The cursor row is kept so onTerminalChange can tell whether a page-down moved it.
            if (bookmarker.charAt(0) == '>' || bookmarker.charAt(0) == '●')
                cursorRow = row;
            String id_s = s.substring(2, 7).trim();
            int id = 0;
            try {
                id = Integer.valueOf(id_s);
            } catch (Exception e) {
            }
            // The first board of a fetch must be item 1; if the page starts elsewhere it jumps to
            // item 1 and returns to parse again on the next repaint.
            if (boards.size() == 0) {
                if (id != 1)
                {
                    PttActions.goToItem(1);
                    Terminal.getInstance().resetLineUpdates();
                    return;
                }
            }
            else if (boards.size() >= 20 && id == 1 ){
                fetchDone = true;
                break;
            }
            boolean noPermission = s.charAt(7) == 'X';
            boolean hasArticles = !noPermission;
            boolean hasNewArticles = Big5Encoder.decode(s.substring(8, 10)).startsWith("ˇ");
            String boardName = s.substring(10, 23).trim();
            String titleProtected = Big5Encoder.decode(s.substring(23, 27)).trim();
            String category = Big5Encoder.decode(s.substring(28, 30)).trim();
            String boardDescription = Big5Encoder.decode(s.substring(30, 64)).trim();
            Cell c = Terminal.getInstance().getCellAttrRaw(row, 64);
            String popularity = Big5Encoder.decode(s.substring(64, 67)).trim();
            // A blank name with no number marks the first row past the end of the list.
            if (TextUtils.isEmpty(boardName)) {
                if (id == 0)
                {
                    fetchDone = true;
                    break;
                }
                //board in favorite list has been deleted
                Logger.logVerbose("FAV", "board is deleted");
            } else{
                PTTBoard b = new PTTBoard();
                b.setId(id);
                b.setName(boardName);
                b.setDescription(boardDescription);
                b.setEnabled(hasArticles);
                b.setHasNewArticles(hasNewArticles);
                b.setPopularity(popularity);
                if (c != null)
                    b.setPopularityColor(c.getColor());
                if (category.equals("□"))
                    b.setIsFolder();
                if (category.equals("Σ")) {
                    b.setCategory(true);
                }
                boards.add(b);
            }
        }
        // Clearing line updates lets the next onTerminalChange() see only what the next page
        // redraws.
        if (!fetchDone)
        {
            Terminal.getInstance().resetLineUpdates();
            Terminal.getInstance().notifyPttEvent(EventType.BOARDLIST_FETCHED_UPDATED, null);
            return;
        }
        Terminal.getInstance().notifyPttEvent(EventType.BOARDLIST_FETCHED_COMPLETED, null);
    }
    @Override
    public boolean equals(Object obj) {
        return obj!=null && obj.getClass() == FavoriteState.class;
    }

    @Override
    public void onStateStart()
    {
        Logger.logVerbose("PTT", "[FAV]onStateStart");
        onTerminalChange();
    }

    public void onActivate()
    {
        PttActions.goBackInStack(this);
    }
    @Override
    public void onTerminalChange() {
        boolean screenUpdated = true;
        boolean promptShown;
        // Each row overwrites the flag, so after the loop it reflects only whether row 22 changed.
        for (int row = 3; row <= 22; row++)
        {
            if (  Terminal.getInstance().getLineUpdatedCols(row) == 0)
            {
                Logger.logDebug("FAV", "one row did not update, row:"+row);
                screenUpdated = false;
            }
            else
            {
                if (!screenUpdated)
                    Logger.logDebug("FAV", "but later row is updated, so assume the page is updated");
                screenUpdated = true;
            }
        }
        // A cursor in the first two columns also counts as a repaint.
        if (!screenUpdated && Terminal.getInstance().getCursorCol() < 2)
            screenUpdated = true;
        int newCursorRow=0;
        if (screenUpdated)
        {
            fetchBoards();
        }
        else if (fetchRequested)
        {
            for (int row = 3; row <= 22; row++)
            {
                String s = Terminal.getInstance().getLine(row);
                if (s.charAt(0) == '>' || s.charAt(0) == '●')
                {
                    newCursorRow = row;
                    break;
                }
            }
            if (newCursorRow != cursorRow)
            {
                Logger.logVerbose("FAV", "cursor change from "+cursorRow+" to "+newCursorRow);
                fetchDone = true;
                Terminal.getInstance().notifyPttEvent(EventType.BOARDLIST_FETCHED_COMPLETED, null);
                cursorRow = newCursorRow;
            }
        }
        // The reorder prompt appears on the second-to-last row; its disappearance is reported as
        // an inner state change.
        String line_1=Terminal.getInstance().getLine(Terminal.getInstance().getRows()-2);
        promptShown = (line_1.startsWith("請輸入新次序:"));
        if (reorderPrompt && !promptShown)
        {
            Terminal.getInstance().notifyPttEvent(EventType.PTTSTATE_INNERSTATE_CHANGE,null);
        }
        reorderPrompt = promptShown;
    }

    /**
     * Asks for the next page, which arrives through onTerminalChange. Ignored before startFetch.
     */
    public void fetchNext()
    {
        if (!fetchActive)
        {
            return;
        }
        Logger.logVerbose("PTT", "[FAV]fetchNext");
        fetchRequested = true;
        PttActions.nextPage();
    }

    public List<PTTBoard> getBoards()
    {
        return boards;
    }

    /**
     * Parses only the current page into a new list without touching fetch state; unlike
     * fetchBoards(), it keeps rows with a blank name and does not stop at the list end.
     */
    public List<PTTBoard> readBoards()
    {
        ArrayList<PTTBoard> boards = new ArrayList<>();
        String line_1 = Terminal.getInstance().getLine(3);
        if (line_1.contains("--- 空目錄")) {
            return boards;
        }
        for (int row = 3; row <= 22; row++) {
            String s = Terminal.getInstance().getLineString(row);
            if (s == null)
                continue;
            String bookmarker = Big5Encoder.decode(s.substring(0, 2));
            boolean bookmarked = false;
            if (bookmarker.charAt(0) != '>') {

            }
            else{
                bookmarked =  bookmarker.charAt(0) == '●';
            }
            String id_s = s.substring(2, 7).trim();
            int id = 0;
            try{
                id = Integer.valueOf(id_s);
            }
            catch (Exception e)
            {}

            boolean noPermission = s.charAt(7) == 'X';
            boolean hasArticles = !noPermission;
            boolean hasNewArticles = Big5Encoder.decode(s.substring(8, 10)).startsWith("ˇ");
            String boardName = s.substring(10, 23).trim();
            String titleProtected = Big5Encoder.decode(s.substring(23, 27)).trim();
            String category = Big5Encoder.decode(s.substring(28, 30)).trim();
            String boardDescription = Big5Encoder.decode(s.substring(30, 64)).trim();
            Cell c = Terminal.getInstance().getCellAttrRaw(row, 64);
            String popularity = Big5Encoder.decode(s.substring(64, 67)).trim();
            {
                PTTBoard b = new PTTBoard();
                b.setId(id);
                b.setName(boardName);
                b.setDescription(boardDescription);
                b.setEnabled(hasArticles);
                b.setHasNewArticles(hasNewArticles);
                b.setPopularity(popularity);
                if (c != null)
                    b.setPopularityColor(c.getColor());
                if (category.equals("□"))
                    b.setIsFolder();
                if (category.equals("Σ")) {
                    b.setCategory(true);
                }
                boards.add(b);
            }
        }
        return boards;
    }


    /**
     * Must be called before fetchNext(); it drops boards from any earlier fetch and parses the
     * page now on screen.
     */
    public void startFetch()
    {
        Logger.logVerbose("PTT", "[FAV]startFetch");
        fetchActive = true;
        boards.clear();
        fetchRequested = false;
        fetchDone = false;
        fetchBoards();
    }

    @Override
    public void onNextState(State nextState) {
        if (nextState == null)
            return;
        // An open reorder prompt is dismissed with two line breaks before any navigation keys are
        // sent.
        if (reorderPrompt)
        {
            PttActions.sendRaw("\r\n\r\n");
            reorderPrompt = false;
        }
        if(nextState instanceof  BoardArticlesListState)
        {
            BoardArticlesListState boardState = (BoardArticlesListState) nextState;
            // Only boards in the fetched list can be entered; a board with no access raises
            // BOARD_NOT_FOUND and sends no keys, and a name not in the list sends goBack()
            // instead.
            PTTBoard board = findBoard(boardState.getLabel());
            if (board != null)
            {
                if (!board.isEnabled()){
                    Terminal.getInstance().notifyPttEvent(EventType.BOARD_NOT_FOUND, 0);
                    return;
                }
                PttActions.selectItemWithRight(board.getId(), ((BoardArticlesListState)nextState).getLabel());
            }
            else
            {
                PttActions.goBack();
            }
        }
        else if (nextState instanceof AllBoardsState  || nextState instanceof SearchBoardKeywordListState)
        {
            PttActions.resetToAllBoards();
        }
        else if (nextState instanceof FavoriteFolderState)
        {
            // From the top-level list, a new folder state is opened with just the first entry of
            // the target's logBoards(); an empty result does nothing.
            if (this instanceof FavoriteFolderState)
                super.onNextState(nextState);
            else{
                List boards = ((FavoriteFolderState) nextState).logBoards();
                if (boards.size() > 0)
                {
                    ArrayList folder = new ArrayList<>();
                    folder.add(boards.get(0));
                    PttActions.gotoFavoriteFolder(new FavoriteFolderState(folder));
                }
            }
        }
        else
            super.onNextState(nextState);
    }

    /**
     * Case-insensitive match on the board name; returns the first match or null.
     */
    private PTTBoard findBoard(String name)
    {
        for (PTTBoard board : boards)
        {
            if (name.equalsIgnoreCase(board.getName()))
                return board;
        }
        return null;
    }

    /**
     * Moves by adjacent swaps: moveBoard(2, 5) swaps (2,3), (3,4), (4,5), so board 2 ends at 5 and
     * boards 3–5 move up one; src equal to dest does nothing.
     */
    public void moveBoard(int src, int dest)
    {
        int dir = dest>src?1:-1;
        Logger.logVerbose("FAV", "before order change====");
        logBoards();
        int last;
        for (int i = src; i != dest; i = last)
        {
            last = (i + dir);
            swapBoards(i, last);
        }
        Logger.logVerbose("FAV", "after order change====");
        logBoards();
    }
    /**
     * Takes a 1-based position; with five boards, removing 2 leaves four and renumbers the boards
     * after it as ids 2, 3 and 4.
     */
    public void removeBoard(int target)
    {
        if (target>boards.size())
            return;
        Logger.logVerbose("FAV", "before item remove====");
        logBoards();
        boards.remove(target-1);
        for (int i = target; i <= boards.size(); i++)
        {
            boards.get(i-1).setId(i);
        }
        Logger.logVerbose("FAV", "after item remove====");
        logBoards();
    }

    @Override
    public String toString() {
        return "FavoriteState";
    }
}
