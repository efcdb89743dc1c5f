/*
 * Listens to a forward-mail command and runs the captcha exchange around it. Progress codes from
 * the command open or refresh a captcha dialog whose image is a bitmap rendered from the shared
 * Terminal, while CaptchaSubmitListener and CaptchaContinueListener send the user's answers back
 * through PttActions. Completion and error both close the send dialog held by the
 * SendClickListener, close the captcha dialog if it was built, and reset
 * ForwardArticleDialog.sending; only completion saves the email address for the next prefill.
 */
package com.velvelor.breezeptt.articleView.forward;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.ToastUtil;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.storage.AppPreferences;
import com.velvelor.breezeptt.terminal.Terminal;

class  CaptchaCallback extends PttCommand.CommandListener {

    /**
     * Source of the context, the email field and the send dialog that this callback closes.
     */
    final SendClickListener outer;

    /**
     * All four stay null until showCaptchaDialog runs; captchaImage doubles as its already-built
     * marker, and CaptchaSubmitListener reads the input and button.
     */
    ImageView captchaImage = null;
    EditText captchaInput = null;
    Button submitButton = null;
    Dialog captchaDialog = null;

    CaptchaCallback(SendClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onError(PttCommand.ErrorCode errorCode, String errorMessage) {
        ToastUtil.show(outer.context, errorMessage, Toast.LENGTH_SHORT);

        outer.dialog.dismiss();
        ForwardArticleDialog.sending = false;

        // Still null when the command failed before any captcha was requested.
        if (captchaDialog != null) {
            captchaDialog.dismiss();
        }
    }

    @Override
    public void onCompleted(Object result) {
        ToastUtil.show(outer.context, (String)result, Toast.LENGTH_SHORT);

        // Saved only on success, so an address that failed is not prefilled next time.
        AppPreferences.getInstance().setPreviousForwardEmail(outer.emailText.getText().toString());

        if (captchaDialog != null) {
            captchaDialog.dismiss();
        }
        outer.dialog.dismiss();
        ForwardArticleDialog.sending = false;

        FirebaseEvents.logForwardArticleSucceed();
    }

    @Override
    public void onProgress(int progress, Object result) {

        // Codes 1 and 2 both make sure the dialog exists and redraw the image, differing only in
        // whether the answer can be submitted; code 3 reuses the views built by an earlier 1 or 2,
        // clears the old answer and shows the command's message in an alert whose button sends a
        // down key.
        if (progress == 1) {
            showCaptchaDialog();
            captchaImage.setImageBitmap(AnsiTextUtils.renderGridBitmap(Terminal.getInstance(), 0, 22));
            submitButton.setEnabled(true);
        } else if (progress == 2) {
            showCaptchaDialog();
            captchaImage.setImageBitmap(AnsiTextUtils.renderGridBitmap(Terminal.getInstance(), 0, 22));
            submitButton.setEnabled(false);
        } else if (progress == 3) {
            captchaImage.setImageBitmap(AnsiTextUtils.renderGridBitmap(Terminal.getInstance(), 0, 22));
            submitButton.setEnabled(true);
            captchaInput.setText("");


            new AlertDialog.Builder(outer.context)
                    .setMessage((String)result)
                    .setPositiveButton("繼續", new CaptchaContinueListener(this))
                    .create().show();
        }
    }

    private void showCaptchaDialog() {
        if (captchaImage != null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(outer.context);
        View dialogView = inflater.inflate(R.layout.forward_captcha_layout, null);

        captchaImage = (ImageView) dialogView.findViewById(R.id.imgMsg);
        captchaInput = (EditText) dialogView.findViewById(R.id.editCaptcha);
        submitButton = (Button) dialogView.findViewById(R.id.btnInput);
        submitButton.setOnClickListener(new CaptchaSubmitListener(this));

        captchaDialog = new AlertDialog.Builder(outer.context)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        captchaDialog.show();
    }
}
