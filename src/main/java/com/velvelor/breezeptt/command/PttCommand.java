/*
 * Base class for commands that CommandQueue runs. A subclass implements execute, usually calls
 * startNavigateToState, and reacts to events in onEvent. Navigation sends one step at a time
 * through the current State's onNextState and continues on each state change until the target is
 * reached. A last-actioned state and time, shared by all commands, throttle repeated steps on the
 * same screen. A command ends through finish, complete, fail or abort: finish starts the next
 * queued command with its result, and fail aborts the command's group. Listener callbacks run on
 * the main thread, except onAborted.
 */
package com.velvelor.breezeptt.command;

import android.os.SystemClock;

import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.event.ConnectEvent;
import com.velvelor.breezeptt.event.LogoutEvent;
import com.velvelor.breezeptt.base.LoginNavigator;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.state.DisconnectedState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.ansi.Logger;

import org.greenrobot.eventbus.EventBus;

import static com.velvelor.breezeptt.terminal.EventType.ABORT_COMMAND;
import static com.velvelor.breezeptt.terminal.EventType.ASK_DELETE_EXISTING_LOGIN;
import static com.velvelor.breezeptt.terminal.EventType.CONNECTION_DISCONNECTED;
import static com.velvelor.breezeptt.terminal.EventType.LOGIN_RESULT;
import static com.velvelor.breezeptt.terminal.EventType.PTTCOMMAND_CONTINUE_WITH__DELETE_CONNECTION;
import static com.velvelor.breezeptt.terminal.EventType.PTTSTATE_CHANGE;
import static com.velvelor.breezeptt.terminal.EventType.PTTSTATE_INNERSTATE_CHANGE;
import static com.velvelor.breezeptt.terminal.EventType.TRY_CONNECTING_FAILED;
import static com.velvelor.breezeptt.terminal.EventType.UNKNOWN_STATE_TIMEOUT;

/**
 * Represents an action to perform on PTTBBS.
 * 
 * Use CommandQueue.getInstance().enqueue to perform command.
 * 
 * @see com.velvelor.breezeptt.state
 */
public abstract class PttCommand {

    /**
     * abortGroup, and fail through it, use groups to cancel related commands together; ALL matches
     * any group.
     */
    public enum CommandGroup {
        DEFAULT, NOTABORTABLE,
        FAVORITE, TOPBOARDS, BOARD, BOARDFILTERED, ARTICLE, EDIT, THREAD, ALL,
        BOARD_MINOR, BOARD_GETCOVER, CATEGORY, SEARCHBOARD,
        HOME, HOME_BEAUTY, BEAUTY_GALLERY, MAIL,
        SETTINGS, USER_DATA, MONITOR, USER_INFO, TERMINAL,
        INDEPEDENT_1
    }

    public enum ErrorCode {
        WRONG_PTT_STATE, OPERATION_FAILED, ARTICLE_EMPTY, DISCONNECTED, CONNECT_FAILED, NO_ITEMS, ITEM_NO_RESPONSE, FUNCTION_NOT_EXISTS,
        UNKNOWNSTATE, CONNECTION_REJECTED_TOOMANY_LOGIN, LOGIN_FAILED,
        NAVIGATE_TOO_MANY_ACTION, NO_SUCH_BOARD, RETRY_LATER, ERROR_NOT_MATCH_REQUIREMENT,
        USER_LICENSE_CHANGED
    }

    /**
     * Every callback does nothing by default, so callers override only what they need.
     */
    public static class CommandListener {
        public void onProgress(int what, Object object) {
        }

        public void onStarted() {
        }

        public void onPartial(Object result) {
        }

        public void onCompleted(Object completeResult) {

        }

        /**
         * @return return false if subsequent command should abort (applicable on multiple
         *         commands)
         */
        public boolean shouldContinue(Object result) {
            return true;
        }

        public void onError(ErrorCode code, String errorDesc) {

        }

        public void onAborted(String reason) {
        }
    }

    protected CommandListener listener = null;

    /**
     * Set only by finish, and CommandQueue.process checks it before starting another command.
     */
    protected boolean completed = false;
    /**
     * If group is set, any command that is subsequent to a command that
     * triggered onError callback and is also in the same group will be abort.
     */
    protected CommandGroup group = CommandGroup.DEFAULT;

    /**
     * Screen being navigated to, or null when no navigation is in progress; while it is null,
     * state events do not drive continueNavigation.
     */
    State targetState;

    // Last state on which a navigation action was performed, and when
    static volatile State lastActionedState;
    /**
     * Taken from SystemClock.elapsedRealtime. Because both fields are static, a step by any
     * command throttles every other command on the same screen.
     */
    static volatile long lastActionTime;

    /**
     * Steps sent since the last startNavigateToState; continueNavigation fails the command once it
     * exceeds 20.
     */
    int navigationCount = 0;

    /**
     * Set when the app confirms deleting an existing login; the next ASK_DELETE_EXISTING_LOGIN is
     * then answered yes and the flag is cleared.
     */
    boolean deleteConnectionConfirmed = false;

    private boolean abortable = true;

    private boolean aborted = false;

    private boolean failed = false;

    public static void clearLastActioned() {
        lastActionedState = null;
    }

    /**
     * Stops the navigation of the queue's current command, if any. The command itself stays
     * current, so it still receives the event that tells why (and fails on it).
     */
    public static void cancelCurrent() {
        PttCommand command = CommandQueue.getInstance().getCurrent();
        if (command != null)
            command.resetTarget();
    }

    public boolean isAbortable() {
        return abortable;
    }

    /**
     * Whether this command has been aborted.
     */
    public boolean isAborted() {
        return aborted;
    }

    /**
     * Whether this command has failed with an error.
     */
    public boolean isFailed() {
        return failed;
    }

    public abstract void execute(Object previousResult);

    /**
     * Returns true only when no navigation is needed, that is, for a null target or when the
     * terminal is already on the target. Otherwise it sends at most one step and returns false,
     * and continueNavigation sends the rest on later state events. A null current state also
     * returns false but keeps the target, so the first state change starts navigation.
     */
    protected final boolean startNavigateToState(State state) {
        Logger.logVerbose("CMD", "startNavigateToTargetState:  " + state + " command="
                + this.getClass().getName());
        if (aborted) {
            Logger.logVerbose("CMD", "PTTcommand aborted, ignore startNavigateToTargetState");
            return false;
        }

        targetState = state;
        navigationCount = 0;
        if (state == null)
            return true;
        State currentState = Terminal.getInstance().getPttState();
        if (state.equals(currentState)) {
            targetState = null;
            return true;
        }

        if (currentState == null)
            return false;

        synchronized (PttCommand.class) {
            Logger.logVerbose("CMD", "current: " + Terminal.getInstance().getPttState()
                    + " trying to reach " + state);
            Logger.logVerbose("CMD",
                    "lastActionedPTTState = " + lastActionedState);
            // Throttle: if a step was already sent from this same screen less than 3000 ms ago,
            // nothing is sent; for example, a step at 10000 ms blocks further steps until 13000
            // ms.
            if (Terminal.getInstance().getPttState().equals(lastActionedState)) {
                if (!(SystemClock.elapsedRealtime() - lastActionTime >= 3000)) {
                    Logger.logVerbose("CMD",
                            "action performed on this state and not timeout do nothing, lastActionedPTTState="
                                    + lastActionedState);
                    return false;
                } else {
                    Logger.logVerbose(
                            "CMD",
                            "action performed on this state but TIMEOUT, CONTINUE, lastActionedPTTState="
                                    + lastActionedState);
                }
            }
            // Sends one step toward the target and records it, so another call on this same screen
            // is throttled. Recorded before the send: the reply can switch the state first.
            recordLastActioned();
            currentState.onNextState(state);
            navigationCount++;
        }
        return false;
    }

    protected void notifyStarted() {
        if (listener != null)
            CommandQueue.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onStarted();
                }
            });
    }

    /**
     * Record current PTTState to lastActionPttState.
     * This should be done right after an action is performed.
     */
    public void recordLastActioned() {
        lastActionedState = Terminal.getInstance().getPttState();
        lastActionTime = SystemClock.elapsedRealtime();
        Logger.logVerbose("CMD", "lastActionedPTTState=" + lastActionedState);
    }

    protected final void complete() {
        finish(null);
    }

    protected final void resetTarget() {
        clearLastActioned();
        targetState = null;
    }

    /**
     * The completed flag makes any second finish or complete a no-op. shouldContinue is called
     * directly on the calling thread, while onCompleted is only posted to the main thread.
     */
    protected final void finish(final Object result) {
        if (completed)
            return;
        Logger.logVerbose("CMD", "command completed: " + toString());
        completed = true;
        if (listener != null) {
            CommandQueue.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onCompleted(result);
                }
            });

            final boolean shouldContinue = listener.shouldContinue(result);
            if (!shouldContinue) {
                Logger.logVerbose("CMD", "shouldContinue=false, abort group");
                CommandQueue.getInstance().abortGroup(group);
            }
        }
        cleanup();
        // Only the queue's current command advances the queue; its result becomes the argument of
        // the next command's execute.
        if (this == CommandQueue.getInstance().getCurrent()) {
            CommandQueue.getInstance().clearCurrent();
            CommandQueue.getInstance().process(result);
        }
    }

    /**
     * stateInnerChange is true for inner-state events and a confirmed connection deletion, and in
     * those cases the same-screen check below is skipped.
     */
    private final void continueNavigation(boolean stateInnerChange) {
        synchronized (PttCommand.class) {
            if (aborted) {
                Logger.logVerbose("CMD", "PTTcommand aborted, ignore continueNavigtation");
                return;
            }
            Logger.logVerbose("CMD",
                    "continueNavigation lastActionedPTTState = " + lastActionedState
                            + " state_inner_change=" + stateInnerChange);
            // Unlike startNavigateToState there is no 3000 ms timeout here: a state equal to the
            // last actioned one is skipped outright, unless it is a DisconnectedState.
            if (!stateInnerChange
                    && Terminal.getInstance().getPttState() != null
                    && Terminal.getInstance().getPttState().equals(lastActionedState)
                    && !(Terminal.getInstance().getPttState() instanceof DisconnectedState)) {
                Logger.logVerbose("CMD",
                        "continueNavigation, but action performed on this state, do nothing");
                return;
            }
            State currentState = Terminal.getInstance().getPttState();
            // Without a known current state the target stays set for the next state change.
            if (currentState == null)
                return;
            // Reaching the target clears targetState, so later state events stop navigating;
            // subclasses detect arrival themselves in their onEvent.
            if (targetState != null && !targetState.equals(currentState)) {
                Logger.logVerbose("CMD", "continueNavigation " + this.getClass().getName()
                        + " count=" + (navigationCount + 1));
                Logger.logVerbose("CMD", "current: " + currentState + " trying to reach "
                        + targetState);

                recordLastActioned();
                currentState.onNextState(targetState);

                navigationCount++;
                // The step is still sent, and the 21st step in total fails the command and aborts
                // its group.
                if (navigationCount > 20) {
                    // stop retrying after too many navigation actions
                    fail(ErrorCode.NAVIGATE_TOO_MANY_ACTION, null);
                }
            } else
                targetState = null;
        }
    }

    public CommandGroup getGroup() {
        return group;
    }

    public void setGroup(CommandGroup group) {
        this.group = group;
    }

    public final void setListener(CommandListener listener) {
        this.listener = listener;
    }

    public void cleanup() {
    }

    /**
     * Subclasses handle their own cases first and then call this. State changes drive navigation
     * only while a target is set.
     */
    public void onEvent(EventType event, Object data) {
        if (targetState != null && (event == PTTSTATE_CHANGE || event == PTTSTATE_INNERSTATE_CHANGE)) {
            continueNavigation(event == PTTSTATE_INNERSTATE_CHANGE);
        } else if (event == TRY_CONNECTING_FAILED) {
            fail(ErrorCode.CONNECT_FAILED, null);
            if (!PTTApplication.getInstance().isLoggedIn()) {
                LoginNavigator.gotoLogin(PTTApplication.getInstance(), true);
            }
        } else if (event == CONNECTION_DISCONNECTED) {
            // With no navigation pending, a disconnect fails the command. During navigation, a
            // disconnect that follows a delete-connection action posts a ConnectEvent on the
            // EventBus, and any other disconnect keeps navigating.
            if (targetState == null)
                fail(ErrorCode.DISCONNECTED, null);
            else if (PttActions.isDeleteConnection()) {
                Logger.logVerbose("DELCON", "PTTCommand isSentNotDeleteExistingConnection condition");
                PttActions.clearDeleteConnection();
                EventBus.getDefault().post(new ConnectEvent());
            } else
                continueNavigation(event == PTTSTATE_INNERSTATE_CHANGE);
        } else if (event == PTTCOMMAND_CONTINUE_WITH__DELETE_CONNECTION) {
            deleteConnectionConfirmed = true;
            continueNavigation(true);
        } else if (event == UNKNOWN_STATE_TIMEOUT) {
            // unknown state timeout is ignored
        } else if (event == ASK_DELETE_EXISTING_LOGIN) {
            Logger.logVerbose("DELCON", "PTTCommand handling ASK_DELETE_EXISTING_LOGIN ");
            if (deleteConnectionConfirmed) {
                Logger.logVerbose("DELCON",
                        "loginWithConfirmiationToDeleteExistingConnection ");
                PttActions.confirmDeleteConnection();
                deleteConnectionConfirmed = false;
            } else
            /**
             * if app had confirmed to delete a connection and continue
             * navigation, should not decide action according to default
             * setting.
             */
            {
                // The stored preference picks the answer: "ask" posts a LogoutEvent, "yes"
                // confirms and "no" declines. Any other value sends nothing.
                String defaultAnswer = AppPreferences.getInstance().getConfirmDeleteConnection();
                if (defaultAnswer.equals("ask"))
                    EventBus.getDefault().post(new LogoutEvent());
                else if (defaultAnswer.equals("yes"))
                    PttActions.confirmDeleteConnection();
                else if (defaultAnswer.equals("no"))
                    PttActions.declineDeleteConnection();
            }
        } else if (event == ABORT_COMMAND) {
            fail(ErrorCode.OPERATION_FAILED, null);
        } else if (event == LOGIN_RESULT) {
            // A failed login clears the target and the throttle before failing, so this command
            // sends no further steps.
            boolean loginResult = (Boolean) data;
            if (!loginResult) {
                resetTarget();
                fail(ErrorCode.LOGIN_FAILED, null);
                LoginNavigator.gotoLogin(PTTApplication.getInstance(), true);
            }
        }
    }

    /**
     * Does not set completed. The listener's onError is posted, and then abortGroup aborts every
     * abortable command in this group, including this one when it is current, and calls process. A
     * listener can therefore receive both onAborted and onError.
     */
    protected final void fail(final ErrorCode errorCode, final String errorDesc) {
        Logger.logDebug("CMD", "error ! code=" + errorCode.toString() + " desc="
                + errorDesc);
        failed = true;
        if (listener != null) {
            CommandQueue.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onError(errorCode, errorDesc);
                }
            });
        }
        CommandQueue.getInstance().abortGroup(group);
    }

    /**
     * Marks this command aborted and notifies the listener directly.
     */
    public void abort(String key) {
        Logger.logDebug("CMD", "abort [" + this + "]");

        aborted = true;
        cleanup();
        clearLastActioned();
        if (listener != null)
            listener.onAborted(key);
    }

    /**
     * Posts an intermediate result to onPartial on the main thread without ending the command.
     */
    public final void notifyPartial(final Object result) {
        if (listener != null) {
            CommandQueue.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onPartial(result);
                }
            });
        }
    }

    /**
     * Posts a progress code and value to onProgress on the main thread; subclasses choose the
     * codes.
     */
    public final void notifyProgress(final int progress, final Object obj) {
        if (listener != null) {
            CommandQueue.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(progress, obj);
                }
            });
        }
    }
}
