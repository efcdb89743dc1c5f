/*
 * Queues writes onto one background HandlerThread so callers never wait on the network. Posted
 * writes run one at a time in posting order, each through TerminalConnection's write or writeText,
 * which disconnect on failure instead of throwing.
 */
package com.velvelor.breezeptt.terminal;

import android.os.Handler;
import android.os.HandlerThread;

//to avoid send() blocked for long time,send from another thread
public class TerminalSender {
    HandlerThread senderThread;
    Handler handler;
    TerminalConnection connection;
    public TerminalSender(TerminalConnection connection)
    {
        senderThread = new HandlerThread("TerminalSender");
        senderThread.start();

        // The handler needs the thread's looper, so it is created only after start().
        handler=new Handler(senderThread.getLooper());
        this.connection=connection;
    }
    public void send(final byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connection.write(data);
            }
        });
    }

    public void send(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connection.writeText(text);
            }
        });
    }
}
