/*
 * Runs a login by resetting per-session data and navigating to the main menu, then turns terminal
 * events into its outcome. Reaching MainMenuState finishes with true, and a false LOGIN_RESULT
 * finishes with false. Disconnects, system errors and a license change fail it. Overload and the
 * question of dropping an existing login are passed on as partial LoginStatusInfo results, and the
 * caller answers the latter through continueNavigation.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.flags.FeatureFlags;
import com.velvelor.breezeptt.model.FavoriteBoardManager;
import com.velvelor.breezeptt.model.TopBoardManager;
import com.velvelor.breezeptt.state.MainMenuState;
import com.velvelor.breezeptt.state.OverloadState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class LoginCommand extends PttCommand {

    public enum LoginStatus {
        LOGIN_STATUS_ASK_DELETE_EXISTING_LOGIN,
        LOGIN_STATUS_SYSTEM_BUSY,
        LOGIN_STATUS_FAILED_TOO_MANY_TIMES,
        LOGIN_STATUS_SYSTEM_MESSAGE,
    }

    /**
     * Payload for notifyPartial; both uses here pass an empty message.
     */
    public class LoginStatusInfo {
        public LoginStatusInfo(LoginStatus status, String message) {
            this.status = status;
            this.message = message;
        }
        public LoginStatus status;
        public String message;
    }

    public LoginCommand() {}

    @Override
    public void onEvent(EventType type, Object obj) {

        if (type == EventType.LOGIN_RESULT) {
            Boolean result = (Boolean)obj;
            // A true result is not final here: it falls through to super, and the command waits
            // for MainMenuState instead.
            if (!result) {
                resetTarget();
                finish(result);
                return;
            }
        } else if (type == EventType.CONNECTION_DISCONNECTED) {
            // Disconnects while the terminal is in a menu are ignored and not passed on to super.
            if (Terminal.getInstance().isInMenu()) {
                return;
            }
            resetTarget();
            // The delete-connection flag is cleared once reported, so it applies to this
            // disconnect only.
            if (PttActions.isDeleteConnection()) {
                fail(ErrorCode.CONNECTION_REJECTED_TOOMANY_LOGIN,null);
                PttActions.clearDeleteConnection();
                return;
            }
            fail(ErrorCode.OPERATION_FAILED, null);
            return;
        } else if (type == EventType.ASK_DELETE_EXISTING_LOGIN) {
            notifyPartial(new LoginStatusInfo(LoginStatus.LOGIN_STATUS_ASK_DELETE_EXISTING_LOGIN, ""));
            return;
        } else if (type == EventType.PTTSTATE_CHANGE) {
            State state = (State) obj;

            if (state instanceof OverloadState) {
                notifyPartial(new LoginStatusInfo(LoginStatus.LOGIN_STATUS_SYSTEM_BUSY, ""));
            }
            else if (state instanceof MainMenuState) {
                finish(true);
            }

        } else if (type == EventType.SYSTEM_ERROR) {
            String wording = (String) obj;
            Logger.logVerbose("Terminal", "notifyError OPERATION_FAILED due to SYSTEM_ERROR");
            // Unlike the other failures, this one still passes the event on to super.onEvent.
            fail(ErrorCode.OPERATION_FAILED, wording );
        } else if (type == EventType.LICENSE_HAS_CHANGED) {
            fail(ErrorCode.USER_LICENSE_CHANGED, null);
            return;
        }

        super.onEvent(type, obj);
    }

    @Override
    public void execute(Object obj) {
        // Caches and feature flags are reset before navigating, so favorite and top board data
        // from an earlier session are not kept for this login.
        Terminal.getInstance().setInteractive(true);
        FavoriteBoardManager.getInst().clear();
        TopBoardManager.getInst().clear();
        FeatureFlags.reset();

        if (startNavigateToState(new MainMenuState())) {
            finish(true);
        }
    }

    public void continueNavigation(boolean continueLogin) {
        if (continueLogin) {
            PttActions.confirmDeleteConnection();
        } else {
            PttActions.declineDeleteConnection();
        }
    }
}
