/*
 * Recognizes the personal settings menu by its title on row 0 and a pager hint on row 23. It moves
 * on by choosing the menu item that leads to the requested state, or by going back.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class PersonalSettingState extends State {
    public PersonalSettingState() {
        pushable = false;
    }
    public static State recognize(Terminal terminal) {
        final String firstline = terminal.getLine(0);
        final String lastline = terminal.getLine(23);
        if (firstline.startsWith("【個人設定") && lastline.contains("[呼叫器]")) {
            return new PersonalSettingState();
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof PersonalSettingState);
    }

    @Override
    public void onNextState(State nextState) {
        // Item u leads to UserSettingState and item r to RegisterQueueState; any other target goes
        // back. Unlike the base class, nextState is dereferenced before any null check, so it must
        // not be null.
        if (nextState.getClass() == UserSettingState.class) {
            PttActions.enterItem("u");
        } else if (nextState.getClass() == RegisterQueueState.class) {
            PttActions.enterItem("r");
        } else {
            PttActions.goBack();
        }

    }
}
