/*
 * Shows a navigation-bar title built from a PageInfoItem and forwards taps on its
 * go-to-thread-view label to a ThreadNavListener. The listener is read when tapped, so setListener
 * may come before or after bind, and taps with no listener set do nothing.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.PageInfoItem;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;

public class ThreadNavBarViewHolder extends BaseViewHolder {
    TextView titleView;
    TextView goThreadViewButton;
    public interface ThreadNavListener {
        void onGoThreadView();
    }

    ThreadNavListener listener;
    public ThreadNavBarViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.txtTheadTitle);
        goThreadViewButton = itemView.findViewById(R.id.txtGoThreadView);
    }

    public static ThreadNavBarViewHolder create(Activity activity, ViewGroup parent) {
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        View inflatedView = layoutInflater.inflate(R.layout.thread_nav_bar, parent, false);
        return new ThreadNavBarViewHolder(inflatedView);
    }

    public void setListener(ThreadNavListener listener) {
        this.listener = listener;
    }

    @Override
    public void bind(final ArticleCounter item, int position) {
        // Other item types leave the title and the click handler from the last bind in place.
        if (!(item instanceof PageInfoItem)) {
            return;
        }
        PageInfoItem pageInfoItem = (PageInfoItem)item;
        // With a total of zero, only the title shows. Otherwise the unread and total counts come
        // first: unread 3, total 10 and title "News" give "3未讀/共10篇 News".
        if (pageInfoItem.getTotal() == 0) {
            titleView.setText(pageInfoItem.getTitle());
        } else {
            titleView.setText(pageInfoItem.getUnread() + "未讀" + "/共" + pageInfoItem.getTotal() + "篇 " + pageInfoItem.getTitle());
        }
        goThreadViewButton.setOnClickListener((v)->{
            if (listener == null) {
                return;
            }
            listener.onGoThreadView();
        });
    }
}
