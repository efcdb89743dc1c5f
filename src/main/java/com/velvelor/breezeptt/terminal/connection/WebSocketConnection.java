package com.velvelor.breezeptt.terminal.connection;

import b.h.j.h;

import e.a0;
import e.e0;
import e.f0;
import e.v;
import e.y;

import f.f_2;

import com.velvelor.breezeptt.ansi.Logger;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class WebSocketConnection extends BaseConnection {
    String host;
    e0 webSocket;

    int bufferedBytes=0;
    byte[] buffer ;
    boolean closed=false;
    boolean failed=false;

    Semaphore dataAvailable;
    public WebSocketConnection(String host) {
        this.host = host;
        buffer=new byte[50*1024];
        dataAvailable = new Semaphore(0);
        label="wss:"+host;
    }

    @Override
    public int read(byte[] data) throws Exception{
        // blocks until the listener has buffered incoming data or the socket closed
        h.a(data.length >=buffer.length);
        dataAvailable.acquire();
        if(closed)
            throw new IOException("websocket closed");
        int n=0;
        synchronized (this) {
            n = Math.min(data.length, bufferedBytes);
            System.arraycopy(buffer, 0, data, 0, n);

            n = bufferedBytes;
            bufferedBytes=0;
        }
        return n;
    }

    @Override
    public void write(byte[] data) throws Exception {
        webSocket.a(f_2.a(data));
    }


    @Override
    public boolean connect() {
        Logger.logVerbose("WSS","connect");
        failed=false;
        v client = new v.b_2().a();
        String url="wss://ws."+host+"/bbs";
        y.a_2 request_builder = new y.a_2();
        request_builder.b(url);
        request_builder.b("Upgrade", "websocket");
        request_builder.b("Connection", "Upgrade");
        request_builder.b("Origin", "https://term."+host);
        y request = request_builder.a();
        final CountDownLatch latch = new CountDownLatch(1);
    f0 listener = new f0() {

        @Override
        public void b(e0 webSocket, int code, String reason) {
            super.b(webSocket, code, reason);
            Logger.logVerbose("WSS","onClosing");
            webSocket.a(code,reason);
        }

        @Override
        public void a(e0 webSocket, String text)
        {
            super.a(webSocket, text);
        }

        @Override
        public void a(e0 webSocket, f_2 message) {
            super.a(webSocket, message);
            byte[] data=message.m();
            synchronized (WebSocketConnection.this) {
                System.arraycopy(data, 0, buffer, bufferedBytes, data.length);
                bufferedBytes +=data.length;
            }
            Logger.logVerbose("WSS","wss received: bytes = "+data.length+" receivedOffset="+ bufferedBytes);
            dataAvailable.release();
        }

        @Override
        public void a(e0 webSocket, int code, String reason) {
            super.a(webSocket, code, reason);
            Logger.logVerbose("WSS","onClosed");
            closed =true;
            latch.countDown();
            dataAvailable.release();
        }

        @Override
        public void a(e0 webSocket, Throwable t, @Nullable a0 response) {
            super.a(webSocket, t, response);
            Logger.logVerbose("WSS","onFailure");
            failed =true;
            closed =true;
            latch.countDown();
            dataAvailable.release();
        }

        @Override
        public void a(e0 webSocket, a0 response) {
            super.a(webSocket, response);
            Logger.logVerbose("WSS","onOpen");
            WebSocketConnection.this.webSocket =webSocket;
            latch.countDown();
        }

    };
        client.a(request, listener);
        boolean ok=false;
        try {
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
        closed=true;
        dataAvailable.release();
        if(webSocket!=null)
            webSocket.cancel();
    }

    @Override
    public void abandon() {
        super.abandon();
        close2();
    }

    @Override
    public void resize(int w, int h) {
        super.resize(w, h);
    }

    @Override
    public String protocolName() {
        return "Websocket";
    }


}
