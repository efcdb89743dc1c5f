/*
 * Handles the three PushInput callbacks for ArticleViewActivity. onRetry ends a failed push with
 * an alert, onCancel reloads the comments, updates the comment and live views and then schedules
 * DelayedRefresh, and onSend marks the start of typing. Both onRetry and onCancel finish by
 * calling onPushFinished.
 */
package com.velvelor.breezeptt.articleView;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.articleView.items.PushInput;

class PostCallback implements PushInput.PushCallback {
    final ArticleViewActivity activity;

    PostCallback(ArticleViewActivity activity) { this.activity = activity; }

    @Override
    public void onRetry() {
        activity.pushFooter.hideProgress();
        activity.adapter.notifyPushFailed();
        activity.showAlert("\u63a8\u6587\u5931\u6557");
        activity.onPushFinished();
    }

    @Override
    public void onCancel() {
        activity.pushFooter.hideProgress();
        activity.reloadComments(list -> {
            activity.updateCommentViews();
            activity.updateLiveStatus();
            // getHandler is null while the recycler is detached, and in that case the delayed
            // follow is skipped.
            if (activity.articleRecycler.getHandler() != null) {
                activity.articleRecycler.getHandler().postDelayed(new DelayedRefresh(this), 1000L);
            }
        });
        activity.onPushFinished();
    }

    @Override
    public void onSend() {
        Logger.logVerbose("LIVE", "onStartTyping");
        activity.onStartTyping();
    }
}
