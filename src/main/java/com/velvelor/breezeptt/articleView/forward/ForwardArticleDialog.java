/*
 * Offers the ways to pass an article on and builds the email form for a full-text forward.
 * showForwardOptions either goes straight to that form or lets the user pick between it and
 * sharing the article link through a system chooser. showForwardDialog refuses with a toast when
 * the feature flag is off; otherwise it prefills the last successfully used address and hands the
 * button, field and dialog to a SendClickListener.
 */
package com.velvelor.breezeptt.articleView.forward;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.ToastUtil;
import com.velvelor.breezeptt.flags.FeatureFlags;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.storage.AppPreferences;

public class ForwardArticleDialog {

    /**
     * Shared by every forward dialog: SendClickListener ignores clicks while it is true, and
     * CaptchaCallback sets it back to false when the command ends either way.
     */
    static boolean sending = false;

    public static void  showForwardOptions(final Activity activity, final ArticleIdentifier identifier, final String title) {

        // On the PTT2 host only full-text forwarding is offered. Other hosts get a choice that
        // also includes sharing the link.
        if (PTTApplication.getInstance().isPtt2Host()) {
            showForwardDialog(activity,identifier);
        }
        else {

            // Item order matters: index 0 is the full-text forward and index 1 the link share, as
            // checked in the click handler below.
            CharSequence options[] = {"全文轉寄" , "分享文章連結"};

            new AlertDialog.Builder(activity)
                    .setItems(options , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                showForwardDialog(activity, identifier);
                            }
                            else if (which == 1) {

                                // Without a URL the item closes the list and does nothing else,
                                // and no analytics event is logged.
                                if (identifier.getArticleURL() == null)
                                    return;

                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, identifier.getArticleURL());
                                sendIntent.setType("text/plain");
                                activity.startActivity(Intent.createChooser(sendIntent, "分享PTT文章連結"));

                                FirebaseEvents.logTryShareArticleLink();
                            }
                        }
                    }).create().show();

        }


    }

    public static void showForwardDialog(final Context context , final ArticleIdentifier identifier) {

        if (!FeatureFlags.isEnabled()) {
            ToastUtil.show(context,"帳號尚未通過認證, 無法轉寄全文",Toast.LENGTH_SHORT);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.forward_article_dialog,null);
        final Dialog dialog =  new AlertDialog.Builder(context)
                .setView(dialogView)
                .create();

        dialog.show();

        EditText edtEmail = (EditText) dialogView.findViewById(R.id.edtEmail);
        Button sendButton = (Button) dialogView.findViewById(R.id.btnSend);

        edtEmail.setText(AppPreferences.getInstance().getPreviousForwardEmail());
        // Selecting the prefilled address lets typing replace it in one go.
        if (!TextUtils.isEmpty(edtEmail.getText())) {
            edtEmail.selectAll();
        }

        // The listener gets the dialog so its callback can dismiss it once the command finishes.
        sendButton.setOnClickListener(new SendClickListener(sendButton,identifier,edtEmail,context,dialog));
    }


}
