/*
 * Receives per-entry results of ArticleUtils.fetchAll for a send started from an EntryHolder,
 * writes each entry's SendState into the item and re-syncs the rows after each change. A loaded
 * entry becomes SENT, posts any fresh page content on EventBus and records the article read.
 * Progress shows a countdown. Errors and cancellations mark the entry FAILED and call notifyRetry,
 * and completion logs the count and calls notifyCancel.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.articleView.ArticleUtils;
import com.velvelor.breezeptt.articleView.items.PushInput;
import com.velvelor.breezeptt.event.ArticleTarget;
import com.velvelor.breezeptt.storage.ArticleStore;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

class PushSendCallback implements ArticleUtils.PageLoadListener {

    final PushInputViewHolder.EntryHolder holder;
    /**
     * The non-empty row texts that were sent; only their count is read, for analytics.
     */
    final ArrayList texts;

    PushSendCallback(PushInputViewHolder.EntryHolder holder, ArrayList texts) {

        this.holder = holder;
        this.texts = texts;
    }

    @Override
    public void onItemLoaded(int index, final String url, final String pageContent) {
        if (pageContent != null)
            EventBus.getDefault().post(new ArticleTarget(holder.pushItem.getArticleId(), holder.pushItem.getSubject(), pageContent));

        holder.pushItem.setEntryState(index, PushInput.SendState.SENT);
        holder.getOuter().updateEntries(holder.pushItem);

        ArticleStore.recordArticleRead(holder.pushItem.getArticleId().getBoardName(),
                holder.pushItem.getArticleId().getAID(),
                holder.pushItem.getSubject(),
                holder.pushItem.getAuthor(),
                holder.pushItem.getBody(),
                "push");
    }

    @Override
    public void onAllLoaded() {
        FirebaseEvents.logDoSendPush(holder.pushItem.getArticleId().getBoardName(), texts.size());

        holder.pushItem.notifyCancel();
        holder.getOuter().updateEntries(holder.pushItem);

    }

    @Override
    public void onItemError(int i, String message) {
        holder.pushItem.setEntryState(i, PushInput.SendState.FAILED);
        holder.getOuter().updateEntries(holder.pushItem);
        holder.pushItem.notifyRetry();
        FirebaseEvents.logDoSendPushFailed(holder.pushItem.getArticleId().getBoardName());
    }

    @Override
    public void onItemCancelled(int i) {
        holder.pushItem.setEntryState(i, PushInput.SendState.FAILED);
        holder.getOuter().updateEntries(holder.pushItem);
        holder.pushItem.notifyRetry();
        FirebaseEvents.logDoSendPushTimeoutAborted(holder.pushItem.getArticleId().getBoardName());
    }

    @Override
    public void onItemProgress(int i, int progress) {
        // The progress value is stored as the entry count, which setState shows as the
        // WAITING_TIMEOUT countdown.
        holder.pushItem.setEntryState(i, PushInput.SendState.WAITING_TIMEOUT);
        holder.pushItem.setEntryCount(i, progress);
        holder.getOuter().updateEntries(holder.pushItem);
    }
}
