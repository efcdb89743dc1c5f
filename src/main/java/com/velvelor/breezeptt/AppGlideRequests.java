package com.velvelor.breezeptt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.e_2;
import com.bumptech.glide.l;

import java.io.File;

public class AppGlideRequests extends l {

    public AppGlideRequests(e_2 glide, com.bumptech.glide.p.h lifecycle, com.bumptech.glide.p.m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Every builder from this manager is an AppRequestBuilder, which is why the casts in b(), c()
     * and loadFromFile hold.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <ResourceType> AppRequestBuilder<ResourceType> a(Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(a, this, resourceClass, b);
    }

    @Override
    @SuppressWarnings("unchecked")
    public AppRequestBuilder<Bitmap> b() {
        return (AppRequestBuilder<Bitmap>) super.b();
    }

    @Override
    @SuppressWarnings("unchecked")
    public AppRequestBuilder<Drawable> c() {
        return (AppRequestBuilder<Drawable>) super.c();
    }

    @SuppressWarnings("unchecked")
    public AppRequestBuilder<Drawable> loadFromFile(File file) {
        return (AppRequestBuilder<Drawable>) super.a(file);
    }

    // Stored options are always wrapped in AppRequestOptions2
    @Override
    protected void a(com.bumptech.glide.s.e_2 toSet) {
        // Other option types are copied into a new AppRequestOptions2, so the caller's own object
        // is not the one stored.
        if (toSet instanceof AppRequestOptions2) {
            super.a(toSet);
        }
        else {
            super.a(new AppRequestOptions2().a(toSet));
        }
    }

}
