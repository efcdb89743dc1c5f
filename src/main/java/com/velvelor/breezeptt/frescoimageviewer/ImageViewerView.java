/*
 * Builds a frame of a black backdrop, the image pager and an optional overlay view, and inspects
 * every touch in dispatchTouchEvent before the children get it. The tap detector sees each event
 * so that a single tap can fade the overlay in or out. Pinches, or a zoomed current page, go
 * straight to the pager unless a vertical swipe has already begun. Once the SwipeDetector reports
 * UP or DOWN, the pager follows the finger and the backdrop fades; on release, settle either
 * slides the pager out and calls the dismiss listener, or springs it back.
 */
package com.velvelor.breezeptt.frescoimageviewer;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Black backdrop, the image pager and the overlay on top. A vertical drag moves the pager with the
 * finger and fades the backdrop; released beyond a quarter of the height it dismisses.
 */
class ImageViewerView extends FrameLayout {

    private final View backdrop;
    private final MultiTouchViewPager pager;
    private final ImageViewerAdapter adapter;
    private final View overlayView;
    private final DismissListener dismissListener;
    private final GestureDetector tapDetector;
    private final SwipeDetector swipeDetector;
    /**
     * Last direction reported by swipeDetector; null means the current gesture has no direction
     * yet. It is reset on ACTION_DOWN and after a vertical release.
     */
    private SwipeDetector.SwipeDirection direction;
    /**
     * Screen Y at ACTION_DOWN. Raw coordinates are used so that moving the pager with
     * setTranslationY does not shift the reference point of the drag.
     */
    private float startY;

    ImageViewerView(Context context, ImageViewerAdapter adapter, View overlayView, DismissListener dismissListener) {
        super(context);
        this.adapter = adapter;
        this.overlayView = overlayView;
        this.dismissListener = dismissListener;

        backdrop = new View(context);
        backdrop.setBackgroundColor(Color.BLACK);
        addView(backdrop, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        pager = new MultiTouchViewPager(context);
        pager.setAdapter(adapter);
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (overlayView != null) {
            addView(overlayView);
        }

        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (ImageViewerView.this.overlayView != null) {
                    ViewFader.toggleFade(ImageViewerView.this.overlayView);
                }
                return false;
            }
        });
        swipeDetector = new SwipeDetector(context) {
            @Override
            public void onSwipe(SwipeDirection swipeDirection) {
                // Only records the direction; dispatchTouchEvent reads it right after calling
                // handleTouch.
                direction = swipeDirection;
            }
        };
    }

    void setPageListener(final ImageViewer.PageListener pageListener) {
        // With a null listener nothing is registered, so the builder's unset listener can be
        // passed straight through.
        if (pageListener == null) {
            return;
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageListener.onPageSelected(position);
            }
        });
    }

    void setCurrentItem(int position) {
        // Smooth scrolling is off, so the viewer opens directly on the start page without
        // animating past the earlier ones.
        pager.setCurrentItem(position, false);
    }

    private boolean isVertical() {
        return direction == SwipeDetector.SwipeDirection.UP || direction == SwipeDetector.SwipeDirection.DOWN;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Fed before any branch, including the ones that consume the event, so a tap is detected
        // whichever path the event takes.
        tapDetector.onTouchEvent(event);
        // Pinches and zoomed pages belong to the page view.
        if (!isVertical() && (event.getPointerCount() > 1 || adapter.isScaled(pager.getCurrentItem()))) {
            return super.dispatchTouchEvent(event);
        }
        int action = event.getActionMasked();
        // A new gesture forgets the previous direction; otherwise a leftover vertical direction
        // would treat the first move as a drag.
        if (action == MotionEvent.ACTION_DOWN) {
            direction = null;
            startY = event.getRawY();
        }
        // A release after a vertical drag lets settle decide between dismissing and springing
        // back. The detector still gets the up or cancel event, and returning true keeps it from
        // the pager.
        if (isVertical() && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            settle();
            swipeDetector.handleTouch(event);
            direction = null;
            return true;
        }
        // Captures whether the gesture was vertical before this event, so the cancel below is sent
        // only on the event that first makes it vertical.
        boolean wasVertical = isVertical();
        swipeDetector.handleTouch(event);
        if (isVertical()) {
            if (!wasVertical) {
                // The pager and page saw the start of this gesture: let them drop it.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            // Example: height 2000 and a drag 300 px down give an offset of 300, so the pager
            // moves down 300 and the backdrop alpha is 1 - 0.15 = 0.85. A drag beyond the full
            // height clamps alpha at 0.
            float offset = event.getRawY() - startY;
            pager.setTranslationY(offset);
            backdrop.setAlpha(1f - Math.min(1f, Math.abs(offset) / getHeight()));
            return true;
        }
        // Horizontal swipes and gestures with no direction yet reach the pager normally, so paging
        // still works.
        return super.dispatchTouchEvent(event);
    }

    private void settle() {
        float offset = pager.getTranslationY();
        // Threshold is a quarter of the height. With height 2000 it is 500: an offset of 600
        // dismisses, while -400 springs back.
        if (Math.abs(offset) > getHeight() / 4f) {
            // Slides off the side it was dragged toward: a positive offset moves down by the full
            // height, a negative one moves up.
            pager.animate().translationY(offset > 0 ? getHeight() : -getHeight()).setDuration(200)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The dismiss runs only when the slide animation ends, so the image is
                            // seen leaving before the dialog closes.
                            dismissListener.onDismiss();
                        }
                    }).start();
            backdrop.animate().alpha(0f).setDuration(200).start();
        } else {
            pager.animate().translationY(0).setDuration(200).start();
            backdrop.animate().alpha(1f).setDuration(200).start();
        }
    }
}
