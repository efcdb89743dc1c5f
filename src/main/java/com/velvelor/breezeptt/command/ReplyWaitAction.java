/*
 * Finds out whether the current user can push a comment on an article, and how long they must
 * wait. Every return to the article state checks hasReplyInfo: if it is false, "X" is sent; if it
 * is true, the command finishes with replyState. A notice state records its message and any wait
 * time. A push state records the blocking reason and the pending line count. Both then navigate
 * back to the article, so the check runs again. Choosing a push type sends Enter without setting
 * hasReplyInfo, so the flow moves on to the next stage.
 */
package com.velvelor.breezeptt.command;

import android.os.SystemClock;

import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.ratelimit.RateLimitPattern;
import com.velvelor.breezeptt.state.ArticleNoticeState;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.state.PushStartState;
import com.velvelor.breezeptt.state.PushStartState.PushWaitStage;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;

import java.util.regex.Matcher;

/**
 * 進入文章並送出 {@code X}，讀取推文相關的限制資訊後以 {@link ReplyInfo} 結束。
 *
 * <ol>
 *   <li>導航至 {@link ArticleViewState}。</li>
 *   <li>收到 {@link ArticleNoticeState}：記錄訊息與等待秒數，再返回文章狀態。</li>
 *   <li>收到 {@link PushStartState}：可選擇推文類型時記錄是否禁止噓文並送出
 *       {@link PttActions#sendEnter()}；其他階段記錄限制資訊後返回文章狀態。</li>
 *   <li>回到 {@link ArticleViewState}：已取得資訊則結束，否則送出 {@code X}。</li>
 * </ol>
 */
public class ReplyWaitAction extends PttCommand {
    /** 目標文章狀態。 */
    ArticleViewState articleState;

    /**
     * Filled in step by step by the notice and push-state handlers, and returned as one object by
     * finish.
     */
    ReplyInfo replyState;
    /**
     * Decides whether a return to the article state finishes the command or sends "X" again.
     */
    boolean hasReplyInfo;

    ArticleIdentifier articleId;

    public ReplyWaitAction(ArticleIdentifier articleId) {
        replyState = new ReplyInfo();
        hasReplyInfo = false;
        this.articleId = articleId;
    }

    private void sendCancel() {
        PttActions.sendInput("X");
    }

    @Override
    public void onEvent(EventType event, Object payload) {
        if (event == EventType.PTTSTATE_CHANGE) {
            if (payload.equals(articleState)) {
                // 回到文章狀態：已取得資訊則結束指令，否則送出 "X"。
                if (!hasReplyInfo) {
                    sendCancel();
                } else {
                    finish(replyState);
                }
                return;
            } else if (payload instanceof ArticleNoticeState) {
                ArticleNoticeState s = (ArticleNoticeState) payload;

                String msg = s.getMessage();
                replyState.message = msg;
                replyState.ready = false;
                hasReplyInfo = true;

                // Only when the message matches is a timer recorded; group 1 must hold an integer
                // number of seconds.
                Matcher matcher = RateLimitPattern.getPattern().matcher(msg);

                if (matcher.find()) {
                    replyState.hasTimer = true;
                    // Taken from the elapsed-realtime clock so that remainingMillis can measure
                    // against it.
                    replyState.startTime = SystemClock.elapsedRealtime();

                    replyState.timeoutSeconds = Integer.parseInt(matcher.group(1));
                }

                // 返回文章狀態。
                startNavigateToState(articleState);
                return;
            } else if (payload instanceof PushStartState) {
                PushStartState s = (PushStartState) payload;
                PushWaitStage state = s.getState();
                // Any push stage marks the reply as ready.
                replyState.ready = true;
                replyState.blocked = false;

                if (state == PushWaitStage.WAIT_PUSH_TYPE_INPUT || state ==
                        PushWaitStage.WAIT_PUSH_TYPE_INPUT_FORBID_BOO) {
                    // 可選擇推文類型：記錄是否禁止噓文後送出 Enter。
                    if (state == PushWaitStage.WAIT_PUSH_TYPE_INPUT_FORBID_BOO) {
                        replyState.forbidden = true;
                    } else {
                        replyState.forbidden = false;
                    }

                    replyState.blocked = false;
                    // Returns without setting hasReplyInfo, so the next push stage is still
                    // awaited.
                    PttActions.sendEnter();
                    return;
                } else if (state == PushWaitStage.WAIT_CONTENT_AUTHORPUSH_ONLYARROW_ALLOWED) {
                    replyState.blocked = true;
                    replyState.message = "作者本人";
                    // Each blocking or content stage stores the pending line count and sets
                    // hasReplyInfo before going back to the article.
                    replyState.pendingCount = s.countPendingLines();
                    hasReplyInfo = true;
                } else if (state == PushWaitStage.WAIT_CONTENT_TOO_SOON_ONLYARROW_ALLOWED) {
                    replyState.blocked = true;
                    replyState.message = "時間太近";
                    replyState.pendingCount = s.countPendingLines();
                    hasReplyInfo = true;
                } else if (state == PushWaitStage.WAIT_CONTENT_ONLYARROW_ALLOWED) {
                    replyState.blocked = true;
                    replyState.message = "";
                    replyState.pendingCount = s.countPendingLines();
                    hasReplyInfo = true;
                } else if (state == PushWaitStage.WAIT_CONTENT) {
                    replyState.blocked = false;
                    replyState.message = "";
                    replyState.pendingCount = s.countPendingLines();
                    hasReplyInfo = true;
                }

                // 返回文章狀態。
                startNavigateToState(articleState);
                return;
            }
        }

        super.onEvent(event, payload);
    }

    @Override
    public void execute(Object data) {
        // Created in execute rather than in the constructor, so state-change handling depends on
        // execute having run.
        articleState = new ArticleViewState(articleId, false);

        if (startNavigateToState(articleState)) {
            sendCancel();
        }
    }

    /**
     * Carries the push result; the timer fields have meaning only when hasTimer is true.
     */
    public static class ReplyInfo {
        public boolean ready;
        public String message;
        public boolean blocked;
        public int pendingCount;
        public boolean forbidden = false;
        public boolean hasTimer = false;
        public int timeoutSeconds = 0;
        public long startTime = 0;

        /**
         * For example, with a 30-second timeout and 12,000 ms elapsed it returns 18,000; the value
         * goes negative once the wait has passed.
         */
        public long remainingMillis() {
            long t = SystemClock.elapsedRealtime() - startTime;

            return timeoutSeconds * 1000L - t;
        }
    }
}
