/*
 * Waits until the terminal shows WelcomeState and streams a bitmap of the screen as a partial
 * result on each text change. execute completes at once if the welcome state is already current;
 * otherwise the state-change event completes the command.
 */
package com.velvelor.breezeptt.command;

import android.graphics.Bitmap;

import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.state.WelcomeState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

public class ReplyWaitCommand extends PttCommand {


    @Override
    public void onEvent(EventType type, Object extra) {

        if (type == EventType.PTTSTATE_CHANGE) {
            State state = (State)extra;

            if (state instanceof WelcomeState) {
                complete();
            }

        } else if (type == EventType.TERMINAL_TEXT_CHANGE) {


            // Rows 0 through 23 are rendered as one bitmap and sent as a partial result.
            Bitmap grid = AnsiTextUtils.renderGridBitmap(Terminal.getInstance(), 0, 23);
            notifyPartial(grid);


        }

        super.onEvent(type, extra);
    }

    @Override
    public void execute(Object param) {

        if (startNavigateToState(new WelcomeState())) {
            complete();
        }
    }
}
