/*
 * Shows a native banner ad in a FrameLayout list row. Each holder creates its own NativeBannerAd
 * with a fixed colour style and starts loading it in the constructor. When loading succeeds, the
 * rendered banner view is added to the container. Loading is tied to holder creation rather than
 * to bind, and bind only defers to the base class, so a recycled holder keeps the banner it
 * already has. Load errors and the other callbacks are ignored, which leaves the container empty
 * if loading fails.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;

public class SmallAdViewHolder extends BaseViewHolder {

    FrameLayout container;
    private NativeBannerAd adLoader;

    public SmallAdViewHolder(View itemView) {
        super(itemView);
        container = (FrameLayout) itemView;

        // The style's background, title, button text and button colours are applied when
        // NativeBannerAdView.render builds the view.
        NativeAdViewAttributes style = new NativeAdViewAttributes();
        style.setBackgroundColor(Color.parseColor("#F6F8FB"));
        style.setTitleTextColor(Color.parseColor("#1A253C"));
        style.setButtonTextColor(Color.parseColor("#FFFFFF"));
        style.setButtonColor(Color.parseColor("#435F9C"));

        // The ad is built from the item view's context, and its listener must be set before loadAd
        // so that onAdLoaded is not missed.
        adLoader = new NativeBannerAd(container.getContext(), "YOUR_PLACEMENT_ID");
        adLoader.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // The banner is rendered at the HEIGHT_100 size and appended to the container.
                // Every success callback adds one more child view.
                View adView = NativeBannerAdView.render(container.getContext(), adLoader, NativeBannerAdView.Type.HEIGHT_100, style);
                container.addView(adView);
            }

            @Override
            public void onError(Ad ad, AdError error) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }

        });
        adLoader.loadAd();
    }

    public static SmallAdViewHolder create(Activity _activity, ViewGroup parent){
        View view =
                _activity.getLayoutInflater().inflate(R.layout.native_small_ad, parent, false);
        // The holder takes its context from the item view, so the ad renders for this activity.
        return new SmallAdViewHolder(view);
    }

    @Override
    public void bind(ArticleCounter model, int pos) {
        // No model data is used here, and the banner shown is the one loaded when the holder was
        // built.
        super.bind(model, pos);

    }
}
