/*
 * Draws a run of text split down the middle, with the left half in one text and background color
 * pair and the right half in another. draw renders the whole text into two temporary bitmaps, one
 * per color pair. It then copies the left half of the first and the right half of the second onto
 * the line. getSize reports plain text width and font metrics, so line layout matches ordinary
 * text.
 */
package com.velvelor.breezeptt.UI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class TwoToneTextSpan extends ReplacementSpan {
    public TwoToneTextSpan(int leftTextColor, int leftBackgroundColor, int rightTextColor, int rightBackgroundColor) {
        super();
        this.leftTextColor = leftTextColor;
        this.leftBackgroundColor = leftBackgroundColor;
        this.rightTextColor = rightTextColor;
        this.rightBackgroundColor = rightBackgroundColor;
    }

    public int getLeftBackgroundColor() {
        return leftBackgroundColor;
    }

    public int getRightBackgroundColor() {
        return rightBackgroundColor;
    }

    public int getLeftTextColor() {
        return leftTextColor;
    }

    public int getRightTextColor() {
        return rightTextColor;
    }

    /**
     * ARGB ints passed to Paint.setColor, set once in the constructor.
     */
    int leftTextColor, leftBackgroundColor, rightTextColor, rightBackgroundColor;

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float textWidth = measureTextWidth(paint, text, start, end);

        // Bitmap-local rect used to fill each bitmap's background; it starts at the bitmap origin
        // rather than at x.
        RectF layoutRect  = new RectF(0, 0, textWidth, bottom);
        RectF leftRect = new RectF(x, top, x +  textWidth / (float) 2, bottom);
        RectF rightRect = new RectF(x + textWidth / (float) 2, top, x +  textWidth, bottom);

        // Bitmap.createBitmap throws on a zero width or height, so such spans draw nothing.
        if (textWidth==0 || leftRect.height() == 0)
            return;

        // Create a bitmap for the left half
        Bitmap bitmapLeft = Bitmap.createBitmap((int) textWidth, (int) leftRect.height(), Bitmap.Config.ARGB_8888);
        Canvas leftCanvas = new Canvas(bitmapLeft);

        // Create a bitmap for the right half
        Bitmap bitmapRight = Bitmap.createBitmap((int) textWidth, (int) leftRect.height(), Bitmap.Config.ARGB_8888);
        Canvas rightCanvas = new Canvas(bitmapRight);

        //noinspection UnnecessaryLocalVariable
        Paint bgLeft = paint;
        //noinspection UnnecessaryLocalVariable
        Paint bgRight = paint;

        // Create left canvas and draw left side
        bgLeft.setColor(leftBackgroundColor);
        leftCanvas.drawRect(layoutRect, bgLeft);
        paint.setColor(leftTextColor);
        // Text is drawn at bitmap x 0 with its baseline at y - top, because the bitmap's top edge
        // stands for the line's top.
        leftCanvas.drawText(text, start, end, 0, y - top, paint);

        // Create right canvas and draw right side
        bgRight.setColor(rightBackgroundColor);
        rightCanvas.drawRect(layoutRect, bgRight);
        paint.setColor(rightTextColor);
        rightCanvas.drawText(text, start, end, 0f, y - top, paint);

        // The int cast applies before halving. A width of 81.6 gives source halves 0..40 and
        // 40..81; with x 100, the destinations are 100..140 and 140..181.
        Rect srcLeft = new Rect(0,0, (int) textWidth/2, bottom-top);
        Rect destLeft = new Rect((int) leftRect.left, (int) leftRect.top, (int) leftRect.right, (int) leftRect.bottom);
        Rect srcRight = new Rect((int) textWidth/2, 0, (int) textWidth, bottom-top);
        Rect destRight = new Rect((int) rightRect.left, (int) rightRect.top, (int) rightRect.right, (int) rightRect.bottom);

        canvas.drawBitmap(bitmapLeft, srcLeft, destLeft, paint);
        canvas.drawBitmap(bitmapRight, srcRight, destRight, paint);

        // Both bitmaps are created on each draw call, so they are recycled here once they have
        // been copied to the canvas.
        bitmapLeft.recycle();
        bitmapRight.recycle();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if(fm != null) {
            // Copying the paint's own metrics into fm keeps the line's height the same as for
            // unspanned text in this paint.
            Paint.FontMetricsInt sourceFm = paint.getFontMetricsInt();
            fm.top = sourceFm.top;
            fm.ascent = sourceFm.ascent;
            fm.descent = sourceFm.descent;
            fm.bottom = sourceFm.bottom;
            fm.leading = sourceFm.leading;
        }

        return Math.round(measureTextWidth(paint, text, start, end));
    }

    private float measureTextWidth(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }
}
