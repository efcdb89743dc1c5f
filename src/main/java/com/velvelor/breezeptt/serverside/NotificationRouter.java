/*
 * Turns notification payloads into screens: a data bundle or a Firebase message becomes either the
 * dialog activity or a direct action. Every start sets FLAG_ACTIVITY_NEW_TASK, because callers can
 * pass a non-activity context such as the messaging service. handleAction is the shared end point
 * for the feedback and updateapp actions.
 */
package com.velvelor.breezeptt.serverside;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.velvelor.breezeptt.FeedbackActivity;

public class NotificationRouter {
    /**
     * Returns true when something was started; null data returns false.
     */
    public static boolean routeBundle(Context context, Bundle data) {
        if (data == null) {
            return false;
        }

        String action = data.getString("action");
        if (action == null) {
            if (data.get("message") != null) {
                Intent dialogIntent = new Intent(context, NotificationMessageDialogActivity.class);
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                for (String key : data.keySet()) {
                    // Bundle.getString returns null for a value that is not a String, so such a
                    // key arrives as a null extra.
                    dialogIntent.putExtra(key, data.getString(key));
                }
                context.startActivity(dialogIntent);
                return true;
            }
        }


        // Reached when an action is set, in which case any message is ignored, or when neither is
        // present, where handleAction(null) returns false.
        return handleAction(context, action);
    }

    public static void startDialogFromMessage(Context context, RemoteMessage remoteMessage) {
        if (remoteMessage.getData() == null) {
            return;
        }
        Intent dialogIntent = new Intent(context, NotificationMessageDialogActivity.class);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (String key : remoteMessage.getData().keySet()) {
            // Each data entry becomes a string extra, so title, message and action reach the
            // dialog under the same keys.
            dialogIntent.putExtra(key, remoteMessage.getData().get(key));
        }
        context.startActivity(dialogIntent);
    }

    public static boolean handleAction(Context context, String action) {
        if ("feedback".equals(action)) {
            Intent feedbackIntent = new Intent(context, FeedbackActivity.class);
            feedbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(feedbackIntent);
            return true;
        } else if ("updateapp".equals(action)) {
            // The market URI needs an installed store app; without one, ActivityNotFoundException
            // is caught and the same page opens as a web URL.
            try {
                Intent appPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                appPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(appPageIntent);
            } catch (ActivityNotFoundException anfe) {
                Intent appPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
                appPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(appPageIntent);
            }
            return true;
        }

        // A null or unknown action starts nothing.
        return false;
    }
}
