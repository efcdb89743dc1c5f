/*
 * Handles the board search prompt with no buttons, English input and a switchable terminal mode.
 * Showing it tells the terminal mode controller to become visible; everything else falls back to
 * ShortcutHandlerBase.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import com.velvelor.breezeptt.state.SearchBoardState;
import com.velvelor.breezeptt.terminal_mode.InputType;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

public
class SearchBoardButtons extends ShortcutHandlerBase {
    public SearchBoardButtons(SearchBoardState searchBoardState, TerminalModeController tmodeManager) {
        super(searchBoardState, tmodeManager);
    }

    @Override
    public boolean isTmodeSwitchable() {
        return true;
    }

    @Override
    public InputType getInputMode() {
        return InputType.ENGLISH;
    }

    @Override
    public void onShow() {
        getTmodeManager().notifyVisible(true);
    }
}
