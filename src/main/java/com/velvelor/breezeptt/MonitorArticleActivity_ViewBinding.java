/*
 * Looks up the monitor screen's list, toolbar and empty-state text inside the given root view and
 * assigns them to the activity's fields; a required view that is missing makes the lookup throw.
 */
package com.velvelor.breezeptt;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MonitorArticleActivity_ViewBinding implements Unbinder {
  public MonitorArticleActivity_ViewBinding(MonitorArticleActivity target, View source) {
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.txtEmpty = Utils.findRequiredViewAsType(source, R.id.emptyText, "field 'txtEmpty'", TextView.class);
  }

  /**
   * Releases nothing, so the activity's view fields stay set.
   */
  @Override
  public void unbind() {
  }
}
