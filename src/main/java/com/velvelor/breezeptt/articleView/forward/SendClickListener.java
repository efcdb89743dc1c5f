/*
 * Starts a forward when the send button is tapped: unless a send is already marked in progress, it
 * disables the button and queues a ForwardMailAction built from the typed address.
 */
package com.velvelor.breezeptt.articleView.forward;

import android.content.Context;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.ForwardMailAction;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.model.ArticleIdentifier;

final class SendClickListener implements View.OnClickListener {

    final Button button;
    final ArticleIdentifier identifier;
    final EditText emailText;
    final Context context;
    final Dialog dialog;

    SendClickListener (Button button, ArticleIdentifier identifier, EditText emailText, Context context, Dialog dialog) {
        this.button = button;
        this.identifier = identifier;
        this.emailText = emailText;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        if (ForwardArticleDialog.sending)
            return;

        button.setEnabled(false);
        ForwardMailAction action = new ForwardMailAction(identifier, emailText.getText().toString());
        // The callback reads this listener's context, email field and dialog, so they must stay
        // usable until the command ends.
        action.setListener(new CaptchaCallback(this));
        CommandQueue.getInstance().enqueueInGroup(action, PttCommand.CommandGroup.ARTICLE);
        // Enqueue comes first and process second, so the action is already in the queue when
        // processing starts.
        CommandQueue.getInstance().process();
    }

}
