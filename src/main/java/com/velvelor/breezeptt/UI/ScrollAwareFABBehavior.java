package com.velvelor.breezeptt.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvelor.breezeptt.BoardViewActivityFragment;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    /**
     * The arguments are not used, but CoordinatorLayout needs this (Context, AttributeSet)
     * constructor to create a behavior named in layout XML.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) { }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes)
    {
        // Every vertical nested scroll must be accepted, or onNestedScroll is never called for
        // this button.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    /**
     * Called when a nested scroll has progressed. Shows the hidden FloatingActionButton when scrolling up,
     * unless the bottom sheet is expanded.
     *
     * @param coordinatorLayout the parent CoordinatorLayout
     * @param fab              the FloatingActionButton in question
     * @param target         the descendant of the CoordinatorLayout that performed this nested scroll
     * @param dxConsumed    horizontal pixels consumed by the target's own scrolling operation
     * @param dyConsumed    vertical pixels consumed by the target's own scrolling operation
     * @param dxUnconsumed  horizontal pixels not consumed by the target's own scrolling operation, but requested by the user
     * @param dyUnconsumed  vertical pixels not consumed by the target's own scrolling operation, but requested by the user
     */
    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton fab, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, fab, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);


        if (dyConsumed > 0 && fab.getVisibility() == View.VISIBLE)
        {
            // Scrolling down with the button shown: leave it as it is.
        }
        else if (dyConsumed < 0 && fab.getVisibility() != View.VISIBLE && !BoardViewActivityFragment.bottomSheetExpanded)
        {
            // Reached only on an upward scroll (dyConsumed below 0), while the button is not
            // visible and BoardViewActivityFragment.bottomSheetExpanded is false.
            fab.show();
        }
    }
}
