/*
 * Builds one article text chunk: the constructor may re-wrap the incoming spannable at a Big5 byte
 * width, then scores its color spans and renders it to a bitmap through AnsiTextUtils when the
 * score passes 10. wrapText makes two passes over lines matched by AnsiTextUtils.linePattern: the
 * first measures trimmed lines and decides whether and at what width to wrap, the second cuts each
 * line into byte windows and maps each back to a character range of the original, keeping its
 * spans.
 */
package com.velvelor.breezeptt.articleView.items;

import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * TextChunkItem — styled text chunk for the article flow.
 *
 * <p>The text is re-wrapped by its Big5 byte width; heavily styled chunks are
 * additionally rendered to a {@link Bitmap}.
 */
public class TextChunkItem extends ArticleCounter {

    public SpannableStringBuilder text;
    public Bitmap image;

    /** First and last chunk of a run of adjacent chunks; AnsiTextUtils.appendNode clears them. */
    public boolean isFirst = true;
    public boolean isLast = true;
    public int maxBytes = 80;
    public boolean styled = true;
    public ArrayList<TextChunkItem> children;
    boolean highlighted = false;

    public TextChunkItem(SpannableStringBuilder text, int maxWidth) {
        // maxBytes must be set before wrapText, which reads it and may raise or clamp it; styling
        // is then scored on the wrapped text, and image stays null unless that score is high.
        this.maxBytes = maxWidth;
        this.text = wrapText(text);
        this.styled = isHeavilyStyled();
        if (this.styled)
            this.image = AnsiTextUtils.renderToBitmap(this.text);
    }

    /** Wrap text at maxBytes using the BIG5 byte-width metric. */
    private SpannableStringBuilder wrapText(SpannableStringBuilder s) {
        String lastValidLine;
        boolean isOverBound = false;

        Matcher m = AnsiTextUtils.linePattern.matcher(s);
        while (m.find()) {
            lastValidLine = m.group(1);

            String line = trimTrailingWhitespace(lastValidLine);
            int remaining = lastValidLine.length() - line.length();
            // An empty match is skipped.
            if (TextUtils.isEmpty(lastValidLine))
                continue;

            BackgroundColorSpan[] bg =
                    s.getSpans(m.start(1) + line.length(), m.end(1), BackgroundColorSpan.class);
            if (bg != null && bg.length > 0) {
                return s;
            }

            byte[] b = Big5Encoder.encode(line);

            // A line wider than maxBytes but at most 80 bytes raises maxBytes to its width, while
            // one over 80 only sets isOverBound; maxWidth 60 with a 70-byte line gives maxBytes
            // 70.
            if (b.length > maxBytes) {
                if (b.length > 80)
                    isOverBound = true;
                else
                    maxBytes = b.length;
            }
            // The raise above stops at 80, so only a constructor argument above 80 gets here, and
            // the text is then left as is.
            if (maxBytes > 80)
                return s;
        }

        SpannableStringBuilder res = new SpannableStringBuilder();

        if (maxBytes < 50)
            maxBytes = 50;

        // Wrapping goes ahead only when the width is under 80 or some line exceeds 80 bytes; with
        // width 80 and every line fitting, the original is returned.
        if (!(maxBytes < 80 || isOverBound))
            return s;

        m = AnsiTextUtils.linePattern.matcher(s);
        boolean isFirstLine = true;
        while (m.find()) {
            lastValidLine = m.group(1);
            int start = m.start(1);
            int end = m.end(1);

            if (TextUtils.isEmpty(lastValidLine))
                return res;

            if (lastValidLine.equals("\n")) {
                res.append("\n");
                isFirstLine = false;
                continue;
            }

            boolean moreDataAvail = true;
            int totalLen = 0, indexOffset = 0;
            byte[] b = Big5Encoder.encode(lastValidLine);
            while (moreDataAvail) {
                try {
                    int currWindowLen = maxBytes;
                    int availDataLen = b.length - totalLen;

                    // More than 81 bytes left takes an 80-byte window, otherwise the rest is split
                    // at maxBytes; with maxBytes 60, a 100-byte line gives 80 then 20 and a
                    // 75-byte line gives 60 then 15.
                    if (availDataLen > 81) {
                        currWindowLen = 80;
                        moreDataAvail = true;
                    } else {
                        moreDataAvail = availDataLen > maxBytes;
                    }

                    currWindowLen = Math.min(currWindowLen, availDataLen);
                    byte[] tempBuffer = new byte[currWindowLen];
                    System.arraycopy(b, totalLen, tempBuffer, 0, currWindowLen);

                    // The byte window is decoded only to learn how many characters it covers, and
                    // that count selects the matching span-carrying range of s.
                    String tb2 = Big5Encoder.decode(new String(tempBuffer, "Big5"));
                    int extractLen = tb2.length();
                    SpannableStringBuilder line =
                            (SpannableStringBuilder) s.subSequence(start + indexOffset,
                                    start + indexOffset + extractLen);

                    if (!isFirstLine) {
                        res.append("\n");
                    }
                    res.append(line);
                    isFirstLine = false;
                    totalLen += currWindowLen;
                    indexOffset += extractLen;
                } catch (Exception e) {
                    return s;
                }
            }
        }

        return res;
    }

    /** Score of styling density. Bitmap-render the chunk if > 10. */
    private boolean isHeavilyStyled() {
        int code = 0;

        BackgroundColorSpan[] bg = text.getSpans(0, text.length(), BackgroundColorSpan.class);

        ForegroundColorSpan[] fg = text.getSpans(0, text.length(), ForegroundColorSpan.class);

        ArrayList<Integer> fgColors = new ArrayList<>();
        for (ForegroundColorSpan f : fg) {
            if (fgColors.indexOf(f.getForegroundColor()) == -1) {
                fgColors.add(f.getForegroundColor());
            }
        }

        // The score is 2 per background span plus 3 per distinct foreground color: 2 backgrounds
        // and 3 colors give 13, true; 3 colors alone give 9, false.
        code += bg.length * 2;
        code += fgColors.size() * 3;

        return code > 10;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    private String trimTrailingWhitespace(String s) {
        int lastNonBlankIdx = s.length() - 1;

        while (lastNonBlankIdx >= 0 && (s.charAt(lastNonBlankIdx) == ' '
                || s.charAt(lastNonBlankIdx) == '\n')) {
            lastNonBlankIdx--;
        }

        if (lastNonBlankIdx >= 0) {
            return s.substring(0, lastNonBlankIdx + 1);
        } else
            return "";
    }

    public void setHighlighted(boolean highlight) {
        // Only the children's flags change; this chunk's own highlighted flag, read by
        // isHighlighted, is left as is, and a null children list does nothing.
        if (children == null)
            return;

        for (TextChunkItem t : children)
            t.highlighted = highlight;
    }

    @Override
    public int count() {
        return 13;
    }
}
