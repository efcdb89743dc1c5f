/*
 * Subclasses Glide's RequestOptions so that each listed option setter returns AppRequestOptions2
 * and chains keep the app type. Every override calls the base method and casts its result. The
 * casts assume the base method returns this object or a clone of it, and Object cloning keeps the
 * runtime class. AppGlideRequests and AppRequestBuilder wrap plain options in this class, so
 * stored options can be cast to it.
 */
package com.velvelor.breezeptt;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestOptions;

/**
 * The annotations silence lint about ignored results, since lock returns this, and about overrides
 * that are not called.
 */
@SuppressWarnings({"CheckResult", "unused"})
public final class AppRequestOptions2 extends RequestOptions implements Cloneable {

    @Override
    public final AppRequestOptions2 lock() {
        super.lock();
        return this;
    }

    @Override
    public final AppRequestOptions2 centerCrop() {
        return (AppRequestOptions2) super.centerCrop();
    }

    @Override
    public final AppRequestOptions2 centerInside() {
        return (AppRequestOptions2) super.centerInside();
    }

    @Override
    public final AppRequestOptions2 fitCenter() {
        return (AppRequestOptions2) super.fitCenter();
    }

    @Override
    public final AppRequestOptions2 skipMemoryCache(boolean memoryCache) {
        return (AppRequestOptions2) super.skipMemoryCache(memoryCache);
    }

    @Override
    public final AppRequestOptions2 clone() {
        // The copy keeps the class AppRequestOptions2 because cloning copies the runtime type.
        return (AppRequestOptions2) super.clone();
    }

    @Override
    public final AppRequestOptions2 sizeMultiplier(float sizeMultiplier) {
        return (AppRequestOptions2) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public final AppRequestOptions2 diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestOptions2) super.diskCacheStrategy(diskCacheStrategy);
    }
    @Override
    public final AppRequestOptions2 priority(com.bumptech.glide.Priority priority) {
        return (AppRequestOptions2) super.priority(priority);
    }

    @Override
    public final AppRequestOptions2 useAnimationPool(boolean useAnimationPool) {
        return (AppRequestOptions2) super.useAnimationPool(useAnimationPool);
    }
    @Override
    public final AppRequestOptions2 override(int width, int height) {
        // Width and height go to the base method unchanged.
        return (AppRequestOptions2) super.override(width, height);
    }

    @Override
    public final AppRequestOptions2 signature(com.bumptech.glide.load.Key signature) {
        // AppRequestBuilder.applyRequestOptions calls this to attach a signature, and the cast
        // result becomes the builder's options.
        return (AppRequestOptions2) super.signature(signature);
    }

    @Override
    public final <T> AppRequestOptions2 set(com.bumptech.glide.load.Option<T> option, T value) {
        return (AppRequestOptions2) super.set(option, value);
    }

    @Override
    public final AppRequestOptions2 decode(Class<?> resourceClass) {
        return (AppRequestOptions2) super.decode(resourceClass);
    }

    @Override
    public final AppRequestOptions2 downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (AppRequestOptions2) super.downsample(strategy);
    }

    @Override
    public final AppRequestOptions2 transform(Transformation<Bitmap> transformations) {
        return (AppRequestOptions2) super.transform(transformations);
    }
    @Override
    public final AppRequestOptions2 apply(RequestOptions other) {
        // The wrappers in AppGlideRequests and AppRequestBuilder call this on a new instance to
        // copy another RequestOptions into the app type.
        return (AppRequestOptions2) super.apply(other);
    }
    @Override
    public final AppRequestOptions2 autoClone() {
        // The cast relies on the base method returning this same object.
        return (AppRequestOptions2) super.autoClone();
    }

}
