/*
 * Shows an Audience Network native ad inside a list of push comments. create picks one of two
 * layouts according to NetworkPolicy. bind fills the views only when a different NativeAdItem
 * arrives. Before filling them, it releases the earlier ad's view registration and the AdChoices
 * view it added. It then sets the advertiser name, the styled description and the call-to-action
 * button. Next it adds a fresh AdChoicesView, constrained under the author text, and registers the
 * container with the ad so the SDK can track it. The fields bound, boundItem and
 * addedAdChoicesView carry this state from one bind to the next.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdBase;
import com.velvelor.breezeptt.NetworkPolicy;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ads.AdCache;
import com.velvelor.breezeptt.ansi.ColorUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.NativeAdItem;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a native ad styled like a push comment. Views are filled once per bound item.
 */
public class NativeAdViewHolder extends BaseViewHolder {

    /**
     * bound is set on the first bind and then stays true, so together with boundItem it makes
     * rebinding the same item a no-op.
     */
    boolean bound = false;
    NativeAdItem boundItem;
    /**
     * This is the AdChoicesView added to rootLayout by the last bind; it is kept so the next item
     * can remove it.
     */
    AdChoicesView addedAdChoicesView;
    ConstraintLayout rootLayout;
    public TextView authorText;
    View separator;
    public TextView dateText;
    public LinearLayout adContainer;
    public ImageView iconView;
    public TextView sponsorText;
    public MediaView mediaView;
    public Button ctaButton;
    public TextView descText;
    TextView pushCommentText;
    TextView pushStatusText;

    public NativeAdViewHolder(View view) {
        super(view);

        rootLayout = (ConstraintLayout) view;
        authorText = (TextView) view.findViewById(R.id.txtAuthor);
        dateText = (TextView) view.findViewById(R.id.txtDateTime);
        adContainer = (LinearLayout) view.findViewById(R.id.adContentContainer);
        iconView = (ImageView) view.findViewById(R.id.imgAdIcon);
        sponsorText = (TextView) view.findViewById(R.id.txtSponsor);
        mediaView = (MediaView) view.findViewById(R.id.adMediaView);
        ctaButton = (Button) view.findViewById(R.id.btnCallToAction);
        descText = (TextView) view.findViewById(R.id.txtAdDesc);
        separator = view.findViewById(R.id.separator);
        pushCommentText = (TextView) view.findViewById(R.id.txtPushComment);
        pushStatusText = (TextView) view.findViewById(R.id.txtPushStatus);

        // These views start hidden and are shown only once a non-null ad is bound.
        ctaButton.setVisibility(View.GONE);
        sponsorText.setVisibility(View.GONE);
        dateText.setVisibility(View.GONE);
        pushStatusText.setVisibility(View.GONE);
    }

    public static NativeAdViewHolder create(Activity activity, ViewGroup parent){
        View view = null;
        // Both layouts must supply every id the constructor looks up, and their root must be a
        // ConstraintLayout.
        if(NetworkPolicy.isAllowed()) {
            view = activity.getLayoutInflater().
                    inflate(R.layout.thread_native_item, parent, false);
        }else{
            view = activity.getLayoutInflater().
                    inflate(R.layout.native_ad_item, parent, false);
        }

        return new NativeAdViewHolder(view);
    }

    @Override
    public void bind(ArticleCounter model, int pos) {
        // The ad views are filled only when the bound item changes
        if(bound && model == boundItem) return;
        Logger.logVerbose("AD", "bindView");
        // Set before the null check, so a holder whose ad was null stays hidden on later binds of the same item.
        bound = true;

        // The cast requires every model bound here to be a NativeAdItem; any other type throws
        // ClassCastException.
        NativeAdItem item = (NativeAdItem) model;
        if(boundItem != null && boundItem.nativeAd != null){
            // Unregistering the earlier ad stops it from tracking this holder's views before a new
            // ad registers them.
            boundItem.nativeAd.unregisterView();
        }
        boundItem = item;
        if(addedAdChoicesView != null){
            rootLayout.removeView(addedAdChoicesView);
            addedAdChoicesView = null;
        }

        // boundItem has already been updated, so rebinding this same item with a null ad returns
        // early above and the row stays hidden.
        if(item.nativeAd == null){
            itemView.setVisibility(View.GONE);
            return;
        }
        itemView.setVisibility(View.VISIBLE);

        AdCache.getInstance().prepare();

        Logger.logVerbose("AD", "fb native ad :" + item.nativeAd.getAdvertiserName());

        ctaButton.setVisibility(View.VISIBLE);
        pushStatusText.setVisibility(View.VISIBLE);
        sponsorText.setVisibility(View.VISIBLE);
        dateText.setVisibility(View.GONE);

        String title = item.nativeAd.getAdvertiserName();
        item.nativeAd.getAdCoverImage();
        NativeAdBase.Image icon = item.nativeAd.getAdIcon();
        String iconText = item.nativeAd.getAdSocialContext();
        item.nativeAd.getAdCallToAction();
        item.nativeAd.getAdBodyText();
        item.nativeAd.getAdStarRating();
        // With no link description, sub stays empty, so the three spans below cover an empty range
        // and only the body text shows.
        String sub = "";

        if(item.nativeAd.getAdLinkDescription() != null){
            sub = item.nativeAd.getAdLinkDescription();
        }

        authorText.setText(title);
        dateText.setText("今天");
        descText.setTextColor(ColorUtils.getColorByIndex(7));
        descText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PTTApplication.getInstance().getResources().getDimension(R.dimen.abc_text_size_medium_material));

        // The AdChoices width is 40 dp in pixels; for example, at a density of 2.0 it is 80 px,
        // with height wrap_content.
        int dim= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, PTTApplication.getInstance().getResources().getDisplayMetrics());
        AdChoicesView adChoicesView = new AdChoicesView(PTTApplication.getInstance(), item.nativeAd, true);
        // ConstraintSet.clone needs an id on every child.
        adChoicesView.setId(View.generateViewId());
        adChoicesView.setGravity(Gravity.RIGHT);

        ConstraintLayout.LayoutParams layoutparams = new ConstraintLayout.LayoutParams(dim, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Added once per bound item, and the previous one is removed when the item changes.
        rootLayout.addView(adChoicesView, layoutparams);
        addedAdChoicesView = adChoicesView;

        androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
        constraintSet.clone(rootLayout);
        // The two connect calls, with margin 0, tie the new view to authorText. They take effect
        // only when applyTo runs, after clone has copied the current constraints.
        constraintSet.connect(adChoicesView.getId() ,  3 , authorText.getId() ,
                4 , 0);
        constraintSet.connect(adChoicesView.getId() , 1 , authorText.getId() ,
                1 , 0);
        constraintSet.applyTo(rootLayout);


        // The prefix " \r\n\r\n" is 5 characters long, so sub begins at index 5. For example, a
        // sub of "Shop now", which is 8 characters, gets the larger size, text colour and
        // background over indices 5 to 13.
        SpannableStringBuilder builder = new SpannableStringBuilder(" \r\n\r\n" + sub + "\r\n\r\n" +
                item.nativeAd.getAdBodyText() + "\r\n ");

        builder.setSpan(new RelativeSizeSpan(1.2f), 5, sub.length()
                + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(ColorUtils.getColorByIndex(7, true)), 5, sub.length()
                + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new BackgroundColorSpan(ColorUtils.getColorByIndex(2)), 5, sub.length()
                + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        descText.setText(builder);

        ctaButton.setText(item.nativeAd.getAdCallToAction());

        // This line shows the social context when there is one and the advertiser name otherwise.
        pushCommentText.setText(!TextUtils.isEmpty(iconText) ? iconText : title );
        // Only the call-to-action button is passed as clickable.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(ctaButton);
        // The SDK fills the media view and draws the ad icon into iconView.
        item.nativeAd.registerViewForInteraction(adContainer, mediaView, iconView, clickableViews);

        // The separator follows item.isLoaded() as of the bind that filled the views.
        if(item.isLoaded()){
            separator.setVisibility(View.VISIBLE);
        }else{
            separator.setVisibility(View.GONE);
        }
    }

    public void setPayload(AdPayload payload){
    }

    public interface AdPayload{

    }
}
