/*
 * A typeface span that sets its own Typeface on the paint for both measuring and drawing, so
 * measured widths match what is drawn.
 */
package com.velvelor.breezeptt.UI;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

@SuppressLint("ParcelCreator")
public class StyledTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public StyledTypefaceSpan(final String family, final Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    private static void applyTypeface(final Paint paint, final Typeface typeface) {
        final Typeface oldTypeface = paint.getTypeface();
        final int oldStyle = (oldTypeface == null) ? 0 : oldTypeface.getStyle();
        // Styles the paint already had but the new typeface lacks are faked. For example, an old
        // BOLD_ITALIC (3) with an ITALIC (2) typeface gives 3 & ~2 = 1, so only fake bold is
        // applied.
        final int newStyle = oldStyle & ~typeface.getStyle();

        if ((newStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((newStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(final TextPaint ds) {
        applyTypeface(ds, this.typeface);
    }

    @Override
    public void updateMeasureState(final TextPaint paint) {
        applyTypeface(paint, this.typeface);
    }
}
