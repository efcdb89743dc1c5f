/*
 * Drives a four-button action bar for an article. bind reads an ArticleStateItem to tint the
 * monitor and live icons, and it installs click handlers that forward to an ActionBarListener. The
 * monitor button chooses start or stop by the item's expanded flag, and the live button passes the
 * inverse of the item's marked flag as the new live state. Taps with no listener set do nothing.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.button.MaterialButton;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.ArticleStateItem;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;

public class ArticleActionBarViewHolder extends BaseViewHolder {
    MaterialButton threadViewButton;
    MaterialButton monitorButton;
    MaterialButton liveButton;
    MaterialButton replyButton;
    public interface ActionBarListener {
        void onThreadView();
        void onLiveToggled(boolean isChecked);
        void onStartMonitor();
        void onStopMonitor();
        void onReply();
    }

    ActionBarListener listener;
    public ArticleActionBarViewHolder(View itemView) {
        super(itemView);
        threadViewButton = itemView.findViewById(R.id.btnThreadView);
        liveButton = itemView.findViewById(R.id.btnLive);
        monitorButton = itemView.findViewById(R.id.btnMonitor);
        replyButton = itemView.findViewById(R.id.btnReply);
    }

    public static ArticleActionBarViewHolder create(Activity activity, ViewGroup parent) {
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        View inflatedView = layoutInflater.inflate(R.layout.article_action_bar, parent, false);
        return new ArticleActionBarViewHolder(inflatedView);
    }

    @Override
    public void bind(final ArticleCounter item, int position) {
        // Handlers are reinstalled on every bind and capture this bind's item, so they always act
        // on the row's current item.
        threadViewButton.setOnClickListener((v)->{
                if (listener == null) {
                    return;
                }
            listener.onThreadView();
        });
        replyButton.setOnClickListener((v)->{
            if (listener == null) {
                return;
            }
            listener.onReply();
        });
        monitorButton.setOnClickListener((v->{
            if (listener == null) {
                return;
            }
            // Expansion is read at tap time, so the choice follows the state even if it changed
            // since bind: not expanded starts monitoring, expanded stops it.
            ArticleStateItem i = (ArticleStateItem)item;
            if (!i.isExpanded()) {
                listener.onStartMonitor();
            } else {
                listener.onStopMonitor();
            }
        }));
        liveButton.setOnClickListener((v)->{
            if (listener == null) {
                return;
            }
            // Sends the wanted new state: marked true sends false, and marked false sends true.
            listener.onLiveToggled(!((ArticleStateItem) item).isMarked());
        });
        // The item must be an ArticleStateItem. Any other type throws ClassCastException here, and
        // again inside the monitor and live handlers.
        ArticleStateItem i = (ArticleStateItem)item;
        // The tints mirror the flags: the highlight color when expanded or marked, white
        // otherwise. A rebind after the state changes therefore refreshes both icons.
        if (i.isExpanded()) {
            monitorButton.setIconTint(ColorStateList.valueOf(Color.parseColor("#64B5F6")));
        } else {
            monitorButton.setIconTint(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        }
        if (i.isMarked()) {
            liveButton.setIconTint(ColorStateList.valueOf(Color.parseColor("#64B5F6")));
        } else {
            liveButton.setIconTint(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        }
    }

    /**
     * May be called before or after bind, since the handlers read this field only when tapped.
     */
    public void setListener(ActionBarListener listener) {
        this.listener = listener;
    }
}
