/*
 * Fills AboutActivity's button field from the given root view when ButterKnife binds the activity.
 * unbind clears nothing, so the field keeps its reference.
 */
package com.velvelor.breezeptt;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class AboutActivity_ViewBinding implements Unbinder {
    public AboutActivity_ViewBinding(AboutActivity aboutActivity, View view) {
        aboutActivity.btnMailToAuthor = Utils.findRequiredViewAsType(view, R.id.btnMailToAuthor, "field 'btnMailToAuthor'", Button.class);
    }

    @Override
    public void unbind() {
    }
}
