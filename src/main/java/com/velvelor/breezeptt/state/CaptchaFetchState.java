/*
 * Recognizes the screen that asks the user to fetch a verification code from a link and enter it.
 * The screen must have the title prefix on row 0 and both prompts anywhere on screen. Any
 * transition is answered with Enter.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class CaptchaFetchState extends State {
    String captchaCode;

    public CaptchaFetchState() {
        pushable = false;
        listMode = false;
        articleMode = false;
    }

    public static State recognize(Terminal t) {
        String title = t.getLine(0);
        // The title check runs first, so full screen text is built only for candidate screens.
        if (!title.startsWith("【 取得驗證碼 】")) {
            return null;
        }

        String fullContent = t.getScreenText();
        if (fullContent.contains("請先至以下連結取得認證碼:") &&
                fullContent.contains("請輸入驗證碼:")
        ) {
            return new CaptchaFetchState();
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CaptchaFetchState;
    }

    @Override
    public void onStateStart() {
        super.onStateStart();
        // The code is read from row 3 and trimmed only at onStateStart. getCaptchaCode returns null
        // before that.
        captchaCode = Terminal.getInstance().getLine(3).trim();
    }

    public String getCaptchaCode() {
        return captchaCode;
    }

    @Override
    public void onNextState(State nextState) {
        // Enter is sent for every next state, including null.
        PttActions.sendEnter();
    }
}
