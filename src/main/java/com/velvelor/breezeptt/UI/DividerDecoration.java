/*
 * Draws a horizontal divider under each visible RecyclerView child, tinted with a color given at
 * construction. The constructor loads and color-filters the drawable once. onDrawOver reuses that
 * single Drawable, moving its bounds for each child before drawing it on top of the item views.
 */
package com.velvelor.breezeptt.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable dividerDrawable;
    public DividerDecoration(Context context, int color) {
        dividerDrawable = context.getResources().getDrawable(R.drawable.divider);
        // ADD mode adds the given color to the drawable's pixels instead of replacing them.
        dividerDrawable.setColorFilter(color, PorterDuff.Mode.ADD);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height. Its left and right edges follow the parent's padding.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + dividerDrawable.getIntrinsicHeight();
            dividerDrawable.setBounds(left, top, right, bottom);
            dividerDrawable.draw(canvas);
        }
    }
}
