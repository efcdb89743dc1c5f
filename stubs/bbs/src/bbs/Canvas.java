// Stand-in BBS for this app's tests and local runs (not a real BBS): the 80x24 screen buffer.
//
// Holds one frame as Big5 bytes plus a colour per byte column, and turns it into the ANSI subset
// the app's terminal parses: ESC[r;cH, ESC[K and SGR (0, 1, 5, 7, 30-37, 40-47). Every drawn row is
// written from column 0 to 79 (no wrap: the client's column sticks at 79) after an SGR, and the
// frame ends with ESC[r;cH for the cursor, all in one write.
package bbs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

final class Canvas {
    static final int ROWS = 24, COLS = 80;
    static final Charset BIG5 = Charset.forName("Big5");

    /** Colour attribute: fg | bg << 4 | bold << 8 | blink << 9 | reverse << 10 (REVERSE). */
    static final int DEFAULT = 7;
    static final int REVERSE = 1024;

    static int attr(int fg, int bg, boolean bold) {
        return (fg & 15) | (bg & 15) << 4 | (bold ? 256 : 0);
    }

    final byte[][] ch = new byte[ROWS][COLS];
    final int[][] at = new int[ROWS][COLS];
    int curRow, curCol;

    Canvas() {
        clear();
    }

    void clear() {
        for (int r = 0; r < ROWS; r++) clearRow(r);
        curRow = 0;
        curCol = 0;
    }

    void clearRow(int r) {
        for (int c = 0; c < COLS; c++) {
            ch[r][c] = ' ';
            at[r][c] = DEFAULT;
        }
    }

    void cursor(int row, int col) {
        curRow = row;
        curCol = col;
    }

    /** Big5 bytes of a string; a char Big5 lacks becomes '?'. */
    static byte[] big5(String s) {
        return s.getBytes(BIG5);
    }

    /** Display width (bytes) of a string in Big5. */
    static int width(String s) {
        return big5(s).length;
    }

    /** Pads or cuts s to exactly w bytes, never splitting a double-byte char. */
    static String fit(String s, int w) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int cw = c < 0x80 ? 1 : 2;
            if (n + cw > w) break;
            b.append(c);
            n += cw;
        }
        while (n < w) {
            b.append(' ');
            n++;
        }
        return b.toString();
    }

    /** Right-aligns s in w bytes. */
    static String right(String s, int w) {
        int n = width(s);
        if (n >= w) return fit(s, w);
        return " ".repeat(w - n) + s;
    }

    /** Writes plain text at (row, col) in one colour; returns the column after it. */
    int put(int row, int col, String s, int attr) {
        if (row < 0 || row >= ROWS) return col;
        byte[] b = big5(s);
        for (int i = 0; i < b.length && col < COLS; i++) {
            boolean lead = (b[i] & 0xff) >= 0x81 && (b[i] & 0xff) <= 0xfe && i + 1 < b.length;
            if (lead && col + 1 >= COLS) break; // never leave half a char at the edge
            ch[row][col] = b[i];
            at[row][col] = attr;
            col++;
            if (lead) {
                i++;
                ch[row][col] = b[i];
                at[row][col] = attr;
                col++;
            }
        }
        return col;
    }

    int put(int row, int col, String s) {
        return put(row, col, s, DEFAULT);
    }

    /** Fills a whole row with one colour (e.g. a title bar) and writes s on it. */
    void bar(int row, String s, int attr) {
        for (int c = 0; c < COLS; c++) {
            ch[row][c] = ' ';
            at[row][c] = attr;
        }
        put(row, 0, s, attr);
    }

    /**
     * Writes text holding ANSI SGR escapes (ESC[..m) as stored in articles and covers; returns
     * the column after it. Other escapes are dropped.
     */
    int putAnsi(int row, int col, String s) {
        int a = DEFAULT;
        int i = 0;
        StringBuilder run = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == 27 && i + 1 < s.length() && s.charAt(i + 1) == '[') {
                col = put(row, col, run.toString(), a);
                run.setLength(0);
                int j = i + 2;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == ';')) j++;
                if (j < s.length() && s.charAt(j) == 'm') a = sgr(a, s.substring(i + 2, j));
                i = j + 1;
                continue;
            }
            run.append(c);
            i++;
        }
        return put(row, col, run.toString(), a);
    }

    static int sgr(int a, String params) {
        if (params.isEmpty()) return DEFAULT;
        for (String p : params.split(";")) {
            int v;
            try {
                v = p.isEmpty() ? 0 : Integer.parseInt(p);
            } catch (NumberFormatException e) {
                continue;
            }
            if (v == 0) a = DEFAULT;
            else if (v == 1) a |= 256;
            else if (v == 5) a |= 512;
            else if (v == 7) a |= REVERSE;
            else if (v == 22) a &= ~256;
            else if (v >= 30 && v <= 37) a = (a & ~15) | (v - 30);
            else if (v >= 40 && v <= 47) a = (a & ~(15 << 4)) | (v - 40) << 4;
        }
        return a;
    }

    /** Plain text of a row (decoded), for checks and searches. */
    String text(int row) {
        return new String(ch[row], BIG5);
    }

    static void sgrBytes(ByteArrayOutputStream o, int a) {
        StringBuilder b = new StringBuilder("\033[0");
        if ((a & 256) != 0) b.append(";1");
        if ((a & 512) != 0) b.append(";5");
        if ((a & REVERSE) != 0) b.append(";7");
        b.append(';').append(30 + (a & 15));
        b.append(';').append(40 + ((a >> 4) & 15));
        b.append('m');
        o.writeBytes(b.toString().getBytes(BIG5));
    }

    /** Output for the given rows (null = all), then the cursor move. */
    byte[] render(boolean[] rows) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(4096);
        for (int r = 0; r < ROWS; r++) {
            if (rows != null && !rows[r]) continue;
            o.writeBytes(("\033[" + (r + 1) + ";1H").getBytes(BIG5));
            int last = -1;
            for (int c = 0; c < COLS; c++) {
                if (at[r][c] != last) {
                    last = at[r][c];
                    sgrBytes(o, last);
                }
                o.write(ch[r][c]);
            }
        }
        o.writeBytes("\033[0m".getBytes(BIG5));
        o.writeBytes(("\033[" + (curRow + 1) + ";" + (curCol + 1) + "H").getBytes(BIG5));
        return o.toByteArray();
    }
}
