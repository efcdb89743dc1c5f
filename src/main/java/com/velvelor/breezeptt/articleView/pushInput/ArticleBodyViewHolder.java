/*
 * Shows a block of article text in a selectable TextView that handles link taps, using a color
 * from the ColorUtils palette and a text size shared by all text items.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.UI.LinkTouchMovementMethod;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.TextItem;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;
import com.velvelor.breezeptt.ansi.ColorUtils;

public class ArticleBodyViewHolder extends BaseViewHolder {
    TextView bodyView;
    public ArticleBodyViewHolder(View itemView) {
        super(itemView);
        // The inflated layout's root is itself the TextView; any other root type makes this cast
        // throw.
        bodyView = (TextView) itemView;
        bodyView.setTextIsSelectable(true);
        bodyView.setMovementMethod(LinkTouchMovementMethod.getInstance());
        // The color is taken once, from index 7 of the ColorUtils palette, when the holder is
        // created.
        bodyView.setTextColor(ColorUtils.getColorByIndex(7));
    }

    public static ArticleBodyViewHolder create(Activity activity, ViewGroup parent) {
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        View inflatedView = layoutInflater.inflate(R.layout.articlebody, parent, false);
        return new ArticleBodyViewHolder(inflatedView);
    }

    @Override
    public void bind(ArticleCounter item, int position) {
        if (!(item instanceof TextItem)) {
            return;
        }
        TextItem textItem = (TextItem)item;
        bodyView.setText(textItem.text);
        // The size comes from a static on TextItem, not from the item. A change there takes effect
        // on each body row the next time it binds.
        bodyView.setTextSize(TextItem.getTextSize());
    }
}
