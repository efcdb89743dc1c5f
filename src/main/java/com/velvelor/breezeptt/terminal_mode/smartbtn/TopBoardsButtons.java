/*
 * Builds the buttons for the top-boards screen: fixed previous-page and next-page keys, then one
 * button for each board parsed from the screen. The list is filled in the constructor and rebuilt
 * on terminal updates once the input length reaches eight.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import android.text.SpannableStringBuilder;

import com.google.common.collect.Lists;
import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.state.TopBoardsState;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;

public final class TopBoardsButtons extends ShortcutHandlerBase {
  private final TopBoardsState topBoardsState;
  private ArrayList<ShortcutButton> buttons;

  public TopBoardsButtons(TopBoardsState topBoardsState, TerminalModeController tmodeManager) {
    super(topBoardsState, tmodeManager);
    this.topBoardsState = topBoardsState;
    buttons = Lists.newArrayList();
    addBoardButtons();
  }

  @Override
  public void onShow() {}

  @Override
  public void onHide() {}

  @Override
  public List<ShortcutButton> getButtons() {
    return buttons;
  }

  @Override
  public void onTextChanged(SpannableStringBuilder text) {}

  /**
   * Appends without clearing, so callers must clear the list first or the buttons are duplicated.
   */
  private void addBoardButtons() {
    buttons.add(
      new ShortcutButton(
        "上一頁",
        "上頁",
        "key:P",
        0,
        130f,
        56f
      ));
    buttons.add(
      new ShortcutButton(
        "下一頁",
        "下頁",
        "key:N",
        0,
        130f,
        56f
      ));
    // Separators and boards with an empty name are skipped; each board button shows its name and
    // sends its id followed by two carriage returns.
    for (PTTBoard board : topBoardsState.parseScreenBoards()) {
      if (!board.isSeparator() && board.getName().length() > 0) {
        buttons.add(
          new ShortcutButton(
            board.getName(),
            String.valueOf(board.getId()),
            "key:" + board.getId() + "\r\r",
            0,
            130f,
            56f
          )
        );
      }
    }
  }

  @Override
  public void onTerminalUpdate(Terminal terminal) {
    // The list is rebuilt only when the input length is at least 8; at 7 it stays as it was.
    if (terminal.getInputLength() >= 8) {
      buttons.clear();
      addBoardButtons();
    }
  }
}
