/*
 * Holds a host, a numeric code and a message, all set at construction and read back through
 * getters; note the constructor takes host, then code, then message.
 */
package com.velvelor.breezeptt.event;

public class ConnectionInfo {
    String message;
    String host;
    int code;

    public ConnectionInfo(String host, int code, String message) {
        this.host = host;
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public String getHost() {
        return host;
    }
}
