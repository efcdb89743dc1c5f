/*
 * Pairs PushNotifyState with plain ShortcutHandlerBase behaviour: default flags, no buttons, and
 * base key sending and scrolling.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import com.velvelor.breezeptt.state.PushNotifyState;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

public
class WaterReplyConfirmButtons extends ShortcutHandlerBase {
    public WaterReplyConfirmButtons(PushNotifyState waterReplyConfirm, TerminalModeController tmodeManager) {
        super(waterReplyConfirm, tmodeManager);
    }
}
