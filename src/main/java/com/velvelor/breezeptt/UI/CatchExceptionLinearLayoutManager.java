/*
 * A LinearLayoutManager for RecyclerView that stops focus changes from scrolling the list, and
 * lets a layout pass that throws IndexOutOfBoundsException end without crashing.
 */
package com.velvelor.breezeptt.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CatchExceptionLinearLayoutManager extends LinearLayoutManager
{
    public CatchExceptionLinearLayoutManager(Context context)  { super(context); }

    public CatchExceptionLinearLayoutManager(Context context, int orientation, boolean reverseLayout) { super(context, orientation, reverseLayout); }

    public CatchExceptionLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }

    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
        // Returning true tells RecyclerView the focus request is handled, so it does not scroll
        // the focused child into view.
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The exception is only logged, so this layout pass ends early instead of passing the
            // error on.
            e.printStackTrace();
        }
    }
}
