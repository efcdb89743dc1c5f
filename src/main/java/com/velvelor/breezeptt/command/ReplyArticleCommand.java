/*
 * Drives the terminal from an article to the point where a reply can be written. execute navigates
 * to the article view and sends "r". The terminal then asks for a reply option, which is answered
 * through PttActions.replyTo. A board reply finishes with the original title once the title state
 * appears. A reply to the author finishes by sending Enter once at the quote state, or with the
 * mail subject when the quote prompt shows. The command fails if it falls back to the article list
 * after "r", reaches a notice state, finds the article deleted, or sees an error line on the
 * bottom row.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.state.ArticleNoticeState;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.OriginalTitleState;
import com.velvelor.breezeptt.state.StartReplyMailState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.ansi.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplyArticleCommand extends PttCommand {
	/**
	 * Set when "r" is sent. A later return to the article list then counts as a rejected reply
	 * rather than an ordinary step of navigation.
	 */
	boolean articleEntered = false;
	/**
	 * Set when the bottom row offers to mail the author instead. It decides which failure message
	 * is used.
	 */
	boolean replyNotAllowed = false;
	boolean replyFinished = false;
	ArticleIdentifier article;
	PttActions.ReplyType replyMode;
	State articleState;
	State replyAuthorState;
	State quoteState;

	public ReplyArticleCommand(ArticleIdentifier article, PttActions.ReplyType replyMode) {
		this.article = article;
		this.replyMode = replyMode;

		// The target states are built once here. onEvent and execute compare incoming states
		// against them with equals. quoteState uses mail id 0.
		articleState = new ArticleViewState(article, false);
		replyAuthorState = new OriginalTitleState(article, replyMode);
		quoteState = new StartReplyMailState(0);
	}

	private void enterArticleState() {
		Logger.logVerbose("EDT", "onEnterArticleState");
		articleEntered = true;
		PttActions.sendInput("r");
	}

	@Override
	public void onEvent(EventType event, Object data) {
		if (event == EventType.PTTSTATE_CHANGE) {
			if (data.equals(articleState)) {
				enterArticleState();
			} else if (data.equals(replyAuthorState) && replyMode != PttActions.ReplyType.REPLY_AUTHOR) {
				finish(((OriginalTitleState) data).getOriginalTitle());
			} else if (data.equals(quoteState) && replyMode == PttActions.ReplyType.REPLY_AUTHOR) {
				// The reply mail should direct entering the mail content
				finish();
			} else if (data instanceof BoardArticlesListState) {
				// A return to the list before "r" was sent is ordinary navigation and is passed on
				// to the base handler.
				if (articleEntered) {
					// Entered by "r" but in ArticleListState
					if (replyNotAllowed) {
						fail(ErrorCode.OPERATION_FAILED, "本版不開放回覆文章");
					} else {
						fail(ErrorCode.OPERATION_FAILED, "權限不足，無法回覆");
					}
					return;
				}
			} else if (data instanceof ArticleNoticeState) {
				fail(ErrorCode.OPERATION_FAILED, ((ArticleNoticeState) data).getMessage());
			}
		} else if (event == EventType.ARTICLE_WAIT_REPLY_OPTION) {
			// The reply option is answered here and the event does not reach the base handler.
			PttActions.replyTo(article, replyMode);
			return;
		} else if (event == EventType.CANNOT_REPLY_ASK_REPLY_TOAUTHOR) {
			// When a reply to the author is wanted, the reply choice is sent again. Otherwise the
			// prompt is left with "q" and Enter.
			if (replyMode == PttActions.ReplyType.REPLY_AUTHOR) {
				// Re-send again
				PttActions.replyTo(article, replyMode);
			} else {
				// Cancel reply
				PttActions.sendInput("q\r");
			}
		} else if (event == EventType.ARTICLE_IS_DELETED) {
			fail(ErrorCode.ARTICLE_EMPTY, null);
			return;
		} else if (event == EventType.TERMINAL_TEXT_CHANGE) {
			// Row 23 is the bottom row. If the board refuses replies, a board reply answers "n",
			// which leads back to the list and fails with the no-reply message. A reply to the
			// author answers "y".
			if (Terminal.getInstance().getLine(23)
					.startsWith("很抱歉, 本板不開放回覆文章，要改回信給作者嗎？ [y/N]")) {
				replyNotAllowed = true;
				if (replyMode != PttActions.ReplyType.REPLY_AUTHOR)
					PttActions.sendInput("n\r");
				else
					PttActions.sendInput("y\r");
			}

			// Only replies to the author read row 22. The quote prompt there finishes the command
			// with the subject of the current state, which is cast to StartReplyMailState.
			// Otherwise a bottom row in the " ◆ text [按任意鍵繼續]" form fails with group 1, trimmed.
			if (replyMode == PttActions.ReplyType.REPLY_AUTHOR) {
				if (Terminal.getInstance().getLine(22)
						.startsWith("請問要引用原文嗎")) {
					finish(((StartReplyMailState)Terminal.getInstance().getPttState())
							.getSubject());
					return;
				} else {
					Matcher matcher = Pattern.compile(" ◆\\s?(.*) \\[按任意鍵繼續\\]")
							.matcher(Terminal.getInstance().getLine(23));
					if (matcher.find()) {
						fail(ErrorCode.OPERATION_FAILED, matcher.group(1).trim());
					}
				}
			}
		}
		super.onEvent(event, data);
	}

	@Override
	public void execute(Object data) {
		// If the target state is already current, the command finishes without navigating.
		// Otherwise "r" is sent only when startNavigateToState returns true; a false result leaves
		// the work to the PTTSTATE_CHANGE event for articleState.
		if (replyMode != PttActions.ReplyType.REPLY_AUTHOR) {
			if (Terminal.getInstance().getPttState().equals(replyAuthorState)) {
				finish(((OriginalTitleState) Terminal.getInstance().getPttState()).getOriginalTitle());
			} else if (startNavigateToState(articleState)) {
				enterArticleState();
			}
		} else {
			if (Terminal.getInstance().getPttState().equals(quoteState)) {
				finish();
			} else if (startNavigateToState(articleState)) {
				enterArticleState();
			}
		}
	}

	/**
	 * Sends Enter at most once, guarded by replyFinished. It supplies no result of its own, unlike
	 * the finish calls that pass a title or subject.
	 */
	void finish() {
		if (replyFinished) {
			// Ignore multiple calls
			return;
		}
		replyFinished = true;

		PttActions.sendEnter();
	}
}
