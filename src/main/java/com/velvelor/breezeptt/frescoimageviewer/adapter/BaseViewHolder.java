package com.velvelor.breezeptt.frescoimageviewer.adapter;

import android.view.View;

/**
 * One page view of a BaseViewerAdapter. A holder is attached to at most one page at a time.
 */
public class BaseViewHolder {
    public final View itemView;
    boolean attached;

    public BaseViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
