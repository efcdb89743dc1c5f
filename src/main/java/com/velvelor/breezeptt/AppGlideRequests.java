/*
 * Gives this app a Glide request manager whose builders are AppRequestBuilder instances and whose
 * stored options are AppRequestOptions2 instances. The as method creates every builder, and
 * asBitmap, asDrawable and loadFromFile only narrow the type of what the base methods return.
 * setRequestOptions wraps incoming options, so code that later reads them can cast to
 * AppRequestOptions2.
 */
package com.velvelor.breezeptt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class AppGlideRequests extends RequestManager {

    /**
     * Passes everything to RequestManager unchanged; this class adds no state of its own.
     */
    public AppGlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Every builder from this manager is an AppRequestBuilder, which is why the casts in asBitmap(), asDrawable()
     * and loadFromFile hold.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public AppRequestBuilder<Bitmap> asBitmap() {
        // The base asBitmap builds its builder through the overridden as and then configures it,
        // so the runtime object is an AppRequestBuilder.
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    @SuppressWarnings("unchecked")
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    @SuppressWarnings("unchecked")
    public AppRequestBuilder<Drawable> loadFromFile(File file) {
        // Goes through load(File), which AppRequestBuilder overrides to return itself, so the cast
        // keeps the subtype for chaining.
        return (AppRequestBuilder<Drawable>) super.load(file);
    }

    // Stored options are always wrapped in AppRequestOptions2
    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // Options that are already the app type are stored as given and are not copied.
        if (toSet instanceof AppRequestOptions2) {
            super.setRequestOptions(toSet);
        }
        else {
            // Other options are copied onto a fresh AppRequestOptions2 by apply, so the stored
            // object is a copy and not the caller's instance.
            super.setRequestOptions(new AppRequestOptions2().apply(toSet));
        }
    }

}
