/*
 * Abstract byte transport used by the terminal; subclasses supply read, write, connect and
 * protocolName, while abandon, resize and close2 do nothing by default.
 */
package com.velvelor.breezeptt.terminal.connection;

public abstract class BaseConnection {
    public String label;
    /**
     * Subclasses sleep this long before connecting; 0 means no delay.
     */
    long stallMillis=0;
    public abstract int read(byte[] data) throws Exception;
    public abstract void write(byte[] data) throws Exception;
    public abstract boolean connect();
    public abstract String protocolName();
    public void abandon() {

    }
    public void resize(int w, int h) {

    }
    public void close2() {

    }
}
