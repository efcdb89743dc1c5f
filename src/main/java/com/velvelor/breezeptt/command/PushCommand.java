/*
 * Posts a push, boo or arrow comment on an article and handles the rate limit. execute navigates
 * to the article view and sends "X". On the push prompt the key for the kind is sent, then the
 * Big5-encoded message with Enter and "y". Back on the article list after sending, the command
 * finishes with the cursor's push count. A notice screen's message is kept and the command returns
 * to the article view. If that message matches the rate-limit pattern, a countdown reports the
 * seconds left and then retries; otherwise the command fails with the message.
 */
package com.velvelor.breezeptt.command;

import android.os.SystemClock;

import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.ratelimit.RateLimitPattern;
import com.velvelor.breezeptt.state.ArticleNoticeState;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.BoardFilteredArticlesListState;
import com.velvelor.breezeptt.state.PushStartState;
import com.velvelor.breezeptt.state.PushStartState.PushWaitStage;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.regex.Matcher;

public class PushCommand extends PttCommand {

    BoardArticlesListState articleState;
    ArticleViewState pushState;
    byte[]  payload;
    String  pushMessage;
    boolean pushSent = false;
    /**
     * Set when a notice screen was seen; it makes the article-view handler examine pushMessage
     * instead of sending "X".
     */
    boolean waitingInput = false;
    PushKind pushKind;
    boolean timerRunning = false;
    int waitSeconds = 0;
    long timerStart = 0;

    public enum PushKind {
        PUSH,
        BOO,
        ARROW,
    }

    /**
     * Ticks once a second on the terminal's background handler while timerRunning is set; clearing
     * the flag in cleanup or on expiry stops the chain at the next tick.
     */
    private void scheduleCountdown() {
        long delay = 1000;
        Terminal.getInstance().getBackgroundHandler().postDelayed(() -> {
            Logger.logVerbose("PUSH", "do checkOneSeondLater isWaitingPushTimeout=" + timerRunning);
            if(!timerRunning)
                return;
            if(isTimeoutExpired()) {
                continuePush();
            } else {
                long elapsed = SystemClock.elapsedRealtime() - timerStart;
                // Seconds left are rounded up: with waitSeconds 5 and 1200 ms elapsed, 3800 ms
                // becomes 3.8 and then 4.
                int leftDurationInSec = (int) Math.ceil(((waitSeconds * 1000L) - elapsed) / 1000.0);
                Logger.logVerbose("PUSH", "leftDurationInSec = " + leftDurationInSec + " s");
                notifyProgress(1, leftDurationInSec);
                scheduleCountdown();
            }
        }, delay);
    }

    private void sendCancelKey() {
        if(Terminal.getInstance().getPttState() instanceof ArticleViewState) {
            ArticleViewState viewState = (ArticleViewState) Terminal.getInstance().getPttState();
            PttActions.sendInput("X");
        }
    }

    private void continuePush() {
        Logger.logVerbose("PUSH", "continueSendPush");
        if(startNavigateToState(pushState)) {
            sendCancelKey();
        }
    }

    /**
     * Expiry clears timerRunning, so this returns true at most once per timer start; the long
     * multiply avoids int overflow, and with waitSeconds 3 it turns true at 3000 ms elapsed.
     */
    private boolean isTimeoutExpired() {
        if(!timerRunning) {
            return false;
        } else {
            long current = SystemClock.elapsedRealtime();
            long start = timerStart;
            if(current - start >= waitSeconds * 1000L) {
                timerRunning = false;
                return true;
            } else {
                return false;
            }
        }
    }

    private void startPushTimer(){
        Logger.logVerbose("PUSH", "startPushTimer waittiem= " + waitSeconds + " s");
        timerRunning = true;
        timerStart = SystemClock.elapsedRealtime();
        scheduleCountdown();
    }

    public PushCommand(ArticleIdentifier identifier, String message, PushKind kind) {
        payload = Big5Encoder.encode(message);
        pushKind = kind;
        pushState = new ArticleViewState(identifier, false);
        // With an AID, or with no search criteria, the list to finish on is the plain board list;
        // otherwise it is a filtered list built on a clone of the criteria.
        if(identifier.hasAID() || identifier.getSearchCriteria() == null) {
            articleState = new BoardArticlesListState(identifier.getBoardName());
        } else {
            articleState = new BoardFilteredArticlesListState(identifier.getBoardName(), identifier.getSearchCriteria().clone());
        }

        Logger.logVerbose("PUSH", "SendPushCommand articleID=" + identifier + " finishArticleListState = " + articleState);
    }

    @Override
    public void onEvent(EventType event, Object data) {
        if (event == EventType.PTTSTATE_CHANGE) {
            if(data.equals(pushState)) {
                if(pushSent || waitingInput) {
                    startNavigateToState(null);
                    if(waitingInput) {
                        if(pushMessage != null){
                            // Group 1 of the rate-limit pattern is parsed as the seconds to wait.
                            // The flags are reset so the retry that continuePush starts runs like
                            // a first attempt, and the return skips the failure below.
                            Matcher matcher = RateLimitPattern.getPattern().matcher(pushMessage);
                            if(matcher.find()){
                                pushMessage = null;
                                waitingInput = false;
                                pushSent = false;
                                waitSeconds = Integer.valueOf(matcher.group(1)) ;
                                startPushTimer();
                                notifyProgress(1, waitSeconds);
                                return;
                            }
                        }

                        fail(ErrorCode.OPERATION_FAILED, pushMessage);
                    } else {
                        Logger.logVerbose("Push","wait back to article list");
                    }

                } else {
                    sendCancelKey();
                }
                super.onEvent(event, data);
            } else if(data.equals(articleState) && pushSent) {
                BoardArticlesListState listState = (BoardArticlesListState) data;
                finish(listState.getCursorPushCount());
            } else if(data instanceof ArticleNoticeState) {
                ArticleNoticeState noticeState = (ArticleNoticeState) data;
                pushMessage = noticeState.getMessage();
                waitingInput = true;
                startNavigateToState(pushState);
            } else if (data instanceof PushStartState) {
                // Once the message is out, repeated prompt screens are ignored.
                if(pushSent)
                    return;
                PushStartState startState = (PushStartState) data;
                PushWaitStage stage = startState.getState();
                Logger.logVerbose("PUSH", "send push big5 " + " bytes count=" + payload.length + " status=" + stage);
                // Both type-selection stages, including the one that forbids boo, get the key for
                // pushKind: 1 for push, 2 for boo, and 3 for anything else.
                if(stage == PushWaitStage.WAIT_PUSH_TYPE_INPUT ||
                        stage == PushWaitStage.WAIT_PUSH_TYPE_INPUT_FORBID_BOO) {
                    if(pushKind == PushKind.PUSH) {
                        PttActions.sendInput("1");
                    } else if(pushKind == PushKind.BOO) {
                        PttActions.sendInput("2");
                    } else {
                        PttActions.sendInput("3");
                    }
                } else if(stage == PushWaitStage.WAIT_CONTENT ||
                        stage == PushWaitStage.WAIT_CONTENT_AUTHORPUSH_ONLYARROW_ALLOWED||
                        stage == PushWaitStage.WAIT_CONTENT_TOO_SOON_ONLYARROW_ALLOWED||
                        stage == PushWaitStage.WAIT_CONTENT_ONLYARROW_ALLOWED) {
                    // Sleeps 100 ms on the calling thread and ignores any exception from it;
                    // pushSent is set before the bytes go out, so a repeated prompt event cannot
                    // send them twice.
                    try {
                        Thread.sleep(100);
                    }catch (Exception e){
                    }
                    pushSent = true;
                    PttActions.sendBytes(payload);

                    PttActions.sendInput("\r\ny\r\n");

                }
            } else {
                super.onEvent(event, data);
            }
        } else {
            super.onEvent(event, data);
        }
    }

    @Override
    public void execute(Object data) {
        if (startNavigateToState(pushState)) {
            sendCancelKey();
        }
    }

    /**
     * Clearing the flag stops the countdown, so a tick still pending returns without acting.
     */
    @Override
    public void cleanup() {
        timerRunning = false;
        Logger.logVerbose("PUSH", "onCommandEnd");
    }
}
