/*
 * Marker event with no fields; subscribers act on its type alone.
 */
package com.velvelor.breezeptt.event;

public class RefreshEvent {
    public RefreshEvent(int articleID) {
    }
}
