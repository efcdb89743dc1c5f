/*
 * Fills a thread post's header row from a ThreadItem's host: a colored label, the author, the
 * date, a floor number and an optional inner title. An empty-content notice and a spinner show
 * only while the host is unopened. Tapping the author opens UserInfoActivity for that author. The
 * view fields are public, so code outside bind can reach the same views.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.UserInfoActivity;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.ColorUtils;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.ThreadItem;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;

public class ThreadHeaderViewHolder extends BaseViewHolder {
    public TextView pushCountView;
    public TextView authorView;
    public TextView dateTimeView;
    public TextView emptyContentView;
    public TextView itemOrderView;
    public TextView innerTitleView;
    public ProgressBar loadingIcon;
    public ThreadHeaderViewHolder(View itemView) {
        super(itemView);
        pushCountView = (TextView)itemView.findViewById(R.id.txtPushCount);
        authorView = (TextView)itemView.findViewById(R.id.txtAuthor);
        dateTimeView = (TextView)itemView.findViewById(R.id.txtDateTime);
        emptyContentView = (TextView)itemView.findViewById(R.id.txtEmptyContent);
        itemOrderView = (TextView)itemView.findViewById(R.id.txtItemOrder);
        loadingIcon = (ProgressBar)itemView.findViewById(R.id.loading_icon);
        innerTitleView = (TextView)itemView.findViewById(R.id.txtInnerTitle);
    }

    public static ThreadHeaderViewHolder create(Activity activity, ViewGroup parent) {
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        View inflatedView = layoutInflater.inflate(R.layout.thread_header_item, parent, false);
        return new ThreadHeaderViewHolder(inflatedView);
    }

    @Override
    public void bind(ArticleCounter item, int position) {
        // Other item types leave the row as it was last bound.
        if (!(item instanceof ThreadItem)) {
            return;
        }
        final ThreadItem threadItem = (ThreadItem)item;
        // This view shows the host's ipAddress, colored by ColorUtils.getRateColor applied to that
        // same string.
        pushCountView.setText(threadItem.host.ipAddress);
        pushCountView.setTextColor(ColorUtils.getRateColor(threadItem.host.ipAddress));
        authorView.setText(threadItem.host.author);
        dateTimeView.setText(threadItem.host.date);
        // For example, floor 12 becomes "#12".
        String itemOrder = String.format("#%d", threadItem.host.floor);
        itemOrderView.setText(itemOrder);
        authorView.setOnClickListener(v -> {
            Intent detailIntent = new Intent(v.getContext(), UserInfoActivity.class);
            // The author string goes through stripParenthesisOrEmpty twice before being sent as
            // the "userId" extra. The activity is started from the tapped view's context.
            detailIntent.putExtra("userId", AnsiTextUtils.stripParenthesisOrEmpty(AnsiTextUtils.stripParenthesisOrEmpty(threadItem.host.author)));
            v.getContext().startActivity(detailIntent);
        });
        // The inner title appears only when pushSummary is present and differs from subject, so a
        // summary equal to the subject is not shown twice.
        if ((threadItem.host.pushSummary != null) && (!threadItem.host.pushSummary.equals(threadItem.host.subject))) {
            innerTitleView.setText(threadItem.host.pushSummary);
            innerTitleView.setVisibility(View.VISIBLE);
        } else {
            innerTitleView.setVisibility(View.GONE);
        }
        // Only UNOPENED shows the notice and the spinner; BODY, FULL, FULL_FOLDED_COMMENTS and
        // DELETED hide both. Any other state has no case, so both views keep the visibility left
        // by the row's previous bind.
        switch (threadItem.host.state) {
            case BODY:
                emptyContentView.setVisibility(View.GONE);
                loadingIcon.setVisibility(View.GONE);
                break;
            case FULL:
                emptyContentView.setVisibility(View.GONE);
                loadingIcon.setVisibility(View.GONE);
                break;
            case FULL_FOLDED_COMMENTS:
                emptyContentView.setVisibility(View.GONE);
                loadingIcon.setVisibility(View.GONE);
                break;
            case DELETED:
                emptyContentView.setVisibility(View.GONE);
                loadingIcon.setVisibility(View.GONE);
                break;
            case UNOPENED:
                emptyContentView.setVisibility(View.VISIBLE);
                loadingIcon.setVisibility(View.VISIBLE);
                break;
        }
    }
}
