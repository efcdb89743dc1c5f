package com.velvelor.breezeptt;

import android.content.Context;

import com.bumptech.glide.e_2;
import com.bumptech.glide.l;

import java.io.File;

/**
 * The overrides return AppRequestBuilder so chained calls keep the app's builder type.
 */
public class AppRequestBuilder<TranscodeType> extends com.bumptech.glide.k<TranscodeType> implements Cloneable {

    AppRequestBuilder(e_2 glide, l requestManager,
                      Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    /**
     * Options that are already AppRequestOptions2 get the signature directly. Any other options
     * are first copied into a new AppRequestOptions2, so earlier settings survive when the
     * signature is added.
     */
    public AppRequestBuilder<TranscodeType> applyRequestOptions(com.bumptech.glide.load.g signature) {
        if (a() instanceof AppRequestOptions2) {
            f = ((AppRequestOptions2) a()).a(signature);
        }
        else {
            f = new AppRequestOptions2().a(f).a(signature);
        }
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(
            com.bumptech.glide.s.e_2 optionsArg) {
        super.a(optionsArg);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(Object model) {
        super.a(model);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(String string) {
        super.a(string);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(File file) {
        super.a(file);
        return this;
    }

}
