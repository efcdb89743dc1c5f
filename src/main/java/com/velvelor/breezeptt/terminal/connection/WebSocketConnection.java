/*
 * Opens a secure WebSocket with OkHttp to the host's "ws." subdomain at path /bbs, with an Origin
 * header on the host's "term." subdomain. OkHttp's listener copies each binary frame into a 50 KiB
 * buffer and releases a semaphore permit. read waits on that permit and drains the whole buffer at
 * once. connect blocks on a latch until the socket opens, closes or fails, or for 16 s. close2
 * sets closed, wakes any listener or reader that is waiting, and cancels the socket.
 */
package com.velvelor.breezeptt.terminal.connection;

import androidx.core.util.Preconditions;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import okio.ByteString;

import com.velvelor.breezeptt.ansi.Logger;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class WebSocketConnection extends BaseConnection {
    String host;
    WebSocket webSocket;

    /**
     * Count of unread bytes at the front of buffer, guarded by this object's monitor.
     */
    int bufferedBytes=0;
    byte[] buffer ;
    boolean closed=false;
    boolean failed=false;

    /**
     * One permit per buffered frame or close, so after one read drains two frames the next read
     * gets a permit with nothing buffered and returns 0.
     */
    Semaphore dataAvailable;
    public WebSocketConnection(String host) {
        this.host = host;
        // 50*1024 = 51200 bytes.
        buffer=new byte[50*1024];
        dataAvailable = new Semaphore(0);
        label="wss:"+host;
    }

    @Override
    public int read(byte[] data) throws Exception{
        // blocks until the listener has buffered incoming data or the socket closed
        Preconditions.checkArgument(data.length >=buffer.length);
        dataAvailable.acquire();
        // A close also releases a permit, so a blocked reader wakes and gets an IOException, which
        // TerminalConnection.read passes on.
        if(closed)
            throw new IOException("websocket closed");
        int n=0;
        synchronized (this) {
            n = Math.min(data.length, bufferedBytes);
            System.arraycopy(buffer, 0, data, 0, n);

            // Because data is at least as long as buffer, the count copied equals bufferedBytes.
            n = bufferedBytes;
            bufferedBytes=0;
            // Wakes a listener that is waiting for room in the buffer.
            notifyAll();
        }
        return n;
    }

    @Override
    public void write(byte[] data) throws Exception {
        // Each write goes out as one binary frame; webSocket is only set once onOpen runs.
        webSocket.send(ByteString.of(data));
    }


    @Override
    public boolean connect() {
        Logger.logVerbose("WSS","connect");
        // Cleared so only a failure during this attempt can make it return false.
        failed=false;
        OkHttpClient client = new OkHttpClient.Builder().build();
        String url="wss://ws."+host+"/bbs";
        Request.Builder request_builder = new Request.Builder();
        request_builder.url(url);
        request_builder.header("Upgrade", "websocket");
        request_builder.header("Connection", "Upgrade");
        request_builder.header("Origin", "https://term."+host);
        Request request = request_builder.build();
        // Counted down by whichever comes first: onOpen, onClosed or onFailure.
        final CountDownLatch latch = new CountDownLatch(1);
    WebSocketListener listener = new WebSocketListener() {

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            Logger.logVerbose("WSS","onClosing");
            // Answers the server's close so the closing handshake completes.
            webSocket.close(code,reason);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text)
        {
            // Text frames are not buffered; only binary frames reach read.
            super.onMessage(webSocket, text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString message) {
            super.onMessage(webSocket, message);
            byte[] data=message.toByteArray();
            synchronized (WebSocketConnection.this) {
                // Until the reader has drained the buffer enough for this message, the listener
                // waits; once the connection is closed, nothing reads it.
                while (bufferedBytes > 0 && bufferedBytes + data.length > buffer.length) {
                    // For example, with 50000 bytes buffered, a 2000-byte frame needs 52000 >
                    // 51200, so it waits until read empties the buffer.
                    if (closed)
                        return;
                    try {
                        WebSocketConnection.this.wait();
                    } catch (InterruptedException e) {
                        // An interrupted wait drops this frame.
                        return;
                    }
                }
                System.arraycopy(data, 0, buffer, bufferedBytes, data.length);
                bufferedBytes +=data.length;
            }
            Logger.logVerbose("WSS","wss received: bytes = "+data.length+" receivedOffset="+ bufferedBytes);
            // Released after the lock is given up, so the reader can take the monitor right away.
            dataAvailable.release();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            Logger.logVerbose("WSS","onClosed");
            // The released permit wakes a blocked read, which then sees closed and throws.
            closed =true;
            latch.countDown();
            dataAvailable.release();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
            super.onFailure(webSocket, t, response);
            Logger.logVerbose("WSS","onFailure");
            // Marking failed also makes a pending connect return false.
            failed =true;
            closed =true;
            latch.countDown();
            dataAvailable.release();
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            Logger.logVerbose("WSS","onOpen");
            // Kept only on open; write and close2 use it.
            WebSocketConnection.this.webSocket =webSocket;
            latch.countDown();
        }

    };
        client.newWebSocket(request, listener);
        boolean ok=false;
        try {
            // await returns false after 16 s with no callback, and since close and failure also
            // release the latch, those flags are checked as well.
            ok = latch.await(16, TimeUnit.SECONDS);
            if(failed)
                return false;
            if(closed)
                return false;
        } catch (InterruptedException e) {

        }

        return ok;
    }

    @Override
    public void close2() {
        super.close2();
        Logger.logVerbose("WSS","close()");
        // Setting closed before notifyAll lets the listener's wait loop exit, and the released
        // permit wakes a blocked read.
        closed=true;
        synchronized (this) {
            notifyAll();
        }
        dataAvailable.release();
        if(webSocket!=null)
            webSocket.cancel();
    }

    @Override
    public void abandon() {
        super.abandon();
        // The base abandon does nothing, so close2 does the cleanup.
        close2();
    }

    @Override
    public void resize(int w, int h) {
        // Window size is not sent over this transport; the base method does nothing.
        super.resize(w, h);
    }

    @Override
    public String protocolName() {
        return "Websocket";
    }


}
