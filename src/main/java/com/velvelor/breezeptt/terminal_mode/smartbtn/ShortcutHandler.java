/*
 * Defines what a terminal mode shortcut handler provides: flags that shape the input bar, the
 * buttons to show, ways to send keys, confirm, Enter and newline, and callbacks for terminal
 * updates, scrolls, text changes, show, hide and activation. ShortcutHandlerDefaults holds static
 * fallbacks that receive the handler but never read it. ShortcutHandlerBase forwards to them
 * instead of repeating the constants.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.google.common.collect.Lists;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.InputType;

import java.util.List;

public
interface ShortcutHandler {

    boolean isAutoSend();

    void sendConfirm();

    void clearBuffer();

    boolean isTmodeSwitchable();

    boolean isSwipeEnabled();

    boolean isReplyMode();

    InputType getInputMode();

    List<ShortcutButton> getButtons();

    void sendEnterKey();

    boolean hasTarget();

    void sendNewline();

    boolean isSmartBarVisible();

    void onHide();

    boolean isHistoryEnabled();

    boolean isClosable();

    State getPttState();

    void onActivate(Context context);

    void onTerminalUpdate(Terminal terminal);

    void onScroll(float delta);

    void sendKey(String key);

    void onShow();

    void onTextChanged(SpannableStringBuilder s);

    /**
     * Every boolean default returns false and the input mode defaults to FULL. Buttons default to
     * a new empty list and activation does nothing.
     */
    final class ShortcutHandlerDefaults {
        public static boolean defaultIsAutoSend(ShortcutHandler handler) {
            return false;
        }

        public static boolean defaultIsTmodeSwitchable(ShortcutHandler handler) {
            return false;
        }

        public static boolean defaultIsSwipeEnabled(ShortcutHandler handler) {
            return false;
        }

        public static boolean defaultIsReplyMode(ShortcutHandler handler) {
            return false;
        }

        public static InputType defaultInputMode(ShortcutHandler handler) {
            return InputType.FULL;
        }

        /**
         * A new list is built on each call, so a caller that adds to the result changes no shared
         * state.
         */
        public static List<ShortcutButton> defaultButtons(ShortcutHandler handler) {
            return Lists.newArrayList();
        }

        public static boolean defaultHasTarget(ShortcutHandler shortcutHandler) {
            return false;
        }

        public static boolean defaultIsSmartBarVisible(ShortcutHandler handler) {
            return false;
        }

        public static boolean defaultIsHistoryEnabled(ShortcutHandler handler) {
            return false;
        }

        public static boolean defaultIsClosable(ShortcutHandler handler) {
            return false;
        }

        public static void defaultOnActivate(ShortcutHandler handler, Context context) {

        }
    }
}
