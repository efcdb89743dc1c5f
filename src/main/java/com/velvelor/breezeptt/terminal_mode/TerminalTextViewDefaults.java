/*
 * Gives static fallbacks for each TerminalTextView.ArrowKeyHandler query; each one ignores the
 * handler passed in.
 */
package com.velvelor.breezeptt.terminal_mode;

public final class TerminalTextViewDefaults {

    /**
     * Returns false for every handler, including null, since the argument is never read.
     */
    public static boolean sendEnter(TerminalTextView.ArrowKeyHandler handler) {
        return false;
    }

    public static boolean moveRight(TerminalTextView.ArrowKeyHandler handler) {
        return false;
    }

    public static boolean moveLeft(TerminalTextView.ArrowKeyHandler handler) {
        return false;
    }

    public static boolean moveUp(TerminalTextView.ArrowKeyHandler handler) {
        return false;
    }

    public static boolean moveDown(TerminalTextView.ArrowKeyHandler handler) {
        return false;
    }

}
