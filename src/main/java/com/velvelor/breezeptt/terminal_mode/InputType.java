package com.velvelor.breezeptt.terminal_mode;

/**
 * Keyboard mode a handler requests, passed to Listener.onInputTypeChanged.
 */
public enum InputType {
    FULL,
    ENGLISH,
    NUMBER
}
