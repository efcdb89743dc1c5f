/*
 * Hosts the terminal text view in a horizontal scroller, sizes its font to the display and lets a
 * two-finger pinch zoom the text. fitToScreen picks a base text size from the display metrics,
 * measures the child unconstrained, sizes this view to it and records the width. setViewScale
 * multiplies the base size by a clamped scale and re-measures, keeping that width and taking the
 * new height. One-finger touches go to the child; two-finger touches drive scrolling and pinch
 * zoom.
 */
package com.velvelor.breezeptt.terminal_mode;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;

public class FlexTerminalView extends HorizontalScrollView {
    TerminalTextView terminalView;
    /**
     * Pixel width measured by fitToScreen; setViewScale reuses it, so zooming changes only this
     * view's height while wider text scrolls horizontally inside it.
     */
    int viewWidth = 0;
    boolean fullScreen = false;
    /**
     * Pixel text size chosen by fitToScreen; the zoomed size is always this times scale.
     */
    float baseTextSize = 12;
    float scale = 1;
    boolean scalingEnabled = true;

    public FlexTerminalView(Context context) {
        super(context);
        initView(context);
    }

    public FlexTerminalView(Context c, AttributeSet attrs) {
        super(c, attrs);
        initView(c);
    }

    public FlexTerminalView(Context c, AttributeSet attrs, int i) {
        super(c, attrs, i);
        initView(c);
    }

    public TerminalTextView getTerminalTextView() {
        return terminalView;
    }

    private void initView(Context c) {
        LayoutInflater inflater = LayoutInflater.from(c);
        // Inflated without attaching so it can be added as this scroller's child on the next line;
        // fitToScreen then runs while fullScreen is still false.
        terminalView = (TerminalTextView) inflater.inflate(R.layout.terminal_textview, this, false);
        addView(terminalView);
        fitToScreen();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only two-finger gestures may be taken from the child; single touches reach the terminal
        // text view.
        if (ev.getPointerCount() == 2) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Built in a field initializer, which runs after the superclass constructor has set the
     * context that getContext returns.
     */
    ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            if (!scalingEnabled) {
                return  true;
            }

            // Zoom is cumulative: at scale 1.2 a gesture factor of 1.1 asks for 1.32, which
            // setViewScale then clamps.
            float scaleFactor = scale * scaleGestureDetector.getScaleFactor();
            setViewScale(scaleFactor);

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

        }
    });

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees every event first, including the one-finger events this method then
        // declines.
        scaleDetector.onTouchEvent(ev);
        if (ev.getPointerCount() == 2) {
            return super.onTouchEvent(ev);
        }

        return false;
    }

    /**
     * Only stores the flag; it affects sizing on the next fitToScreen call.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setViewScale(float newScale) {
        // Scale is clamped to 1..2, e.g. 0.8 becomes 1 and 2.5 becomes 2; with a base of 24 px,
        // scale 1.5 gives 36 px text.
        if (newScale < 1) newScale = 1;
        else if (newScale > 2) newScale = 2;

        scale = newScale;

        terminalView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize*scale);

        // Measure the new view requirements
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        terminalView.measure(widthMeasureSpec, heightMeasureSpec);

        int viewHeight = terminalView.getMeasuredHeight();
        // Width stays the value from fitToScreen; only the height follows the re-measured child.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(viewWidth, viewHeight);

        setLayoutParams(lp);
    }

    public void fitToScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        // Portrait displays scale the font from the screen width; otherwise the font is fitted to
        // the height, less 30 dp unless fullScreen is set.
        if (width < height) {
            AnsiTextUtils.applyFontScale((TextView) this.terminalView, (float) width);
            baseTextSize = this.terminalView.getTextSize();
        } else {
            float availableHeight = height;
            if (!fullScreen) {
                availableHeight = height - AnsiTextUtils.dpToPx(30.0F);
            }

            AnsiTextUtils.applyTextSize(this.terminalView, availableHeight);
            baseTextSize = this.terminalView.getTextSize();
        }

        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        terminalView.measure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = terminalView.getMeasuredWidth();
        int viewHeight = terminalView.getMeasuredHeight();

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(viewWidth, viewHeight);
        setLayoutParams(lp);
    }
}
