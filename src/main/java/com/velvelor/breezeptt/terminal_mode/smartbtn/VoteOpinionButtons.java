/*
 * Chooses vote-box buttons from the state's cancelPrompted flag: save, restart and cancel keys
 * with CRLF once it is set, otherwise a single Enter. Every terminal update pushes a freshly built
 * list to the controller, and onShow makes the panel visible.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import com.velvelor.breezeptt.state.VoteBoxState;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;

public final class VoteOpinionButtons extends ShortcutHandlerBase {
  private final VoteBoxState voteOpinionState;

  public VoteOpinionButtons(VoteBoxState voteOpinionState, TerminalModeController tmodeManager) {
    super(voteOpinionState, tmodeManager);
    this.voteOpinionState = voteOpinionState;
  }

  @Override
  public List<ShortcutButton> getButtons() {
    // A new list is built on each call, so a list handed out earlier never changes.
    ArrayList<ShortcutButton> buttons = new ArrayList<>();
    if (voteOpinionState.cancelPrompted) {
      buttons.add(
        new ShortcutButton(
          "(S)儲存",
          "(S)",
          "key:S\r\n"
        )
      );
      buttons.add(
        new ShortcutButton(
          "(E)重新來過",
          "(E)",
          "key:E\r\n"
        )
      );
      buttons.add(
        new ShortcutButton(
          "(Q)取消",
          "(Q)",
          "key:Q\r\n"
        )
      );
    } else {
      buttons.add(new ShortcutButton("Enter", "Enter", "key:\r\n"));
    }
    return buttons;
  }

  @Override
  public void onShow() {
    getTmodeManager().notifyVisible(true);
  }

  @Override
  public void onTerminalUpdate(Terminal terminal) {
    // Pushes the buttons on every update, even when the flag has not changed.
    getTmodeManager().notifySmartButtons(getButtons());
  }

  @Override
  public boolean isTmodeSwitchable() {
    return true;
  }
}
