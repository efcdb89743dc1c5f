/*
 * Shows a yes/no prompt whose answer goes to the listener carried by the bound ListenerItem. bind
 * only stores the item, and the buttons wired in the constructor look it up on each tap.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.ListenerItem;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;

public class ConfirmPageViewHolder extends BaseViewHolder {
    /**
     * Null until the first bind, and replaced by each later bind.
     */
    ListenerItem confirmState;
    public ConfirmPageViewHolder(View itemView) {
        super(itemView);
        Button yesButton = itemView.findViewById(R.id.btnYes);
        Button noButton = itemView.findViewById(R.id.btnNo);
        // Click handlers are set once here and read confirmState at tap time, so they follow
        // rebinding. Taps before any bind, or with no listener, do nothing. Yes selects, No
        // cancels.
        yesButton.setOnClickListener((v)->{
            if (confirmState != null) {
                if (confirmState.listener != null) {
                    confirmState.listener.onSelect();
                }
            }
        });
        noButton.setOnClickListener((v)->{
            if (confirmState != null) {
                if (confirmState.listener != null) {
                    confirmState.listener.onCancel();
                }
            }
        });
    }

    public static ConfirmPageViewHolder create(Activity activity, ViewGroup parent) {
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        View inflatedView = layoutInflater.inflate(R.layout.confirm_pagebypage, parent, false);
        return new ConfirmPageViewHolder(inflatedView);
    }

    @Override
    public void bind(ArticleCounter item, int position) {
        // The item must be a ListenerItem, or the cast throws ClassCastException. A null item is
        // accepted and makes both buttons do nothing.
        confirmState = (ListenerItem) item;
    }
}
