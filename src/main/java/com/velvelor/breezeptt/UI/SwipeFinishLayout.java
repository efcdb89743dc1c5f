package com.velvelor.breezeptt.UI;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.settings.AppPreferences;

/**
 * Handles swipe-to-dismiss for activities.
 *
 * Adds a shadow to the exiting activity and animates it's exit based on the swipe and fling parameters..
 *
 * Has an event listener to check whether the activity should finish.
 * If not, animates the activity back. Provides some flexibility over different use cases.
 *
 *
 */

public class SwipeFinishLayout extends FrameLayout implements View.OnTouchListener {
    /**
     * Must be set with setActivity before the first layout: addShadow and both finish animations
     * use it.
     */
    private Activity activity;
    /**
     * Set to this layout's parent on each changed layout. It is the view that gets dragged, and it
     * must be a ViewGroup because the shadow is added to it.
     */
    private View contentView;
    private ImageView shadowView;

    private androidx.viewpager.widget.ViewPager pager;
    DrawerLayout drawerLayout = null;

    private int touchSlop;
    private float touchStartY;
    // True when the current gesture started where it must not be intercepted.
    private boolean ignoreGesture = false;


    /**
     * Set only by refreshSettings. When true, the content is dragged and dismissed to the left,
     * and the shadow sits on its right edge.
     */
    boolean reverseDirection = false;

    // To keep track of if the layout changed,
    // i.e. when we added the shadow for the activity.
    int lastWidth = 0;

    boolean swipeEnabled = true;


    public SwipeFinishLayout(Context context) {
        super(context);
        init();
    }

    public SwipeFinishLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * In dp per second: computeCurrentVelocity(1000) gives px/s, and pxToDp divides by density. At
     * density 2, 312 px/s becomes 156 dp/s.
     */
    private float flingVelocity = 0f;
    private float touchStartX = 0;
    private float lastRawX = 0;
    private VelocityTracker velocityTracker = null;

    /**
     * 20 dp in pixels. A touch that starts this close to the left screen edge is never
     * intercepted.
     */
    private int edgeSize = 0;

    private boolean shadowAdded = false;

    /**
     * Add view of shadow to the left or right side of the SwipeFinishLayout, depending on the state of reverseDirection
     */
    private void addShadow()
    {
        // The shadow takes the full display height rather than this layout's height.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point(0, 0);
        display.getSize(size);

        shadowView = new ImageView(getContext());

        // At 320 dpi this is 10 * 320 / 160 = 20 px, so the normal-direction margin is -20, just
        // left of the content.
        int shadowWidth = (int) dpToPx(10, getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(shadowWidth, size.y);

        if (reverseDirection) {
            layoutParams.leftMargin = getWidth();
            shadowView.setBackgroundResource(R.drawable.shadow_slide_reverse);
        }
        else {
            layoutParams.leftMargin = -shadowWidth;
            shadowView.setBackgroundResource(R.drawable.shadow_slide);
        }

        // Recorded so onLayout can move the shadow when the width changes.
        lastWidth = getWidth();
        ((ViewGroup) contentView).addView(shadowView, layoutParams);
    }

    /**
     * Sets the onTouchListener to itself
     * Gets ViewConfiguration ScaledTouchSlop for swipe trigger sensitivity
     * Sets the size of the screen edge in which touches are not intercepted
     */
    private void init() {
         // The layout listens to its own touches. onTouch receives the gesture once
         // onInterceptTouchEvent has claimed it.
         setOnTouchListener(this);
            // In pixels, compared directly with raw pixel distances in onInterceptTouchEvent.
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        edgeSize = (int) dpToPx(20, getContext());
    }

    /**
     * Check whether application drawer is open
     * @return is drawer open?
     */
    private boolean isDrawerOpen() {
        // With no drawer set, the drawer is never treated as open.
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
               return true;
            }
        }

        return false;
    }

    /**
     * Animate the current activity off to the left and finish the activity
     */
    private void animateFinishLeft() {
        // The ShouldFinishListener can veto the finish. The content then slides back to x = 0.
        if(!canFinish()) {
            animateBack();
            return;
        }
        // Ends at -width, so the content is fully off screen before the activity finishes.
        ObjectAnimator edgeAnimation = ObjectAnimator.ofFloat(this.contentView, "x", this.contentView.getX(), -this.contentView.getWidth());
            edgeAnimation.setDuration(200);
            edgeAnimation.setInterpolator(new DecelerateInterpolator());
            edgeAnimation.addListener(new Animator.AnimatorListener() {
                                                        @Override
                                                        public void onAnimationStart(Animator animator) {
                                                                }

                                                        /**
                                                        * Disables activity exit animation, finishes the activity, and recycles the VelocityTracker
                                                        */
                                                        @Override
                                                        public void onAnimationEnd(Animator animator) {
                                                            // Finish without a transition animation
                                                            activity.finish();
                                                            // The content has already slid out, so the window's
                                                            // default exit transition is suppressed.
                                                            activity.overridePendingTransition(0, 0);
                                                            velocityTracker.recycle();
                                                        }





                                                        @Override
                                                        public void onAnimationCancel(Animator animator) {
                                                                    }


                                                        @Override
                                                        public void onAnimationRepeat(Animator animator) {

                                                            }
                                                });

            edgeAnimation.start();
            }

    /**
     * Animate the current activity off to the right side of the screen and finish the activity
     */
    private void animateFinishRight() {
        // First, check if activity should finish
        if(!canFinish()) {
            animateBack();
            return;
        }
        // Ends at +width, so the content is fully off screen to the right before the activity
        // finishes.
        ObjectAnimator edgeAnimation = ObjectAnimator.ofFloat(this.contentView, "x", this.contentView.getX(), this.contentView.getWidth());
        edgeAnimation.setDuration(200);
        edgeAnimation.setInterpolator(new DecelerateInterpolator());
        edgeAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            /**
             * Disables activity exit animation, finishes the activity, and recycles the VelocityTracker
             */
            @Override
            public void onAnimationEnd(Animator animator) {
                // Finish without a transition animation
                activity.finish();
                activity.overridePendingTransition(0, 0);
                velocityTracker.recycle();
            }





            @Override
            public void onAnimationCancel(Animator animator) {

            }


            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        edgeAnimation.start();
    }

    /**
     * Animate back the current activity
     */
    private void animateBack() {
        // Returns the content to x = 0 and does not finish; no listener is attached.
        ObjectAnimator edgeAnimation = ObjectAnimator.ofFloat(this.contentView, "x", this.contentView.getX(), 0);
        edgeAnimation.setDuration(200);
        edgeAnimation.setInterpolator(new DecelerateInterpolator());
        edgeAnimation.start();
    }

    /**
     * Intercepts horizontal swipes so this layout can handle them, otherwise defers to the superclass
     * @param event MotionEvent
     * @return whether the touch event is intercepted
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While the drawer is open, touches pass through to the children.
        if (isDrawerOpen()) {
            return false;
        }

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Leave the swipe to the pager unless it shows its first page
                if (pager != null && pager.getCurrentItem() != 0) {
                    // Swipes on any page other than the first are left to the pager.
                    ignoreGesture = true;
                    return false;
                }

                // Don't intercept touch event for device's edge swipe gestures
                if (event.getRawX() <= edgeSize) {
                    // Only the left edge is excluded; a touch near the right edge can still be
                    // intercepted.
                    ignoreGesture = true;
                    return false;
                }
                ignoreGesture = false;

                // Start values are recorded here because, once a move is intercepted, onTouch gets
                // the following events without ever seeing this ACTION_DOWN.
                touchStartX = event.getRawX();
                lastRawX = touchStartX;

                touchStartY = event.getRawY();

                recordTouch(event);
                break;


            case MotionEvent.ACTION_MOVE:
                float rawX = event.getRawX();
                // lastRawX is not updated on moves here, so diff is the total horizontal distance
                // since the touch went down.
                float diff = rawX - lastRawX;

                // Vertical distance since the touch went down
                float yDiff = event.getRawY() - this.touchStartY;

                // If the move is predominantly x-wise, then initiate a swipe
                if (!ignoreGesture && this.swipeEnabled && Math.abs(diff) > this.touchSlop && Math.abs(yDiff) < this.touchSlop) {
                    // Intercepts only a mainly horizontal move. With a slop of 16 px, a 20 px x /
                    // 5 px y move is claimed, but a 20 px x / 16 px y move is not.
                    return true;
                }

                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // When the layout changed, get the contentView
        // (equivalent to the whole activity), and add the shadow the first time.
        if (changed) {
            // addShadow casts this to ViewGroup, so the parent must be one.
            contentView = (View) getParent();

            // shadowAdded ensures the shadow view is added only once, however many layouts follow.
            if (!shadowAdded) {
                // Add view of shadow to the left or right side, depending on the state of reverseDirection
                addShadow();
                shadowAdded = true;

            // Change the layout of the shadow if the swipe layout changed its width
            } else if (lastWidth != getWidth()) {
                // The reverse shadow's margin follows the new width so it stays just past the
                // right edge.
                if (reverseDirection) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) shadowView.getLayoutParams();
                    layoutParams.leftMargin = getWidth();
                }
                else {
                    int shadowWidth = (int) dpToPx(10, getContext());
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) shadowView.getLayoutParams();
                    layoutParams.leftMargin = -shadowWidth;
                }

                lastWidth = getWidth();
            }
        }
    }

    /**
     * Handle touches for dragging and dismissing the activity
     *
     * @param v View
     * @param event MotionEvent, used to get X and Y values of the touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always returns true, so every event reaching this listener is consumed.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getRawX();
                lastRawX = touchStartX;

                recordTouch(event);
                break;

            case MotionEvent.ACTION_MOVE:
                float rawX = event.getRawX();
                float deltaX = rawX - lastRawX;
                // Updated on every move, so deltaX is the change since the previous event, not
                // since the touch went down.
                lastRawX = rawX;

                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                flingVelocity = pxToDp(velocityTracker.getXVelocity(), getContext());

                // Handle reverse swipe
                if (this.reverseDirection) {
                    // A move back to the right resets the fling velocity
                    if (deltaX > 0) {
                        // A move against the dismiss direction restarts velocity tracking from
                        // this point.
                        velocityTracker.clear();
                        flingVelocity = 0;
                    }
                    // Don't drag the content past its start to the right
                    if (this.contentView.getX() + deltaX > 0) {
                        // The move is dropped, not clamped: the content stays where it is, so this
                        // drag never pushes it past x = 0.
                        return true;
                    }
                }
                // Regular swipe: deltaX >0 is a finger moving to the right.
                else {
                    // A move back to the left resets the fling velocity
                    if (deltaX < 0) {
                        velocityTracker.clear();
                        flingVelocity = 0;
                    }
                    // Don't drag the content past its start to the left
                    if (this.contentView.getX() + deltaX < 0) {
                        return true;
                    }
                }

                this.contentView.setX(this.contentView.getX() + deltaX);
                break;

            case MotionEvent.ACTION_UP:

                // Beyond half the width, the side of the position decides the exit. With a width
                // of 1080, x above 540 finishes to the right.
                if (Math.abs(this.contentView.getX()) > Math.abs(getWidth() / 2)) {
                    if (this.contentView.getX() > 0) {
                        animateFinishRight();
                    } else {
                        animateFinishLeft();
                    }
                }
                else {
                    if (this.reverseDirection) {
                        // In reverse mode, only a leftward fling faster than 78 dp/s finishes the
                        // activity.
                        if (this.flingVelocity < -78) {
                            animateFinishLeft();
                        } else {
                            animateBack();
                        }
                    } else {
                        // Leftward moves reset flingVelocity to 0 in this mode, so normally only a
                        // rightward fling passes the 78 dp/s check.
                        if (Math.abs(this.flingVelocity) > 78) {
                            animateFinishRight();
                        } else {
                            animateBack();
                        }
                    }
                }
                break;

        }
        return true;
    }

    /**
     * Set the DrawerLayout so the app checks if the drawer is open during certain events, such as swipe or scroll
     * @param drawerLayout
     */
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    /**
     * Decides whether the activity may be finished by a swipe.
     */
    public interface ShouldFinishListener {

                /**
                 * Checked before a finish animation starts. Returning false slides the content
                 * back instead of finishing.
                 */
                boolean shouldFinish();
                                                        }

    ShouldFinishListener shouldFinishListener;
        /**
         * With a null listener, canFinish always returns true.
         */
        public void setShouldFinishListener(ShouldFinishListener shouldFinishListener) {
            this.shouldFinishListener = shouldFinishListener;
                                                                                       }

    /**
     * DPtoPX method
     * @param dp desired dp value
     * @param context caller context
     * @return the value in pixels
     */
    public static float dpToPx(float dp, Context context){
        // Uses densityDpi / 160: at 480 dpi, 10 dp becomes 30 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
                                                                                        }

    /**
     * PXtoDP method
     * @param px desired px value
     * @param context caller context
     * @return desired DP value
     */
    public static float pxToDp(float px, Context context) {
        float densityDpi = context.getResources().getDisplayMetrics().density;
        return px / densityDpi;
                                                        }

    public void refreshSettings() {
        // Call before the first layout, since the shadow's side is chosen when it is added.
        reverseDirection = AppPreferences.getInstance().isReverseGesture();
                                    }

    public void setActivity(Activity activity) {
        this.activity = activity;
                                               }

    /**
     * A single tracker is kept across gestures: it is obtained once, then cleared on each later
     * touch down.
     */
    @SuppressLint("Recycle")
    public void recordTouch(MotionEvent event) {
        if(velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        else {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(event);
                                    }

    /**
     * Returns whether application should be swiped away
     * @return canFinish - true or false
     */
    public boolean canFinish() {
        if(shouldFinishListener == null) {
            return true;
        }
        return shouldFinishListener.shouldFinish();
                                    }
}
