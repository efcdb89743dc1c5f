package com.velvelor.breezeptt;

import android.graphics.Bitmap;

import com.bumptech.glide.load.l;
import com.bumptech.glide.s.e_2;

/**
 * Each override calls the superclass and narrows the return type, so chained calls keep
 * AppRequestOptions2. Each cast holds only while the superclass returns an instance of this class.
 */
@SuppressWarnings({"CheckResult", "unused"})
public final class AppRequestOptions2 extends e_2 implements Cloneable {

    @Override
    public final AppRequestOptions2 M() {
        super.M();
        return this;
    }

    @Override
    public final AppRequestOptions2 N() {
        return (AppRequestOptions2) super.N();
    }

    @Override
    public final AppRequestOptions2 O() {
        return (AppRequestOptions2) super.O();
    }

    @Override
    public final AppRequestOptions2 P() {
        return (AppRequestOptions2) super.P();
    }

    @Override
    public final AppRequestOptions2 b(boolean memoryCache) {
        return (AppRequestOptions2) super.b(memoryCache);
    }

    @Override
    public final AppRequestOptions2 clone() {
        return (AppRequestOptions2) super.clone();
    }

    @Override
    public final AppRequestOptions2 a(float sizeMultiplier) {
        return (AppRequestOptions2) super.a(sizeMultiplier);
    }

    @Override
    public final AppRequestOptions2 a(com.bumptech.glide.load.engine.i diskCacheStrategy) {
        return (AppRequestOptions2) super.a(diskCacheStrategy);
    }
    @Override
    public final AppRequestOptions2 a(com.bumptech.glide.j priority) {
        return (AppRequestOptions2) super.a(priority);
    }

    @Override
    public final AppRequestOptions2 a(boolean useAnimationPool) {
        return (AppRequestOptions2) super.a(useAnimationPool);
    }
    @Override
    public final AppRequestOptions2 a(int width, int height) {
        return (AppRequestOptions2) super.a(width, height);
    }

    @Override
    public final AppRequestOptions2 a(com.bumptech.glide.load.g signature) {
        return (AppRequestOptions2) super.a(signature);
    }

    @Override
    public final <T> AppRequestOptions2 a(com.bumptech.glide.load.h<T> option, T value) {
        return (AppRequestOptions2) super.a(option, value);
    }

    @Override
    public final AppRequestOptions2 a(Class<?> resourceClass) {
        return (AppRequestOptions2) super.a(resourceClass);
    }

    @Override
    public final AppRequestOptions2 a(com.bumptech.glide.load.o.c.j strategy) {
        return (AppRequestOptions2) super.a(strategy);
    }

    @Override
    public final AppRequestOptions2 a(l<Bitmap> transformations) {
        return (AppRequestOptions2) super.a(transformations);
    }
    @Override
    public final AppRequestOptions2 a(e_2 other) {
        return (AppRequestOptions2) super.a(other);
    }
    @Override
    public final AppRequestOptions2 a() {
        return (AppRequestOptions2) super.a();
    }

}
