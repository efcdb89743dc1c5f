/*
 * Gets Glide request managers typed as AppGlideRequests, for either a Context or a
 * FragmentActivity.
 */
package com.velvelor.breezeptt;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/*
Glide helper
* */
public final class GlideHelper {


    public static AppGlideRequests getRequests(Context context) {
        // The cast assumes Glide.with returns an AppGlideRequests for this app.
        return (AppGlideRequests)Glide.with(context);
    }

    public static AppGlideRequests getRequests(FragmentActivity fragment) {
        return (AppGlideRequests)Glide.with(fragment);
    }
}
