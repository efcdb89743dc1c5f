package com.velvelor.breezeptt.terminal_mode;

import android.text.Selection;
import android.text.Spannable;

/**
 * Helper class for manipulating the selection in editable text views.
 */
public final class SelectionHelper {
    public static final SelectionHelper INSTANCE = new SelectionHelper();

    private SelectionHelper() {
    }

    /**
     * Moves the cursor (empty selection) to the given offset. Offsets at or past the end are limited to the last character.
     *
     * @param text the text whose selection should be modified
     * @param offset the offset to which the cursor should be moved
     */
    public void moveCursor(final Spannable text, final int offset) {
        // With empty text there is no valid character offset, so the selection is left as it is.
        if (text.length() == 0) {
            return;
        }

        // For example, with length 80 both offset 80 and offset 95 become 79. Negative offsets are
        // passed through unchanged.
        Selection.setSelection(text, offset >= text.length() ? text.length() - 1 : offset);
    }
}
