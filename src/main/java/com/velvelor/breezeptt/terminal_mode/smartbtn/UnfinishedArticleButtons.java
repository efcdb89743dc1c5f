/*
 * Offers buttons for the unsaved-draft prompt. At first there are two fixed choices sent as S or Q
 * with CRLF. Each terminal update scans the singleton's screen text for the draft-slot prompt.
 * Once it appears, a latch flips and getButtons returns ten slot buttons, 0 to 9. The first
 * detection raises an inner-state-change event so that listeners ask for the buttons again.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import com.google.common.collect.Lists;
import com.velvelor.breezeptt.state.DraftRecoveryState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;

public final class UnfinishedArticleButtons extends ShortcutHandlerBase {
  /**
   * Latch that is set true once and never reset in this class, so the slot buttons last for the
   * rest of this handler's life.
   */
  private boolean promptShown;
  private final DraftRecoveryState unfinishedArticleState;
  /**
   * Default buttons, built once in the constructor and returned while the prompt has not been
   * seen.
   */
  private ArrayList<ShortcutButton> buttons;

  public UnfinishedArticleButtons(DraftRecoveryState unfinishedArticleState, TerminalModeController tmodeManager) {
    super(unfinishedArticleState, tmodeManager);
    this.unfinishedArticleState = unfinishedArticleState;
    buttons = Lists.newArrayList();
    buttons.add(
      new ShortcutButton(
        "寫入暫存檔",
        "寫入暫存",
        "key:S\r\n"
      )
    );
    buttons.add(
      new ShortcutButton(
        "算了",
        "算了",
        "key:Q\r\n"
      )
    );
  }

  @Override
  public void onShow() {
    super.onShow();
  }

  @Override
  public void onHide() {
    super.onHide();
  }

  @Override
  public void onScroll(float delta) {
    super.onScroll(delta);
  }

  @Override
  public boolean hasTarget() {
    return false;
  }

  @Override
  public List<ShortcutButton> getButtons() {
    if (promptShown) {
      // A new list is built on each call; this local shadows the field, which is left untouched.
      // Each slot button sends its digit plus CRLF, for example slot 3 sends "3\r\n".
      ArrayList<ShortcutButton> buttons = new ArrayList<>();
      buttons.add(
        new ShortcutButton(
          "暫存0",
          "0",
          "key:0\r\n"
        )
      );
      buttons.add(
        new ShortcutButton(
          "暫存1",
          "1",
          "key:1\r\n"
        )
      );
      buttons.add(
        new ShortcutButton(
          "暫存2",
          "2",
          "key:2\r\n"
        )
      );
      buttons.add(
        new ShortcutButton(
          "暫存3",
          "3",
          "key:3\r\n"
        )
      );
      buttons.add(
        new ShortcutButton(
          "暫存4",
          "4",
          "key:4\r\n"
        )
      );
      buttons.add(
        new ShortcutButton(
          "暫存5",
          "5",
          "key:5\r\n"
        )
      );
      buttons.add(
        new ShortcutButton(
          "暫存6",
          "6",
          "key:6\r\n"
        )
      );
      buttons.add(
        new ShortcutButton(
          "暫存7",
          "7",
          "key:7\r\n"
        )
      );
      buttons.add(
        new ShortcutButton(
          "暫存8",
          "8",
          "key:8\r\n"
        )
      );
      buttons.add(
        new ShortcutButton(
          "暫存9",
          "9",
          "key:9\r\n"
        )
      );
      return buttons;
    }
    return buttons;
  }

  @Override
  public State getPttState() {
    return unfinishedArticleState;
  }

  @Override
  public void onTerminalUpdate(Terminal terminal) {
    // once the draft slot prompt appears, the slot buttons replace the default ones
    String screenText = Terminal.getInstance().getScreenText();
    if (screenText.contains("請選擇暫存檔")) {
      // The event fires only on the first update that shows the prompt; later updates with the
      // prompt still on screen do not fire it again.
      if (!promptShown) {
        Terminal.getInstance().notifyPttEvent(EventType.PTTSTATE_INNERSTATE_CHANGE, null);
      }
      promptShown = true;
    }
  }
}
