/*
 * Handles the search criteria prompt. It picks the keyboard from the search type held in
 * SearchCriteriaState and makes the terminal mode controller visible each time it is shown.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import com.velvelor.breezeptt.state.SearchCriteriaState;
import com.velvelor.breezeptt.terminal_mode.InputType;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

public
class SearchInputButtons extends ShortcutHandlerBase {

    private final SearchCriteriaState keyboard;

    public SearchInputButtons(SearchCriteriaState searchInputKeyboard, TerminalModeController tmodeManager) {
        super(searchInputKeyboard, tmodeManager);

        this.keyboard = searchInputKeyboard;
    }

    @Override
    public boolean isTmodeSwitchable() {
        return true;
    }

    @Override
    public InputType getInputMode() {
        SearchCriteriaState.SearchType searchType = keyboard.getSearchType();
        // PUSHCOUNT gets a number keyboard and AUTHOR an English one. A null type, or any other
        // type, falls through to FULL input.
        if (searchType != null) {
            switch (searchType) {
                case PUSHCOUNT:
                    return InputType.NUMBER;
                case AUTHOR:
                    return InputType.ENGLISH;
                default:
                    break;
            }
        }
        return InputType.FULL;
    }

    @Override
    public void onShow() {
        super.onShow();
        getTmodeManager().notifyVisible(true);
    }
}
