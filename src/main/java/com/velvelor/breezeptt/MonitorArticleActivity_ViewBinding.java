package com.velvelor.breezeptt;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.b.a_2;

public class MonitorArticleActivity_ViewBinding implements Unbinder {
  public MonitorArticleActivity_ViewBinding(MonitorArticleActivity target, View source) {
    target.recyclerView = a_2.b(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.toolbar = a_2.b(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.txtEmpty = a_2.b(source, R.id.emptyText, "field 'txtEmpty'", TextView.class);
  }
}
