/*
 * Connects to host:port over a plain TCP socket and passes reads and writes straight through the
 * socket's streams. connect waits out stallMillis, gives up if the terminal is already connected,
 * and otherwise connects with a 12 s timeout and keep-alive on. close2 and abandon close the
 * socket, and resize has the terminal reload its page at the new size.
 */
package com.velvelor.breezeptt.terminal.connection;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.terminal.Terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TelnetConnection extends BaseConnection {
    String host;
    OutputStream output;
    InputStream input;
    int port;
    Socket socket;
    public TelnetConnection(String host, int port) {
        this.host = host;
        this.port=port;
        label="telnet:"+host+"/"+port;
    }

    @Override
    public int read(byte[] data) throws Exception{
        // Blocks until data arrives and returns -1 once the server closes the stream.
        return input.read(data);
    }

    @Override
    public void write(byte[] data) throws Exception{
        output.write(data);
        // Flushing sends each write immediately.
        output.flush();
    }

    @Override
    public boolean connect() {
        if(stallMillis>0)
        {
            try {
                Logger.logVerbose("Connection",label+" stall "+stallMillis+" ms");
                Thread.sleep(stallMillis);
            } catch (InterruptedException e) {
                // Restores the interrupt so the selector can tell this attempt was cancelled.
                Thread.currentThread().interrupt();
            }
        }
        // Another attempt already won, so this one reports failure and is abandoned.
        if(Terminal.getInstance().isConnected())
        {
            Logger.logVerbose("Connection",label+" already ready ,abort");
            return false;
        }

        Logger.logVerbose("Connection",label+" connecting");
        try {
            socket = new Socket();
            // The 12000 ms timeout is shorter than the selector's 16 s wait, so a failed attempt
            // is counted before that wait ends.
            socket.connect(new InetSocketAddress(host, port),12*1000);
            socket.setKeepAlive(true);
            input=socket.getInputStream();
            output=socket.getOutputStream();
            Logger.logVerbose("Connection",label+" connected");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String protocolName() {
        // The port tells the two telnet candidates apart, for example "telnet:443" versus
        // "telnet:23".
        return "telnet:"+port;
    }

    @Override
    public void abandon() {
        Logger.logVerbose("Connection",label+" abandon");
        close2();
    }

    @Override
    public void close2() {
        Logger.logVerbose("Connection",label+" close");
        if(socket!=null)
        {
            try {
                // Skips sockets already closed, and close errors are ignored.
                if (!socket.isClosed())
                    socket.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void resize(int w, int h) {
        Logger.logVerbose("Connection",label+" changeWindowSize:"+w+","+h);
        // telnet has no window-size negotiation here; let the terminal handle the new size
        Terminal.getInstance().loadPage(w,h);
    }

}
