/*
 * Builds the action row for a mail view, with a reply button and a delete button that forward
 * clicks to an ActionListener. The factory inflates the layout and the constructor finds both
 * buttons. bind attaches the click handlers, which look up the callback at click time, so
 * setCallback may be called before or after bind.
 */
package com.velvelor.breezeptt.articleView.pushInput;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.viewHolder.base.BaseViewHolder;

public class ActionBarViewHolder extends BaseViewHolder {

    ActionListener callback;
    Button replyButton;
    Button deleteButton;

    public static ActionBarViewHolder create(Activity activity, ViewGroup parent){
        View view = activity.getLayoutInflater().
                inflate(R.layout.mail_action_bar, parent, false);
        return new ActionBarViewHolder(view);
    }

    public ActionBarViewHolder(View view) {
        // The reply button is made visible here whatever the layout's default is.
        super(view);
        replyButton = (Button) view.findViewById(R.id.btnReply);
        deleteButton = (Button) view.findViewById(R.id.btnDelete);

        replyButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void bind(ArticleCounter model, int pos) {
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callback != null){
                    callback.onReply();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callback != null){
                    callback.onDelete();
                }
            }
        });
    }


    public void setCallback(ActionListener callback){
        this.callback = callback;
    }

    public interface ActionListener{
        void onReply();
        void onDelete();
    }
}
