/*
 * Recognizes a reply prompt where row 19 names the board being posted to and row 21 offers to keep
 * the original title, and accepts it only when that board matches, ignoring case, the board in
 * PttActions.replyIdentifier. The new state carries that identifier and PttActions.replyType;
 * equality compares the identifier with equals and the reply type by reference. onStateStart
 * captures the original title from row 20, and onNextState sends two Enters to move on.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OriginalTitleState extends State {

	// Looking for "發表文章於【BOARDNAME 】 ARTICLE-TITLE 看板"
	static Pattern titlePattern = Pattern.compile("發表文章於【\\s*(\\S+)\\s* 】\\s*(.*\\S)\\s*看板");
	ArticleIdentifier articleId;
	PttActions.ReplyType callback;
	/**
	 * Stays null unless row 20 began with the title label when the state started.
	 */
	String originalTitle = null;

	public OriginalTitleState(ArticleIdentifier articleId, PttActions.ReplyType callback) {
		pushable = false;
		articleMode = false;
		listMode = false;
		this.articleId = articleId;
		this.callback = callback;
	}

	public static State recognize(Terminal t) {
		String firstPage = t.getLine(19);
		String authorshipLine = t.getLine(21);

		Matcher m = titlePattern.matcher(firstPage);
		if (m.find() && authorshipLine.startsWith("採用原標題")) {
			String boardname = m.group(1);
			if (PttActions.replyIdentifier != null
					&& boardname.equalsIgnoreCase(PttActions.replyIdentifier.getBoardName())) {
				return new OriginalTitleState(PttActions.replyIdentifier, PttActions.replyType);
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OriginalTitleState)) {
			return false;
		}
		boolean equalsReply = ((OriginalTitleState)o).articleId.equals(this.articleId);
		equalsReply &= ((OriginalTitleState)o).callback == this.callback;
		return equalsReply;
	}

	@Override
	public void onStateStart() {
		String orig = Terminal.getInstance().getLine(20);
		if (orig.startsWith("原標題: ")) {
			originalTitle = orig.substring(5).trim();  // Strip the "原標題: " prefix
		}
	}

	@Override
	public void onTerminalChange () {
		// Reports MAIL_SEND_REJECTED on each terminal change while the bottom row shows the
		// rejection notice, so it can fire more than once.
		boolean rejectingSend = Terminal.getInstance().getLine(23).startsWith(" ◆ 對方拒收。                                                  [按任意鍵繼續]");
		if (rejectingSend) {
			Terminal.getInstance().notifyPttEvent(EventType.MAIL_SEND_REJECTED, null);
		}
	}

	public ArticleIdentifier getArticleId () {
		return articleId;
	}

	public String getBoardName () {
		return articleId.getBoardName();
	}

	public String getOriginalTitle () {
		return originalTitle;
	}

	@Override
	public void onNextState (State nextState) {
		PttActions.sendInput("\r\n\r\n");
	}
}
