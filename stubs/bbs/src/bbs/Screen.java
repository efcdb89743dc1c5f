// Stand-in BBS for this app's tests and local runs (not a real BBS): the base of every screen.
//
// A screen draws itself onto a Canvas and handles keys. Screens sit on the session's stack; Left
// pops back to the screen below (the main menu stays). A screen may open a one-line prompt
// (LineInput) that takes the keys until Enter. To add a job's screens, subclass Screen (see
// MenuScreens, ListScreens, ArticleScreens) and push it from the key that opens it.
package bbs;

import java.util.function.Consumer;

abstract class Screen {
    /** The session, set when the screen is pushed. */
    Session s;
    /** The open prompt, if any: it takes the keys and is drawn over the screen. */
    LineInput input;

    abstract void draw(Canvas c);

    /** Handles a key when no prompt is open. Default: Left goes back. */
    void key(Key k) {
        if (k.is(Key.LEFT)) s.pop();
    }

    /** Called each time the screen comes (back) on top. */
    void shown() {
    }

    Store store() {
        return s.store;
    }

    /** Opens a prompt on a row; done gets the text on Enter (cancelled on ESC / Ctrl-C). */
    void prompt(int row, String label, String initial, int max, Consumer<String> done) {
        input = new LineInput(row, label, initial, max, true, done);
    }

    /** A keyboard key: a character (ASCII or decoded Big5), Enter, an arrow, a Ctrl key. */
    static final class Key {
        static final int CHAR = 0, ENTER = 1, UP = 2, DOWN = 3, LEFT = 4, RIGHT = 5, BACKSPACE = 6,
                HOME = 7, END = 8, PGUP = 9, PGDN = 10, DEL = 11, CTRL = 12, ESC = 13, SGR = 14;
        final int type;
        final char ch;
        /** For SGR: the whole escape as typed (ESC[..m), for the editor to keep. */
        String seq = "";

        Key(int type, char ch) {
            this.type = type;
            this.ch = ch;
        }

        boolean is(int t) {
            return type == t;
        }

        boolean isChar(char c) {
            return type == CHAR && ch == c;
        }

        boolean isCtrl(char c) {
            return type == CTRL && ch == c;
        }

        boolean isDigit() {
            return type == CHAR && ch >= '0' && ch <= '9';
        }

        @Override
        public String toString() {
            return type == CHAR ? "'" + ch + "'" : type == CTRL ? "^" + ch : type == ESC ? "ESC " + ch : "key" + type;
        }
    }

    /** A one-line prompt: label + typed text on one row, cursor after the text. */
    static final class LineInput {
        final int row, max;
        final String label;
        final boolean echo;
        final StringBuilder text = new StringBuilder();
        final Consumer<String> done;
        /** Run when the prompt is cancelled (ESC / Ctrl-C), if set. */
        Runnable cancel;

        LineInput(int row, String label, String initial, int max, boolean echo, Consumer<String> done) {
            this.row = row;
            this.label = label;
            this.max = max;
            this.echo = echo;
            this.done = done;
            if (initial != null) text.append(initial);
        }

        /** Returns true when the prompt closed. */
        boolean key(Key k, Screen owner) {
            if (k.is(Key.ENTER)) {
                owner.input = null;
                done.accept(text.toString());
                return true;
            }
            if (k.is(Key.ESC) || k.isCtrl('C')) {
                owner.input = null;
                if (cancel != null) cancel.run();
                return true;
            }
            if (k.is(Key.BACKSPACE)) {
                if (text.length() > 0) text.setLength(text.length() - 1);
            } else if (k.isCtrl('Y')) {
                text.setLength(0);
            } else if (k.is(Key.CHAR) && Canvas.width(text.toString() + k.ch) <= max) {
                text.append(k.ch);
            }
            return false;
        }

        /** Columns of a reverse-video input field drawn after the label (0 = none). */
        int field;

        void draw(Canvas c) {
            c.clearRow(row);
            int col = c.put(row, 0, label);
            if (field > 0) c.put(row, col, " ".repeat(field), Canvas.DEFAULT | Canvas.REVERSE);
            String t = echo ? text.toString() : "";
            col = c.put(row, col, t, field > 0 ? Canvas.DEFAULT | Canvas.REVERSE : Canvas.DEFAULT);
            c.cursor(row, Math.min(col, Canvas.COLS - 1));
        }
    }

    /**
     * A one-screen notice: row 23 " ◆ <text> ... [按任意鍵繼續]" over 80 columns, cursor at
     * (23, 79), any key goes back. Rows above show what was under it when given.
     */
    static class Notice extends Screen {
        final String text;
        final Screen under;

        Notice(String text, Screen under) {
            this.text = text;
            this.under = under;
        }

        @Override
        void draw(Canvas c) {
            if (under != null) {
                under.draw(c);
            }
            c.clearRow(23);
            String left = " ◆ " + text;
            String tail = "[按任意鍵繼續]";
            c.put(23, 0, Canvas.fit(left, 80 - Canvas.width(tail)) + tail, Canvas.attr(3, 4, true));
            c.cursor(23, 79);
        }

        @Override
        void key(Key k) {
            s.pop();
        }
    }
}
