/*
 * Supplies the shortcut buttons and cursor-driven selection for the mail list. It mirrors the
 * board article list: enter, newline, confirm, auto-send and swipe read the mail number under the
 * cursor through findMailId. A nonzero number is passed to PttActions.selectArticleDirectly with
 * the fixed label #MAIL# in place of a board name. The button list is built once in the
 * constructor. onActivate opens MailListActivity.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import android.content.Context;
import android.content.Intent;

import com.google.common.collect.Lists;
import com.velvelor.breezeptt.mail.MailListActivity;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.MailListState;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import kotlin.text.StringsKt;

public final class MailListButtons extends ShortcutHandlerBase {
    private ArrayList<ShortcutButton> smartBtns = Lists.newArrayList();

    public MailListButtons(MailListState mailListState,
                           TerminalModeController tmodeManager) {
        super(mailListState, tmodeManager);

        // The third argument is the command string sent for the button; this list is returned
        // unchanged by getButtons.
        smartBtns.add(new ShortcutButton("寄信", "寄信",
                "key:\u0010"));
        smartBtns.add(new ShortcutButton("回信", "回信",
                "key:y"));
        smartBtns.add(new ShortcutButton("末篇", "末篇",
                "key:$"));
        smartBtns.add(new ShortcutButton("刪除", "刪除",
                "key:d"));
        smartBtns.add(new ShortcutButton("站內轉寄", "轉寄",
                "key:x"));
    }

    @Override public void onActivate(Context context) {
        // No extras are attached, unlike the board view launch.
        Intent intent = new Intent(context, MailListActivity.class);
        context.startActivity(intent);
    }

    @Override public List<ShortcutButton> getButtons() {
        return smartBtns;
    }

    @Override public void sendEnterKey() {
        int idx = findMailId();
        if (idx != 0) {
            // The fixed label #MAIL# is passed where the article list passes its board label.
            PttActions.selectArticleDirectly("#MAIL#", null,
                    idx);
        }
    }

    @Override public void sendNewline() {
        int idx = findMailId();
        if (idx != 0) {
            PttActions.selectArticleDirectly("#MAIL#", null,
                    idx);
        }
    }

    @Override public boolean isAutoSend() {
        // Each call first selects the mail under the cursor, then reports true.
        sendNewline();
        return true;
    }

    @Override public void sendConfirm() {
        int idx = findMailId();
        if (idx != 0) {
            PttActions.selectArticleDirectly("#MAIL#", null,
                    idx);
        }
    }

    /**
     * Return 0 if cursor is not at ID column.
     *
     * @return the article ID, if it's found. Otherwise return 0.
     */
    public final int findMailId() {
        // The same scan as the board article list, but matched against
        // MailListState.mailRowPattern; columns beyond 1 yield 0.
        if (Terminal.getInstance().getCursorCol() > 1)
            return 0;
        String line = Terminal.getInstance().getLine(Terminal.getInstance().getCursorRow());
        Matcher m = MailListState.mailRowPattern.matcher(line);
        if (m.find()) {
            final String ID = m.group(1);
            Integer re = StringsKt.toIntOrNull(ID);
            if (re != null) {
                return re;
            }
            // a starred row has no number; count from the nearest numbered row above it
            if (StringsKt.trim(ID).toString().equals("★")) {
                // Example: the cursor is on a starred row 5 and row 4 is numbered 37, so l=1 and
                // the result is 37 + 1 = 38. Reaching row 0 with no numbered row gives 0.
                for (int i = Terminal.getInstance().getCursorRow() - 1, l = 0; i >= 0; i--) {
                    l += 1;
                    line = Terminal.getInstance().getLine(i);
                    m = MailListState.mailRowPattern.matcher(line);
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

    @Override public boolean isSwipeEnabled() {
        sendEnterKey();
        return true;
    }

    @Override public boolean hasTarget() {
        // Always true, whatever the cursor or screen shows.
        return true;
    }
}
