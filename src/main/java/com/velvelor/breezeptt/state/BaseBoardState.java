/*
 * Reads the board list from terminal rows 3 to 22 and collects it in batches. startFetch or
 * getMoreBoards sets fetching and asks for a page. onTerminalChange then waits until list rows are
 * redrawn and the cursor mark is on screen before calling appendFetchedBoards. That method adds
 * only boards numbered above the last one already fetched, and reports BOARDLIST_FETCHED_UPDATED
 * or BOARDLIST_FETCHED_COMPLETED through the Terminal. fetchedBoards keeps growing across batches,
 * while displayedBoards holds only the current batch. Both are plain fields shared by these
 * methods, and the state keeps no lock around them.
 */
package com.velvelor.breezeptt.state;

import android.text.TextUtils;

import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.terminal.Cell;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBoardState extends State {

    /**
     * All boards parsed since the last startFetch, in screen order; its last id is where
     * appendFetchedBoards and getMoreBoards resume.
     */
    ArrayList<PTTBoard> fetchedBoards = new ArrayList<PTTBoard>();
    /**
     * Boards added during the current batch only; startFetch and getMoreBoards clear it, and
     * getDisplayedBoards returns this same list object.
     */
    ArrayList<PTTBoard> displayedBoards = new ArrayList<PTTBoard>();
    /**
     * Last cursor row seen inside the list area, so onTerminalChange can tell a move onto row 22
     * apart from staying there.
     */
    int lastCursorRow=-1;

    /**
     * Set when startFetch has sent "0" and cleared at the first parse, so onTerminalChange accepts
     * the cursor on row 3 even if no row was redrawn.
     */
    boolean awaitingFirstFetch = false;
    /**
     * True from startFetch or getMoreBoards until completion; appendFetchedBoards and fetchNext do
     * nothing while false, and onStateResume clears it.
     */
    boolean fetching = false;

    public BaseBoardState(){
        listMode = true;
        articleMode = false;
        pushable = true;
    }

    /**
     * The cursor counts as on a list entry only in column 0 or 1 and on rows 3 through 22.
     */
    protected boolean isCursorInBoardRange(){
        return (Terminal.getInstance().getCursorCol() <= 1 && Terminal.getInstance().getCursorRow() >=3 && Terminal.getInstance().getCursorRow() <= 22);
    }

    /**
     * batchCount is the number of new boards a batch asks for, and addedCount counts boards added
     * toward it since the batch started.
     */
    int batchCount = 0;
    int addedCount = 0;

    private boolean hasReachedEnd(){
        /*
        * The end of the board list is assumed to be reached if either:
        * 1. there is a blank item on the screen, or
        * 2. the cursor is on the bottom item.
        * */

        boolean hasBlankItem = hasBlankItem();
        // Row 22 is the last list row, so a cursor there means no entry lies below it on this
        // page.
        boolean cursorInBottomItem = (Terminal.getInstance().getCursorRow() == 22 && isCursorInBoardRange() ) ;
        Logger.logVerbose("BOARD", "reachEnd? hasBlankItem="+hasBlankItem+" , cursorInBottomItem= "+cursorInBottomItem);

        if( !hasBlankItem && !cursorInBottomItem){
            return false;
        }
        return true;

    }

    /**
     * Parses the screen and appends every leading row numbered above the last fetched board,
     * stopping at the first one that is not. For example, with boards 1 to 40 fetched and rows 41
     * to 60 shown, all 20 are added. With nothing fetched the threshold is 0, so a row whose
     * number fails to parse stops the loop.
     */
    private void appendFetchedBoards(){

        if( !fetching){
            return;
        }

        ArrayList<PTTBoard> screenBoards =  parseScreenBoards();
        int fetchedLatestID = 0;

        if( fetchedBoards.size() > 0){
            fetchedLatestID = fetchedBoards.get(fetchedBoards.size()-1).getId();
        }
        int addedBoards = 0;
        for( PTTBoard b : screenBoards){
            if(b.getId() > fetchedLatestID){
                fetchedBoards.add(b);
                displayedBoards.add(b);
                addedCount++;
                addedBoards++;
            }
            else{
                // made assumptions that board list is loaded from top to bottom, and we have over-read in the latest load.
                break;
            }
        }

        Logger.logVerbose("BOARDLIST", "updateListFromTerminal added boards:"+addedBoards);
        // The batch ends once enough boards are added or the end of the list shows. For example,
        // batchCount 50 with 20-row pages reaches 20, then 40, then 60, and completes on the third
        // page.
        if(addedCount >= batchCount || hasReachedEnd()){
            fetching = false;
            Terminal.getInstance().notifyPttEvent(EventType.BOARDLIST_FETCHED_COMPLETED, null);
        }
        else{
            // Clears the line update markers, so onTerminalChange treats only rows redrawn after this
            // point as new content.
            Terminal.getInstance().resetLineUpdates();
            Terminal.getInstance().notifyPttEvent(EventType.BOARDLIST_FETCHED_UPDATED, null);
        }
    }

    /**
     * Returns the name column (10 to 22) of the row under the cursor, or null when the cursor is
     * outside the list area or the row has no string.
     */
    private String getCursorBoardName(){

        if( !isCursorInBoardRange()){
            return null;
        }

        String line = Terminal.getInstance().getLineString(Terminal.getInstance().getCursorRow());
        if( line == null){
            return null;
        }

        return line.substring(10, 23).trim();
    }

    /**
     * Scans list rows from the bottom up; a blank row means the list ran out before the page was
     * full.
     */
    private boolean hasBlankItem(){
        for( int i = 22; i >= 3; i--){
            if(TextUtils.isEmpty(Terminal.getInstance().getLine(i).trim())){
                return true;
            }
        }

        return false;
    }

    /**
     * True only when row 3's number column parses to 1, meaning the top of the list is on screen;
     * an unparsable number counts as 0 and gives false.
     */
    private boolean isFirstRowMarked(){

        String firstRow = Terminal.getInstance().getLineString(3);
        if( firstRow != null){
            String numString = firstRow.substring(2,7).trim();
            int numValue = 0;
            try {
                numValue = Integer.valueOf(numString);
            }catch(Exception e){}

            if( numValue == 1){
                return true;
            }
        }
        return false;
    }

    /**
     * Both true means the whole list fits on the first page, so startFetch can parse it at once.
     */
    private boolean isBoardListEnd(){
        return (hasBlankItem() && isFirstRowMarked());
    }

    @Override
    public void onNextState(State next){
        //if we are dealing with article list state, we want to make sure that we choose the same board as custom board before navigating into article list.
        //Otherwise, we just follow the normal behavoir

        if( next == null){
            return;
        }

        // If the cursor already sits on the board the article list is labelled with (case
        // ignored), sending right enters it directly; otherwise the board is chosen by name. A
        // null cursor name fails equalsIgnoreCase and takes the by-name path.
        if (next instanceof BoardArticlesListState){
            BoardArticlesListState al = (BoardArticlesListState )next;

            String customBoardName = al.getLabel();
            String boardName = getCursorBoardName();

            if( customBoardName.equalsIgnoreCase(boardName)){
                PttActions.sendRight();
            }
            else{
                PttActions.selectBoardByName(al.getLabel(), false);
            }
        }
        else{
            super.onNextState(next);
        }
    }

    /**
     * Starts a new fetch of count boards. If the screen already shows the start of the list, it is
     * parsed at once. Otherwise "0" is sent and onTerminalChange parses once the cursor reaches row 3.
     */
    public void startFetch(int count){
        batchCount = count;
        Logger.logVerbose("BASEBOARD", "[BOARDLIST]startFetch: fetchBatchCount="+batchCount);
        fetching = true;

        // Clearing fetchedBoards resets the resume id to 0, so the first parse accepts boards from
        // number 1.
        fetchedBoards.clear();
        displayedBoards.clear();
        addedCount = 0;

        if( isBoardListEnd() ){
            appendFetchedBoards();
            return;
        }
        else if( Terminal.getInstance().getCursorRow() == 3 && isCursorInBoardRange() && isFirstRowMarked() ){
            appendFetchedBoards();
            return;
        }

        awaitingFirstFetch = true;
        // Update markers are reset before "0" is sent, so onTerminalChange counts only rows
        // redrawn in response.
        Terminal.getInstance().resetLineUpdates();
        PttActions.sendInput("0");
    }

    @Override
    public void onStateResume(){
        super.onStateResume();
        // Any fetch still running when the state comes back is dropped; a new startFetch or
        // getMoreBoards is needed.
        fetching = false;
    }

    @Override
    public void onTerminalChange(){
       /*
        * Check:
        * 1. were the list rows updated?
        * 2. cursor Row is valid?
        * 3. first entry is marked: '>' or "●"
        * */
         boolean updated = false;
        // Any changed column in rows 3 to 22 counts as a list update.
        for( int i =3; i <=22; i++){
            updated |= (Terminal.getInstance().getLineUpdatedCols(i) != 0);
        }

        int cursorRow = -1;
        if( isCursorInBoardRange()){
            cursorRow = Terminal.getInstance().getCursorRow();
        }

        // When the cursor newly lands on row 22 during a fetch, the fetch completes without
        // parsing. The same row seen again does not match, because lastCursorRow is already 22.
        if( cursorRow == 22 && cursorRow != lastCursorRow && fetching ) {
            Logger.logVerbose("BASEBOARD", "reach last row, only cursor change");
            fetching = false;
            Terminal.getInstance().notifyPttEvent(EventType.BOARDLIST_FETCHED_COMPLETED, null);
            return;
        }

        if( isCursorInBoardRange()){
            lastCursorRow = Terminal.getInstance().getCursorRow();
        }


        boolean isCursorValid = (isCursorInBoardRange() && Terminal.getInstance().getCursorRow() >=3 && Terminal.getInstance().getCursorRow() <=22  );
        boolean firstEntryHasMark = false;
        // The cursor mark depends on the cursor column: '>' in column 0, or '●' in column 1.
        String line = Terminal.getInstance().getLine(Terminal.getInstance().getCursorRow());
        if( (Terminal.getInstance().getCursorCol()==0 && line.startsWith(">")) ||
                (Terminal.getInstance().getCursorCol()==1 && line.startsWith("●")) ) {
            firstEntryHasMark = true;
        }

        // Parse when list rows changed, or, after startFetch sent "0", once the cursor reaches row
        // 3, and in both cases only with the cursor on a marked list row.
        if((updated || (awaitingFirstFetch && Terminal.getInstance().getCursorRow() == 3))
                && isCursorValid && firstEntryHasMark){

            awaitingFirstFetch = false;
            //update
            appendFetchedBoards();
        }


    }

    /**
     * Ignored outside a fetch. It only requests the next page and leaves parsing to onTerminalChange.
     */
    public void fetchNext(){

        if( !fetching){
            return;
        }

        Logger.logVerbose("PTT", "[BOARDLIST]fetchNext");
        PttActions.nextPage();
    }

    public ArrayList<PTTBoard> getDisplayedBoards(){
        return displayedBoards;
    }


//  Board list row columns: 2-6 number, 7 'X' if disabled, 8-9 new article mark,
//  10-22 name, 23-26 class, 30-63 description, 64-66 popularity.
    public ArrayList<PTTBoard> parseScreenBoards(){
        // Column positions are fixed, so each row is sliced by index. Null rows are skipped, a row
        // with a blank name ends the scan, and an unparsable number becomes 0.
        ArrayList<PTTBoard> boards = new ArrayList<PTTBoard>();

        for(int i=3; i<=22; ++i){
            String line = Terminal.getInstance().getLineString(i);
            if( line == null){
                continue;
            }

            String numberString = line.substring(2,7).trim();
            int number = 0;
            try {
                number = Integer.valueOf(numberString);
            }catch(Exception e){}

            boolean isActive = line.charAt(7)!='X' ;
            String marked = Big5Encoder.decode(line.substring(8,10));
            boolean notification = marked.startsWith("ˇ");
            String name = line.substring(10, 23).trim();
            Cell cell = Terminal.getInstance().getCellAttrRaw(i, 10);

            // A board is flagged favorite when the cell at the start of its name has color 6.
            boolean favorite =  (cell != null && cell.getColor() == 6 );

            String classification = Big5Encoder.decode(line.substring(23, 27)).trim();

            String description = Big5Encoder.decode(line.substring(30, 64).trim());

            // The same cell variable is reused for the popularity column; its color is copied only
            // when the cell exists.
            cell = Terminal.getInstance().getCellAttrRaw(i, 64);
            String status = Big5Encoder.decode(line.substring(64, 67)).trim();

            if( TextUtils.isEmpty(name)){
                break;
            }
            PTTBoard board = new PTTBoard();
            board.setId(number);
            board.setName(name);
            board.setDescription(description);
            board.setEnabled(isActive);
            board.setHasNewArticles(notification);
            board.setPopularity(status);
            board.setFavorite(favorite);

            if( cell != null) {
                board.setPopularityColor(cell.getColor());
            }

            boards.add(board);
        }

        return boards;
    }

    public ArrayList<PTTBoard> getFetchedBoards(){
        // A shallow clone, so callers can reorder the list without touching fetchedBoards, though
        // the PTTBoard objects are shared.
        return (ArrayList<PTTBoard>)fetchedBoards.clone();
    }

    //  Folder row columns: 0-1 cursor mark, 2-6 number, 7 'X' if disabled, 8-9 new article mark,
    //  10-22 name, 23-26 class, 28-29 folder/category mark, 30-63 description, 64-66 popularity.
    public List<PTTBoard> parseFolderBoards(){
        List<PTTBoard> boards = new ArrayList<PTTBoard>();

        // Row 3 holding this marker text means the folder is empty, and an empty list is returned.
        if( Terminal.getInstance().getLine(3).contains("--- 空目錄")){
            return boards;
        }

        // Unlike parseScreenBoards, a blank name does not end this scan; each row that has a
        // string becomes a board.
        for(int i=3; i<=22; ++i){

            String title = Terminal.getInstance().getLineString(i);
            if( title == null){
                continue;
            }

            boolean isFolder = false;
            String mark = Big5Encoder.decode(title.substring(0, 2));
            if( mark.charAt(0) == '>' || mark.charAt(0) == ' '){
                isFolder = true;
            }

            String numberString = title.substring(2, 7).trim();
            int number = 0;
            try {
                number = Integer.valueOf(numberString);
            }catch(Exception e){}

            boolean isActive = title.charAt(7)!='X';
            String marked = Big5Encoder.decode(title.substring(8, 10));
            boolean notification = marked.startsWith("ˇ");
            String name = title.substring(10, 23).trim();

            String classification = Big5Encoder.decode(title.substring(23, 27)).trim();

            String isFolderMark = Big5Encoder.decode(title.substring(28, 30)).trim();

            String description = Big5Encoder.decode(title.substring(30, 64)).trim();

            Cell cell = Terminal.getInstance().getCellAttrRaw(i, 64);
            String status = Big5Encoder.decode(title.substring(64, 67)).trim();

            PTTBoard board = new PTTBoard();
            board.setId(number);
            board.setName(name);
            board.setDescription(description);
            board.setEnabled(isActive);
            board.setHasNewArticles(notification);
            board.setPopularity(status);

            if( cell != null) {
                board.setPopularityColor(cell.getColor());
            }

            // The folder/category column marks a board as a folder with "□" or as a category with
            // "Σ"; any other text leaves both unset.
            if( isFolderMark.equals("□")){
                board.setIsFolder();
            }
            if( isFolderMark.equals("Σ")){
                board.setCategory(true);
            }

            boards.add(board);
        }
        return boards;
    }

    @Override
    public void onStateStart() {
    }

    /**
     * Starts the next batch. If a fetch is running it only reports BOARDLIST_STILLFETCHING, and if
     * the end is already on screen it reports BOARDLIST_REACH_END. Both checks happen before any
     * state changes, except that displayedBoards is cleared before the end check.
     */
    public void getMoreBoards(int fetchBatchCount){

        if( fetching){
            Terminal.getInstance().notifyPttEvent(EventType.BOARDLIST_STILLFETCHING, null);
            return;
        }

        displayedBoards.clear();
        if( hasReachedEnd()) {
            Terminal.getInstance().notifyPttEvent(EventType.BOARDLIST_REACH_END, null);
            return;
        }

        Logger.logVerbose("BOARDLIST", "getMoreBoards");
        fetching = true;
        addedCount = 0;
        batchCount = fetchBatchCount;
        // Update markers are reset before moving, so only rows redrawn for the new page trigger
        // parsing.
        Terminal.getInstance().resetLineUpdates();


        ArrayList<PTTBoard> screenBoards =  parseScreenBoards();
        //fast forward if needed
        if( screenBoards.size() > 0 && fetchedBoards.size() >= 20){
            int fetchedLatestID = fetchedBoards.get(fetchedBoards.size()-1).getId();
            int screenLatestID = screenBoards.get(screenBoards.size()-1).getId();

            Logger.logVerbose("BOARDLIST", "getMoreBoards fetchedLatestID="+fetchedLatestID+" , screenLatestID="+screenLatestID);
            if( screenLatestID != fetchedLatestID){
                int nextPageBoardId = fetchedBoards.get(fetchedBoards.size()-20).getId();
                Logger.logVerbose("BOARDLIST", "go to item "+nextPageBoardId);
                PttActions.goToItem(nextPageBoardId);
            }
            else{
                PttActions.nextPage();
            }
        }
        else{
            PttActions.nextPage();
        }

    }

}
