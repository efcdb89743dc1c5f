/*
 * Offers one button per title category when starting a new article, and hides them once title
 * editing begins. The constructor numbers the state's title options from 1, so each button sends
 * its number and a carriage return. While isTitleEditStarted is true, getButtons returns an empty
 * list, onTerminalUpdate asks the controller to make the panel visible, and isTmodeSwitchable
 * reports true. The scroll, text, show and hide callbacks are empty.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import android.text.SpannableStringBuilder;

import com.google.common.collect.Lists;
import com.velvelor.breezeptt.state.StartNewArticleState;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class StartNewArticleButtons extends ShortcutHandlerBase {

    private final StartNewArticleState startNewArticleState;
    private ArrayList<ShortcutButton> smartBtns;

    public StartNewArticleButtons(StartNewArticleState startNewArticleState,
                                  TerminalModeController tmodeManager) {
        super(startNewArticleState, tmodeManager);

        this.startNewArticleState = startNewArticleState;

        smartBtns = Lists.newArrayList();
        Iterable<String> categories = this.startNewArticleState.getTitleOptions();
        int index = 0;
        // Example: with options A, B, C, the buttons send key:1\r, key:2\r and key:3\r in that
        // order. The options are read only once, here.
        for (Object item : categories) {
            int i = index + 1;
            // index only turns negative after it overflows past Integer.MAX_VALUE;
            // throwIndexOverflow then throws.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            final String s = (String) item;
            String cmd = "key:" + i + '\r';
            smartBtns.add(new ShortcutButton(s, s,
                    cmd));
            ++index;
        }

    }

    @Override
    public void onTerminalUpdate(Terminal terminal) {
        // This only ever requests visibility; nothing here hides the panel.
        if (startNewArticleState.isTitleEditStarted()) getTmodeManager().notifyVisible(true);
    }

    @Override
    public List<ShortcutButton> getButtons() {
        // A fresh empty list while the title is being edited, so no category buttons appear;
        // otherwise the list built at construction is returned.
        if (startNewArticleState.isTitleEditStarted()) return new ArrayList<>();
        return smartBtns;
    }

    @Override
    public boolean isTmodeSwitchable() {
        return startNewArticleState.isTitleEditStarted();
    }

    @Override
    public void onScroll(float progress) {
    }

    @Override
    public void onTextChanged(SpannableStringBuilder text) {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
    }
}
