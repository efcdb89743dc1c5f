/*
 * Fetches the article list of one board, which the terminal must already be showing. execute
 * checks the state and the board name, keeps the BoardArticlesListState and starts a fetch on it.
 * The fetch-completed event finishes the command with a snapshot of that state's articles. A
 * no-articles event fails it with NO_ITEMS and skips the base handler.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.ArticleInfo;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.List;

public class GetArticlesListCommand extends PttCommand {
	/**
	 * Set only by a successful execute. getArticles reads it, so it is null if no fetch was ever
	 * started.
	 */
	BoardArticlesListState boardState;
	String boardName;
	int articleCount;
	boolean refresh;

	/** Get default number(20) of articles of list of specified board. */
	public GetArticlesListCommand(String board, boolean refresh) {
		this(board, 20, refresh);
	}

	@Override
	public void onEvent(EventType event, Object data) {
		if (event == EventType.BOARD_ARTICLES_FETCHED_COMPLETED) {
			// After finishing, the event still falls through to the base handler.
			finish(getArticles());
		} else if (event == EventType.BOARD_NO_ARTICLES) {
			fail(ErrorCode.NO_ITEMS, null);
			return;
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
		BoardArticlesListState boardState = (BoardArticlesListState) state;
		// Names are compared ignoring case, so "Gossiping" matches a list labelled "gossiping".
		if (!boardState.getLabel().equalsIgnoreCase(boardName)) {
			fail(ErrorCode.WRONG_PTT_STATE, " current board is " + boardState.getLabel());
			return;
		}
		this.boardState = boardState;
		// articleCount and refresh from the constructor are passed unchanged to the board state.
		boardState.startFetch(articleCount, refresh);
	}

	public List<ArticleInfo> getArticles() {
		return boardState.snapshotArticles();
	}

	@Override
	public String toString() {
		return "GetArticlesListCommand[" + boardName + "]";
	}

	public GetArticlesListCommand(String board, int articleCount, boolean refresh) {
		this.boardName = board;
		this.articleCount = articleCount;
		this.refresh = refresh;
	}
}
