/*
 * Fragment counterpart of the base activities. It listens on the default EventBus from
 * onActivityCreated until onDestroyView. It reacts to status, login-conflict, starred-title and
 * new-mail events, using the host activity for toasts, dialogs and intents. The resumed flag,
 * cleared in onPause, gates all of that UI. onPause and onResume also update the active-host state
 * for the host activity's task and the last-usage time, and onResume may redirect to login.
 */
package com.velvelor.breezeptt.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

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

/**
 * Same event handling as PttBaseActivity, with the dialogs, toasts and intents built on getActivity().
 */
public class PttBaseFragment extends Fragment {
    /**
     * Holds the latest snackbar. It is cleared when its action is tapped or when onResume finds it
     * still showing.
     */
    Snackbar snackbar;
    boolean resumed = false;

    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here pairs with registering in onActivityCreated, so the subscription
        // lasts as long as the fragment's view.
        EventBus.getDefault().unregister(this);
        Logger.flush();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // resumed is set true here as well as in onResume, so events that arrive in between are still
        // handled.
        resumed = true;
        EventBus.getDefault().register(this);
    }

    public void onPause() {
        super.onPause();
        resumed = false;
        // Same bookkeeping as the activities, keyed by the host activity's task id. The saved
        // timestamp feeds isLoginPromptDue.
        PTTApplication.getInstance().setActiveHost(getActivity().getTaskId(), false);
        AppPreferences.getInstance().updateLastUsageTimestamp();
    }

    public void onResume() {
        super.onResume();
        resumed = true;
        PTTApplication.getInstance().setActiveHost(getActivity().getTaskId(), true);
        // Drops a snackbar still showing from before the pause.
        if(snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
        }
        // There is no loginPrompted flag here. The prompt is retried each time onResume runs while it is
        // due.
        if(getActivity() != null && LoginNavigator.isLoginPromptDue())
            LoginNavigator.gotoLogin(getActivity(), false);

    }

    @Subscribe
    public void onEvent(StarredTitle event) {
        if(resumed) {
            // Indefinite snackbar anchored to the fragment's view. Its action only closes it.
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

    /**
     * Unlike the activities, this returns getView() rather than null.
     */
    public View getSnackbarAnchor() {
        return getView();
    }

    @Subscribe
    public void onEvent(final StatusHolder holder) {
        // Logs the status text, where the activities log the state.
        Logger.logVerbose("ConnEvent", "connect state event=" + holder.getStatusText());
        // getActivity() is checked before posting and again inside the runnable, because its value may be
        // different by the time the runnable runs.
        if(resumed && !Terminal.getInstance().isToastSuppressed() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.cancel();
                    if(getActivity() != null) {
                        ToastUtil.show(getActivity(), holder.getStatusText(), Toast.LENGTH_SHORT);
                    }
                }
            });
        }
        // Runs for every status event, whether or not a toast was posted.
        Terminal.getInstance().setInteractive(false);
    }

    @Subscribe
    public void onEvent(LogoutEvent event) {
        // Events that arrive while paused are dropped without a dialog.
        if(!resumed)
            return;
        Logger.logVerbose("DELCON", "PTTBaseFragment ConfirmDeleteLoginEvent event");
        // The dialog uses the host activity as its context and cannot be cancelled. YES confirms
        // the deletion, and NO declines it.
        new AlertDialog.Builder(getActivity()).setMessage(R.string.confirm_delete_existing_login).setPositiveButton("YES", new DialogInterface.OnClickListener() {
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
        Logger.logVerbose("DELCON", "PTTBaseFragment ConfirmDeleteExceedLoginLimitEvent event");
        // YES sends the continue-with-delete command, and NO sends ABORT_COMMAND. The user must
        // pick one, because the dialog is not cancelable.
        new AlertDialog.Builder(getActivity()).setMessage("此帳號已登入太多連線，無法再登入，是否要重新登入並刪除重複登入連線?").setPositiveButton("YES", new DialogInterface.OnClickListener() {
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
        // A disabled flag does nothing, even while the fragment is resumed.
        if(resumed && flag.getEnabled()) {
            // LENGTH_LONG, the same as in the activities. Opening the mail list uses getActivity() as the
            // context.
            snackbar = Snackbar.make(getSnackbarAnchor(), "你有新郵件", Snackbar.LENGTH_LONG).setAction("打開", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), MailListActivity.class);
                    getActivity().startActivity(intent);
                    snackbar.dismiss();
                    snackbar = null;
                }
            });
            snackbar.show();
        }
    }
}
