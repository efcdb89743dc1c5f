/*
 * Recognizes the user query screen by its title on row 0 and the id prompt on row 1, and answers
 * that prompt when moving on.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class QueryFriendState extends State {

    public QueryFriendState() {
        super();
        this.listMode = false;
        this.articleMode = false;
        this.pushable = false;
    }
    public static State recognize(Terminal t) {
        String firstLine = t.getLine(0);
        String secondLine = t.getLine(1);
        if(firstLine.startsWith("【 查詢網友 】") &&
                secondLine.startsWith("請輸入使用者代號:")) {
            return new QueryFriendState();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof QueryFriendState);
    }

    @Override
    public void onNextState(State next) {
        // Moving to an OnlineUser types its user id followed by a carriage return; any other next
        // state just sends Enter.
        if(next instanceof OnlineUser) {
            PttActions.sendInput(((OnlineUser) next).getUserId() + "\r");
        } else {
            PttActions.sendEnter();
        }
    }
}
