/*
 * Reads the content of the article view that is already showing, in one of several fetch modes,
 * and reports it to the caller in parts. execute checks that the current state is the expected
 * ArticleViewState and then does one of two things: it starts a fetch in quote, repost, edit or
 * normal mode, or, when continueNavigation(true) was called, it goes back to page 1 and fetches
 * again. onEvent answers the view state's events: it scrolls on page requests, sends partial
 * updates, and finishes the command once the mode's threshold or the end of the article is
 * reached. The getters and buildSpannedContent read the captured state afterwards.
 */
package com.velvelor.breezeptt.command;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.velvelor.breezeptt.Edit.TextColorSpan;
import com.velvelor.breezeptt.ansi.ColorUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.model.AIDItem;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.state.ArticleViewState.ContentUpdate;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FetchArticleContentCommand extends PttCommand {

    public enum FetchMode {
        // 只抓取預覽資料
        FETCH_PREVIEW,

        // 抓取內文，預設至少要有 10 筆推文
        FETCH_BODY,

        // 一直抓，到底為止
        FETCH_ALL,

        // 取得文章內容作為引言
        FETCH_QUOTE,

        // 取得文章作為轉文
        FETCH_REPOST,

        // 取得文章作為編輯
        FETCH_EDIT
    }

    String boardName;
    int articleNumber;


    String articleText;
    AIDItem articleInfo;


    /**
     * Set through continueNavigation; when true, execute refetches from page 1 instead of starting
     * a fresh fetch, and page-by-page animation progress is not reported.
     */
    boolean firstFetch = false;

    /**
     *   是否已經呼叫了 startFetch
     */
    boolean fetching = false;


    /**
     *   抓取模式
     */
    FetchMode fetchMode;


    ArticleViewState articleState;

    ArticleViewState expectedState;

    /**
     * Matches the page indicator for page 1, with optional spaces, a space, '|' or '/' separator
     * and then digits; onFirstPage looks for it on the bottom row.
     */
    Pattern previewPattern = Pattern.compile(
            "\\s*瀏覽\\s*第\\s*1\\s*[\\s|\\/]\\d*");

    /**
     * Matches a newline, a ':' and the rest of that line; the newline is excluded when coloring.
     */
    Pattern newlinePattern = Pattern.compile(
            "\\n\\:.*");

    /**
     * Matches from '※' to the end of its line, because '.' does not match a newline.
     */
    Pattern quotePattern = Pattern.compile(
            "※.*");


    /**
     * Set when a preview or body fetch has finished; after that, further page requests are dropped
     * in those two modes, so scrolling stops.
     */
    boolean previewDone = false;

    /**
     * True while waiting, after "0" was sent, for page 1 to appear; each TERMINAL_TEXT_CHANGE
     * checks the bottom row until it does.
     */
    boolean backToFirstPage = false;

    boolean fetchCompleted = false;


    private boolean onFirstPage() {
        Terminal t = Terminal.getInstance();

        // The last row holds the status line; with 24 rows this is row 23.
        int bottomLine = t.getRows() - 1;
        String line = t.getLine(bottomLine);

        Matcher m1 = previewPattern.matcher(line);
        return (m1.find());
    }

    private boolean isPreviewOrBody() {
        return (fetchMode == FetchMode.FETCH_BODY) ||
                (fetchMode == FetchMode.FETCH_PREVIEW);
    }

    public void continueNavigation(boolean fetch) {
        firstFetch = fetch;
    }

    public FetchArticleContentCommand(ArticleIdentifier articleId, FetchMode fetchMode) {
        boardName = articleId.getBoardName();
        articleNumber = articleId.getArticleNumber();

        this.fetchMode = fetchMode;

        expectedState = new ArticleViewState(articleId, false);
    }


    @Override
    public void execute(Object param) {
        Terminal term = Terminal.getInstance();
        State state = term.getPttState();

        if (state instanceof ArticleViewState) {

            articleState = (ArticleViewState)state;

        } else {

            fail(ErrorCode.WRONG_PTT_STATE, " current state is " + state);
            return;
        }

        // 檢查進來的狀態是否正確 (as in EnterArticleCommand, with no board named any unlabeled
        // article view is the one expected, e.g. the updated terms shown at login)
        if (!state.equals(expectedState) && !(boardName == null && articleState.getLabel() == null)) {
            fail(ErrorCode.WRONG_PTT_STATE, "current state mismatch");
            return;
        }



        if (firstFetch) {

            if (onFirstPage()) {

                // 當前在第一頁，視同第一次抓取
                Logger.logVerbose("ANI", "in first page, refetch again");
                fetching = true;
                articleState.startFetch();

            } else {


                Logger.logVerbose("ANI", "go back to first page");
                // 跳回第一頁重新抓取
                fetching = false;
                backToFirstPage = true;
                // fetching stays false, so ARTICLE_NEED_NEXT_PAGE is ignored until the text-change
                // handler sees page 1 and restarts the fetch.
                PttActions.sendInput("0");
            }

        } else {

            Logger.logVerbose("ART", "start fetch");
            // 第一次抓取
            fetching = true;

            if (fetchMode == FetchMode.FETCH_QUOTE) {

                articleState.startFetchMode(ArticleViewState.FetchMode.QUOTE);

            } else if (fetchMode == FetchMode.FETCH_REPOST) {

                articleState.startFetchMode(ArticleViewState.FetchMode.REPOST);

            } else if (fetchMode == FetchMode.FETCH_EDIT) {

                articleState.startFetchMode(ArticleViewState.FetchMode.EDIT);

            } else {

                // Preview, body and all use normal mode; they differ only in when onEvent
                // finishes.
                articleState.resetToNormalMode();
            }
        }

    }

    public AIDItem getAIDItem()
    {
        return articleInfo;
    }

    public String getQuotedText()
    {
        return articleText;
    }

    public String getAuthor()
    {
        return articleState.getAuthor();
    }

    public String getDate()
    {
        return articleState.getDateText();
    }

    public FetchMode getFetchMode()
    {
        return fetchMode;
    }

    public SpannableStringBuilder buildSpannedContent()
    {
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();

        // Iterates over a shallow copy of the state's line list; the line builders themselves are
        // shared with the state.
        ArrayList<SpannableStringBuilder> spansLine = (ArrayList<SpannableStringBuilder>)((ArrayList)articleState.getSpannableTexts()).clone();

        for (SpannableStringBuilder spanLine : spansLine) {

            spanBuilder = spanBuilder.append(spanLine);

        }
        String text = spanBuilder.toString();
        // Quote lines get color index 2 and ':' lines get color index 6; both scans run on the
        // plain text, so match offsets equal span offsets.
        Matcher qmatcher = quotePattern.matcher(text);
        while(qmatcher.find()) {
            spanBuilder.setSpan(new TextColorSpan(ColorUtils.getColorByIndex(2)), qmatcher.start(), qmatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        Matcher nmatcher = newlinePattern.matcher(text);

        while(nmatcher.find()) {
            // start()+1 skips the matched newline, so the color begins at the ':'.
            spanBuilder.setSpan(new TextColorSpan(ColorUtils.getColorByIndex(6)), nmatcher.start()+1, nmatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        return spanBuilder;
    }

    public String getTitle() {
        return articleState.getTitle();
    }

    public boolean isCompleted()
    {
        return fetchCompleted;
    }

    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("FetchArticleContentCommand[");
        builder.append(boardName);
        builder.append(",");
        builder.append(articleNumber);

        return builder.toString();
    }

    @Override
    public void onEvent(EventType type, Object extra) {

        if (type == EventType.ARTICLE_NEED_NEXT_PAGE) {

            // Once preview or body is done, the request is dropped and nothing more is scrolled.
            if (isPreviewOrBody() && previewDone) {

                // 已經抓到需要的內容了，不需要繼續抓
                return;

            } else {

                if (!fetching) {
                    return;
                } else {

                    Logger.logVerbose("ART", "continueFetch");
                    if (articleState != null) {

                        // A null extra means scroll to the start; otherwise extra holds the
                        // Integer last line to scroll from.
                        if (extra == null) {
                            articleState.scrollToBegin();
                        } else {
                            int lastLine = (Integer)extra;
                            articleState.sendScroll(lastLine);
                        }
                    }
                }
            }
        } else if (type == EventType.ARTICLE_CONTENT_UPDATED) {

            ContentUpdate contentUpdate = (ContentUpdate)extra;

            Logger.logVerbose("ART", "ARTICLE_CONTENT_UPDATED" + "  isMainContentFetched=" + contentUpdate.metadataSeen);


            // Preview always crosses the threshold and body crosses it only after metadataSeen;
            // all, quote, repost and edit never do, so they finish only on
            // ARTICLE_CONTENT_COMPLETED.
            boolean wasAtOrPassedThreshold =
                    (fetchMode == FetchMode.FETCH_PREVIEW || (contentUpdate.metadataSeen && fetchMode == FetchMode.FETCH_BODY));

            articleInfo = articleState.getAidItem();
            // getQuotedText returns this value, which comes from the state's getArticleUrl.
            articleText = articleState.getArticleUrl();

            if (wasAtOrPassedThreshold) {

                if (fetchMode == FetchMode.FETCH_PREVIEW) {
                    previewDone = true;

                    finish(contentUpdate);

                    return;
                }

                // In body mode, 10 or more pushes end the fetch; with pushTotal 9 the update is
                // only passed on as partial, and fetching goes on with the next page.
                if (contentUpdate.pushTotal >= 10) {
                    previewDone = true;

                    finish(contentUpdate);

                    return;
                }
            }

            Logger.logVerbose("ART", "content update");

            // 先通知上一層目前抓到的內容
            notifyPartial(contentUpdate);

        } else if (type == EventType.ARTICLE_CONTENT_COMPLETED) {
            fetchCompleted = true;
            ContentUpdate contentUpdate = (ContentUpdate)extra;
            Logger.logVerbose("ART", "fetch completed");
            articleInfo = articleState.getAidItem();
            articleText = articleState.getArticleUrl();

            finish(contentUpdate);
        } else if (type == EventType.ARTICLE_HAS_CONTROLCODE) {
            // No content came with this event, so a new update with only ready set is reported.
            ContentUpdate contentup = new ContentUpdate();
            contentup.ready = true;
            notifyPartial(contentup);

        } else if (type == EventType.ARTICLE_SHOW_AS_PAGEBYPAGE_ANIMATION) {

            // Progress 1 is sent only on a first fetch, not on a refetch.
            if (!firstFetch) {

                notifyProgress(1, null);

            }

        } else if ((type == EventType.TERMINAL_TEXT_CHANGE) && backToFirstPage) {

            // Clearing backToFirstPage after the restart makes later text changes skip this check.
            if (onFirstPage()) {
                // 進入第一頁了，再抓取一次
                Logger.logVerbose("ANI", "now it is in first page, refetch again");
                fetching = true;
                articleState.startFetch();
                backToFirstPage = false;

            }

        }

        // Branches that return early (dropped page requests and threshold finishes) never reach
        // the base class; all others do.
        super.onEvent(type, extra);
    }
}
