/*
 * Collects pmore frames over a base text. The constructor renders the given text to PNG bytes and
 * then pads it. addEntry appends frames, tracks the tallest frame, counts steps and notifies the
 * listener. The attached animation view is held through a WeakReference, so the player does not
 * keep it alive. Playback position, pause and readiness are plain flags that callers set.
 */
package com.velvelor.breezeptt.pmore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;

import com.velvelor.breezeptt.ansi.AnsiTextUtils;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PmorePlayer {

    public interface PmoreListener {
        void onEntryAdded(PmoreEntry entry);
    }

    ArrayList<PmoreEntry> entries;
    int currentIndex;

    /**
     * Starts at 23 and only grows, to the largest line count among the added entries.
     */
    int maxLines = 23;

    SpannableStringBuilder text;

    byte[] bitmapBytes;
    boolean paused = false;
    int steps = 0;
    boolean ready = false;
    PmoreListener listener;
    WeakReference<PmoreAnimationView> weakAnim = new WeakReference<>(null);

    public PmorePlayer(SpannableStringBuilder s) {
        text = s;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap bmp = AnsiTextUtils.renderTextBitmap(text, false);
        if (bmp != null) {
            bmp.compress(Bitmap.CompressFormat.PNG, 70, baos);
            bitmapBytes = baos.toByteArray();
        }

        fitLines();

        entries = new ArrayList<>();
    }


    /**
     * Pads the text to 23 lines, and longer text only loses one trailing newline. It runs after
     * the PNG is made, so the stored image comes from the unpadded text.
     */
    private void fitLines() {
        if (text == null) return;
        String s = text.toString();
        int lines = AnsiTextUtils.countMatches(s);

        if (lines < 23) {
            for (int i = 0; i < 23 - lines; i++) {
                text.append("\n");
            }
            return;
        }
        if (lines > 23) {
            if (s.endsWith("\n")) {
                text = (SpannableStringBuilder) text.subSequence(0, text.length() - 1); //removes last \n
            }
        }
    }

    public void attachView(PmoreAnimationView v) {
        weakAnim = new WeakReference<>(v);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public Bitmap getBitmap() {
        if (bitmapBytes == null) return null;
        return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isPaused() {
        return paused;
    }

    public int getEntryCount() {
        return entries.size();
    }

    /**
     * True once the first frame has arrived; PmoreAnimationViewHolder then starts playing.
     */
    public boolean hasAnimation() {
        return entries.size() > 0;
    }

    public void addEntry(PmoreEntry e) {
        entries.add(e);
        // maxLines is updated before the listener runs, so the listener sees the new maximum.
        if (e.getLineCount() > maxLines) {
            maxLines = e.getLineCount();
        }
        nextStep();
        if(listener!=null) listener.onEntryAdded(e);
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public PmoreEntry getEntry(int index) {
        return entries.get(index);
    }

    /**
     * Returns the index of the first entry whose tag equals the given one, or -1. tag must not be
     * null. Entries with a null tag never match.
     */
    public int indexOfTag(String tag) {
        for (int i = 0; i < entries.size(); ++i) {
            if(tag.equals(entries.get(i).getTag())) return i;
        }
        return -1;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setListener(PmoreListener listener) {
        this.listener = listener;
    }

    public void nextStep() {
        ++steps;
    }

}
