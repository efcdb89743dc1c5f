/*
 * Closes an open connection and completes only after the network thread reports that it has
 * finished. If no connection is open, it completes at once. Disconnect and connect-failure events
 * are swallowed here, so the base handler never sees them.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

public class ConnectCheckCommand extends PttCommand {
    @Override
    public void onEvent(EventType event, Object data) {
        if (event == EventType.NETWORK_THREAD_FINISH) {
            complete();
        } else if (event == EventType.CONNECTION_DISCONNECTED) {
            // Wait for the network thread to finish
            return;
        } else if (event == EventType.TRY_CONNECTING_FAILED) {
            // Wait for the network thread to finish
            return;
        }
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object data) {
        if (Terminal.getInstance().isConnected()) {
            // Completion is left to the NETWORK_THREAD_FINISH event rather than done here.
            Terminal.getInstance().closeConnection(false);
        } else {
            complete();
        }
    }
}
