package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.a_2;
import com.facebook.ads.c_2;
import com.facebook.ads.d_2;
import com.facebook.ads.l;
import com.facebook.ads.m;
import com.facebook.ads.n;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;

public class SmallAdViewHolder extends BaseViewHolder {

    FrameLayout container;
    private l adLoader;
    /**
     * Static so the constructor can read it. create sets it just before building the holder, so
     * direct construction uses the last activity passed to create.
     */
    static Activity activity;

    public SmallAdViewHolder(View itemView) {
        super(itemView);
        container = (FrameLayout) itemView;

        n style = new n();
        style.a(Color.parseColor("#F6F8FB"));
        style.d(Color.parseColor("#1A253C"));
        style.c(Color.parseColor("#FFFFFF"));
        style.b(Color.parseColor("#435F9C"));

        // The ad is requested once per holder in the constructor, and bind does nothing extra.
        adLoader = new l(activity, "YOUR_PLACEMENT_ID");
        adLoader.a(new d_2() {
            @Override
            public void c(a_2 ad) {
                View adView = m.a(activity, adLoader, m.a_2.HEIGHT_100, style);
                // Each run of this callback adds another view without removing existing children.
                container.addView(adView);
            }

            @Override
            public void a(a_2 ad, c_2 error) {

            }

            @Override
            public void d(a_2 ad) {

            }

            @Override
            public void e(a_2 ad) {

            }

        });
        adLoader.x();
    }

    public static SmallAdViewHolder create(Activity _activity, ViewGroup parent){
        View view =
                _activity.getLayoutInflater().inflate(R.layout.native_small_ad, parent, false);
        activity = _activity;
        return new SmallAdViewHolder(view);
    }

    @Override
    public void bind(ArticleCounter model, int pos) {
        // Nothing model-specific is bound here.
        super.bind(model, pos);

    }
}
