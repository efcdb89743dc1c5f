package com.velvelor.breezeptt.articleView;

/**
 * Follows the pushed article (addToMonitor(true)) only when auto-follow is enabled.
 */
class DelayedRefresh implements Runnable {
    final PostCallback callback;

    DelayedRefresh(PostCallback callback) { this.callback = callback; }

    @Override
    public void run() {
        ArticleUtils.runIfEnabled(callback.activity, () -> callback.activity.addToMonitor(true));
    }
}
