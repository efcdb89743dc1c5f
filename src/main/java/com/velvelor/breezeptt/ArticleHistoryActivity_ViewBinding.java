/*
 * Assigns ArticleHistoryActivity's list, toolbar and empty-text fields from the given root view.
 * This must happen before onCreate uses the toolbar and list just after binding, and unbind clears
 * nothing.
 */
package com.velvelor.breezeptt;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ArticleHistoryActivity_ViewBinding implements Unbinder {
    public ArticleHistoryActivity_ViewBinding(ArticleHistoryActivity articleHistoryActivity, View view) {
        // findRequiredViewAsType fails when an id is missing from the layout or its view has
        // another type, so a mismatched layout shows up at bind time.
        articleHistoryActivity.recyclerView = Utils.findRequiredViewAsType(view, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        articleHistoryActivity.toolbar = Utils.findRequiredViewAsType(view, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        articleHistoryActivity.txtEmpty = Utils.findRequiredViewAsType(view, R.id.emptyText, "field 'txtEmpty'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
