/*
 * Offers the answers at the prompt tracked by FileSaveState2, each as a button that sends one
 * uppercase letter followed by a carriage return; for example, the first sends key:S\r. Like the
 * signature prompt, getButtons clears and refills one shared list on each call. Showing and hiding
 * toggle whether the TerminalModeController may dismiss the panel, and the other callbacks do
 * nothing.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import android.text.SpannableStringBuilder;

import com.google.common.collect.Lists;
import com.velvelor.breezeptt.state.FileSaveState2;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;

public final class FileProcessButtons extends ShortcutHandlerBase {
    private ArrayList<ShortcutButton> smartBtns = Lists.newArrayList();

    public FileProcessButtons(FileSaveState2 fileProcessState,
                              TerminalModeController tmodeManager) {
        super(fileProcessState, tmodeManager);
    }

    @Override public List<ShortcutButton> getButtons() {
        // The same list instance is refilled on each call, so earlier callers see the new
        // contents; clearing avoids duplicates.
        smartBtns.clear();
        smartBtns.add(new ShortcutButton("發文", "發文",
                "key:S\r"));
        smartBtns.add(new ShortcutButton("改標題", "改標",
                "key:T\r"));
        smartBtns.add(new ShortcutButton("放棄", "放棄",
                "key:A\r"));
        smartBtns.add(new ShortcutButton("繼續編輯", "繼續",
                "key:E\r"));
        smartBtns.add(new ShortcutButton("讀取暫存檔", "讀取暫存",
                "key:R\r"));
        smartBtns.add(new ShortcutButton("寫入暫存檔", "寫入暫存",
                "key:W\r"));
        smartBtns.add(new ShortcutButton("刪除暫存檔", "刪除暫存",
                "key:D\r"));
        smartBtns.add(new ShortcutButton("上傳資料", "上傳資料",
                "key:U\r"));

        return smartBtns;
    }

    @Override public void onScroll(float progress) {
    }

    @Override public void onHide() {
        // Paired with onShow: the panel is dismissible while visible and not dismissible once
        // hidden.
        getTmodeManager().notifyDismissible(false);
    }

    /**
     * Empty overrides, so the base class's handling of terminal updates and text changes does not
     * run for this prompt.
     */
    @Override public void onTerminalUpdate(Terminal terminal) {
    }

    @Override public void onTextChanged(SpannableStringBuilder text) {
    }

    @Override public void onShow() {
        getTmodeManager().notifyDismissible(true);
    }
}
