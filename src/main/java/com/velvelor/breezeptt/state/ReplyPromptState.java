/*
 * Recognized when the last row starts with the continue-or-reply prompt; onNextState() always
 * sends continue, whatever state comes next.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class ReplyPromptState extends State {

    public static State recognize(Terminal terminal)
    {
        // Only the last row is checked, so this matches on any screen ending in that prompt.
        String bottomLine = terminal.getLine(terminal.getRows()-1);
        boolean isPageMatched = bottomLine.startsWith("請輸入 y 繼續或輸入 r 回信給站務");
        if (isPageMatched)
            return new ReplyPromptState();
        else
            return null; // null means the screen does not match
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ReplyPromptState;
    }

    @Override
    public void onNextState(State nextState)
    {
        //default is always skip
        PttActions.sendContinue();
    }
}
