package com.velvelor.breezeptt;

import android.content.Context;

import androidx.fragment.app.d_2;

import com.bumptech.glide.e_2;

/*
Glide helper
* */
public final class GlideHelper {


    /**
     * The cast holds only if the request manager created for this context is an AppGlideRequests;
     * otherwise it throws ClassCastException.
     */
    public static AppGlideRequests getRequests(Context context) {
        return (AppGlideRequests)e_2.e(context);
    }

    public static AppGlideRequests getRequests(d_2 fragment) {
        return (AppGlideRequests)e_2.a(fragment);
    }
}
