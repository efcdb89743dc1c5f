/*
 * Base activity that wraps all of its content in a SwipeFinishLayout. onCreate installs that
 * layout as the real content view, and the overridden setContentView(int) inflates the subclass
 * layout into it. Subclasses must therefore call super.onCreate before setContentView. The layout
 * asks shouldFinish through a listener, and subclasses can override shouldFinish to return false.
 */
package com.velvelor.breezeptt.UI;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

public class SwipeFinishActivity extends AppCompatActivity {
    SwipeFinishLayout swipeLayout;

    /**
     * Only valid after onCreate, because swipeLayout is null until then.
     */
    public void attachDrawer(DrawerLayout layout) {
        swipeLayout.setDrawerLayout(layout);
    }

    public boolean shouldFinish() {return true;}

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeLayout = new SwipeFinishLayout(this);
        swipeLayout.setActivity(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // super is called directly because this class's setContentView(int) adds into swipeLayout
        // instead of replacing the content.
        super.setContentView(swipeLayout, params);
        swipeLayout.setShouldFinishListener(() -> shouldFinish());
    }

    protected void onResume() {
        super.onResume();
        swipeLayout.refreshSettings();
    }

    public void setContentView(int resID) {
        // With a null parent, the inflated root's XML layout params are not applied.
        View child = getLayoutInflater().inflate(resID, null);
        swipeLayout.addView(child);
    }
}
