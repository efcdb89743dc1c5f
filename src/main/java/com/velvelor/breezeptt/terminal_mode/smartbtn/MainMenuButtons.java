/*
 * Supplies the fixed shortcut buttons for the terminal's main menu, built once in the constructor
 * and returned as the same list on each call. Two entries carry launch: commands with a name, and
 * the rest send a single menu letter followed by CR LF. The lifecycle and scroll overrides only
 * delegate to the base class, and hasTarget always reports false.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import com.google.common.collect.Lists;
import com.velvelor.breezeptt.state.MainMenuState;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;

public final class MainMenuButtons extends ShortcutHandlerBase {
    private ArrayList<ShortcutButton> smartBtns = Lists.newArrayList();

    public MainMenuButtons(MainMenuState mainMenuState,
                           TerminalModeController tmodeManager) {
        super(mainMenuState, tmodeManager);
        // launch: entries name a target rather than keystrokes, while each key: entry below sends
        // its letter plus \r\n.
        smartBtns.add(new ShortcutButton("我的最愛", "最愛",
                "launch:favorite"));
        smartBtns.add(new ShortcutButton("熱門看板", "熱門",
                "launch:top"));
        smartBtns.add(new ShortcutButton("分組討論區", "分組",
                "key:c\r\n"));
        smartBtns.add(new ShortcutButton("精華公佈欄", "精華",
                "key:a\r\n"));
        smartBtns.add(new ShortcutButton("私人信件區", "信件",
                "key:m\r\n"));
        smartBtns.add(new ShortcutButton("個人設定區", "設定",
                "key:u\r\n"));
        smartBtns.add(new ShortcutButton("系統資訊區", "系統",
                "key:x\r\n"));
        smartBtns.add(new ShortcutButton("娛樂與休閒", "娛樂",
                "key:p\r\n"));
    }

    @Override
    public void onTerminalUpdate(Terminal terminal) {
        super.onTerminalUpdate(terminal);
    }

    @Override
    public List<ShortcutButton> getButtons() {
        return smartBtns;
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onScroll(float progress) {
        super.onScroll(progress);
    }

    @Override
    public boolean hasTarget() {
        // Always false, so this menu never reports a target.
        return false;
    }
}
