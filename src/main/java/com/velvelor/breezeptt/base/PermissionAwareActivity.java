/*
 * Base activity on top of SwipeFinishActivity that adds callback-style activity results and
 * single-permission runtime requests to app-wide event handling. Each startActivityForCallback or
 * requestPermission call stores its callback in a map under a fresh request code. The matching
 * system result removes that entry and runs it. The activity listens on the default EventBus from
 * onCreate to onDestroy. The resumed flag, cleared in onPause and set in onResume, decides whether
 * an event shows a toast, snackbar or dialog. Snackbars anchor to whatever view getSnackbarAnchor
 * returns.
 */
package com.velvelor.breezeptt.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.UI.SwipeFinishActivity;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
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

import java.util.Map;

public class PermissionAwareActivity extends SwipeFinishActivity {
    Snackbar snackbar;
    /**
     * Set by markLoginPrompted. Once it is true, onResume stops redirecting to login for the life
     * of this instance.
     */
    boolean loginPrompted = false;
    /**
     * Also set true in onCreate, so events that arrive before the first onResume still show UI.
     */
    boolean resumed = false;
    /**
     * Each map is also the lock that guards its own entries and its request-code counter.
     */
    Map<Integer, ResultCallback> pendingResults = new ArrayMap<>();
    Map<Integer, PermissionRequest> pendingPermissions = new ArrayMap<>();
    /**
     * Both codes rise by one per request. For example, the first two result requests use 888 and
     * 889.
     */
    int nextPermissionRequestCode = 999;
    int nextResultRequestCode = 888;

    /**
     * The callback is stored before the activity starts, and the counter advances only afterwards,
     * all under the lock.
     */
    public void startActivityForCallback(Intent intent, ResultCallback callback) {
        synchronized (pendingResults) {
            pendingResults.put(nextResultRequestCode, callback);
            startActivityForResult(intent, nextResultRequestCode);
            nextResultRequestCode++;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The callback is taken out under the lock but run outside it. Codes with no entry, such
        // as those from a plain startActivityForResult, are ignored.
        ResultCallback callback = null;
        synchronized (pendingResults) {
            callback = pendingResults.get(requestCode);
            if (callback != null) {
                pendingResults.remove(requestCode);
            }
        }
        if (callback != null)
            callback.onResult(resultCode, data);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumed = true;
        // Registration lasts until onDestroy, so events also arrive while the activity is paused.
        // Each handler's resumed check decides what happens then.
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
            // The snackbar stays up until its action is tapped or onResume dismisses it. The field
            // holds only the latest snackbar, so a newer event replaces the reference to an older
            // one.
            snackbar = Snackbar.make(getSnackbarAnchor(), event.format(), Snackbar.LENGTH_INDEFINITE).setAction("回覆", new View.OnClickListener() {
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
        // The recorded usage time is what isLoginPromptDue measures its twelve hours from.
        PTTApplication.getInstance().setActiveHost(getTaskId(), false);
        AppPreferences.getInstance().updateLastUsageTimestamp();
    }

    public interface ResultCallback {
        void onResult(int resultCode, Intent data);
    }

    /**
     * Only grantResults[0] is read, because requestPermission always asks for exactly one
     * permission. A grant runs the stored action. On a denial, the rationale is shown when the
     * system says one should be, and the denied message otherwise. Unknown codes return before
     * super is called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest req = null;
        synchronized (pendingPermissions) {
            req = pendingPermissions.get(requestCode);
            if(req != null) {
                pendingPermissions.remove(requestCode);
            }
        }
        if(req == null)
            return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            req.action.run();
        }
        else {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, req.permission)) {
                ToastUtil.show(this, req.rationale, Toast.LENGTH_SHORT);
            }
            else {
                ToastUtil.show(this, req.deniedMessage, Toast.LENGTH_SHORT);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onResume() {
        super.onResume();
        AnsiTextUtils.applyOrientation(this);
        PTTApplication.getInstance().setActiveHost(getTaskId(), true);
        resumed = true;
        // A snackbar left over from before the pause is dismissed on return.
        if(snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
        }
        // Checked on every resume until markLoginPrompted is called.
        if(LoginNavigator.isLoginPromptDue() && !loginPrompted)
            LoginNavigator.gotoLogin(this, false);
    }

    protected void markLoginPrompted() {
        loginPrompted = true;
    }

    @Subscribe
    public void onEvent(final StatusHolder holder) {
        Logger.logVerbose("ConnEvent", "connect state event=" + holder.getState());
        if(resumed && !Terminal.getInstance().isToastSuppressed()) {
            // EventBus's default delivery runs on the posting thread, so the toast is posted to
            // the UI thread. The previous toast is cancelled first, so rapid status changes don't
            // queue up.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.cancel();
                    ToastUtil.show(PermissionAwareActivity.this, holder.getStatusText(), Toast.LENGTH_SHORT);
                }
            });
        }
        // Runs for every status event, whether or not a toast was shown.
        Terminal.getInstance().setInteractive(false);
    }

    /**
     * Holds the action to run and the two messages for one pending permission request.
     */
    private static class PermissionRequest {
        public PermissionRequest(Runnable action, String permission, String rationale, String deniedMessage) {
            this.action = action;
            this.permission = permission;
            this.rationale = rationale;
            this.deniedMessage = deniedMessage;
        }
        Runnable action;
        String permission;
        String rationale;
        String deniedMessage;
    }

    /**
     * If the permission is already granted, the action runs at once and nothing is stored.
     * Otherwise the system is asked, and the request is saved under the current code for
     * onRequestPermissionsResult.
     */
    public void requestPermission(String permission, String rationale, String deniedMessage, Runnable action) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {permission}, nextPermissionRequestCode);
                synchronized (pendingPermissions) {
                    PermissionRequest req = new PermissionRequest(action, permission, rationale, deniedMessage);
                    pendingPermissions.put(nextPermissionRequestCode, req);
                    nextPermissionRequestCode++;
                }
        } else
            action.run();
    }

    @Subscribe
    public void onEvent(LogoutEvent event) {
        // The dialog cannot be cancelled, so the user must answer. YES confirms deleting the
        // existing connection, and NO declines.
        if(!resumed)
            return;
        Logger.logVerbose("DELCON", "SwipeFinish ConfirmDeleteLoginEvent event");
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
        Logger.logVerbose("DELCON", "SwipeFinish ConfirmDeleteExceedLoginLimitEvent event");
        // YES sends the continue-with-delete command to the terminal, and NO sends ABORT_COMMAND.
        // The dialog cannot be dismissed without choosing one.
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
        // Only an enabled flag shows the snackbar. Its action opens the mail list and then
        // dismisses the snackbar.
        if(resumed && flag.getEnabled()) {
            snackbar = Snackbar.make(getSnackbarAnchor(), "你有新郵件", Snackbar.LENGTH_LONG).setAction("打開", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PermissionAwareActivity.this, MailListActivity.class);
                    PermissionAwareActivity.this.startActivity(intent);
                    snackbar.dismiss();
                    snackbar = null;
                }
            });
            snackbar.show();
        }
    }
}
