/*
 * Narrows Glide's RequestBuilder so that chained calls return AppRequestBuilder, and adds a way to
 * attach a cache signature. The overrides call the base method and return this, so a chain such as
 * load(...).apply(...) keeps the app type. applyRequestOptions makes sure the builder's options
 * are an AppRequestOptions2 before it sets the signature.
 */
package com.velvelor.breezeptt;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    AppRequestBuilder(Glide glide, RequestManager requestManager,
                      Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        // Object cloning keeps the runtime class, so the copy is still an AppRequestBuilder.
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    public AppRequestBuilder<TranscodeType> applyRequestOptions(com.bumptech.glide.load.Key signature) {
        // When the mutable options are already the app type, the signature is set on them
        // directly.
        if (getMutableOptions() instanceof AppRequestOptions2) {
            requestOptions = ((AppRequestOptions2) getMutableOptions()).signature(signature);
        }
        else {
            // Otherwise the current options are copied into a new AppRequestOptions2 and the
            // signature goes on that copy, so both branches leave requestOptions as the app type.
            requestOptions = new AppRequestOptions2().apply(requestOptions).signature(signature);
        }
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> apply(
            RequestOptions optionsArg) {
        // The base result is ignored and this is returned, so the static type stays
        // AppRequestBuilder.
        super.apply(optionsArg);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(Object model) {
        super.load(model);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(String string) {
        super.load(string);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(File file) {
        super.load(file);
        return this;
    }

}
