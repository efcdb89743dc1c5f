/*
 * Draws a loading indicator as a thin arc whose sweep follows the drawable's level, where 10000 is
 * a full circle. onLevelChange stores the level and requests a redraw. draw then paints a full
 * background ring with the progress arc over it, but only after 500 ms have passed since
 * construction and while loading is not complete.
 */
package com.velvelor.breezeptt.UI;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;

public class ArcProgressDrawable extends ProgressBarDrawable {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int level = 0;
    private int maxLevel = 10000;

    final float strokeWidth = AnsiTextUtils.dpToPx(1.6f);

    private final long startTimeMillis = SystemClock.elapsedRealtime();

    private void drawLevelArc(Canvas canvas, int level, int color) {
        Rect bounds = getBounds();

        RectF rectF = new RectF();
        rectF.left = (float) (bounds.right * 0.4);
        rectF.top = (float) (bounds.bottom * 0.4);
        rectF.right = (float) (bounds.right * 0.6);
        // Keeps the rect square: its height equals its width, which is 0.2 of bounds.right. With
        // bounds right 500 and bottom 300, it spans x 200..300 and y 120..220.
        rectF.bottom = rectF.top + rectF.right - rectF.left;

        this.arcPaint.setColor(color);
        this.arcPaint.setStyle(Paint.Style.STROKE);
        this.arcPaint.setStrokeWidth(strokeWidth);

        // The sweep is integer math starting at 0 degrees, the 3 o'clock position: level 2500
        // gives 2500*360/10000 = 90 degrees.
        canvas.drawArc(rectF, 0, level * 360 / maxLevel, false, arcPaint);
    }



    private boolean hasDelayElapsed() {
        return SystemClock.elapsedRealtime() - startTimeMillis >= 500;
    }

    @Override
    public void draw(Canvas canvas) {
        if (getHideWhenZero() && this.level == 0) {
            return;
        }
        if (10000 == level) {
            return;
        }
        if (!hasDelayElapsed()) {
            return;
        }
        // The full circle is drawn first in the background color, then the progress arc over it in the bar color.
        drawLevelArc(canvas, this.maxLevel, getBackgroundColor());
        drawLevelArc(canvas, this.level, getColor());
    }

    @Override
    protected boolean onLevelChange(int level) {
        this.level = level;
        if (this.level == 10000) {
            return false;
        }
        invalidateSelf();
        return true;
    }

}
