/*
 * Relays the progress, completion and error callbacks of a post or reply command to the editing
 * activity and sends the user's answers back to that same command. Each numbered progress step
 * opens a different prompt. Step 1 shows a signature picker, step 3 shows a warning with
 * force-write or keep-editing buttons, and step 2 asks whether to save a copy. The inner listener
 * classes answer by casting the stored command to SendArticleCommand or ReplyEditCommand, chosen
 * by the activity's mode. Completion either ends a mail-only reply or hands the result string to
 * the activity as its warning message.
 */
package com.velvelor.breezeptt.Edit;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.ReplyEditCommand;
import com.velvelor.breezeptt.command.SendArticleCommand;
import com.velvelor.breezeptt.ansi.ToastUtil;

import java.util.ArrayList;

/**
 * Holds both the activity and the command it listens to, so the inner dialog callbacks can answer
 * the command that raised the prompt.
 */
class ArticleTaskListener extends PttCommand.CommandListener {
        NewEditArticleActivity activity;
        PttCommand command;
        ArticleTaskListener(NewEditArticleActivity activity, PttCommand command) {
            this.activity = activity;
            this.command = command;
        }
        @Override
        public void onProgress(int step, Object data) {
            // The data is cast to a raw ArrayList and stored as a parcelable list, so its elements
            // must be Parcelable; SignaturePickerDialog reads them back as SignatureItem.
            if (step == 1) {
                SignaturePickerDialog signaturePickerDialog = new SignaturePickerDialog();
                Bundle args = new Bundle();
                args.putParcelableArrayList("signatures", (ArrayList)data);
                signaturePickerDialog.setArguments(args);
                signaturePickerDialog.setListener(new SignaturePickedCallback());
                // Replace the fragment if it exists
                androidx.fragment.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                // Any picker still under the "signaturepicker" tag is removed in the same
                // transaction, so only one picker stays on screen.
                Fragment prevDialog = activity.getSupportFragmentManager().findFragmentByTag("signaturepicker");
                if (prevDialog != null) {
                    ft.remove(prevDialog);
                }
                // Putting the transaction on the back stack means Back pops it; show() then adds
                // the dialog under the same tag and commits.
                ft.addToBackStack((String)null);
                signaturePickerDialog.show(ft, "signaturepicker");
            } else if (step == 3) {
                String warningMsg = (String)data;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                builder.setTitle("注意");
                builder.setMessage(warningMsg);
                // The dialog cannot be cancelled, so the user must pick one of the two buttons and
                // the command always gets an answer.
                builder.setCancelable(false);

                builder.setPositiveButton("強制寫入", new ForceWriteClickListener());
                builder.setNegativeButton("繼續編輯", new ContinueEditClickListener());

                builder.create().show();
            } else if (step == 2) {
                // Progress is hidden before the save-copy question so the spinner does not cover
                // the dialog.
                activity.hideProgress();
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                builder.setMessage("已順利寄出，是否自存底稿");
                builder.setCancelable(false);
                // Both answers are sent to ReplyEditCommand whatever the mode, unlike the
                // signature and warning answers, which pick a command type by mode.
                builder.setPositiveButton("是的", new SaveDraftClickListener());
                builder.setNegativeButton("不要", new DiscardDraftClickListener());
                builder.create().show();
            }
        }
        @Override
        public void onCompleted(Object result) {
            // A mail-only reply ends here with a "mail sent" message; every other mode stores the
            // result and lets the activity finish the posted article.
            if (activity.mode == NewEditArticleActivity.ArticleMode.REPLY_ARTICLE_AUTHORONLY)
                activity.onPostDone("郵件已寄出");
            else {
                activity.warningMsg = (String) result;
                activity.processPostedArticle();
            }
        }
        @Override
        public void onError(PttCommand.ErrorCode code, String error) {
            // Progress is hidden for every error; ARTICLE_EMPTY has its own message, others show the error
            // ("送出失敗" when it has none).
            activity.hideProgress();
            if (code == PttCommand.ErrorCode.ARTICLE_EMPTY) {
                ToastUtil.show(activity, "文章已被刪除，無法回覆", Toast.LENGTH_SHORT);
            } else {
                ToastUtil.show(activity, TextUtils.isEmpty(error) ? "送出失敗" : error, Toast.LENGTH_SHORT);
            }
        }
        /**
         * Passes the chosen signature string straight back as a line of input; NEW_ARTICLE mode
         * uses SendArticleCommand and all other modes use ReplyEditCommand.
         */
        class SignaturePickedCallback implements SignaturePickerDialog.SignatureSelectListener {
            @Override
            public void onSignatureSelected(String item) {
                if (activity.mode == NewEditArticleActivity.ArticleMode.NEW_ARTICLE) {
                    SendArticleCommand cmd = (SendArticleCommand)command;
                    cmd.sendLine(item);
                } else {
                    ReplyEditCommand cmd = (ReplyEditCommand)command;
                    cmd.sendLine(item);
                }
            }
        }
        /**
         * The "yes" answer (true) to the save-copy question.
         */
        class SaveDraftClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ReplyEditCommand cmd = (ReplyEditCommand)command;
                cmd.sendYesNo(true);
            }
        }
        class DiscardDraftClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ReplyEditCommand cmd = (ReplyEditCommand)command;
                cmd.sendYesNo(false);
            }
        }
        /**
         * The "keep editing" button answers false, through answerSavePrompt for a new article and
         * continueNavigation otherwise.
         */
        class ContinueEditClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                boolean bContinue = false;
                if (activity.mode == NewEditArticleActivity.ArticleMode.NEW_ARTICLE) {
                    SendArticleCommand cmd = (SendArticleCommand)command;
                    cmd.answerSavePrompt(bContinue);
                } else {
                    ReplyEditCommand cmd = (ReplyEditCommand)command;
                    cmd.continueNavigation(bContinue);
                }
            }
        }
        /**
         * The "force write" button answers true, through the same per-mode calls as
         * ContinueEditClickListener.
         */
        class ForceWriteClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                boolean bContinue = true;
                if (activity.mode == NewEditArticleActivity.ArticleMode.NEW_ARTICLE) {
                    SendArticleCommand cmd = (SendArticleCommand)command;
                    cmd.answerSavePrompt(bContinue);
                } else {
                    ReplyEditCommand cmd = (ReplyEditCommand)command;
                    cmd.continueNavigation(bContinue);
                }
            }
        }
    }
