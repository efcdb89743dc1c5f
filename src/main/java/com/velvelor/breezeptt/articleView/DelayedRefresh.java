package com.velvelor.breezeptt.articleView;

/**
 * Refreshes via access$4000(activity, true) only when auto-follow is enabled.
 */
class DelayedRefresh implements Runnable {
    final PostCallback callback;

    DelayedRefresh(PostCallback callback) { this.callback = callback; }

    @Override
    public void run() {
        ArticleUtils.runIfEnabled(callback.activity, () -> ArticleViewActivity.access$4000(callback.activity, true));
    }
}
