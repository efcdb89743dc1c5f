/*
 * Receives Firebase push messages and hands each one that carries a data payload to
 * NotificationRouter, which opens it as a dialog.
 */
package com.velvelor.breezeptt.serverside;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A message without data is dropped here.
        if (remoteMessage.getData().size() == 0) {
            return;
        }
        NotificationRouter.startDialogFromMessage(MyFirebaseMessagingService.this, remoteMessage);
    }
}
