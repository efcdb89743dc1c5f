/*
 * Wraps the current BaseConnection for the terminal: reads and writes pass straight through to it,
 * and a failed write or a read that fails with anything but an IOException tears the session down
 * through disconnect. Closing first stops any connection race still running in ConnectionSelector.
 * It then closes the transport and clears the Terminal singleton's connected flag and session
 * before announcing CONNECTION_DISCONNECTED.
 */
package com.velvelor.breezeptt.terminal;

import android.content.Context;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.terminal.connection.BaseConnection;
import com.velvelor.breezeptt.terminal.connection.ConnectionSelector;
import com.velvelor.breezeptt.command.PttCommand;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class TerminalConnection {
    /**
     * Null until setConnection is called; resize skips it when null, while the write paths catch
     * the resulting exception and disconnect.
     */
    BaseConnection connection;

    public TerminalConnection(Context ctx) {
    }

    public void resize(int w, int h)
    {
        if(connection!=null)
            connection.resize(w,h);

    }

    public void write (byte[] data)
    {
        try {
            connection.write(data);
        }
        catch (java.lang.Exception e)
        {
            Logger.logDebug("SOCKET","write exception,"+e);
            try {
                // Errors from the teardown itself are swallowed, so write never throws to its
                // caller.
                disconnect();
            } catch (java.lang.Exception e2) {

            }
        }
    }
    public  void disconnect() throws IOException {
        closeConnection(true);
    }

    public  void closeConnection(boolean notify) throws IOException {
        ConnectionSelector.shutdownConnectThreads();
        // When nothing is connected, the disconnection event is still announced, even with notify
        // false, and the transport and session steps are skipped.
        if(!Terminal.getInstance().isConnected())
        {
            Terminal.getInstance().notifyPttEvent(EventType.CONNECTION_DISCONNECTED,null);
            return;
        }
        Logger.logDebug("SOCKET","disconnect");
        if(connection!=null)
            connection.close2();
        PttCommand.clearLastActioned();
        Terminal.getInstance().setConnected(false);
        Terminal.getInstance().resetSession();
        if(notify)
            Terminal.getInstance().notifyPttEvent(EventType.CONNECTION_DISCONNECTED,null);
    }

    public BaseConnection getConnection() {
        return connection;
    }

    public void writeText(String s) {
        // Each char keeps only its low 8 bits, so the text goes out one byte per character.
        byte[] data=new byte[s.length()];
        for(int i=0;i<s.length();i++)
            data[i]=(byte)s.charAt(i);
        try {
            connection.write(data);
        }
        catch (java.lang.Exception e)
        {
            Logger.logDebug("SOCKET","write exception,"+e);
            try {
                disconnect();
            } catch (java.lang.Exception e2) {

            }
        }
    }

    public void setConnection(BaseConnection connection) {
        this.connection = connection;
    }

    public int read(byte[] data) throws IOException {
        int n;
        try {

            n = connection.read(data);
        }
        catch (SocketTimeoutException e)
        {
            disconnect();
            // Returning 0 after the disconnect tells the caller that no bytes were read.
            return 0;
        }
        catch (IOException e2)
        {
            throw e2;
        }
        catch (java.lang.Exception e3)
        {
            disconnect();
            return 0;
        }
        return n;
    }
}
