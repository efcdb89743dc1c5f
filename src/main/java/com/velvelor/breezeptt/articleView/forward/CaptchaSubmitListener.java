/*
 * Sends the trimmed captcha answer followed by CR LF through PttActions, then disables the submit
 * button so the same answer is not sent twice; CaptchaCallback enables it again on progress codes
 * 1 and 3.
 */
package com.velvelor.breezeptt.articleView.forward;

import android.view.View;

import com.velvelor.breezeptt.terminal.PttActions;

class CaptchaSubmitListener implements View.OnClickListener {

    final CaptchaCallback callback;

    CaptchaSubmitListener(CaptchaCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        String text = callback.captchaInput.getText().toString().trim() + "\r\n";
        PttActions.sendInput(text);
        callback.submitButton.setEnabled(false);
    }
}
