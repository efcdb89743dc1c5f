/*
 * Gives the upload-file screen a single button that sends the terminal's end key. The list is
 * built once at field initialisation plus the constructor, and getButtons returns that same list
 * every time.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import com.google.common.collect.Lists;
import com.velvelor.breezeptt.state.UploadFileState;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;

public final class UploadDataButtons extends ShortcutHandlerBase {
  private ArrayList<ShortcutButton> buttons = Lists.newArrayList();

  public UploadDataButtons(UploadFileState uploadDataState, TerminalModeController tmodeManager) {
    super(uploadDataState, tmodeManager);
    buttons.add(
      new ShortcutButton(
        "全部完成(End)",
        "End",
        "key:" + Terminal.endKey
      )
    );
  }

  @Override
  public List<ShortcutButton> getButtons() {
    return buttons;
  }
}
