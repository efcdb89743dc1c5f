/*
 * Runs PttCommand objects one at a time on a background handler thread and routes each terminal
 * event to the command currently running. Callers enqueue commands and then call process, which
 * posts one CommandRunner. The runner polls the head of the queue, may wait for processNext, and
 * calls execute. When the running command finishes, it calls clearCurrent and process, and that
 * starts the next command. abortCommand and abortGroup remove pending entries and drop the running
 * one. Listener callbacks reach the main looper through postToMain.
 */
package com.velvelor.breezeptt.command;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.ansi.Logger;

import java.util.ArrayList;
import java.util.LinkedList;

import static com.velvelor.breezeptt.terminal.EventType.CONNECTION_DISCONNECTED;
import static com.velvelor.breezeptt.terminal.EventType.LOGIN_RESULT;
import static com.velvelor.breezeptt.terminal.EventType.PTTSTATE_CHANGE;
import static com.velvelor.breezeptt.terminal.EventType.PTTSTATE_INNERSTATE_CHANGE;

public class CommandQueue {

    private static CommandQueue instance;

    /**
     * The first call creates the queue, and the constructor starts the PTTCmd thread and registers
     * the event listener with Terminal.
     */
    public static CommandQueue getInstance() {
        if (instance == null) {
            instance = new CommandQueue();
        }
        return instance;
    }

    /**
     * Pending commands in run order; every change to this list is made while synchronized on the
     * queue.
     */
    LinkedList<PttCommand> commands = new LinkedList<PttCommand>();
    /**
     * The command last polled by a runner; events are routed only to it, and it is null between
     * commands or after an abort.
     */
    PttCommand current = null;

    /**
     * True from the moment process posts a runner until that runner starts, so repeated process
     * calls post only one runner.
     */
    boolean executing = false;

    /**
     * Set by CONNECTION_DISCONNECTED and cleared only by a LOGIN_RESULT whose data is true.
     */
    boolean disconnected = false;

    HandlerThread commandThread;

    Handler commandHandler;

    Handler mainHandler;

    /**
     * Monitor used only for the wait/notify handshake between CommandRunner and processNext.
     */
    private Object lock = new Object();
    /**
     * Whether a previous send operation is still awaiting its result from the
     * server. The next command waits for it before executing.
     */
    private boolean awaitingResult = false;

    /**
     * Tells CommandQueue there is a send operation awaiting result from server;
     * its delivery should be notified by calling processNext.
     */
    public void markAwaitingResult() {
        synchronized (this) {
            awaitingResult = true;
        }
    }

    private CommandQueue() {
        commandThread = new HandlerThread("PTTCmd");
        commandThread.start();
        // Every command's execute runs on this thread, not on the main thread.
        commandHandler = new Handler(commandThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        Terminal.getInstance().addListener(eventListener);
    }

    Terminal.Listener eventListener = new Terminal.Listener() {

        @Override
        public void onPttStateChanged(State newState) {
            // current is read once into a local, so the null check and the call see the same
            // command even if clearCurrent runs in between.
            PttCommand command = current;
            if (command != null)
                command.onEvent(PTTSTATE_CHANGE, newState);
        }

        @Override
        public void onEvent(EventType event, Object data) {
            PttCommand command = current;
            if (command != null)
                command.onEvent(event, data);
            else {
                // With no command to take it, an inner-state change clears the shared throttle
                // record so the next navigation step on this screen is not held back.
                if (event == PTTSTATE_INNERSTATE_CHANGE) {
                    Logger.logVerbose("CMD", "PTTSTATE_INNERSTATE_CHANGE is sent but command is aborted");
                    PttCommand.clearLastActioned();
                }
            }

            // track disconnection until the next successful login
            if (event.equals(CONNECTION_DISCONNECTED)) {
                disconnected = true;
            } else if (event.equals(LOGIN_RESULT)) {
                // LOGIN_RESULT data is expected to be a Boolean, which the cast unboxes.
                boolean loginResult = (Boolean) data;
                if (disconnected && loginResult) {
                    disconnected = false;
                }
            }
        }
    };

    public void clearCurrent() {
        current = null;
    }

    /**
     * Wakes a CommandRunner that is waiting for at most 2500 ms. Terminal calls this after every
     * recognized screen.
     */
    public void processNext() {
        // notify wakes at most one waiting runner, and a notify with no waiter is lost. Clearing
        // awaitingResult afterwards keeps the next runner from waiting in that case.
        synchronized (lock) {
            lock.notify();
        }
        awaitingResult = false;
    }

    public CommandQueue enqueue(PttCommand command) {
        enqueueInGroup(command, PttCommand.CommandGroup.DEFAULT);
        return this;
    }

    public CommandQueue enqueueInGroup(PttCommand command, PttCommand.CommandGroup group) {
        Logger.logVerbose("CMD", "[KEY] addCommand: " + command
                + " group=" + group);
        synchronized (this) {
            command.setGroup(group);
            commands.add(command);
        }
        return this;
    }
    public CommandQueue enqueuePriority(PttCommand command, PttCommand.CommandGroup group) {
        Logger.logVerbose("CMD", "[KEY] addPriorityCommand: " + command
                + " group=" + group);
        synchronized (this) {
            command.setGroup(group);
            // The command goes in before the first EmptyHolderCommand, or at the end if there is
            // none; for example [A, Holder, B] with C becomes [A, C, Holder, B].
            int index = commands.size();
            for (int i = 0; i < commands.size(); i++) {
                if (commands.get(i) instanceof EmptyHolderCommand) {
                    index = i;
                    break;
                }
            }
            commands.add(index, command);
        }
        return this;
    }

    public void process() {
        process(null);
    }

    public void process(Object argument) {
        synchronized (this) {
            // Does nothing while a runner is already posted or while the current command has not
            // completed, because finish calls process again when it ends.
            if (executing)
                return;
            if (current != null && !current.completed)
                return;
            if (commands.size() > 0) {
                // Clearing current means the finished command stops receiving events before the
                // runner polls the next one.
                current = null;
                executing = true;
                commandHandler.post(new CommandRunner(argument));
            }
        }
    }

    public void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public PttCommand getCurrent() {
        return current;
    }



    public void postToBackground(Runnable runnable) {
        commandHandler.post(runnable);
    }

    private class CommandRunner implements Runnable {

        private Object arg;

        public CommandRunner(Object arg) {
            this.arg = arg;
        }

        @Override
        public void run() {
            PttCommand temp = null;
            synchronized (CommandQueue.this) {
                // executing is cleared before polling, so a process call made from here on can
                // schedule the following runner.
                executing = false;
                // The list may have been emptied by an abort between process posting this runner
                // and the runner starting.
                if (commands.size() == 0) {
                    Logger.logVerbose("CMD", "commandList size=0, skip ");
                    return;
                }

                current = commands.poll();
                temp = current;
            }

            if (temp != null) {
                // Waits up to 2500 ms for processNext, then runs anyway.
                if (awaitingResult) {
                    synchronized (lock) {
                        try {
                            Logger.logDebug("CMD",
                                    "[KEY][THD] need to wait result of previous send");
                            lock.wait(2500);
                            Logger.logDebug("CMD", "[KEY] wait complete");
                        } catch (InterruptedException e) {
                            Logger.logDebug("CMD", "[KEY] exception:" + e + " ," + e.getStackTrace());
                        }
                    }
                }
                awaitingResult = false;
                // An aborted command is skipped, and nothing calls process here, so the next
                // command waits for another process call.
                if (temp.isAborted()) {
                    Logger.logVerbose("CMD", "command aborted : " + temp);
                    return;
                }
                Logger.logVerbose("CMD", "==========  Executing command:" + temp);
                // onStarted is posted to the main thread, while execute runs right away on this
                // command thread.
                temp.notifyStarted();
                temp.execute(arg);
            }
        }

    }

    public void abortCommand(PttCommand command) {
        Logger.logDebug("CMD", "[KEY] abort , cmd= " + command);
        synchronized (this) {
            // For a command that is not current, each matching pending entry is aborted, and the
            // entries are removed after the loop so the list is not changed while it is iterated.
            if (current == null || current != command) {
                ArrayList<PttCommand> temp = new ArrayList<PttCommand>();
                for (PttCommand u : commands) {
                    if (u == command) {
                        u.abort("");
                        temp.add(u);
                    }
                }
                for (PttCommand u : temp) {
                    commands.remove(u);
                }
            } else {
                // Aborting the current command clears current but, unlike abortGroup, does not
                // call process.
                current.abort("");
                current = null;
                return;
            }
        }
    }

    public void abortGroup(PttCommand.CommandGroup group) {
        Logger.logDebug("CMD", "[KEY] abortGroup , group=" + group);
        synchronized (this) {
            // Abort current command
            if (current != null) {
                // ALL matches every group. A command whose abortable flag is false is left in
                // place.
                if ((current.getGroup() == group || group == PttCommand.CommandGroup.ALL) && current.isAbortable()) {
                    current.abort("");
                    current = null;
                }
            }

            // Abort pending commands
            ArrayList<PttCommand> temp = new ArrayList<PttCommand>();
            for (PttCommand u : commands) {
                if ((u.getGroup() == group || group == PttCommand.CommandGroup.ALL) && u.isAbortable()) {
                    u.abort("");
                    Logger.logDebug("CMD", "==" + u + " aborted group=" + u.getGroup());
                    temp.add(u);
                }
            }
            for (PttCommand u : temp) {
                commands.remove(u);
            }
            // Starts the next remaining command, because an aborted current command never calls
            // finish to do it.
            process();
        }
    }

}
