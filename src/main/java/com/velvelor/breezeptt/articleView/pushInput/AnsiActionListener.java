/*
 * Holds a push-input view holder, one of its entry holders and a PushInput item, all set once
 * through the constructor and kept final, for use as a backspace listener of a
 * DetectBackspaceEditText.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import com.velvelor.breezeptt.UI.DetectBackspaceEditText;
import com.velvelor.breezeptt.articleView.items.PushInput;

public final class AnsiActionListener implements DetectBackspaceEditText.OnBackspaceListener {
    private final PushInputViewHolder threadListener;
    private final PushInputViewHolder.EntryHolder itemAction;
    private final PushInput ansiRenderer;

    public AnsiActionListener(PushInputViewHolder threadListener, PushInputViewHolder.EntryHolder itemAction, PushInput ansiRenderer) {
        this.threadListener = threadListener;
        this.itemAction = itemAction;
        this.ansiRenderer = ansiRenderer;
    }
}
