/*
 * Models one category's board list and the navigation out of it. recognize detects the list screen
 * and names it, either from PttActions or, for a freshly drawn child, from the static
 * enteringCategoryName. startFetch and onTerminalChange parse the visible rows page by page into
 * PTTBoard entries until the list end shows. onNextState moves to a child folder, a recorded
 * descendant, the previous category or a board. The static categoryPaths map and
 * currentCategoryPath are shared by all instances and by CategoryListState.
 */
package com.velvelor.breezeptt.state;

import android.text.TextUtils;

import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used for processing current category list
 *
 */
public class CategoryLevelState extends State {
	
	/**
	 * Static and shared across instances. The second selection step sets it, and detect reads it
	 * to name the category being entered. It is cleared by onStateResume, by a jump prompt and by a
	 * no-response.
	 */
	static String enteringCategoryName;
	
	String categoryName;
	
	/**
	 * Maps a category name to the path that was current when it was entered; entering "A" then "B"
	 * from an empty path stores "A:" and "A:B:".
	 */
	private static androidx.collection.ArrayMap<String, String> categoryPaths = new androidx.collection.ArrayMap<String, String>();
	
	/**
	 * Colon-terminated trail of entered category names. CategoryListState.onStateResume resets it
	 * to "" and backstepCategoryPath shortens it.
	 */
	private static String currentCategoryPath = "";
	
	int firstRow = 3;
	/**
	 * Computed once when the instance is created; with 24 rows it is 22, so item rows are 3 to 22.
	 */
	int lastRow = Terminal.getInstance().getRowCount() - 2;
	
	/**
	 * The two flags drive the two-call entry into a child folder: the first onNextState sets
	 * selectingCategory, and the second swaps it for enteringCategory.
	 */
	boolean selectingCategory = false;
	boolean enteringCategory = false;
	
	ArrayList<PTTBoard> boards = new ArrayList<PTTBoard>();
	
	/**
	 * reachedEnd stops further parsing; fetching lets onTerminalChange parse at all and is cleared
	 * when the end is reached.
	 */
	boolean reachedEnd = false;
	boolean fetching = false;
	
	public static State recognize(Terminal term) {
		String statusline0 = term.getLine(0);
		String statusline2 = term.getLine(2);
		
		boolean isBoardListScreen = (statusline2.contains("人氣 板   主"));
		
		
		// The list counts as settled when the cursor is at column 0 or 1, or when the bottom row
		// shows the jump prompt.
		boolean isBoardListScreen2 = (term.getCursorCol() <=1 
				| term.getLine(term.getRows() - 1).contains("跳至第幾項:"))
				&& isBoardListScreen;
		
		if (
				isBoardListScreen2
				&& statusline0.startsWith("【看板列表】")
				&& (PttActions.getListType() == PttActions.ListType.LIST_CATEGORY)
				) {
			
			Logger.logVerbose("CATEGORY", "CategoryLevelState detected");
			
			String categoryName = PttActions.getCategoryName();
			
			// More than two redrawn item rows, a pending entering name and none of the current
			// boards on screen together mean a new child list is shown. It takes that name and
			// extends the path; otherwise the name from PttActions is kept.
			int dirtyLineCount = 0;
			for (int i = 3; i < 23; i++)
				if (term.getLineUpdatedCols(i) > 0)
					dirtyLineCount ++;
			
			boolean isInCurrentState = isCategoryOnScreen();
			Logger.logVerbose("CATEGORY", "isInCurrentState=" + isInCurrentState + " dirtyLineCount=" + dirtyLineCount + " + enteringCategoryname=" + enteringCategoryName);
			
			if (dirtyLineCount > 2 && enteringCategoryName != null && !isInCurrentState) {
				Logger.logVerbose("CATEGORY", "detect new category: " + enteringCategoryName);
				categoryName = enteringCategoryName;
				PttActions.setCategoryName(categoryName);
				setCategoryPath(enteringCategoryName);
			}
			
			return canonicalize(new CategoryLevelState(categoryName));
		}
		return null;
	}

	/**
	 * Returns null for a category never entered.
	 */
	static public String getCategoryPath(String boardName) {
		return categoryPaths.get(boardName);
	}
	
	/**
	 * With currentCategoryPath "A:" and name "B", it stores "A:B:" under "B" and makes it current.
	 * A repeated name overwrites its earlier entry.
	 */
	static public void setCategoryPath(String categoryName) {
		String path = currentCategoryPath + categoryName + ":";
		categoryPaths.put(categoryName, path);
		Logger.logVerbose("CATEGORY", "setCateggoryPath=>  " +categoryName + "  path=" + path);
		currentCategoryPath = path;
		Logger.logVerbose("CATEGORY", " currentCategoryPath= " + currentCategoryPath);
	}
	
	/**
	 * True only when the current state is a CategoryLevelState and some row 3–22 has a name
	 * (columns 10–22) equal to one of that state's parsed boards. recognize uses this to tell a
	 * redraw of the same list from a new list.
	 */
	private static boolean isCategoryOnScreen() {
		if (Terminal.getInstance().getPttState() instanceof CategoryLevelState) {
			CategoryLevelState state = (CategoryLevelState) Terminal.getInstance().getPttState();
			for (int i = 3; i <= 22 ; i ++) {
				String line = Terminal.getInstance().getLineString(i);
				if (line == null)
					continue;
				
				// parse id
				String category_string = line.substring(2, 7);
				String item_name_str = category_string.trim();
				int id = 0;
				try {
					id = Integer.valueOf(item_name_str);
					
				} catch (Exception e) {
				}
				//parse category name
				String boardName = line.substring(10, 23).trim();
				
				if (!TextUtils.isEmpty(boardName)) {
					for (PTTBoard board : state.boards) {
						if (boardName.equals(board.getName()))
							return true;
						
					}
				}
			}
		}
		return false;
	}

	public static void resetCategoryPath() {
		currentCategoryPath = "";
	}
	
	public CategoryLevelState(String categoryName) {
		this.categoryName = categoryName;
		articleMode = true;
		listMode = true;
	}
	
	/**
	 * Scans from the bottom row up to firstRow; any row that is empty after trimming means the
	 * list ended before filling the screen.
	 */
	private boolean hasBlankRow() {
		int row = Terminal.getInstance().getRows() - 1;
		
		for (int i = row; i >= firstRow; i--) {
			String line = Terminal.getInstance().getLine(i).trim();
			if (TextUtils.isEmpty(line))
				return true;
		}
		return false;
	}
	
	private boolean isCursorAtStart() {
		return Terminal.getInstance().getCursorCol() <= 1;
	}
	
	private boolean isAtListEnd() {
		boolean hasBlankItem = hasBlankRow();
		// The cursor at the start of lastRow also counts as the end.
		boolean cursorInBottomItem = (Terminal.getInstance().getCursorRow() == lastRow && isCursorAtStart());
		
		Logger.logVerbose("CATEGORY", "reachEnd? hasBlankItem=" + hasBlankItem + " , cursorInBottomItem= " + cursorInBottomItem);
		
		return hasBlankItem || cursorInBottomItem;
	}
	
	/**
	 * Adds rows 3–22 to boards and stops at the first row with no name. Status is read from
	 * columns 23–26, the folder mark from 28–29 and the description from 30–61, each passed
	 * through Big5Encoder.convert. A row whose folder mark is "Σ" becomes a folder.
	 */
	private void parseBoardRows() {
		if (reachedEnd)
			return;
		
		// The end check runs before the rows are read, so the last page's rows are still added.
		if (isAtListEnd()) {
			reachedEnd = true;
		}
		
		for (int i = 3; i <= 22 ; i ++) {
			String line = Terminal.getInstance().getLineString(i);
			if (line == null)
				continue;
			
			// parse id
			String category_string = line.substring(2, 7);
			String item_name_str = category_string.trim();
			int id = 0;
			try {
				id = Integer.valueOf(item_name_str);
				
			} catch (Exception e) {
			}
			
			// parse board name
			String boardName = line.substring(10, 23).trim();
			
			String status = line.substring(23, 27);
			status = Big5Encoder.convert(status).trim();
			
			String isFolderString = Big5Encoder.convert(line.substring(28, 30)).trim();
			
			String boardDesc = line.substring(30, 62);
			boardDesc = Big5Encoder.convert(boardDesc.trim());
			
			if (TextUtils.isEmpty(boardName)) {
				reachedEnd = true;
				break;
			}
			
			PTTBoard board = new PTTBoard();
			board.setId(id);
			board.setName(boardName);
			board.setDescription(boardDesc);
			
			if ("Σ".equals(isFolderString)) {
				board.setIsFolder();
			}
			
			boards.add(board);
		}
		
		// Not at the end: line updates are reset so the next page must redraw before it is parsed,
		// and BOARDLIST_FETCHED_UPDATED is sent. At the end: fetching stops and
		// BOARDLIST_FETCHED_COMPLETED is sent.
		if (!reachedEnd){
			Terminal.getInstance().resetLineUpdates();
			Terminal.getInstance().notifyPttEvent(EventType.BOARDLIST_FETCHED_UPDATED, null);
		}else {
			Logger.logVerbose("CATEGORY", "reach end BOARDLIST_FETCHED_COMPLETED");
			fetching = false;
			Terminal.getInstance().notifyPttEvent(EventType.BOARDLIST_FETCHED_COMPLETED, null);
		}
	}

	/**
	 * Clears any half-done entry, including the shared name, then rechecks the screen so a running
	 * fetch can continue.
	 */
	@Override
	public void onStateResume() {
		super.onStateResume();
		enteringCategoryName = null;
		selectingCategory = false;
		enteringCategory = false;
		onTerminalChange();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o.getClass() != CategoryLevelState.class )
			return false;
		CategoryLevelState otherState= (CategoryLevelState) o;
		return otherState.categoryName.equals(categoryName);
	}
	
	/**
	 * Checks in priority order: jump prompt first, then a pending entry, then fetching.
	 */
	@Override
	public void onTerminalChange() {
		Terminal term = Terminal.getInstance();
		String jmpLine = term.getLine(Terminal.getInstance().getRows() - 1);
		// The bottom row must be only the prompt, optional digits and trailing space. At least 10
		// updated columns on that row keep a stale prompt from counting.
		String jmpPattern = "^\\s*跳至第幾項:\\s*\\d*\\s+$";
		Pattern p = Pattern.compile(jmpPattern);
		Matcher m = p.matcher(jmpLine);
		boolean jumpMatched = m.find();
		
		boolean isJumpingToItem = jumpMatched && 
				Terminal.getInstance().getLineUpdatedCols(Terminal.getInstance().getRows() - 1) >= 10;
		
		Logger.logVerbose("CATEGORY", "onTerminalChange  isJumpingToItem=" + isJumpingToItem + " isSelectingCategory=" + selectingCategory + " isEnteringCategory=" + enteringCategory);
		
		if (isJumpingToItem) {
			// A prompt during selection means the first step got through; the entering name is
			// cleared and an inner state change is reported.
			if (selectingCategory) {
				Logger.logVerbose("CATEGORY", "onTerminalChange  isJumpingToItem, isSelectingCategory=true, send PTTSTATE_INNERSTATE_CHANGE");
				enteringCategoryName = null;
				Terminal.getInstance().notifyPttEvent(EventType.PTTSTATE_INNERSTATE_CHANGE, null);
				
			}else {
				Logger.logVerbose("CATEGORY", "onTerminalChange  isJumpingToItem , isSelectingCategory=false,ignore");
			}
			
		}else if (enteringCategory) {
			// This state is still current while entering, and the cursor is back at the line
			// start: the entry got no response, so it is abandoned and LIST_ITEM_NO_RESPONSE is
			// sent.
			boolean cursorStartsAtFirstLine = Terminal.getInstance().getCursorCol() <= 1;
			if (cursorStartsAtFirstLine) {
				Logger.logVerbose("CATEGORY", "onTerminalChange isEnteringCategory: no respoonse");
				Terminal.getInstance().notifyPttEvent(EventType.LIST_ITEM_NO_RESPONSE, null);
				enteringCategoryName = null;
				enteringCategory = false;
			}
			
		}else if (fetching){
			boolean isRowUpdated = true;
			
			// Parse only after every row from firstRow to lastRow has redrawn, or once the list
			// end is visible, since a short last page never redraws all rows.
			for (int i = firstRow; i <= lastRow ; i ++) {
				int rowCols = Terminal.getInstance().getLineUpdatedCols(i);
				if (rowCols == 0) {
					isRowUpdated = false;
					Logger.logDebug("CAT", "one row did not update, row:" + i);
					break;
				}
			}
			
			if (isRowUpdated || isAtListEnd()) {
				parseBoardRows();
			}
		}
	}
	
	public void nextPage() {
		Logger.logVerbose("CATEGORY", "go next page");
		// Resetting first means the completeness check in onTerminalChange sees only the new page.
		Terminal.getInstance().resetLineUpdates();
		PttActions.nextPage();
	}
	
	public List<PTTBoard> getBoards() {
		return boards;
	}
	
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * Drops earlier results, then tries at once to parse what is already on screen.
	 */
	public void startFetch() {
		boards.clear();
		fetching = true;
		reachedEnd = false;
		
		onTerminalChange();
	}

	@Override
	public String toString() {
		return "CategoryLevelState:" + categoryName;
	}
	
	/**
	 * With "A:B:" and "B", it removes length+1 = 2 characters, leaving "A:". If the path does not
	 * end with that name it is left unchanged; categoryPaths is not touched.
	 */
	public static void backstepCategoryPath(String cateName) {
		
		Logger.logVerbose("CATEGORY", "backstepCurrentCategoryPath , currentCategoryPath= " + currentCategoryPath);
		
		if (currentCategoryPath.endsWith(cateName + ":")) {
			//trim last item
			currentCategoryPath = currentCategoryPath.substring(0, currentCategoryPath.length() - cateName.length() - 1);
			Logger.logVerbose("CATEGORY", "back , currentCategoryPath= " + currentCategoryPath);
		}
	}
	
	@Override
	public void onNextState(State nextState) {
		if (nextState == null)
			return;

		if (nextState.getClass() == CategoryLevelState.class) {
			CategoryLevelState anotherCateState = (CategoryLevelState) nextState;
			// Items are numbered from 1 in boards order, and that number is sent to PttActions.
			int index = 1;
			for (PTTBoard board : this.boards) {
				if (anotherCateState.getCategoryName().equals(board.getName()) && board.isFolder()) {
					// A folder target takes two calls: the first sends step one, and a repeat call
					// for it sends step two.
					if (!selectingCategory) {
						selectingCategory = true;
						Logger.logVerbose("CATEGORY", "selectCategory1stStep");
						PttActions.selectCategoryFirstStep(anotherCateState.getCategoryName(), index);
						
					}else {
						selectingCategory = false;
						enteringCategory = true;
						Logger.logVerbose("CATEGORY", "selectCategory2ndStep");
						enteringCategoryName = anotherCateState.getCategoryName();
						// Cleared so recognize's dirty-row count reflects only the new list.
						Terminal.getInstance().resetLineUpdates();
						//will get screen refresh and thus detect new category
						PttActions.selectCategorySecondStep(anotherCateState.getCategoryName(), index);
					}
					
					return;
				}
				index ++;
			}
			
			// A target not listed here is reached through its recorded path. Steps after this
			// category's name are its descendants, and the first one found in boards is selected.
			// For example, in "A" with path "A:B:C:", B is selected.
			String path = getCategoryPath(anotherCateState.getCategoryName());
			Logger.logVerbose("Category", "getCategoyPath " + anotherCateState.getCategoryName() + " =>" + path);
			
			if (path != null) {
				String[] paths = path.split(":");
				boolean foundCurrentCategory = false;
				
				for (String step : paths) {
					if (TextUtils.isEmpty(step))
						continue;
					
					if (step.equals(categoryName)) {
						foundCurrentCategory = true;
						
					}else if (foundCurrentCategory) {
						int i = 1;
						for (PTTBoard board : boards) {
							if (step.equals(board.getName())) {
								CategoryLevelState.setCategoryPath(step);
								PttActions.selectCategory(step, i);
								return;
							}
							i ++;
						} 						
					}	
				}
			}
			
			// Returning to the previous state trims this category from the path. A parent category
			// is reached with goBackCategory and the top list with goBack.
			if (State.isPreviousState(nextState)) {
				State previousState = State.previousState();
				if (previousState instanceof CategoryLevelState) {
					backstepCategoryPath(categoryName);
					PttActions.goBackCategory(((CategoryLevelState) previousState).getCategoryName());
					return;
					
				}else if (previousState instanceof CategoryListState) {
					backstepCategoryPath(categoryName);
					PttActions.goBack();
					return;
				}
			}
			
		}else if (nextState.getClass() == BoardArticlesListState.class) {
			BoardArticlesListState boardState = (BoardArticlesListState) nextState;
			int index = 1;
			
			for (PTTBoard board : this.boards) {
				// Board names match case-insensitively and folders are skipped; a disabled board
				// reports BOARD_NOT_FOUND with 0 instead of being opened.
				if (boardState.getLabel().equalsIgnoreCase(board.getName())
						 && !board.isFolder()){
					if (!board.isEnabled()) {
						Terminal.getInstance().notifyPttEvent(EventType.BOARD_NOT_FOUND, 0);
						return;
					}
					PttActions.selectItemWithRight(index, board.getName());
					return;
				}
				index ++;
			}
		}
		// Anything not handled above falls through to the base class.
		super.onNextState(nextState);
		
	};
}
