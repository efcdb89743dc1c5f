package com.velvelor.breezeptt;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Big5 helpers for the terminal. The screen keeps each received byte as one char (0-255);
 * convert/decode turn such byte strings into Unicode text, encode turns Unicode text into the
 * Big5 bytes the BBS expects (ASCII and control codes such as ESC pass through unchanged).
 */
public class Big5Encoder {

    private static final Charset BIG5 = Charset.forName("Big5");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /** byte-chars (0-255) of a screen row or screen to Unicode */
    public static String convert(String bytes) {
        if (bytes == null) return null;
        return new String(bytes.getBytes(LATIN1), BIG5);
    }

    /** like convert, but chars above 0xFF (already decoded text) are left as they are */
    public static String decode(String bytes) {
        if (bytes == null) return null;
        StringBuilder out = new StringBuilder(bytes.length());
        int start = 0;
        int len = bytes.length();
        for (int i = 0; i <= len; i++) {
            if (i == len || bytes.charAt(i) > 0xFF) {
                if (i > start) {
                    out.append(convert(bytes.substring(start, i)));
                }
                if (i < len) {
                    out.append(bytes.charAt(i));
                }
                start = i + 1;
            }
        }
        return out.toString();
    }

    /** Unicode text to Big5 bytes; null when text is null */
    public static byte[] encode(String text) {
        if (text == null) return null;
        return text.getBytes(BIG5);
    }

    /** article time text ("Sat Dec 16 12:00:00 2026") to "yyyy/MM/dd HH:mm:ss"; unparsable text is returned as is */
    public static String formatDate(String text) {
        if (text == null) return null;
        try {
            Date date = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH).parse(text.trim());
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH).format(date);
        } catch (Exception e) {
            return text;
        }
    }

    /** display columns of text: 2 for each char that takes two bytes in Big5 (CJK), 1 otherwise */
    public static int visualWidth(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x80) {
                width += 1;
            } else {
                byte[] b = String.valueOf(c).getBytes(BIG5);
                width += b.length >= 2 ? 2 : (c >= 0x1100 ? 2 : 1);
            }
        }
        return width;
    }
}
