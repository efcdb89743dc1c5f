/*
 * Opens an SSH shell as user "bbs" on port 22 of the given host with JSch, and reads and writes
 * through the shell channel's streams. connect waits out stallMillis and gives up if the terminal
 * is already connected. It then connects the session within 16 s with keep-alives, opens a shell
 * channel and connects it within 3 s. close2 and abandon disconnect both channel and session, and
 * resize forwards the size to the remote pty.
 */
package com.velvelor.breezeptt.terminal.connection;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.terminal.Terminal;

import java.io.InputStream;
import java.io.OutputStream;

public class SshConnection extends BaseConnection {
    String host;
    Session session;
    Channel channel;
    InputStream input;
    OutputStream output;
    public SshConnection(String host)  {
        this.host=host;
        label="SSH:"+host;
    }

    @Override
    public int read(byte[] data) throws Exception{
        // Returns -1 at end of stream, as the InputStream contract requires.
        int n=input.read(data);
        return n;
    }

    @Override
    public void write(byte[] data) throws Exception{
        output.write(data);
        // Flushing sends each write to the server at once instead of leaving it buffered.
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
                // The interrupt flag is restored so the selector's worker still sees the
                // cancellation after connect returns.
                Thread.currentThread().interrupt();
            }
        }
        // Another attempt already connected; returning false makes the selector abandon this one.
        if(Terminal.getInstance().isConnected())
        {
            Logger.logVerbose("Connection",label+" already ready ,abort");
            return false;
        }

        Logger.logVerbose("Connection",label+" connecting");


        try {
            JSch jsch=new JSch();
            session=jsch.getSession("bbs", host, 22);
            Logger.logVerbose("con","jsch.getSession");
            java.util.Properties config = new java.util.Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            // Keep-alives go out every 120000 ms, and the session drops after 15 unanswered, about
            // 30 minutes of silence.
            session.setServerAliveInterval(2*60*1000);
            session.setServerAliveCountMax(15);
            // 16 s matches the selector's wait for a winner.
            session.connect(16*1000);
            Logger.logVerbose("con","after sshsession connect");
            session.sendIgnore();
            Logger.logVerbose("con","after sshsession sendIgnore");
            channel=session.openChannel("shell");
            Logger.logVerbose("con","after sshsession openChannel");
            // The streams are taken before the channel connects, so they are attached when the
            // shell starts delivering output.
            input = channel.getInputStream();
            output= channel.getOutputStream();
            channel.connect(3*1000);
            Logger.logVerbose("Connection",label+" connected");
            return true;
        }
        catch (JSchException e)
        {
            // Every failure path disconnects any partly opened session and reports false to the
            // selector.
            if(session!=null) session.disconnect();
            return false;
        }
        catch (InterruptedException e2)
        {
            Thread.currentThread().interrupt();
            if(session!=null) session.disconnect();
            return false;
        }
        catch (Exception e3)
        {
            if(session!=null) session.disconnect();
            return false;
        }
    }

    @Override
    public String protocolName() {
        return "SSH";
    }

    @Override
    public void abandon() {
        Logger.logVerbose("Connection",label+" abandon");
        close2();
    }

    @Override
    public void close2() {
        Logger.logVerbose("Connection",label+" close");
        // The session is disconnected together with the channel, and nothing happens if no channel
        // was opened.
        if(channel!=null)
        {
            channel.disconnect();
            session.disconnect();
        }
    }

    @Override
    public void resize(int w, int h) {
        Logger.logVerbose("Connection",label+" changeWindowSize:"+w+","+h);
        // Only a shell channel takes a pty size; before connect the channel is null and this is a
        // no-op. The pixel size is fixed at 640x480.
        if(channel instanceof ChannelShell)
            ((ChannelShell)channel).setPtySize(w, h, 640, 480);
    }


}
