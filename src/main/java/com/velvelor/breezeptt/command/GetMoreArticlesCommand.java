/*
 * Loads further articles of a board, starting from a given index. It hands the board state any
 * articles already loaded. Reaching the end of the list finishes the command with the current
 * snapshot and records that for isReachedEnd. The inherited fetch-completed and no-articles
 * handling still applies through the base onEvent. Aborting stops any fetch on the current board
 * list state before the base abort runs.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.ArticleInfo;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.ArrayList;

/** Get Articles from specified page, similar with {@link GetArticlesListCommand}
 * but the index starts from startIndex instead of default list */
public class GetMoreArticlesCommand extends GetArticlesListCommand {
	/**
	 * Becomes true only on BOARD_ARTICLES_REACH_END.
	 */
	boolean reachedEnd = false;
	int startIndex;
	ArrayList<ArticleInfo> loadedArticles;

	public GetMoreArticlesCommand(String board, int startIndex) {
		// This constructor leaves loadedArticles null, and that null is passed straight to
		// loadMoreArticles.
		this(board, startIndex, null);
	}

	@Override
	public void onEvent(EventType event, Object data) {
		if (event == EventType.BOARD_ARTICLES_REACH_END) {
			reachedEnd = true;
			finish(getArticles());
			// Don't return but dispatch to base
		}
		super.onEvent(event, data);
	}

	@Override
	public void execute(Object data) {
		State state = Terminal.getInstance().getPttState();
		if (!(state instanceof BoardArticlesListState)) {
			fail(ErrorCode.WRONG_PTT_STATE, " current state is " + state);
			return;
		}
		BoardArticlesListState listState = (BoardArticlesListState) state;
		if (!listState.getLabel().equalsIgnoreCase(boardName)) {
			fail(ErrorCode.WRONG_PTT_STATE, " current board is " + listState.getLabel());
			return;
		}
		boardState = listState;
		// Unlike the base execute, this one passes no article count or refresh flag. Only
		// startIndex and loadedArticles are used.
		boardState.loadMoreArticles(startIndex, loadedArticles);
	}

	public boolean isReachedEnd() {
		return reachedEnd;
	}

	@Override
	public String toString() {
		return "GetMoreArticlesCommand[" + boardName + "]";
	}

	public GetMoreArticlesCommand(String board, int startIndex, ArrayList<ArticleInfo> articles) {
		// The base constructor sets refresh to true and the count to 20, but execute here reads
		// neither.
		super(board, true);
		this.startIndex = startIndex;
		this.loadedArticles = articles;
	}

	@Override
	public void abort(String reason) {
		State state = Terminal.getInstance().getPttState();
		// Whatever list state is current gets stopFetch, whether or not this command started a
		// fetch on it.
		if (state instanceof BoardArticlesListState) {
			((BoardArticlesListState)state).stopFetch();
		}
		super.abort(reason);
	}
}
