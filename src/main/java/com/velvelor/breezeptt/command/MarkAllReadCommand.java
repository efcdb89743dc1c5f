/*
 * Marks every article of one board as read or unread. execute navigates to the board's article
 * list. Once the list is reached, either at once or on the matching state-change event, "v" opens
 * the mark prompt. When row 22 shows that prompt, "V" or "U" with Enter answers it according to
 * the mode. The next text change after that answer completes the command.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public final class MarkAllReadCommand extends PttCommand {

    private final String boardName;

    private final MarkReadMode option;

    private boolean toggleSent;
    private boolean confirmSent;
    private State boardState;

    public MarkAllReadCommand(String boardName, MarkReadMode option) {
        this.boardName = boardName;
        this.option = option;
        // The state built for the board is both the navigation target and, through equals, the
        // test that a state-change event has reached that board.
        boardState = new BoardArticlesListState(boardName);
    }

    private final void sendMarkKey() {
        if(confirmSent)
            return;
        confirmSent = true;
        if(option == MarkReadMode.ALL_READ) {
            PttActions.sendInput("V\r");
        } else {
            PttActions.sendInput("U\r");
        }
    }

    /**
     * The toggleSent and confirmSent guards make each key go out only once, even if state or text
     * events repeat.
     */
    private final void sendToggleKey() {
        if(toggleSent)
            return;
        toggleSent = true;
        PttActions.sendInput("v");
    }

    @Override
    public void onEvent(EventType eventype, Object data) {
        if(eventype == EventType.PTTSTATE_CHANGE) {
            if(boardState.equals(data)) {
                sendToggleKey();
            }
        } else if(eventype == EventType.TERMINAL_TEXT_CHANGE && toggleSent) {
            String line = Terminal.getInstance().getLine(22);
            if(line.startsWith("設定所有文章 (U)未讀 (V)已讀 (W)前已讀後未讀 (Q)取消？[Q]")) {
                sendMarkKey();
            } else if(confirmSent) {
                complete();
            }
        }

        super.onEvent(eventype, data);
    }

    @Override
    public void execute(Object data) {
        if(startNavigateToState(boardState)) {
            sendToggleKey();
        }
    }

    public final MarkReadMode getOption() {
        return this.option;
    }

    public static enum MarkReadMode {
        ALL_READ,
        ALL_UNREAD
    }
}
