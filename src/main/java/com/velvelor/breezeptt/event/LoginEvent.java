/*
 * Public-field payload holding a user id and a forceRefresh flag, both set by the constructor.
 */
package com.velvelor.breezeptt.event;

public class LoginEvent {
    public LoginEvent(String userId, boolean forceRefresh) {
        this.userId = userId;
        this.forceRefresh = forceRefresh;
    }

    public String userId;
    public boolean forceRefresh;
}
