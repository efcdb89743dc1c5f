/*
 * Recognizes the message that no article matches the given AID, shown on the second-to-last row.
 * When the state starts it reports ARTICLE_IS_DELETED, and it dismisses the message with a key
 * press on any transition.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class ArticleNotFoundState extends State {

    public ArticleNotFoundState() {
        pushable = false;
        articleMode = false;
        listMode = false;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArticleNotFoundState;
    }

    public static State recognize(Terminal t) {
        // getRows()-2 is the second-to-last row, which is row 22 on a 24-row screen.
        final String s = t.getLine(t.getRows()-2);

        if (s.contains("找不到這個文章代碼(AID)")) {
            return new ArticleNotFoundState();
        }
        return null;
    }

    @Override
    public void onStateStart() {
        Terminal.getInstance().notifyPttEvent(EventType.ARTICLE_IS_DELETED, null);
    }

    @Override
    public void onNextState(State nextState) {
        // A key is pressed whatever the next state is, including null.
        PttActions.pressAnyKey();
    }
}
