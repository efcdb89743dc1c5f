/*
 * Base class for every button set here. It keeps the PTT state and terminal mode controller it was
 * built with, sends keys, confirm, Enter and newline through PttActions, and turns scroll deltas
 * into arrow keys. Flags, buttons and activation come from ShortcutHandlerDefaults until a
 * subclass overrides them. Subclasses reach the scroll state through the final accessors;
 * ArticleViewButtons does so to add page-boundary checks.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.Cell;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.InputType;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.List;

public class ShortcutHandlerBase implements ShortcutHandler {

    private final State pttState;
    private final TerminalModeController tmodeManager;
    /**
     * When true, onScroll swaps which arrow key each scroll direction sends. It is set only
     * through setReversed.
     */
    private boolean reversed;
    /**
     * Running sum of scroll deltas since the last key was sent; it returns to 0 after each sent
     * key.
     */
    private float scrollOffset;
    private float scrollThreshold;

    public ShortcutHandlerBase(State pttState, TerminalModeController tmodeManager) {
        this.pttState = pttState;
        this.tmodeManager = tmodeManager;

        // The threshold is one 24th of the screen height, so a screen height of 1920 gives 80
        // units of scroll per key.
        scrollThreshold = AnsiTextUtils.getScreenHeight(PTTApplication.getInstance()) / 24f;
    }

    @Override
    public boolean isSwipeEnabled() {
        return ShortcutHandlerDefaults.defaultIsSwipeEnabled(this);
    }

    @Override
    public boolean isReplyMode() {
        return ShortcutHandlerDefaults.defaultIsReplyMode(this);
    }

    @Override
    public InputType getInputMode() {
        return ShortcutHandlerDefaults.defaultInputMode(this);
    }

    @Override
    public List<ShortcutButton> getButtons() {
        return ShortcutHandlerDefaults.defaultButtons(this);
    }

    @Override
    public void sendEnterKey() {
        // Enter and confirm both send Terminal.arrowRight with tracking, while sendNewline sends a
        // literal carriage return and line feed.
        PttActions.sendInputAndTrack(Terminal.arrowRight);
    }

    @Override
    public boolean hasTarget() {
        return ShortcutHandlerDefaults.defaultHasTarget(this);
    }

    @Override
    public void sendNewline() {
        PttActions.sendInputAndTrack("\r\n");
    }

    @Override
    public boolean isSmartBarVisible() {
        return ShortcutHandlerDefaults.defaultIsSmartBarVisible(this);
    }

    @Override
    public void onHide() {

    }

    @Override
    public boolean isHistoryEnabled() {
        return ShortcutHandlerDefaults.defaultIsHistoryEnabled(this);
    }

    @Override
    public boolean isClosable() {
        return ShortcutHandlerDefaults.defaultIsClosable(this);
    }

    @Override
    public State getPttState() {
        return pttState;
    }

    @Override
    public boolean isAutoSend() {
        return ShortcutHandlerDefaults.defaultIsAutoSend(this);
    }

    @Override
    public void sendConfirm() {
        PttActions.sendInputAndTrack(Terminal.arrowRight);
    }

    @Override
    public void clearBuffer() {
        // Does no local work: it only asks PttActions to leave the article view.
        PttActions.leaveArticleView();
    }

    @Override
    public void onShow() {
    }

    @Override
    public boolean isTmodeSwitchable() {
        return ShortcutHandlerDefaults.defaultIsTmodeSwitchable(this);
    }

    public final
    float getScrollOffset() {
        return scrollOffset;
    }

    public final
    float getScrollThreshold() {
        return scrollThreshold;
    }

    public final
    TerminalModeController getTmodeManager() {
        return tmodeManager;
    }

    @Override
    public void onActivate(Context context) {
        ShortcutHandlerDefaults.defaultOnActivate(this, context);
    }

    public final
    void setScrollOffset(float scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public final
    void setScrollThreshold(float scrollThreshold) {
        this.scrollThreshold = scrollThreshold;
    }

    public final
    void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    @Override
    public void onTerminalUpdate(Terminal terminal) {
        // Measures the highlighted run on both sides of the cursor
        boolean hasHighlightedLeft;
        boolean hasHighlightedRight;
        // Returns early when the cursor is in one of the first six columns or its own cell lacks
        // attribute 7, so a scan only starts from such a cell.
        if (terminal.getCursorCol() < 6 || !isHighlightedAt(terminal.getCursorRow(), terminal.getCursorCol())) {
            return;
        }

        hasHighlightedLeft = true;
        hasHighlightedRight = true;
        int leftCount = 0;
        int rightCount = 0;
        // Each pass extends both sides by one cell. A side stops at its first cell without
        // attribute 7 or at the row's edge, and isHighlightedAt is false outside the columns, so
        // the loop ends. With a run from column 8 to 12 and the cursor at 10, leftCount and
        // rightCount both end at 2.
        while (hasHighlightedLeft || hasHighlightedRight) {
            if (hasHighlightedLeft) {
                hasHighlightedLeft = isHighlightedAt(terminal.getCursorRow(), terminal.getCursorCol() - leftCount - 1);
                if (hasHighlightedLeft) {
                    leftCount += 1;
                }
            }

            if (hasHighlightedRight) {
                hasHighlightedRight = isHighlightedAt(terminal.getCursorRow(), terminal.getCursorCol() + rightCount + 1);
                if (hasHighlightedRight) {
                    rightCount += 1;
                }
            }
        }
    }

    private
    boolean isHighlightedAt(int row, int col) {
        // Columns outside the terminal width count as not highlighted, so getCellAttrRaw is never
        // asked for them and the scan is bounded. A null cell also counts as not highlighted.
        if (col < 0 || col >= Terminal.getInstance().getColumns()) {
            return false;
        }
        Cell cell = Terminal.getInstance().getCellAttrRaw(row, col);
        return cell != null && cell.getAttribute() == 7;
    }

    @Override
    public void onScroll(float delta) {
        // Deltas accumulate across calls. Crossing the threshold in either direction sends one key
        // and resets the offset to 0, so a scroll spanning several thresholds still sends only one
        // key. With a threshold of 80, deltas of 50 then 40 reach 90 and send arrowUp,
        // unless reversed.
        float modified_threshold = scrollThreshold;
        scrollOffset += delta;

        // An offset exactly equal to the threshold sends nothing; it must pass the threshold
        // strictly.
        if (scrollOffset < -modified_threshold) {
            PttActions.sendInput(reversed ? Terminal.arrowUp : Terminal.arrowDown);
            scrollOffset = 0;
        } else if (scrollOffset > modified_threshold) {
            PttActions.sendInput(reversed ? Terminal.arrowDown : Terminal.arrowUp);
            scrollOffset = 0;
        }
    }

    @Override
    public void sendKey(String key) {
        PttActions.sendInputAndTrack(key);
    }

    @Override
    public void onTextChanged(SpannableStringBuilder text) {

    }
}
