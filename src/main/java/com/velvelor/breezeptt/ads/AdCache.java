/*
 * Holds native ads loaded ahead of use in one process-wide instance. getInstance creates that
 * instance lazily under the class lock. prepare starts a single NativeAd load, and the load's
 * listener either adds the ad to the loaded list or only clears the loading flag and logs.
 */
package com.velvelor.breezeptt.ads;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.velvelor.breezeptt.NetworkPolicy;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.ansi.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps native ads loaded ahead of the rows that show them. prepare() starts one load when no ad
 * is waiting and none is on its way.
 */
public class AdCache {

    private static AdCache instance;

    private final List<NativeAd> loaded = new ArrayList<>();
    private boolean loading = false;

    public static synchronized AdCache getInstance() {
        if (instance == null) {
            instance = new AdCache();
        }
        return instance;
    }

    public void prepare() {
        // Returns while a load is in flight, while an ad is already waiting, or when NetworkPolicy
        // disallows traffic.
        if (loading || !loaded.isEmpty() || !NetworkPolicy.isAllowed()) {
            return;
        }
        // Set before loadAd, so a second prepare call made during the load returns at the guard
        // instead of starting another load.
        loading = true;
        final NativeAd ad = new NativeAd(PTTApplication.getInstance(), "YOUR_PLACEMENT_ID");
        ad.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(Ad a) {
                // Both outcomes clear the flag, but only a successful load adds the ad, so after
                // an error the next prepare call tries again.
                loading = false;
                loaded.add(ad);
            }

            @Override
            public void onError(Ad a, AdError error) {
                loading = false;
                Logger.logVerbose("AD", "native ad cache load failed");
            }

            @Override
            public void onAdClicked(Ad a) {
            }

            @Override
            public void onLoggingImpression(Ad a) {
            }

            @Override
            public void onMediaDownloaded(Ad a) {
            }
        });
        ad.loadAd();
    }
}
