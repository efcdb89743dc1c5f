// Stand-in for stfalcon FrescoImageViewer (com.stfalcon.frescoimageviewer.drawee.ZoomableDraweeView):
// a Fresco drawee view the user can pinch-zoom (scale 1 to 3) and pan while zoomed. Zooming is off
// while the view is disabled.
package com.stfalcon.frescoimageviewer.drawee;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import com.facebook.drawee.view.SimpleDraweeView;

import me.relex.photodraweeview.OnScaleChangeListener;

public class ZoomableDraweeView extends SimpleDraweeView {
    private static final float MAX_SCALE = 3f;

    private final Matrix matrix = new Matrix();
    private float scale = 1f;
    private OnScaleChangeListener scaleChangeListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector panDetector;

    public ZoomableDraweeView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // Only scrolling is handled here. Double-tapping does not zoom, as it does in the real
        // viewer.
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale <= 1f) {
                    return false;
                }
                matrix.postTranslate(-dx, -dy);
                keepInBounds();
                invalidate();
                return true;
            }
        });
    }

    public void setOnScaleChangeListener(OnScaleChangeListener listener) {
        this.scaleChangeListener = listener;
    }

    public float getScale() {
        return scale;
    }

    /** Zooms about the view's centre; the change is applied at once. */
    public void setScale(float scale, boolean animate) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /** Called with the loaded image's size; the view goes back to scale 1 for the new image. */
    public void update(int imageInfoWidth, int imageInfoHeight) {
        // Both image sizes are ignored. The matrix is only reset, and the stored scale is set back
        // to 1.
        matrix.reset();
        scale = 1f;
        invalidate();
    }

    private void zoomTo(float target, float focusX, float focusY) {
        float next = Math.max(1f, Math.min(target, MAX_SCALE));
        float factor = next / scale;
        scale = next;
        matrix.postScale(factor, factor, focusX, focusY);
        keepInBounds();
        invalidate();
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(scale > 1f);
        }
        if (scaleChangeListener != null) {
            scaleChangeListener.onScaleChange(factor, focusX, focusY);
        }
    }

    /** Keeps the zoomed content covering the view (no empty margin is panned into sight). */
    private void keepInBounds() {
        if (scale <= 1f) {
            matrix.reset();
            return;
        }
        float[] v = new float[9];
        matrix.getValues(v);
        float minX = getWidth() * (1 - scale);
        float minY = getHeight() * (1 - scale);
        v[Matrix.MTRANS_X] = Math.max(minX, Math.min(0, v[Matrix.MTRANS_X]));
        v[Matrix.MTRANS_Y] = Math.max(minY, Math.min(0, v[Matrix.MTRANS_Y]));
        matrix.setValues(v);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= panDetector.onTouchEvent(event);
        return handled || scale > 1f || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saved = canvas.save();
        canvas.concat(matrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
