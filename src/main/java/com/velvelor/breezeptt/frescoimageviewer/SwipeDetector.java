/*
 * Classifies a single-finger gesture into a direction and reports it once per gesture through
 * onSwipe. DOWN records the start point. The first MOVE farther than the system touch slop fixes
 * the direction from the start-to-current angle. UP or CANCEL with no swipe reports NOT_DETECTED,
 * then resets the state for the next gesture.
 */
package com.velvelor.breezeptt.frescoimageviewer;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

abstract class SwipeDetector {
    private int touchSlop;
    private float startX;
    private float startY;
    private boolean swiping;

    public SwipeDetector(Context context) {
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.startX = event.getX();
                this.startY = event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Only the first move past the slop reports a direction. Later moves in the same
                // gesture are ignored while swiping is true.
                if (!swiping && distanceFromStart(event) > this.touchSlop) {
                    swiping = true;
                    float x = event.getX();
                    float y = event.getY();
                    this.onSwipe(getDirection(this.startX, this.startY, x, y));
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                //事件結束
                if (!swiping) {
                    this.onSwipe(SwipeDirection.NOT_DETECTED);
                }
                // Clearing the start point and flag makes each gesture independent of the last.
                this.startX = 0;
                this.startY = 0;
                this.swiping = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (!swiping) {
                    this.onSwipe(SwipeDirection.NOT_DETECTED);
                }
                this.startX = 0;
                this.startY = 0;
                swiping = false;
                break;
            }
        }
        // Always returns false, so callers never treat the event as consumed by this detector.
        return false;
    }

    public enum SwipeDirection {
        NOT_DETECTED,
        UP,
        DOWN,
        LEFT,
        RIGHT;

        /**
         * Ranges are half-open [init, end). For example, 45 gives UP, 135 falls through to LEFT,
         * and 0 gives RIGHT.
         */
        public static SwipeDirection fromAngle(double angle) {
            if (inRange(angle, 45, 135)) {
                return UP;
            } else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                return RIGHT;
            } else if (inRange(angle, 225, 315)) {
                return DOWN;
            } else {
                return LEFT;
            }
        }

        private static boolean inRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }

    public abstract void onSwipe(SwipeDirection direction);

    public SwipeDirection getDirection(float x1, float y1, float x2, float y2) {
        double angle = calculateAngle(x1, y1, x2, y2);
        return SwipeDirection.fromAngle(angle);
    }

    private float distanceFromStart(MotionEvent event) {
        // Measured from the first pointer only, so extra fingers do not change the distance.
        float currX = event.getX(0) - this.startX;
        float currY = event.getY(0) - this.startY;
        return (float) Math.sqrt((currX * currX) + (currY * currY));
    }

    /**
     * Calculates the angle from x1, y1 to x2, y2 in degrees, range from 0 to 360.
     * 0 is right, 90 is up, 180 is left, 270 is down.
     */
    public double calculateAngle(float x1, float y1, float x2, float y2) {
        // Screen y grows downward, so y1 - y2 flips it. For example, from (0,0) to (0,-10):
        // atan2(10,0) is π/2, plus π gives 3π/2, which is 270°, plus 180 is 450, and 450 mod 360
        // is 90, which is UP.
        double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
        return (rad * 180 / Math.PI + 180) % 360;
    }
}
