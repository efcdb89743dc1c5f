/*
 * Tracks the captcha verification screen. It is recognized by its two header lines plus either the
 * letter-entry prompt or the check-the-image prompt on the second-to-last row. On start and on
 * every terminal change it re-evaluates which prompt is showing. captchaShown remembers the
 * previous result, so the transition events fire correctly.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

public class CaptchaState extends State {

    /**
     * Starts true, so the first update on the letter-entry prompt fires CAPTCHA_STARTED.
     */
    boolean captchaShown = true;

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CaptchaState;
    }

    public CaptchaState() {
        listMode = false;
        articleMode = false;
        pushable = false;
    }

    /*
    【 CAPTCHA 驗證程序 】
    為了避免使用機器人大量轉寄，請輸入下面圖樣顯示的文字。
    ......

    請輸入圖樣顯示的 6 個英文字母:
     */

    public static State recognize(Terminal t) {
        final String penultimate = t.getLine(t.getRows() - 2);
        if (t.getLine(0).startsWith("【 CAPTCHA 驗證程序 】") &&
                t.getLine(1).startsWith("為了避免使用機器人大量轉寄，請輸入下面圖樣顯示的文字。") &&
                (penultimate.startsWith("請輸入圖樣顯示的 6 個英文字母:") ||
                penultimate.startsWith("請仔細檢查上面的圖形"))) {
            return new CaptchaState();
        }
        return null;
    }

    private void updateCaptchaState() {
        if (isCaptchaPrompt()) {
            captchaShown = true;
            // Fires on every update while the check prompt is shown, not just once.
            Terminal.getInstance().notifyPttEvent(EventType.CAPTCHA_COUNT_DOWN, null);
        } else {
            // CAPTCHA_STARTED fires only on a switch away from the check prompt, or on the first
            // update.
            if (captchaShown) {
                Terminal.getInstance().notifyPttEvent(EventType.CAPTCHA_STARTED, null);
            }
            captchaShown = false;
        }
    }

    @Override
    public void onStateStart() {
        updateCaptchaState();
    }

    @Override
    public void onTerminalChange() {
        updateCaptchaState();
    }

    public boolean isCaptchaPrompt() {
        return Terminal.getInstance().getLine(Terminal.getInstance().getRows()-2).startsWith("請仔細檢查上面的圖形");
    }

    @Override
    public void onNextState(State nextState) {
        super.onNextState(nextState);
    }
}
