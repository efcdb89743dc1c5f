/*
 * Supplies the shortcut buttons and cursor-driven actions for a board's article list shown in the
 * terminal. The button list is built once in the constructor, and getButtons returns that same
 * instance each time. Enter, newline, confirm, auto-send and swipe all resolve the row under the
 * cursor through findArticleId. When that yields a nonzero number, they ask PttActions to open
 * that article on the board named by the state's label. onActivate instead starts
 * BoardViewActivity for the same board.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import android.content.Context;
import android.content.Intent;

import com.google.common.collect.Lists;
import com.velvelor.breezeptt.BoardViewActivity;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import kotlin.text.StringsKt;

public final class BoardArticlesButtons extends ShortcutHandlerBase {
    /**
     * Source of the board label used to open articles, to answer hasTarget and to fill the
     * activity intent.
     */
    private final BoardArticlesListState boardArticlesListState;
    private ArrayList<ShortcutButton> smartBtns;

    public BoardArticlesButtons(BoardArticlesListState boardArticlesListState,
                                TerminalModeController tmodeManager) {
        super(boardArticlesListState, tmodeManager);
        this.boardArticlesListState = boardArticlesListState;
        // The third argument of each entry is the command string, key: followed by the key text to
        // send; getButtons returns the entries in this order.
        smartBtns = Lists.newArrayList();
        smartBtns.add(new ShortcutButton("發文", "發文",
                "key:\u0010"));
        smartBtns.add(new ShortcutButton("推文", "推文",
                "key:X"));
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
        smartBtns.add(new ShortcutButton("回文", "回文",
                "key:r"));
        smartBtns.add(new ShortcutButton("刪除", "刪除",
                "key:d"));
        smartBtns.add(new ShortcutButton("投票", "投票",
                "key:V"));
        smartBtns.add(new ShortcutButton("連署", "連署",
                "key:\u0016"));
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
        // A result of 0 means no usable article row is under the cursor, so nothing is sent; a row
        // whose number is 0 is treated the same way.
        int idx = findArticleId();
        if (idx != 0) {
            PttActions.selectArticleDirectly(boardArticlesListState.getLabel(), null, idx);
        }
    }

    @Override
    public boolean hasTarget() {
        // True whenever the state holds a non-empty board label.
        return !boardArticlesListState.getLabel().isEmpty();
    }

    @Override
    public void sendNewline() {
        int idx = findArticleId();
        if (idx != 0) {
            PttActions.selectArticleDirectly(boardArticlesListState.getLabel(), null, idx);
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public boolean isAutoSend() {
        // Each call first sends the selection for the row under the cursor, then reports true.
        sendNewline();
        return true;
    }

    @Override
    public void sendConfirm() {
        int idx = findArticleId();
        if (idx != 0) {
            PttActions.selectArticleDirectly(boardArticlesListState.getLabel(), null, idx);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    /**
     * Return 0 if cursor is not at ID column.
     *
     * @return the article ID, if it's found. Otherwise return 0.
     */
    public final int findArticleId() {
        // Only columns 0 and 1 count as the ID column; anywhere further right yields 0 without
        // reading the screen.
        if (Terminal.getInstance().getCursorCol() > 1)
            return 0;
        String line = Terminal.getInstance().getLine(Terminal.getInstance().getCursorRow());
        Matcher m = BoardArticlesListState.ARTICLE_LINE_PATTERN.matcher(line);
        if (m.find()) {
            final String ID = m.group(1);
            // Group 1 of the row pattern holds the ID text; toIntOrNull gives null for anything
            // that is not a plain integer, such as the star.
            Integer re = StringsKt.toIntOrNull(ID);
            if (re != null) {
                return re;
            }
            // a starred row has no number; count from the nearest numbered row above it
            if (StringsKt.trim(ID).toString().equals("★")) {
                // l counts how far above the cursor the scan has moved. Example: the cursor is on
                // a starred row 10, row 9 is also starred and row 8 is numbered 1234. Row 9 fails
                // to parse with l=1, and row 8 gives 1234 + 2 = 1236. Rows that do not match the
                // pattern are skipped but still counted. Reaching row 0 without finding a number
                // falls through to 0.
                for (int i = Terminal.getInstance().getCursorRow() - 1, l = 0; i >= 0; i--) {
                    l += 1;
                    line = Terminal.getInstance().getLine(i);
                    m = BoardArticlesListState.ARTICLE_LINE_PATTERN.matcher(line);
                    if (m.find()) {
                        final String ID2 = m.group(1);
                        Integer re2 = StringsKt.toIntOrNull(ID2);
                        if (re2 != null) {
                            return re2 + l;
                        }
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public void onScroll(float progress) {
        super.onScroll(progress);
    }

    @Override
    public void onActivate(Context context) {
        Intent intent = new Intent(context, BoardViewActivity.class);
        // The activity receives the board label and a true fromTerminal flag, unlike the mail list
        // launch, which adds no extras.
        intent.putExtra("board", boardArticlesListState.getLabel());
        intent.putExtra("fromTerminal", true);
        context.startActivity(intent);
    }

    @Override
    public boolean isSwipeEnabled() {
        // As with isAutoSend, each call opens the article under the cursor before returning true.
        sendEnterKey();
        return true;
    }

    @Override
    public void sendKey(String key) {
        super.sendKey(key);
    }
}
