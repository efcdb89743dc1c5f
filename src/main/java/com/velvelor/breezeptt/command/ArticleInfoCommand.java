/*
 * Gets an article's AID and URL by opening its article view, optionally reading the posting time
 * from terminal row 2, and quitting; the ArticleCodeState screen that follows is read into a
 * Result. The flow runs from execute to parseArticleTime, which runs once and sends quit, and then
 * to the onEvent branch that calls finish.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.state.ArticleCodeState;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * Opens the article view, reads the posting time from row 2 when asked, then quits. It builds
 * a Result from the ArticleCodeState screen that comes next.
 */
public class ArticleInfoCommand extends PttCommand {

    public static class Result {
        public String aid;
        public String articleUrl;
        public String extra;
    }

    /**
     * Set by parseArticleTime so that it runs only once; an ArticleCodeState is used only after
     * this is true, so a code screen seen earlier goes to super instead.
     */
    boolean initialized = false;
    String articleTime = null;

    boolean parseTime;
    ArticleViewState expectedState;


    public ArticleInfoCommand(ArticleIdentifier articleId) {
        this(articleId, false);
    }

    public ArticleInfoCommand(ArticleIdentifier articleId, boolean parseTime) {
        this.parseTime = parseTime;
        expectedState = new ArticleViewState(articleId, false);
    }

    private void parseArticleTime() {

        if (initialized) {
            return;
        }

        if (parseTime) {
            Terminal t = Terminal.getInstance();
            String line2 = t.getLine(2);
            String kTime = " 時間";
            if (line2.startsWith(kTime)) {
                // The substring skips the three-character prefix and the next two characters, then
                // trims what is left before formatting it; if row 2 lacks the prefix, articleTime
                // stays null and Result.extra is null.
                articleTime = Big5Encoder.formatDate(line2.substring(5).trim());
            }
        }

        initialized = true;
        // 執行完畢後退出
        PttActions.sendQuit();
    }



    @Override
    public void onEvent(EventType type, Object extra) {

        if (type == EventType.PTTSTATE_CHANGE) {

            // The view counts as reached only when it equals expectedState, that is, the same
            // article; the return keeps this event from super.
            if (extra.equals(expectedState)) {

                parseArticleTime();
                return;

            } else if (initialized && (extra instanceof ArticleCodeState)) {

                ArticleCodeState code = (ArticleCodeState) extra;

                Result info = new Result();
                code.parseArticleInfo();
                info.aid = code.getAid();
                info.articleUrl = code.getUrl();
                info.extra = articleTime;
                finish(info);
                return;

            }
        }
        // Events not handled above, including state changes to other screens, go to the base
        // class.
        super.onEvent(type, extra);
    }

    @Override
    public void execute(Object param) {

        // When this returns false, the time is read later from onEvent once a state equal to
        // expectedState arrives.
        if (startNavigateToState(expectedState)) {
            // 已經在文章畫面，取資料
            parseArticleTime();
        }
    }
}
