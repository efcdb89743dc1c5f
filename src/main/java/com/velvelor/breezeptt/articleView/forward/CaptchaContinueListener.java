/*
 * Handles the button of the captcha retry alert by sending a single down key through PttActions.
 */
package com.velvelor.breezeptt.articleView.forward;

import android.content.DialogInterface;

import com.velvelor.breezeptt.terminal.PttActions;

class CaptchaContinueListener implements DialogInterface.OnClickListener {

    CaptchaContinueListener(CaptchaCallback callback) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PttActions.sendDown();
    }
}
