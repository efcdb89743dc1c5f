package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

/**
 * The main menu, the root every login ends in. Terminal clears the stack when it is reached. Lists
 * and boards are opened from here by the base navigation (listMode and articleMode).
 */
public class MainMenuState extends State {

    public MainMenuState() {
        pushable = true;
        listMode = true;
        articleMode = true;
    }

    /**
     * Row 0 starts "【主功能表】" and the cursor is on an item row (2 to 21). A press-any-key
     * prompt, or a prompt on rows 0-1 or 22-23 (such as the board name), drawn over the menu
     * belongs to another state.
     */
    public static State recognize(Terminal t) {
        String firstRow = t.getLine(0);
        if (!firstRow.startsWith("【主功能表】")) {
            return null;
        }
        if (t.getScreenText().contains("請按任意鍵繼續") || t.getCursorRow() < 2 || t.getCursorRow() > 21) {
            return null;
        }
        return new MainMenuState();
    }

    /**
     * The mail screens are entered through the "(M)ail" item, a board keyword search through the
     * all-boards list, the welcome screen by disconnecting; everything else follows the base
     * navigation.
     */
    @Override
    public void onNextState(State nextState) {
        if (nextState instanceof MailReadState || nextState instanceof MailListState
                || nextState instanceof MailRecipientState) {
            PttActions.enterItem("m");
        } else if (nextState instanceof SearchBoardKeywordListState) {
            PttActions.listAllBoards();
        } else if (nextState instanceof UserSettingState || nextState instanceof PersonalSettingState) {
            // the user settings are under the "(U)ser" item
            PttActions.enterItem("u");
        } else if (nextState instanceof WelcomeState) {
            // Back to the log-in screen (the drawer's logout, the idle return): leave the session.
            PttActions.disconnectPtt();
        } else {
            super.onNextState(nextState);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MainMenuState;
    }

    @Override
    public String toString() {
        return "MainMenuState";
    }
}
