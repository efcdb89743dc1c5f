package com.velvelor.breezeptt.terminal;

/**
 * Display attributes of one screen cell (one byte column): ANSI colours (index 0-7, -1 = default),
 * bold (drawn bright), reverse and blink. Offset and link are used by the article renderers: the
 * offset of the cell in the collected text, and the attributes of the second byte of a
 * double-byte character when they differ from the first.
 */
public class Cell implements Cloneable {

    public static final int DEFAULT_FOREGROUND = 7;
    public static final int DEFAULT_BACKGROUND = 0;

    private int foreground = -1;
    private int background = -1;
    private boolean bold = false;
    private boolean boldSet = false;
    private boolean reverse = false;
    private boolean blink = false;
    private int offset = 0;
    private Cell link = null;

    public Cell() {
    }

    public static Cell defaultCell() {
        Cell cell = new Cell();
        cell.setForeground(DEFAULT_FOREGROUND);
        cell.setBackground(DEFAULT_BACKGROUND);
        cell.setBold(false);
        return cell;
    }

    @Override
    public Cell clone() {
        try {
            return (Cell) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public void copyFrom(Cell other) {
        if (other == null) return;
        foreground = other.foreground;
        background = other.background;
        bold = other.bold;
        boldSet = other.boldSet;
        reverse = other.reverse;
        blink = other.blink;
        link = other.link;
    }

    public void setForeground(int foreground) {
        this.foreground = foreground;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
        this.boldSet = true;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public void setBlink(boolean blink) {
        this.blink = blink;
    }

    private int rawForeground() {
        return foreground < 0 ? DEFAULT_FOREGROUND : foreground;
    }

    private int rawBackground() {
        return background < 0 ? DEFAULT_BACKGROUND : background;
    }

    /** foreground colour index 0-7 as displayed (reverse swaps foreground and background) */
    public int getForeground() {
        return reverse ? rawBackground() : rawForeground();
    }

    /** background colour index 0-7 as displayed (reverse swaps foreground and background) */
    public int getBackground() {
        return reverse ? rawForeground() : rawBackground();
    }

    public boolean hasForeground() {
        return (reverse ? background : foreground) >= 0;
    }

    public boolean hasBackground() {
        return (reverse ? foreground : background) >= 0;
    }

    public boolean isBright() {
        return bold;
    }

    public boolean hasBright() {
        return boldSet;
    }

    public boolean isReverse() {
        return reverse;
    }

    public boolean isBlink() {
        return blink;
    }

    public int getColor() {
        return getForeground();
    }

    public int getBackgroundColor() {
        return getBackground();
    }

    /** SGR attribute code of the cell: 7 reverse, 5 blink, 1 bold, 0 none */
    public int getAttr() {
        if (reverse) return 7;
        if (blink) return 5;
        if (bold) return 1;
        return 0;
    }

    public int getAttribute() {
        return getAttr();
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public Cell getLink() {
        return link;
    }

    public void setLink(Cell link) {
        this.link = link;
    }

    public void setNextCell(Cell next) {
        setLink(next);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Cell)) return false;
        Cell c = (Cell) o;
        return rawForeground() == c.rawForeground() && rawBackground() == c.rawBackground()
                && bold == c.bold && reverse == c.reverse && blink == c.blink;
    }

    @Override
    public int hashCode() {
        int h = rawForeground();
        h = h * 31 + rawBackground();
        h = h * 31 + (bold ? 1 : 0);
        h = h * 31 + (reverse ? 1 : 0);
        h = h * 31 + (blink ? 1 : 0);
        return h;
    }

    @Override
    public String toString() {
        return "Cell{fg=" + foreground + ",bg=" + background + ",bold=" + bold + ",reverse=" + reverse
                + ",blink=" + blink + ",offset=" + offset + "}";
    }
}
