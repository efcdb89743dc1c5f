/*
 * Shows a push notification as an alert dialog, taking the title, the message and an optional
 * action from the launching intent's string extras. With an action, the dialog offers OK, which
 * runs the action through NotificationRouter.handleAction, and Cancel; without one it offers only
 * OK. Every way out of the dialog finishes the activity.
 */
package com.velvelor.breezeptt.serverside;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class NotificationMessageDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty view is set as the content, so the dialog is the only visible UI.
        setContentView(new View(this));

        final String action = getIntent().getStringExtra("action");
        String message = getIntent().getStringExtra("message");
        String title = getIntent().getStringExtra("title");

        final Context context = this;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message);
        if (action != null) {
            // Create an OK choice if action available.
            dialogBuilder = dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The action is the raw extra, so only values that handleAction recognizes do
                    // anything; any other value just closes the activity.
                    NotificationRouter.handleAction(context, action);
                    finish();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            dialogBuilder = dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        // This also covers a dismissal by back or by a tap outside the dialog, so the activity
        // never stays open after its dialog is gone.
        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        dialogBuilder.create().show();
    }
}
