/*
 * Opens a reply to mail mailId and finishes with that mail's subject. When StartReplyMailState is
 * reached, Enter is sent once. The quote prompt on row 22 then finishes the command with the
 * subject of the current state. A notice state, or a bottom row in the " ◆ ... [按任意鍵繼續]" form,
 * fails the command with the message shown.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.ArticleNoticeState;
import com.velvelor.breezeptt.state.StartReplyMailState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reply the letter and complete with the subject.
 */
public class ReplyQuoteCommand extends PttCommand {
    boolean finished = false;
    State quoteState;

    public ReplyQuoteCommand(int mailId) {
        quoteState = new StartReplyMailState(mailId);
    }

    @Override
    public void onEvent(EventType event, Object data) {
        if (event == EventType.PTTSTATE_CHANGE) {
            if (data.equals(quoteState)) {
                finish();
            } else if (data instanceof ArticleNoticeState) {
                fail(ErrorCode.OPERATION_FAILED, ((ArticleNoticeState) data).getMessage());
            }
        } else if (event == EventType.TERMINAL_TEXT_CHANGE) {
            // Text changes outside the reply state are dropped without reaching the base handler.
            // This check also makes the cast below valid.
            if (!(Terminal.getInstance().getPttState() instanceof StartReplyMailState)) {
                return;
            }

            if (Terminal.getInstance().getLine(22)
                    .startsWith("請問要引用原文嗎")) {
                finish(((StartReplyMailState)Terminal.getInstance().getPttState())
                        .getSubject());
                return;
            } else {
                // When row 22 is not the quote prompt, row 23 is matched. Group 1 is the text
                // between the marker and the bracket, trimmed before it is reported.
                Matcher matcher = Pattern.compile(" ◆\\s?(.*) \\[按任意鍵繼續\\]")
                        .matcher(Terminal.getInstance().getLine(23));
                if (matcher.find()) {
                    fail(ErrorCode.OPERATION_FAILED, matcher.group(1).trim());
                }
            }
        }
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object data) {
        // When startNavigateToState returns true, Enter is sent right away. Otherwise the
        // PTTSTATE_CHANGE for quoteState does it.
        if (startNavigateToState(quoteState)) {
            finish();
        }
    }

    /**
     * The guard keeps Enter from going out twice when both execute and the state-change event
     * reach quoteState.
     */
    void finish() {
        if (finished) {
            // Ignore multiple calls
            return;
        }
        finished = true;
        PttActions.sendEnter();
    }
}
