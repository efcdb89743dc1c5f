/*
 * Fills the header row of an article with author, time and title, and adds two navigation entry
 * points. Tapping the author opens UserInfoActivity, and the terminal-mode icon opens
 * TerminalModeActivity. bind works only with an AuthorDateItem and sets visibility on every pass,
 * so a recycled row never shows an earlier item's fields.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.UserInfoActivity;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.articleView.items.AuthorDateItem;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;
import com.velvelor.breezeptt.terminal_mode.TerminalModeActivity;

public class AuthorDateViewHolder extends BaseViewHolder {

    TextView authorText;
    TextView dateTimeText;
    TextView titleText;
    ImageView nativeModeImage;

    public AuthorDateViewHolder(View itemView) {
        super(itemView);
        authorText = (TextView) itemView.findViewById(R.id.authorText);
        dateTimeText = (TextView) itemView.findViewById(R.id.dateTimeText);
        titleText = (TextView) itemView.findViewById(R.id.innderTitleText);
        nativeModeImage = (ImageView) itemView.findViewById(R.id.imgNativeMode);
    }

    /**
     * Inflates without attaching to the parent, as the list adapter adds the view itself.
     */
    public static AuthorDateViewHolder create(Activity activity, ViewGroup parent){
        View view =
                activity.getLayoutInflater().inflate(R.layout.author_and_date_item , parent, false);
        return new AuthorDateViewHolder(view);
    }

    @Override
    public void bind(ArticleCounter model, int pos) {
        if(!(model instanceof AuthorDateItem)){
            return;
        }

        AuthorDateItem authorDateItem = (AuthorDateItem) model;
        // When author and date are both null, the whole text block is hidden, title included, even
        // if a title is present.
        if(authorDateItem.author == null && authorDateItem.date == null){
            authorText.setVisibility(View.GONE);
            dateTimeText.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
        }else{
            authorText.setVisibility(View.VISIBLE);
            dateTimeText.setVisibility(View.VISIBLE);
            // If only one of author or date is null, its view stays visible but empty, which keeps
            // the layout of the row the same.
            authorText.setText(authorDateItem.author != null ? "作者: " + authorDateItem.author : "");
            dateTimeText.setText(authorDateItem.date != null ? "時間: " + authorDateItem.date : "");

            if(authorDateItem.title == null) {
                titleText.setVisibility(View.GONE);
            }else{
                titleText.setText("標題: " + authorDateItem.title);
                titleText.setVisibility(View.VISIBLE);
            }
        }

        // This listener is attached on every bind, even when the icon ends up hidden.
        nativeModeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(nativeModeImage.getContext(), TerminalModeActivity.class);
                nativeModeImage.getContext().startActivity(intent);
            }
        });

        if(!authorDateItem.nativeMode){
            nativeModeImage.setVisibility(View.GONE);
        }else{
            nativeModeImage.setVisibility(View.VISIBLE);
        }

        authorText.setOnClickListener(v -> {
            Context context = v.getContext();
            Intent intent = new Intent(context , UserInfoActivity.class);
            // The userId extra is the author string after AnsiTextUtils.stripParenthesisOrEmpty,
            // not the raw text shown in authorText.
            String userId  = AnsiTextUtils.stripParenthesisOrEmpty(authorDateItem.author);
            intent.putExtra("userId" , userId);
            context.startActivity(intent);
        });
    }
}
