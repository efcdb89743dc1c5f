/*
 * Handles the top category screen, recognized by its title on row 0 and a blank bottom row.
 * onTerminalChange parses it once rows 0–18 have all redrawn; after that the cached boards just
 * report BOARDLIST_FETCHED_COMPLETED again. onNextState enters a category by its list number and
 * records its path through CategoryLevelState's shared path.
 */
package com.velvelor.breezeptt.state;

import android.text.TextUtils;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CategoryListState extends State {
	ArrayList<PTTBoard> boards = new ArrayList<PTTBoard>();
	
	public static State recognize(Terminal term) {
		String statusline0 = term.getLine(0);
		String statusline23 = term.getLine(term.getRows() - 1).trim();
		
		if (statusline0.startsWith("【分類看板】")
				&& TextUtils.isEmpty(statusline23)) {
			return canonicalize(new CategoryListState());
		}
		return null;
	}

	public CategoryListState() {
		articleMode = true;
		listMode = true;
	}
	
	private void parseBoardList() {
		
		// Captures the number, an optional ˇ mark, a name token and the rest as description. For
		// example, "12 ˇ Foo bar [x]" gives id 12, name Foo and description "bar", since
		// everything from the first '[' is dropped.
		String jumpCategoryPattern = "(\\d+)\\s+ˇ?\\s*(\\S+)\\s+(.+)";
		Pattern p = Pattern.compile(jumpCategoryPattern);
		
		for (int i = 7; i <= 22 ; i ++) {
			String line = Terminal.getInstance().getLine(i);
			
			// Only rows 7–22 are read, and rows naming the hot-board entry are skipped.
			if (line == null || line.contains("即時熱門看板"))
				continue;
			
			Matcher m = p.matcher(line);
			while (m.find()) {
				String id_string = m.group(1);
				String board_name_str = m.group(2);
				String board_desc_str = m.group(3);
				
				board_desc_str = board_desc_str.replaceAll("\\[.+", "").trim();
				
				PTTBoard board = new PTTBoard();
				board.setName(board_name_str);
				board.setDescription(board_desc_str);
				
				int board_id = Integer.parseInt(id_string);
				board.setId(board_id);
				// Items numbered 11 or lower are treated as folders.
				if (board_id <= 11) {
					board.setIsFolder();
				}
				boards.add(board);
			}
		}
		Terminal.getInstance().resetLineUpdates();
		Terminal.getInstance().notifyPttEvent(EventType.BOARDLIST_FETCHED_COMPLETED, null);
	}

	@Override
	public void onStateResume() {
		
		// Resetting the path to root means the next setCategoryPath starts a fresh trail; the base
		// onStateResume is not called.
		CategoryLevelState.resetCategoryPath();
		onTerminalChange();
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof CategoryListState);
	}
	
	@Override
	public void onTerminalChange() {
		if (boards.size() > 0) {
			// already parsed
			Terminal.getInstance().notifyPttEvent(EventType.BOARDLIST_FETCHED_COMPLETED, null);
			return;
		}
		
		boolean isRowUpdated = true;
		
		for (int i = 0; i <= 18 ; i ++) {
			int rowCols = Terminal.getInstance().getLineUpdatedCols(i);
			if (rowCols == 0) {
				isRowUpdated = false;
				Logger.logDebug("CAT", "one row did not update, row:" + i);
				break;
			}
		}
		
		if (isRowUpdated) {
			parseBoardList();
		}
	}

	public List<PTTBoard> getBoards() {
		return boards;
	}

	@Override
	public void onNextState(State nextState) {
		if (nextState == null)
			return;
		
		if (nextState.getClass() == CategoryLevelState.class) {
			CategoryLevelState anotherCateState = (CategoryLevelState) nextState;
			int index = 1;
			for (PTTBoard board : this.boards) {
				// Names match exactly here. The path is built from the root reset in onStateResume.
				if (anotherCateState.getCategoryName().equals(board.getName())) {
					CategoryLevelState.setCategoryPath(board.getName());
					PttActions.selectCategory(anotherCateState.getCategoryName(), index);
					return;
				}
				index ++;
			}
			// Fallback through a recorded path: the first step present in this list is selected.
			// For example, target "C" with path "A:B:C:" selects A.
			String path = CategoryLevelState.getCategoryPath(anotherCateState.getCategoryName());
			Logger.logVerbose("CategoryPath", "getCategoyPath " + anotherCateState.getCategoryName() + " =>" + path);
			if (path != null) {
				String[] paths = path.split(":");
				for (String step : paths) {
					if (TextUtils.isEmpty(step))
						continue;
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
		}else {
			super.onNextState(nextState);
		}
	}
	
	@Override
	public String toString() {
		return "CategoryState";
	}
}
