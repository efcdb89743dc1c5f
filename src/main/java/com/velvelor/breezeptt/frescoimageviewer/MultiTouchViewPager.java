/*
 * Acts as a ViewPager that tolerates multi-touch gestures on its pages. It never intercepts events
 * with more than one pointer, so pinches reach the page. It swallows IllegalArgumentException
 * thrown by the base touch handling. It also tracks whether paging is idle and remembers the last
 * disallow-intercept request.
 */
package com.velvelor.breezeptt.frescoimageviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

class MultiTouchViewPager extends androidx.viewpager.widget.ViewPager {

    private boolean disallowIntercept;
    /**
     * Starts true because a new pager is not scrolling.
     */
    private boolean scrollIdle = true;

    public MultiTouchViewPager(Context context) {
        super(context);
        setupScrollListener();
    }

    public MultiTouchViewPager(Context context,
                                      AttributeSet attrs) {
        super(context, attrs);
        setupScrollListener();
    }

    private void setupScrollListener() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // state 0 means the pager is idle
                scrollIdle = state == 0;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When multiple pointers are down and interception was disallowed, the flag is cleared for
        // this one dispatch, then set back to true afterwards.
        if (ev.getPointerCount() > 1 && disallowIntercept) {
            requestDisallowInterceptTouchEvent(false);
            boolean handled = super.dispatchTouchEvent(ev);
            requestDisallowInterceptTouchEvent(true);
            return handled;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    public boolean isScrollIdle() {
        return scrollIdle;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any event with two or more pointers is left to the child, so pinch-zoom is not taken
        // over as a page swipe.
        if (ev.getPointerCount() > 1) return false;
        // An IllegalArgumentException from the base class is treated as not intercepting rather
        // than crashing.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ignored) {}
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // As with interception, an IllegalArgumentException is swallowed and the event is reported
        // as not handled.
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ignored) {}
        return false;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // The value is recorded so dispatchTouchEvent can tell whether a child asked to block
        // interception.
        this.disallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
