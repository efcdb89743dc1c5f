/*
 * Shows an animation view for a MoreItem's menu data. bind hands the menu over on every call, and
 * if the menu animates, it starts playback by posting the current frame once for this holder.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.MoreItem;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;
import com.velvelor.breezeptt.pmore.PmoreAnimationView;

public class PmoreAnimationViewHolder extends BaseViewHolder {
    public PmoreAnimationView animationView;
    public PmoreAnimationViewHolder(View itemView) {
        super(itemView);
        // The layout's root must be a PmoreAnimationView for this cast to succeed.
        animationView = (PmoreAnimationView) itemView;
    }

    public static PmoreAnimationViewHolder create(Activity activity, ViewGroup parent) {
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        View inflatedView = layoutInflater.inflate(R.layout.pmore_animation_item, parent, false);
        return new PmoreAnimationViewHolder(inflatedView);
    }

    /**
     * Never reset. A recycled holder bound to a different animated menu receives the new data but
     * no fresh postCurrentFrame call.
     */
    boolean animationStarted = false;
    @Override
    public void bind(ArticleCounter item, int position) {
        if (!(item instanceof MoreItem)) {
            return;
        }
        MoreItem moreItem = (MoreItem)item;
        animationView.setPmoreData(moreItem.menu);
        // Start the animation only once per holder
        if (moreItem.menu.hasAnimation() && !animationStarted) {
            animationView.postCurrentFrame();
            animationStarted = true;
        }
    }
}
