/*
 * Provides the shortcut buttons for a board's digest list, reusing most of the article-list key
 * shortcuts apart from posting, pushing, replying and co-signing. The list is filled once in the
 * constructor and returned as the same instance each time. Enter and confirm both call
 * PttActions.sendRight rather than resolving an article number from the cursor row. hasTarget
 * always reports false.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import com.google.common.collect.Lists;
import com.velvelor.breezeptt.state.ArticleDigestState;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;

public final class BoardDigestButtons extends ShortcutHandlerBase {
    /**
     * Initialised at declaration, so it exists before the constructor body adds entries.
     */
    private ArrayList<ShortcutButton> smartBtns = Lists.newArrayList();

    public BoardDigestButtons(ArticleDigestState boardDigestState,
                              TerminalModeController tmodeManager) {
        super(boardDigestState, tmodeManager);
        smartBtns.add(new ShortcutButton("搜尋推文", "Z",
                "key:Z"));
        smartBtns.add(new ShortcutButton("搜尋標題", "/",
                "key:/"));
        smartBtns.add(new ShortcutButton("搜尋作者", "a",
                "key:a"));
        smartBtns.add(new ShortcutButton("看板資訊", "資訊",
                "key:i"));
        smartBtns.add(new ShortcutButton("末篇", "末篇",
                "key:$"));
        smartBtns.add(new ShortcutButton("精華區", "精華",
                "key:z"));
        smartBtns.add(new ShortcutButton("刪除", "刪除",
                "key:d"));
        smartBtns.add(new ShortcutButton("投票", "投票",
                "key:V"));
        smartBtns.add(new ShortcutButton("文摘", "文摘",
                "key:\t"));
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
    public void sendEnterKey() {
        // Unlike the article and mail lists, no row number is read from the screen here.
        PttActions.sendRight();
    }

    @Override
    public void sendConfirm() {
        PttActions.sendRight();
    }

    @Override
    public void onScroll(float progress) {
        super.onScroll(progress);
    }

    @Override
    public boolean hasTarget() {
        return false;
    }
}
