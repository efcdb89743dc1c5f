package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * The notice that the mailbox holds more mails than allowed. Any key goes on (to the mail list).
 */
public class MailFullState extends State {

    public MailFullState() {
        pushable = false;
        listMode = false;
        articleMode = false;
    }

    /**
     * The screen contains "您保存信件數目" and "超出上限".
     */
    public static State recognize(Terminal t) {
        String text = t.getScreenText();
        if (text.contains("您保存信件數目") && text.contains("超出上限")) {
            return new MailFullState();
        }
        return null;
    }

    @Override
    public void onNextState(State nextState) {
        PttActions.pressAnyKey();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MailFullState;
    }

    @Override
    public String toString() {
        return "MailFullState";
    }
}
