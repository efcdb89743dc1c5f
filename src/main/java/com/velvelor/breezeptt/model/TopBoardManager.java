/*
 * Process-wide holder, created lazily by getInst, for the last loaded top-board list and whether
 * loading finished. setBoardList replaces it, clear empties it, and updateBoardNewFlag copies one
 * flag onto a matching entry.
 */
package com.velvelor.breezeptt.model;

import java.util.ArrayList;
import java.util.List;

public class TopBoardManager {

	private static TopBoardManager sInstance;
	ArrayList<PTTBoard> mBoardList;
	boolean loadCompleted;

	private TopBoardManager() {
		mBoardList = new ArrayList<PTTBoard>();
		loadCompleted = false;
	}

	public static TopBoardManager getInst() {

		if (sInstance == null) {
			sInstance = new TopBoardManager();
		}
		return sInstance;
	}

	public void clear() {
		mBoardList.clear();
		loadCompleted = false;
	}

	public List<PTTBoard> getBoardList() {
		return mBoardList;
	}

	public boolean isLoadCompleted() {
		return loadCompleted;

	}

	public void setBoardList(ArrayList<PTTBoard> boardList, boolean loadComplete) {
		// ArrayList.clone copies the list but shares the PTTBoard objects, so flag updates here
		// are seen through the caller's list too.
		mBoardList = (ArrayList<PTTBoard>) boardList.clone();
		loadCompleted = loadComplete;
	}

	/**
	 * Update one board item with hasNewArticles flag
	 *
	 * @param board
	 */
	public void updateBoardNewFlag(PTTBoard board) {
		for (PTTBoard boardItem : mBoardList) {
			// Names are compared ignoring case and only the first match is updated; a board absent
			// from the list is ignored.
			if (boardItem.getName().equalsIgnoreCase(board.getName())) {
				boardItem.setHasNewArticles(board.isHasNewArticles());
				break;
			}
		}
	}
}
