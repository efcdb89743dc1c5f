/*
 * Wires MailListActivity's view fields by finding each required view id in the source view and
 * casting it to the field's type. Utils.findRequiredViewAsType throws, naming the quoted field,
 * when a view is missing or has the wrong type.
 */
package com.velvelor.breezeptt.mail;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvelor.breezeptt.R;

public class MailListActivity_ViewBinding implements Unbinder {
    /**
     * ButterKnife.bind in the activity's onCreate creates this object, so these assignments happen
     * right after setContentView and before any code reads the fields.
     */
    public MailListActivity_ViewBinding(MailListActivity target, View source) {
        target.recyclerView = Utils.findRequiredViewAsType(
                source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.loadingIcon = Utils.findRequiredViewAsType(
                source, R.id.loading_icon, "field 'loadingIcon'", ProgressBar.class);
        target.fab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fab'", FloatingActionButton.class);
        target.swipeContainer = Utils.findRequiredViewAsType(source, R.id.swipeContainer, "field 'swipeContainer'",
                SwipeRefreshLayout.class);
        target.emptyText = Utils.findRequiredViewAsType(source, R.id.emptyText, "field 'emptyText'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
