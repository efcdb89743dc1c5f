package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * The mail menu ("m" from the main menu), where "(R)ead" opens the mail list and "(S)end" the
 * recipient prompt.
 */
public class MailReadState extends State {

    public MailReadState() {
        pushable = true;
        listMode = true;
        articleMode = true;
    }

    /**
     * Row 0 starts "【電子郵件】" and the screen lists the "(R)ead" item.
     */
    public static State recognize(Terminal t) {
        if (t.getLine(0).startsWith("【電子郵件】") && t.getScreenText().contains("(R)ead")) {
            return new MailReadState();
        }
        return null;
    }

    @Override
    public void onNextState(State nextState) {
        if (nextState instanceof MailListState) {
            PttActions.enterItem("r");
        } else if (nextState instanceof MailRecipientState) {
            PttActions.enterItem("s");
        } else {
            super.onNextState(nextState);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MailReadState;
    }

    @Override
    public String toString() {
        return "MailReadState";
    }
}
