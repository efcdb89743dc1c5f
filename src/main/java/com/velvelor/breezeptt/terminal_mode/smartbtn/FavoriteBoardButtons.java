/*
 * Builds the button list for the favourite board screen from the boards that FavoriteState reads.
 * Two page buttons come first, then one button for each named board that is not a separator; that
 * button types the board's id followed by two carriage returns. The whole list is rebuilt when a
 * terminal update reports an input length of 8 or more.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import android.text.SpannableStringBuilder;

import com.google.common.collect.Lists;
import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.state.FavoriteState;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;

public
class FavoriteBoardButtons extends ShortcutHandlerBase {
    private final FavoriteState favoriteState;

    private ArrayList<ShortcutButton> smartButtons;

    public FavoriteBoardButtons(FavoriteState favoriteState, TerminalModeController tmodeManager) {
        super(favoriteState, tmodeManager);

        this.favoriteState = favoriteState;
        smartButtons = Lists.newArrayList();
        buildButtons();
    }

    /**
     * Appends rather than replaces, so callers must clear smartButtons first or the buttons
     * repeat. The constructor calls it on an empty list.
     */
    private
    void buildButtons() {
        smartButtons.add(new ShortcutButton("上一頁", "上頁", "key:P", 0, 130, 56));
        smartButtons.add(new ShortcutButton("下一頁", "下頁", "key:N", 0, 130, 56));

        for (PTTBoard board : favoriteState.readBoards()) {
            // Skips separators and empty names. A board with id 12 gets the action "key:12\r\r"
            // and the short label "12".
            if (!board.isSeparator() && board.getName().length() > 0) {
                smartButtons.add(new ShortcutButton(board.getName(),
                        String.valueOf(board.getId()),
                        "key:" + String.valueOf(board.getId()) + "\r\r", 0, 130, 56));
            }
        }
    }

    @Override
    public void onTerminalUpdate(Terminal terminal) {
        if (terminal.getInputLength() >= 8) {
            smartButtons.clear();
            buildButtons();
        }
    }

    @Override
    public List<ShortcutButton> getButtons() {
        return smartButtons;
    }

    @Override
    public void onTextChanged(SpannableStringBuilder text) {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
    }
}
