/*
 * A ForegroundColorSpan subclass that works as its own span type for text colour in the editor.
 */
package com.velvelor.breezeptt.Edit;

import android.text.style.ForegroundColorSpan;

public class TextColorSpan extends ForegroundColorSpan {
    public TextColorSpan(int color) {
        super(color);
    }
}
