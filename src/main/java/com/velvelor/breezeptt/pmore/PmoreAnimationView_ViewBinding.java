/*
 * Assigns PmoreAnimationView's buttonBar and loadProgress from the views with ids button_bar and
 * load_progress under the source view. ButterKnife.bind(this) in initViews creates this binding. A
 * missing view or one of the wrong type fails with an exception, and unbind() resets nothing.
 */
package com.velvelor.breezeptt.pmore;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvelor.breezeptt.R;

public class PmoreAnimationView_ViewBinding implements Unbinder {
  public PmoreAnimationView_ViewBinding(PmoreAnimationView target, View source) {
    target.buttonBar = Utils.findRequiredViewAsType(source, R.id.button_bar, "field 'buttonBar'", LinearLayout.class);
    target.loadProgress = Utils.findRequiredViewAsType(source, R.id.load_progress, "field 'loadProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
  }
}
