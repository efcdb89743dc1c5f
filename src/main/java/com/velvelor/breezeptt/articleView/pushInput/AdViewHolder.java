/*
 * Hosts an ad view inside a list row. create inflates the row layout, whose root must be a
 * ConstraintLayout. bind takes the ad view carried by an AdItem and adds it to that root once,
 * constrained to all four parent edges, with a raised elevation, a fixed background and a bottom
 * margin.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.AdItem;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;

public class AdViewHolder extends BaseViewHolder {

    /**
     * Root of the inflated row. The constructor casts itemView to it, so a layout whose root is
     * not a ConstraintLayout fails with ClassCastException.
     */
    ConstraintLayout container;
    public AdViewHolder(View itemView) {
        super(itemView);
        container = (ConstraintLayout)itemView;
    }

    public static AdViewHolder create(Activity activity, ViewGroup parent) {
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        View inflatedView = layoutInflater.inflate(R.layout.thread_admobad, parent, false);
        return new AdViewHolder(inflatedView);
    }

    /**
     * Never reset. After the first bind, every later bind of this holder returns at once, and the
     * first ad view stays in the row even when the holder is rebound to another item.
     */
    boolean adAttached = false;
    @Override
    public void bind(ArticleCounter item, int position) {
        if (adAttached) {
            return;
        }
        Logger.logVerbose("AD", "bindView");
        adAttached = true;
        // The item must be an AdItem; the cast throws for any other type.
        ViewGroup adView = ((AdItem)item).getAdView();
        adView.setId(R.id.adView);
        androidx.core.view.ViewCompat.setElevation(adView, AnsiTextUtils.dpToPx(6.0F));
        adView.setBackgroundColor(Color.parseColor("#444444"));
        ConstraintLayout.LayoutParams constraintLayoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        constraintLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        // dpToPx converts 20 dp into device pixels, so the bottom gap scales with screen density.
        constraintLayoutParams.bottomMargin = AnsiTextUtils.dpToPx(20.0F);
        // Android refuses to add a view that already has a parent; the flag above keeps this
        // holder from adding the same ad view a second time.
        container.addView(adView, constraintLayoutParams);
    }
}
