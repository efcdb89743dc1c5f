package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A one-line notice on the last row, shown instead of an article, board or push screen (a rate
 * limit, a refused post or reply). Any key goes back.
 */
public class ArticleNoticeState extends State {

    private static final Pattern NOTICE_PATTERN = Pattern.compile("^\\s*◆?\\s*(.*?)\\s*\\[按任意鍵繼續\\]");

    String message;

    public ArticleNoticeState(String message) {
        pushable = false;
        listMode = false;
        articleMode = false;
        this.message = message;
    }

    /**
     * Row 23 holds "<message> [按任意鍵繼續]" (optionally led by "◆") while the current state is an
     * article, a board list, a push prompt, a new-article prompt or a notice.
     */
    public static State recognize(Terminal t) {
        State current = t.getPttState();
        if (!(current instanceof ArticleViewState || current instanceof BoardArticlesListState
                || current instanceof PushStartState || current instanceof StartNewArticleState
                || current instanceof ArticleNoticeState)) {
            return null;
        }
        Matcher matcher = NOTICE_PATTERN.matcher(t.getLine(t.getRows() - 1));
        if (matcher.find() && !matcher.group(1).isEmpty()) {
            return new ArticleNoticeState(matcher.group(1));
        }
        return null;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void onNextState(State nextState) {
        PttActions.pressAnyKey();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArticleNoticeState && ((ArticleNoticeState) o).message.equals(message);
    }

    @Override
    public String toString() {
        return "ArticleNoticeState " + message;
    }
}
