/*
 * Inflates the thread_end_padding layout as a row with no bound data, so its bind is whatever
 * BaseViewHolder provides. create passes the parent so the layout takes its layout parameters
 * without being attached.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;

public class ThreadEndPaddingViewHolder extends BaseViewHolder {
    public ThreadEndPaddingViewHolder(View itemView) {
        super(itemView);
    }

    public static ThreadEndPaddingViewHolder create(Activity activity, ViewGroup parent) {
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        View inflatedView = layoutInflater.inflate(R.layout.thread_end_padding, parent, false);
        return new ThreadEndPaddingViewHolder(inflatedView);
    }
}
