/*
 * Defines the common base of the article list's row holders and the factory that turns an integer
 * view type into one of them. The default bind does nothing, so a holder only overrides it when it
 * has model data to show; create passes each listed id to that holder class's own factory with the
 * same activity and parent.
 */
package com.velvelor.breezeptt.articleView.viewHolder.base;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.base.PermissionAwareActivity;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.pushInput.AdViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.ActionBarViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.ArticleActionBarViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.ArticleBodyViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.ArticleImageViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.AnsiGraphViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.AuthorDateViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.ConfirmPageViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.NativeAdViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.PmoreAnimationViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.PushCommentViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.PushInputViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.SeparatorViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.SmallAdViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.SpaceViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.ThreadBottomActionViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.ThreadEndPaddingViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.ThreadHeaderViewHolder;
import com.velvelor.breezeptt.articleView.pushInput.ThreadNavBarViewHolder;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);


    }

    /**
     * Receives every kind of ArticleCounter, so an override has to check the type it gets, as
     * PushCommentViewHolder does with CommentItem.
     */
    public void bind(final ArticleCounter obj, int modelPosition) {}


    // Creates the view holder for the given item view type; unknown types give null.
    public static BaseViewHolder create(PermissionAwareActivity activity, ViewGroup parent, int typeId) {

        // Ids are matched by value, so case order has no meaning here: 3 sits before 2 and 18
        // before 17. The listed ids run from 0 to 19 without 7, which, like any id outside that
        // range, falls through to the null at the end.
        switch (typeId) {
            case 0:
                // Id 0 has no braces around its return, unlike the rest; each case returns
                // directly, so no case falls through to the next.
                return AuthorDateViewHolder.create(activity,parent);

            case 1 : {
                return ArticleBodyViewHolder.create(activity,parent);
            }

            case 3 : {
                // A push comment holder comes back without a click listener; setListener must be
                // called on it before taps are reported.
                return PushCommentViewHolder.create(activity,parent);
            }

            case 2 : {
                return ArticleImageViewHolder.create(activity,parent);
            }

            case 4 : {
                return ThreadHeaderViewHolder.create(activity,parent);
            }


            case 5 : {
                return SeparatorViewHolder.create(activity,parent);
            }

            case 6 : {
                return  ThreadBottomActionViewHolder.create(activity,parent);
            }

            case 8 : {
                return PushInputViewHolder.create(activity,parent);
            }

            case 9 : {
                return PmoreAnimationViewHolder.create(activity,parent);
            }

            case 10 : {
                return NativeAdViewHolder.create(activity,parent);

            }

            case 11 : {
                return ArticleActionBarViewHolder.create(activity,parent);
            }

            case 12 : {
                return ConfirmPageViewHolder.create(activity,parent);
            }

            case 13 : {
                return AnsiGraphViewHolder.create(activity,parent);
            }

            case 14 : {
                return SmallAdViewHolder.create(activity,parent);
            }

            case 15 : {
                return AdViewHolder.create(activity,parent);
            }

            case 16 : {
                return ActionBarViewHolder.create(activity,parent);
            }

            case 18 : {
                // This holder is built through its Kotlin companion object instead of a static create.
                return SpaceViewHolder.Companion.create(activity,parent);
            }

            case 17 : {
                return ThreadNavBarViewHolder.create(activity,parent);
            }

            case 19 : {
                return ThreadEndPaddingViewHolder.create(activity,parent);
            }
        }

        // Reached for 7 and any unlisted id; callers get null rather than an exception.
        return null;
    }


}
