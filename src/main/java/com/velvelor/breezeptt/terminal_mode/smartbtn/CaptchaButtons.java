/*
 * Supplies the two buttons shown while a captcha is fetched: one with the "paste" action and one
 * that types a carriage return and line feed. Everything else comes from ShortcutHandlerBase.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import com.velvelor.breezeptt.state.CaptchaFetchState;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;

public
class CaptchaButtons extends ShortcutHandlerBase {

    private final ArrayList<ShortcutButton> buttons = new ArrayList<>();

    public CaptchaButtons(CaptchaFetchState captchaState, TerminalModeController tmodeManager) {
        super(captchaState, tmodeManager);
        buttons.add(new ShortcutButton("貼上", "貼上", "paste"));
        // Sends "\r\n" directly rather than Terminal.arrowRight.
        buttons.add(new ShortcutButton("Enter", "Enter", "key:\r\n"));
    }

    @Override
    public List<ShortcutButton> getButtons() {
        return buttons;
    }

}
