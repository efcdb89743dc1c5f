/*
 * Recognizes the notice shown after an article is posted: the posted line is on row 1 or 2 and a
 * press-any-key prompt is on row 23. It records whether the notice also carries the rejection
 * text, and dismisses the screen with a key press on any transition.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * 順利貼出佈告後的提示畫面。
 * 記錄畫面上是否出現作者拒收。
 */
public class ForwardNoticeState extends State {
    boolean authorRejected;

    public ForwardNoticeState() {
        pushable = false;

        // The flag is computed once, at construction, from rows 1 and 2, so it reflects the screen
        // at recognition and is never refreshed.
        authorRejected = Terminal.getInstance().getLine(1).contains("作者拒收") || Terminal.getInstance().getLine(2).contains("作者拒收");
    }

    public static State recognize(Terminal terminal) {
        String lastline = Terminal.getInstance().getLine(2);
        String lastline2 = Terminal.getInstance().getLine(1);

        if (!lastline.startsWith("順利貼出佈告") && !lastline2.startsWith("順利貼出佈告")) {
            return null;
        }

        String lastline23 = Terminal.getInstance().getLine(23);

        // The trailing space is part of the matched prompt text.
        if (lastline23.contains("請按任意鍵繼續 ")) {
            return new ForwardNoticeState();
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ForwardNoticeState);
    }

    public boolean isAuthorRejected() {
        return authorRejected;
    }

    @Override
    public void onNextState(State nextState) {
        PttActions.pressAnyKey();
    }
}
