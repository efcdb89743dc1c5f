/*
 * Starts the reply editor with an implicit intent that carries the article's board, number, AID,
 * search criteria, the receiver and the reply type.
 */
package com.velvelor.breezeptt.Edit;

import android.content.Context;
import android.content.Intent;

import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.terminal.PttActions;

public class ReplyLauncher {
    public static void startReply(Context context, ArticleIdentifier article, String receiver, PttActions.ReplyType type, PttCommand.CommandGroup group) {
        // The action string is resolved by whichever activity declares it in an intent filter, so
        // both must keep the same text.
        Intent myIntent = new Intent("com.velvelor.breezeptt.action.REPLY_ARTICLE");
        myIntent.putExtra("board", article.getBoardName());

        myIntent.putExtra("articleID", article.getArticleNumber());
        myIntent.putExtra("author", receiver);
        myIntent.putExtra("AID", article.getAID());
        myIntent.putExtra("searchCriteria", article.getSearchCriteria());
        // The reply type goes in as a Serializable enum extra and must be read back with the same
        // key and type.
        myIntent.putExtra("replyOption", type);

        context.startActivity(myIntent);
    }
}
