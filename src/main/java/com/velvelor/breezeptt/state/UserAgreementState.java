/*
 * Recognizes the terms-of-use yes/no question on the last row, which must be shown with the cursor
 * on row 23. It accepts the terms with PttActions.acceptAgreement on any transition.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class UserAgreementState extends State {

    public UserAgreementState() {
        pushable = false;
        listMode = false;
        articleMode = false;
    }

    public static State recognize(Terminal t) {
        String s = t.getLine(t.getRows()-1);

        if (s.contains("請問您接受這份使用者條款嗎? (yes/no)") &&
            t.getCursorRow() == 23) {
            return new UserAgreementState();
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UserAgreementState;
    }

    @Override
    public void onNextState(State nextState) {
        // Acceptance is sent for every next state, including null.
        PttActions.acceptAgreement();
    }

}
