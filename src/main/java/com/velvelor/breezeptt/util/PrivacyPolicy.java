package com.velvelor.breezeptt.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.serverside.PrivacyPolicyLoader;

/**
 * Opens the privacy policy page. The URL is read from the server each time; the page opens in
 * the browser once it arrives. open() takes no Context, so the application context starts the
 * activity in a new task.
 */
public class PrivacyPolicy {

    public static void open() {
        PrivacyPolicyLoader.fetchPrivacyPolicyUrl(new PrivacyPolicyLoader.UrlCallback() {
            @Override
            public void onUrlLoaded(String url) {
                if (TextUtils.isEmpty(url))
                    return;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PTTApplication.getInstance().startActivity(intent);
            }
        });
    }
}
