/*
 * Races the connection candidates chosen by the stored strategy on a thread pool and returns the
 * first that connects, or null. The caller of selectConnection blocks for up to 16 s on
 * connectSignal. Each worker notifies it when it wins, or when it is the last to finish without a
 * win. The static fields are shared between the caller, the workers and shutdownConnectThreads,
 * which can cancel a race from another thread by interrupting the workers and waking the waiter.
 */
package com.velvelor.breezeptt.terminal.connection;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.settings.AppPreferences;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//automatic try a variety of connection methods,and choose the fastest
public class ConnectionSelector {
    /**
     * Winner of the current race, set by a worker while holding the signal lock.
     */
    public static BaseConnection active;
    private static ExecutorService executor;
    /**
     * One lock object per race; set to null once the wait ends, so late workers abandon their
     * connections.
     */
    private static Object connectSignal;

    public static void shutdownConnectThreads() {
        Logger.logVerbose("Connection","shutdownConnectThreads fixExecutor not null="+(executor!=null));
        if(executor!=null)
        {
            // Interrupts the running attempts, then wakes the waiting caller so it returns early
            // with whatever active holds.
            executor.shutdownNow();
            if(connectSignal!=null)
            {
                synchronized (connectSignal)
                {
                    connectSignal.notify();
                }
            }
            executor=null;
        }
    }

    public static BaseConnection selectConnection(String user) {
        executor = Executors.newFixedThreadPool(3);
        ArrayList<BaseConnection> connections =new ArrayList<>();
        // An unknown strategy adds no candidates: total is 0, the wait is skipped and null is
        // returned.
        String strategy= AppPreferences.getInstance().getConnectionStrategy();
        Logger.logVerbose("Connection","connection strategy: "+strategy);
        if(strategy.equals("Telnet"))
        {
            // Both ports are tried at once and the first to connect wins.
            connections.add(new TelnetConnection(user,443));
            connections.add( new TelnetConnection(user,23));
        }
        else if(strategy.equals("alwaysSSH"))
            connections.add(new SshConnection(user));
        else if(strategy.equals("Secure"))
        {
            connections.add(new SshConnection(user));
            connections.add(new WebSocketConnection(user));
        }
        else if(strategy.equals("Websocket"))
        {
            connections.add( new WebSocketConnection(user));
        }
        active =null;
        connectSignal=new Object();
        final int total=connections.size();
        // A one-element array lets the anonymous workers update the count; it is only changed
        // under the signal lock.
        final int[] finished={0};
        for(final BaseConnection connection: connections)
        {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean ok=false;
                    ok=connection.connect();
                    boolean interrpted=Thread.currentThread().isInterrupted();
                    // An attempt cancelled by shutdownNow drops its connection without touching
                    // the shared count.
                    if(interrpted)
                    {
                        Logger.logVerbose("Connection",connection.label+" thread interruped");
                        connection.abandon();
                        return;
                    }
                    final Object signal=connectSignal;
                    // Null means the caller has already stopped waiting, so the result is
                    // discarded.
                    if(signal==null)
                    {
                        connection.abandon();
                        return;
                    }
                    synchronized (signal) {
                        finished[0]++;
                        // Only the first successful attempt of this same race wins; a worker from
                        // an earlier race holds a different signal object and is abandoned. For
                        // example, with Secure, SSH failing makes finished 1 with no notify, then
                        // WebSocket succeeding becomes active and wakes the caller.
                        if(active==null&&ok&&connectSignal==signal)
                        {
                            active =connection;
                            signal.notify();
                        }
                        else {
                            connection.abandon();
                            // The last finisher wakes the caller when no attempt succeeded, so it
                            // does not wait the full 16 s.
                            if(finished[0]==total)
                                signal.notify();
                            }
                        }
                }
            });
        }
        synchronized (connectSignal)
        {
            try {
                // a connection may already have won, or all attempts may have finished, before this wait
                if (active == null && finished[0] < total)
                    connectSignal.wait(16000);
                if(active==null)
                {
                    Logger.logDebug("Connection","FATAL ERROR , connectedSignal on but no chosenStream");
                }
                else
                {
                    Logger.logVerbose("Connection","chosenStream="+ active.label);
                }
            } catch (InterruptedException e) {
                Logger.logDebug("Connection","InterruptedException");
            }
            // Cleared under the lock, so a worker that picked up the signal earlier fails the
            // identity check above.
            connectSignal=null;
        }
        // The executor is already null if shutdownConnectThreads ran meanwhile; otherwise this
        // interrupts the attempts still running.
        if(executor!=null)
        {
            executor.shutdownNow();
            executor=null;
        }
        return active;
    }

}
