/*
 * Holds one shortcut button: a full label, a short label, an action string such as "key:r" or
 * "paste", a priority, a width and a height. All are set once in a constructor and read only
 * through the final getters.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

public
class ShortcutButton {
    public final String getAction() {
        return this.action;
    }


    public final float getHeight() {
        return this.height;
    }

    public final float getWidth() {
        return this.width;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getShortLabel() {
        return this.shortLabel;
    }

    private String shortLabel;
    private String label;
    private String action;
    private int priority;
    private float width;
    private float height;

    public ShortcutButton(String label, String shortLabel, String action, int priority, float width, float height) {
        super();
        this.label = label;
        this.shortLabel = shortLabel;
        this.action = action;
        this.priority = priority;
        this.width = width;
        this.height = height;
    }

    /**
     * Leaves priority at 0 and width and height at 0f; the article view and captcha buttons are
     * built this way.
     */
    public ShortcutButton(String label, String shortLabel, String action) {
        this(label, shortLabel, action, 0, 0f, 0f);
    }

}
