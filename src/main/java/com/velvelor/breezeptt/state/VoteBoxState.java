/*
 * Recognizes the vote box screen that asks for comments on row 5, and watches for the save, retry
 * or cancel question. It leaves by choosing Q once that question has appeared, or by sending a
 * line end before it has.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class VoteBoxState extends State {
    public boolean cancelPrompted = false;

    public static State recognize(Terminal terminal) {
        String firstLine = terminal.getLine(0);
        String fifthLine = terminal.getLine(5);
        if (firstLine.startsWith("【 投票箱 】") &&
            fifthLine.startsWith("請問您對這次投票有什麼寶貴的意見？最多三行，按[Enter]結束")) {
            return new VoteBoxState();
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof VoteBoxState);
    }

    @Override
    public void onTerminalChange() {
        // Checks the third row from the bottom. Once set, cancelPrompted stays true for this
        // instance.
        String lastLine = Terminal.getInstance().getLine(Terminal.getInstance().getRows() - 3);
        if (lastLine.contains("(S)儲存 (E)重新來過 (Q)取消？")) {
            cancelPrompted = true;
        }
    }

    @Override
    public void onNextState(State nextState) {
        // Q picks the cancel option of the question. Before the question appears, a bare line end
        // is sent instead.
        if (cancelPrompted) {
            PttActions.sendInput("Q\r\n");
        } else {
            PttActions.sendInput("\r\n");
        }
    }
}
