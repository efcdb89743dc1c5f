/*
 * Recognizes an empty article: the no-content message on row 23 with rows 0 and 1 blank. It
 * dismisses the message with a key press on any transition.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class EmptyArticleState extends State {

    public EmptyArticleState() {
        pushable = false;
        articleMode = false;
        listMode = false;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof EmptyArticleState;
    }

    public static State recognize(Terminal t) {
        final String s = t.getLine(23);
        final String firstline = t.getLine(0).trim();
        final String secondline = t.getLine(1).trim();
        // Both top rows must be empty after trimming. A screen with text in either row does not
        // match, even when the message is present.
        boolean emptyForm = (firstline.isEmpty() && secondline.isEmpty());

        if (s.contains("此文章無內容") && emptyForm) {
            return new EmptyArticleState();
        }
        return null;
    }

    @Override
    public void onNextState(State nextState) {
        // A key is pressed for every next state, including null.
        PttActions.pressAnyKey();
    }
}
