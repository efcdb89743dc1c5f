/*
 * Supplies the smart buttons for the push (comment) flow, choosing them from the stage that the
 * shared PushStartState reports. getButtons rebuilds one reused list on each call: three push-type
 * keys while the type is awaited, a single Enter key in any of the four content-waiting stages,
 * and nothing otherwise. onTerminalUpdate checks those same four stages to make the panel
 * dismissible and visible and send it fresh buttons. In any other stage it only clears
 * dismissibility, as onHide does.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import com.google.common.collect.Lists;
import com.velvelor.breezeptt.state.PushStartState;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;

public final class PushButtons extends ShortcutHandlerBase {
  private final PushStartState pushState;
  /**
   * One list is reused across calls, so a list returned earlier is emptied and refilled by the
   * next getButtons call.
   */
  private ArrayList<ShortcutButton> buttons;

  public PushButtons(PushStartState pushState, TerminalModeController tmodeManager) {
    super(pushState, tmodeManager);
    this.pushState = pushState;
    buttons = Lists.newArrayList();
  }

  @Override
  public List<ShortcutButton> getButtons() {
    // Clearing first keeps buttons from an earlier stage from piling up, because each case only
    // appends.
    buttons.clear();
    PushStartState.PushWaitStage stage = pushState.getState();
    // A null stage falls through to the empty list.
    if (stage != null) {
      switch (stage) {
        case WAIT_PUSH_TYPE_INPUT:
          buttons.add(new ShortcutButton("1.推薦", "推", "key:1"));
          buttons.add(new ShortcutButton("2.噓聲", "噓", "key:2"));
          buttons.add(new ShortcutButton("3.→註解", "→", "key:3"));
          break;
        case WAIT_CONTENT:
        case WAIT_CONTENT_AUTHORPUSH_ONLYARROW_ALLOWED:
        case WAIT_CONTENT_ONLYARROW_ALLOWED:
        case WAIT_CONTENT_TOO_SOON_ONLYARROW_ALLOWED:
          // The Enter button sends a carriage return followed by a line feed.
          buttons.add(
            new ShortcutButton(
              "ENTER",
              "⏎",
              "key:\r\n"
            )
          );
          break;
        default:
          break;
      }
    }
    return buttons;
  }

  @Override
  public void onShow() {}

  @Override
  public void onHide() {
    getTmodeManager().notifyDismissible(false);
  }

  @Override
  public void onScroll(float delta) {}

  @Override
  public boolean isTmodeSwitchable() {
    // CONTENT_INPUTTING allows a mode switch here, yet getButtons and onTerminalUpdate give it no
    // buttons.
    PushStartState.PushWaitStage stage = pushState.getState();
    if (stage != null) {
      switch (stage) {
        case CONTENT_INPUTTING:
        case WAIT_CONTENT_ONLYARROW_ALLOWED:
        case WAIT_CONTENT_TOO_SOON_ONLYARROW_ALLOWED:
        case WAIT_CONTENT_AUTHORPUSH_ONLYARROW_ALLOWED:
        case WAIT_CONTENT:
          return true;
        default:
          break;
      }
    }
    return false;
  }

  @Override
  public boolean isReplyMode() {
    return true;
  }

  @Override
  public void onTerminalUpdate(Terminal terminal) {
    PushStartState.PushWaitStage stage = pushState.getState();
    if (stage == PushStartState.PushWaitStage.WAIT_CONTENT
        || stage == PushStartState.PushWaitStage.WAIT_CONTENT_AUTHORPUSH_ONLYARROW_ALLOWED
        || stage == PushStartState.PushWaitStage.WAIT_CONTENT_ONLYARROW_ALLOWED
        || stage == PushStartState.PushWaitStage.WAIT_CONTENT_TOO_SOON_ONLYARROW_ALLOWED) {
      // Order: dismissible first, then visible, then the rebuilt buttons.
      getTmodeManager().notifyDismissible(true);
      getTmodeManager().notifyVisible(true);
      getTmodeManager().notifySmartButtons(getButtons());
    } else {
      getTmodeManager().notifyDismissible(false);
    }
  }
}
