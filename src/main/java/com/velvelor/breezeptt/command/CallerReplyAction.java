/*
 * Reads the message text from the terminal's bottom row once the leisure chat state is current.
 * That happens either right after execute's navigation or on a later state-change event.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.LeisureChatState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * 進入 {@link LeisureChatState} 後，取出 terminal 最後一行中「[神諭呼叫器]」之後的文字，
 * 以 {@link #finish} 回傳；找不到時回傳 {@code null}。
 */
public class CallerReplyAction extends PttCommand {
    private void replyToCaller() {
        String payload = extractCallerText();

        finish(payload);
    }

    private String extractCallerText() {
        // Rows are zero-indexed, so rows - 1 is the bottom row.
        int i = Terminal.getInstance().getRows() - 1;
        String line = Terminal.getInstance().getLine(i);

        final String marker = "[神諭呼叫器]";
        int markerIndex = line.indexOf(marker);

        if (markerIndex == -1) {
            return null; // 找不到呼叫器訊息
        }

        // Everything after the marker is taken and trimmed, so "x [神諭呼叫器] hi " yields "hi".
        String content = line.substring(markerIndex + marker.length()).trim();
        return content;
    }

    @Override
    public void onEvent(EventType event, Object payload) {
        // Checks the terminal's current state rather than the event payload.
        if (event == EventType.PTTSTATE_CHANGE && Terminal.getInstance().getPttState() instanceof LeisureChatState) {
            replyToCaller();
            return;
        }

        super.onEvent(event, payload);
    }

    @Override
    public void execute(Object data) {
        if (startNavigateToState(new LeisureChatState())) {
            replyToCaller();
        }
    }
}
