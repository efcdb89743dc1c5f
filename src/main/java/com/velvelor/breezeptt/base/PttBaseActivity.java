/*
 * Base activity that extends AppCompatActivity directly and carries the same EventBus handling and
 * lifecycle bookkeeping as PermissionAwareActivity, without the swipe layout, permission or result
 * helpers. It registers on the default EventBus in onCreate and unregisters in onDestroy. The
 * resumed flag decides whether status toasts, snackbars and confirmation dialogs appear. onPause
 * and onResume update the application's active-host state for this task. onPause records the
 * last-usage time, and onResume may redirect to login. Unlike PermissionAwareActivity, its
 * onResume does not apply orientation.
 */
package com.velvelor.breezeptt.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.ansi.ToastUtil;
import com.velvelor.breezeptt.event.ConnectEvent;
import com.velvelor.breezeptt.event.FlagHolder;
import com.velvelor.breezeptt.event.LogoutEvent;
import com.velvelor.breezeptt.event.StarredTitle;
import com.velvelor.breezeptt.event.StatusHolder;
import com.velvelor.breezeptt.mail.MailListActivity;
import com.velvelor.breezeptt.storage.AppPreferences;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PttBaseActivity extends AppCompatActivity {
    Snackbar snackbar;
    /**
     * Once set by markLoginPrompted, onResume no longer redirects to login for this instance.
     */
    boolean loginPrompted = false;
    /**
     * Set true in onCreate as well as in onResume, so events that arrive before the first resume
     * still show UI.
     */
    boolean resumed = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumed = true;
        // The subscription stays in place while the activity is paused. The resumed checks in the
        // handlers filter what is shown.
        EventBus.getDefault().register(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Logger.flush();
    }

    protected View getSnackbarAnchor() {
        return null;
    }

    @Subscribe
    public void onEvent(StarredTitle event) {
        if(resumed) {
            // Indefinite snackbar whose action only closes it. onResume also dismisses it after a
            // pause.
            snackbar = Snackbar.make(getSnackbarAnchor(), event.format(), Snackbar.LENGTH_INDEFINITE).setAction("關閉", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                    snackbar = null;
                }
            });

            snackbar.show();
        }
    }

    protected void onPause() {
        super.onPause();
        resumed = false;
        PTTApplication.getInstance().setActiveHost(getTaskId(), false);
        // This timestamp is the starting point for the twelve-hour check in isLoginPromptDue.
        AppPreferences.getInstance().updateLastUsageTimestamp();
    }

    protected void onResume() {
        super.onResume();

        PTTApplication.getInstance().setActiveHost(getTaskId(), true);
        resumed = true;
        // Dismisses a snackbar that is still showing from before the pause.
        if(snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
        }
        // Evaluated on each resume. The redirect happens only if the prompt is due and
        // markLoginPrompted has not been called.
        if(LoginNavigator.isLoginPromptDue() && !loginPrompted)
            LoginNavigator.gotoLogin(this, false);
    }

    /**
     * Public here, so other classes can stop the login redirect for this activity.
     */
    public void markLoginPrompted() {
        loginPrompted = true;
    }

    @Subscribe
    public void onEvent(final StatusHolder holder) {
        Logger.logVerbose("ConnEvent", "connect state event=" + holder.getState());
        if(resumed && !Terminal.getInstance().isToastSuppressed()) {
            // Posted to the UI thread because the event may arrive on another thread. The old
            // toast is cancelled so status toasts replace each other instead of queueing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.cancel();
                    ToastUtil.show(PttBaseActivity.this, holder.getStatusText(), Toast.LENGTH_SHORT);
                }
            });
        }
        // Interactive mode is switched off on every status event, even when the toast is skipped.
        Terminal.getInstance().setInteractive(false);
    }

    @Subscribe
    public void onEvent(LogoutEvent event) {
        if(!resumed)
            return;
        Logger.logVerbose("DELCON", "PTTBaseActivity ConfirmDeleteLoginEvent event");
        // A non-cancelable dialog, so one of the two PttActions calls always follows the user's
        // choice.
        new AlertDialog.Builder(this).setMessage(R.string.confirm_delete_existing_login).setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PttActions.confirmDeleteConnection();

            }
        }).setCancelable(false).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PttActions.declineDeleteConnection();
            }
        }).show();
    }

    @Subscribe
    public void onEvent(ConnectEvent event) {
        if(!resumed)
            return;
        Logger.logVerbose("DELCON", "PTTBaseActivity ConfirmDeleteExceedLoginLimitEvent event");
        // YES tells the terminal to continue and delete the connection, and NO aborts the command.
        // Neither can be skipped, because the dialog is not cancelable.
        new AlertDialog.Builder(this).setMessage("此帳號已登入太多連線，無法再登入，是否要重新登入並刪除重複登入連線?").setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Terminal.getInstance().notifyPttEvent(EventType.PTTCOMMAND_CONTINUE_WITH__DELETE_CONNECTION, null);

            }
        }).setCancelable(false).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Terminal.getInstance().notifyPttEvent(EventType.ABORT_COMMAND, null);
            }
        }).show();
    }

    @Subscribe
    public void onEvent(FlagHolder flag) {
        // Shown only for an enabled flag. The action opens the mail list before dismissing the
        // snackbar.
        if(resumed && flag.getEnabled()) {
            snackbar = Snackbar.make(getSnackbarAnchor(), "你有新郵件", Snackbar.LENGTH_LONG).setAction("打開", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PttBaseActivity.this, MailListActivity.class);
                    PttBaseActivity.this.startActivity(intent);
                    snackbar.dismiss();
                    snackbar = null;
                }
            });
            snackbar.show();
        }
    }
}
