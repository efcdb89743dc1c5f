/*
 * Offers one button per answer at the signature-selection prompt, each sending its character
 * followed by a carriage return. getButtons rebuilds the list on every call by clearing and
 * refilling the same ArrayList, so a list obtained earlier changes too. onShow and onHide tell the
 * TerminalModeController whether the panel is dismissible. The scroll, terminal-update and
 * text-change callbacks are empty, so the base-class behaviour for them does not run.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import android.text.SpannableStringBuilder;

import com.google.common.collect.Lists;
import com.velvelor.breezeptt.state.SignatureSelectState;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;

public final class ChooseSignatureButtons extends ShortcutHandlerBase {
    private ArrayList<ShortcutButton> smartBtns = Lists.newArrayList();

    public ChooseSignatureButtons(SignatureSelectState chooseSignatureState,
                                  TerminalModeController tmodeManager) {
        super(chooseSignatureState, tmodeManager);
    }

    @Override public List<ShortcutButton> getButtons() {
        // Clearing first keeps repeated calls from stacking duplicate entries.
        smartBtns.clear();
        smartBtns.add(new ShortcutButton("0", "0",
                "key:0\r"));
        smartBtns.add(new ShortcutButton("1", "1",
                "key:1\r"));
        smartBtns.add(new ShortcutButton("2", "2",
                "key:2\r"));
        smartBtns.add(new ShortcutButton("3", "3",
                "key:3\r"));
        smartBtns.add(new ShortcutButton("4", "4",
                "key:4\r"));
        smartBtns.add(new ShortcutButton("5", "5",
                "key:5\r"));
        smartBtns.add(new ShortcutButton("n", "n",
                "key:n\r"));
        smartBtns.add(new ShortcutButton("x", "x",
                "key:x\r"));

        return smartBtns;
    }

    @Override public void onScroll(float progress) {
    }

    @Override public void onHide() {
        getTmodeManager().notifyDismissible(false);
    }

    @Override public void onTerminalUpdate(Terminal terminal) {
    }

    @Override public void onTextChanged(SpannableStringBuilder text) {
    }

    @Override public void onShow() {
        getTmodeManager().notifyDismissible(true);
    }
}
