/*
 * Holds one frame of a pmore animation. The control line is parsed into flags, a tag, frame names
 * or timed segments. The frame text is padded to a minimum line count and rendered once into PNG
 * bytes. parseTag tries the PageByPage check, then the group, page, increment and article
 * patterns, and stops at the first match. A player reads the results through the getters, and
 * getBitmap decodes the stored PNG again on each call.
 */
package com.velvelor.breezeptt.pmore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PmoreEntry {

    public static class PmoreSegment {
        String text;
        String effect;
        String value;
    }

    /**
     * Every group after the leading caret is optional, so this pattern matches any line that
     * starts with "^".
     */
    final static Pattern ARTICLE_PATTERN = Pattern.compile("^\\^L?(:\\S*:)?(S|P|E)?(K\\#.*\\#)?([0-9]*[.]?[0-9]+)?(S|P|E)?");
    final static Pattern PAGE_PATTERN = Pattern.compile("^\\^L(:[^#]*:)?#(.*)");
    /**
     * A segment is an optional delay ending in #, optional text, a comma, and a target: f, p or l
     * with an optional signed number, or a name between colons. It ends with an optional value and
     * a closing #.
     */
    final static Pattern SEGMENT_PATTERN = Pattern.compile("(\\d+.?\\d*#)?([^,]+)?,([fpl][+-]?\\d+|:?[^,]+:),?([^#]*)?#");
    final static Pattern GROUP_PATTERN = Pattern.compile("^\\^L(:\\S*:)?G(.+)");
    final static Pattern INCREMENT_PATTERN = Pattern.compile("^\\^L?(:\\S*:)?I([fpl][+-]?\\d+|:?[^,]+:)\\s*,\\s*([fpl][+-]?\\d+|:?[^,]+:)");
    String fromFrame = null;
    String toFrame = null;
    private String tag;
    private SpannableStringBuilder text;
    private int duration = 0;
    private ArrayList<PmoreSegment> segments;
    private boolean sideScroll = false;
    private boolean paged = false;
    private boolean endMark = false;
    private boolean incremental = false;
    private boolean timed = false;
    private boolean pageByPage = false;
    private String[] frameNames = null;
    private String source;
    private byte[] pngBytes;

    int minLines = 0;
    int lineCount;

    public PmoreEntry(String entry, SpannableStringBuilder spans) {
        // Uses 23 as the minimum line count, the same count PmorePlayer pads its base text to.
        this(entry, spans, 23);
    }

    private String stripColons(String s) {
        // Removes at most one colon from each end, so ":name:" becomes "name". The string must not
        // be empty.
        int start = s.charAt(0) == ':'? 1: 0;
        int end = s.charAt(s.length()-1)==':'? s.length()-1: s.length();
        return s.substring(start, end);
    }

    private void parseTag(String s) {
        if (s.equals("PageByPage")) {
            pageByPage = true;
            timed = true;
            return;
        }
        Matcher m = GROUP_PATTERN.matcher(s);
        if(m.find()) {
            tag = m.group(1);
            if(tag!=null) tag = stripColons(tag);
            String frameNamesString = m.group(2);
            if(frameNamesString!=null) frameNames = frameNamesString.split(",");
            return;
        }

        m = PAGE_PATTERN.matcher(s);
        if (m.find()) {
            tag = m.group(1);
            if(tag!=null) tag = stripColons(tag); //strip frame name :name:
            String segmentsString = m.group(2);
            if(segmentsString==null) return;
            m = SEGMENT_PATTERN.matcher(segmentsString);
            segments = new ArrayList<>();
            boolean firstDelay = false;
            String prevText = "";
            while(m.find()) {
                PmoreSegment seg = new PmoreSegment();
                String delayStr = m.group(1);
                // Only the first segment that carries a delay sets the duration. Example: "1.5#"
                // gives 1500 ms, and "0.05#" is raised to the 100 ms floor.
                if(delayStr!=null && !firstDelay) {
                    float delayInSec;
                    delayStr = delayStr.substring(0, delayStr.length()-1);
                    duration = 0;
                    timed = true;
                    try {
                        delayInSec = Float.parseFloat(delayStr);
                        duration = (int)(delayInSec * 1000);
                        if(duration<100) duration = 100;
                    } catch (Exception ignored) {}
                    firstDelay = true;
                }
                seg.text = m.group(2);
                seg.effect = m.group(3);
                seg.value = m.group(4);
                // The first unnamed segment gets an empty string, because prevText starts empty
                // and nextLetter needs exactly one character.
                if(TextUtils.isEmpty(seg.text)) {
                    seg.text = nextLetter(prevText); //a,b,...,z
                }
                prevText = seg.text;
                segments.add(seg);
            }
            return;
        }

        m = INCREMENT_PATTERN.matcher(s);
        if (m.find()) {
            tag = m.group(1);
            if(tag!=null) tag = stripColons(tag);
            fromFrame = m.group(2);
            toFrame = m.group(3);
            incremental = true;
            return;
        }

        m = ARTICLE_PATTERN.matcher(s);
        if (m.find()) {
            tag = m.group(1);
            if(tag!=null) tag = stripColons(tag);
            String modeString = m.group(2);
            paged = "P".equals(modeString);
            sideScroll = "S".equals(modeString);
            endMark = "E".equals(modeString);
            // Unless the leading mode letter is P or E, the entry is timed. Duration stays -1 when
            // no number is given and is floored at 100 ms otherwise. A mode letter after the
            // number replaces the flags. Example: "^L2.5P" gives timed, 2500 ms and paged.
            if (!paged && !endMark) {
                timed = true; //time limited
                String durationString = m.group(4);
                duration = -1;
                if (durationString != null) {
                    float durationInSec;
                    try {
                        durationInSec = Float.parseFloat(durationString);
                        duration = (int) (durationInSec * 1000);
                        if (duration < 100) duration = 100;
                    } catch (Exception e) {
                        duration = 0;
                    }
                }

                modeString = m.group(5);
                paged = "P".equals(modeString);
                sideScroll = "S".equals(modeString);
                endMark = "E".equals(modeString);
            }
        }
    }

    /**
     * Short text is padded with newlines up to minLines, and lineCount is minLines. A count above
     * minLines is kept, minus one when a trailing newline is dropped. Example: minLines 23 and a
     * count of 30 ending in a newline gives lineCount 29.
     */
    private void padLines() {
        if (text == null) return;
        String text = this.text.toString();
        int lc = AnsiTextUtils.countMatches(text);
        if(lc < minLines) {
            for(int i=0; i<minLines-lc;i++) {
                this.text.append("\n");
            }
        }
        lineCount = minLines;
        if (lc > minLines) {
            if (text.endsWith("\n")) {
                this.text = (SpannableStringBuilder) this.text.subSequence(0, this.text.length() - 1); //removes last \n
                lc--;
            }
            lineCount = lc;
        }
    }

    public int getLineCount() {
        return lineCount;
    }

    public Bitmap getBitmap() {
        if(pngBytes==null) return null;
        return BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
    }

    /**
     * The compressed frame image; null exactly when getBitmap() is null.
     */
    public byte[] getImageData() {
        return pngBytes;
    }

    public String getTag() {
        return tag;
    }

    public SpannableStringBuilder getText() {
        return text;
    }

    public String pickFrame() {
        // Returns "" when no group names were parsed, and the only name when there is one.
        // Otherwise it returns a random name, so repeated calls can differ.
        if(frameNames==null || frameNames.length==0) return "";
        if(frameNames.length==1) return frameNames[0];
        Random rand = new Random();
        int n = rand.nextInt(frameNames.length);
        return frameNames[n];
    }

    public String getFromFrame() {
        return fromFrame;
    }

    public String getToFrame() {
        return toFrame;
    }

    public List<PmoreSegment> getSegments() {
        return segments;
    }

    public boolean isEndMark() {
        return endMark;
    }

    public boolean isPageByPage() {
        return pageByPage;
    }

    public boolean isPaged() {
        return paged;
    }

    public boolean isIncremental() {
        return incremental;
    }

    public boolean isSideScroll() { return sideScroll; }

    public boolean hasFrameNames() {
        return frameNames!=null && frameNames.length>0;
    }

    public boolean isTimed() {
        return timed;
    }

    public PmoreEntry(String entry, SpannableStringBuilder spans, int lines) {
        source = entry;
        minLines = lines;
        Logger.logVerbose("ANI", "PMORE:"+entry+" minLines="+lines);
        parseTag(entry);
        text = spans;
        // Whitespace-only text under 100 characters becomes null, which padLines skips. Padding
        // runs before rendering, so the PNG is made from the padded text.
        if(text!=null && text.length()<100 && TextUtils.isEmpty(text.toString().trim())) {
            text = null;
        }
        padLines();
        long t1 = SystemClock.elapsedRealtime();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap bmp = AnsiTextUtils.renderTextBitmap(text, false);
        if(bmp!=null) {
            Logger.logVerbose("PMORE", "==getBitmapFromSpannable = "+(SystemClock.elapsedRealtime()-t1)+" ms w="+bmp.getWidth()+" h="+bmp.getHeight()+" line="+AnsiTextUtils.countMatches(text.toString()));
            t1 = SystemClock.elapsedRealtime();
            // Only the PNG bytes are kept. PNG is lossless, so the quality value 70 is ignored.
            bmp.compress(Bitmap.CompressFormat.PNG, 70, baos);
            pngBytes = baos.toByteArray();
            Logger.logVerbose("PMORE", "==compress = "+(SystemClock.elapsedRealtime()-t1)+" ms");
        }
    }

    public String nextLetter(String s) {
        // Returns the next character code for a one-character string and "" for anything else.
        // Example: "z" gives "{" and does not wrap to "a".
        if(s.length()!=1) return "";
        char c = (char) (s.charAt(0)+1);
        return String.valueOf(c);
    }

    public String getSource() {
        return source;
    }

    public int getDuration() {
        return duration;
    }
}
