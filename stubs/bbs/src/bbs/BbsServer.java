// Stand-in BBS for this app's tests and local runs (not a real BBS): the server.
//
// Telnet on TCP 23 and 443 and SSH on 22 by default (user "bbs", any or no authentication, a
// shell channel with a PTY), all on this machine. Each connection is its own Session over one
// shared in-memory Store seeded from stubs/bbs/data/seed.txt.
//
// By hand:   java -cp <classes>:<sshd-core>:<sshd-common>:<slf4j-api> bbs.BbsServer
//                 [--telnet 2323,2443] [--ssh 2222] [--seed path] [--negotiate]
//            (or -Dbbs.telnet=2323,2443 -Dbbs.ssh=2222 -Dbbs.seed=path; --ssh 0 = no SSH)
// In tests:  BbsServer.start(sshPort, telnetPorts...) ... BbsServer.stop();
//
// Telnet: the server sends no telnet command of its own (the app draws any byte it gets), unless
// the client starts a negotiation (a real telnet client on port 23) or --negotiate is given; then
// it offers ECHO and SUPPRESS-GO-AHEAD and asks NAWS so a hand-typed session is in character mode.
// All IAC sequences are removed from the input; NAWS sizes go to the session.
package bbs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.sshd.common.channel.PtyMode;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.UserAuthNoneFactory;
import org.apache.sshd.server.auth.keyboard.UserAuthKeyboardInteractiveFactory;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Each call to start first calls stop, then loads a new Store that all sessions share, binds the
 * telnet listeners, and starts SSH and the image host; if any of these fails, it stops everything
 * again before rethrowing. Telnet connections and SSH channels each get their own daemon thread,
 * which builds a Session and registers it in sessions so that stop can close it. Telnet input
 * passes through a byte state machine that drops commands, sends its own offer once before
 * answering the first option request, and passes NAWS width and height to resize. Session output
 * and negotiation replies write under a lock on the stream, so their bytes never interleave.
 */
public final class BbsServer {
    static final List<Session> sessions = new CopyOnWriteArrayList<>();
    private static ScheduledExecutorService timer;
    private static Store store;
    private static final List<ServerSocket> listeners = new ArrayList<>();
    private static SshServer ssh;
    private static boolean negotiate = Boolean.getBoolean("bbs.telnetNegotiate");

    private BbsServer() {
    }

    static synchronized ScheduledExecutorService timer() {
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "bbs-timer");
                t.setDaemon(true);
                return t;
            });
        }
        return timer;
    }

    /** Starts with the default ports: SSH 22, telnet 23 and 443. */
    public static synchronized void start() throws IOException {
        start(22, 23, 443);
    }

    /**
     * Starts the server on loopback: SSH on sshPort (0 or less: no SSH) and telnet on each of
     * telnetPorts, with a fresh store loaded from the seed file. Stops a running one first.
     */
    public static synchronized void start(int sshPort, int... telnetPorts) throws IOException {
        stop();
        store = Store.load();
        InetAddress lo = InetAddress.getLoopbackAddress();
        try {
            for (int p : telnetPorts) {
                ServerSocket ss = new ServerSocket();
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(lo, p));
                listeners.add(ss);
                Thread t = new Thread(() -> acceptLoop(ss), "bbs-telnet-" + p);
                t.setDaemon(true);
                t.start();
            }
            if (sshPort > 0) startSsh(lo, sshPort);
            ImageHost.start(Integer.getInteger("bbs.http", ImageHost.DEFAULT_PORT));
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    /** Closes every listener and session. */
    public static synchronized void stop() {
        for (ServerSocket ss : listeners) {
            try {
                ss.close();
            } catch (IOException ignored) {
            }
        }
        listeners.clear();
        ImageHost.stop();
        if (ssh != null) {
            try {
                ssh.stop(true);
            } catch (IOException ignored) {
            }
            ssh = null;
        }
        for (Session s : sessions) s.close();
        sessions.clear();
        LoginScreens.CaptchaPages.stop();
    }

    /** The telnet ports actually bound (useful with port 0). */
    public static synchronized List<Integer> telnetPorts() {
        List<Integer> l = new ArrayList<>();
        for (ServerSocket ss : listeners) l.add(ss.getLocalPort());
        return Collections.unmodifiableList(l);
    }

    /** The SSH port actually bound, or -1. */
    public static synchronized int sshPort() {
        return ssh == null ? -1 : ssh.getPort();
    }

    // ---------------------------------------------------------------- telnet

    private static void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket so = ss.accept();
                Thread t = new Thread(() -> telnet(so), "bbs-telnet-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
    private static final int ECHO = 1, SGA = 3, NAWS = 31;

    private static void telnet(Socket so) {
        Session s;
        final OutputStream os;
        try {
            so.setTcpNoDelay(true);
            os = so.getOutputStream();
        } catch (IOException e) {
            return;
        }
        s = new Session(store, new Session.Out() {
            @Override
            public void write(byte[] b) throws IOException {
                synchronized (os) {
                    os.write(b);
                    os.flush();
                }
            }

            @Override
            public void close() {
                try {
                    so.close();
                } catch (IOException ignored) {
                }
            }
        }, so.getInetAddress().getHostAddress());
        sessions.add(s);
        try {
            InputStream in = so.getInputStream();
            boolean offered = false;
            if (negotiate) {
                offer(os);
                offered = true;
            }
            s.start();
            byte[] buf = new byte[4096];
            byte[] data = new byte[4096];
            int state = 0, cmd = 0;
            byte[] sb = new byte[64];
            int sbLen = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                int d = 0;
                for (int i = 0; i < n; i++) {
                    int c = buf[i] & 0xff;
                    switch (state) {
                        case 0:
                            if (c == IAC) state = 1;
                            else data[d++] = (byte) c;
                            break;
                        case 1: // after IAC
                            if (c == IAC) {
                                data[d++] = (byte) c;
                                state = 0;
                            } else if (c >= WILL && c <= DONT) {
                                cmd = c;
                                state = 2;
                            } else if (c == SB) {
                                sbLen = 0;
                                state = 3;
                            } else {
                                state = 0;
                            }
                            break;
                        case 2: // option of WILL/WONT/DO/DONT
                            state = 0;
                            if (!offered) {
                                offer(os);
                                offered = true;
                            }
                            answer(os, cmd, c);
                            break;
                        case 3: // inside SB
                            if (c == IAC) state = 4;
                            else if (sbLen < sb.length) sb[sbLen++] = (byte) c;
                            break;
                        case 4: // IAC inside SB
                            if (c == SE) {
                                state = 0;
                                if (sbLen >= 5 && (sb[0] & 0xff) == NAWS) {
                                    s.resize((sb[1] & 0xff) << 8 | (sb[2] & 0xff), (sb[3] & 0xff) << 8 | (sb[4] & 0xff));
                                }
                            } else {
                                if (sbLen < sb.length) sb[sbLen++] = (byte) c;
                                state = 3;
                            }
                            break;
                        default:
                            state = 0;
                    }
                }
                if (d > 0) s.input(data, 0, d);
            }
        } catch (IOException ignored) {
        } finally {
            s.close();
        }
    }

    /** For a real telnet client: character mode with server echo, and please send NAWS. */
    private static void offer(OutputStream os) throws IOException {
        synchronized (os) {
            os.write(new byte[]{(byte) IAC, (byte) WILL, ECHO, (byte) IAC, (byte) WILL, SGA, (byte) IAC, (byte) DO, NAWS});
            os.flush();
        }
    }

    private static void answer(OutputStream os, int cmd, int opt) throws IOException {
        int reply;
        if (cmd == DO) reply = opt == ECHO || opt == SGA ? -1 : WONT; // already offered
        else if (cmd == WILL) reply = opt == NAWS || opt == SGA ? -1 : DONT;
        else reply = -1;
        if (reply < 0) return;
        synchronized (os) {
            os.write(new byte[]{(byte) IAC, (byte) reply, (byte) opt});
            os.flush();
        }
    }

    // ---------------------------------------------------------------- ssh

    private static void startSsh(InetAddress lo, int port) throws IOException {
        SshServer sv = SshServer.setUpDefaultServer();
        sv.setHost(lo.getHostAddress());
        sv.setPort(port);
        sv.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sv.setUserAuthFactories(List.of(UserAuthNoneFactory.INSTANCE, UserAuthPasswordFactory.INSTANCE,
                UserAuthKeyboardInteractiveFactory.INSTANCE));
        sv.setPasswordAuthenticator((user, password, session) -> true);
        sv.setShellFactory(channel -> new SshShell());
        sv.start();
        ssh = sv;
    }

    /** The shell of one SSH channel: a Session fed from the channel's input. */
    private static final class SshShell implements Command {
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;
        private Session session;
        private Thread reader;

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            exit = callback;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            final OutputStream os = out;
            session = new Session(store, new Session.Out() {
                @Override
                public void write(byte[] b) throws IOException {
                    synchronized (os) {
                        os.write(b);
                        os.flush();
                    }
                }

                @Override
                public void close() {
                    if (exit != null) exit.onExit(0);
                }
            }, remoteOf(channel));
            try {
                String lines = env.getEnv().get(Environment.ENV_LINES);
                if (lines != null) session.resize(80, Integer.parseInt(lines));
            } catch (NumberFormatException ignored) {
            }
            env.addSignalListener((ch, signal) -> {
                try {
                    session.resize(Integer.parseInt(env.getEnv().get(Environment.ENV_COLUMNS)),
                            Integer.parseInt(env.getEnv().get(Environment.ENV_LINES)));
                } catch (RuntimeException ignored) {
                }
            });
            env.getPtyModes().remove(PtyMode.ECHO);
            sessions.add(session);
            session.start();
            reader = new Thread(() -> {
                byte[] buf = new byte[4096];
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) session.input(buf, 0, n);
                } catch (IOException ignored) {
                } finally {
                    session.close();
                }
            }, "bbs-ssh-session");
            reader.setDaemon(true);
            reader.start();
        }

        @Override
        public void destroy(ChannelSession channel) {
            if (session != null) session.close();
        }

        private static String remoteOf(ChannelSession channel) {
            try {
                return ((InetSocketAddress) channel.getSession().getClientAddress()).getAddress().getHostAddress();
            } catch (RuntimeException e) {
                return "127.0.0.1";
            }
        }
    }

    // ---------------------------------------------------------------- main

    /** Ports from "a,b,c". */
    private static int[] ports(String s) {
        String[] p = s.split(",");
        int[] r = new int[p.length];
        for (int i = 0; i < p.length; i++) r[i] = Integer.parseInt(p[i].trim());
        return r;
    }

    public static void main(String[] args) throws Exception {
        String telnet = System.getProperty("bbs.telnet", "23,443");
        String sshP = System.getProperty("bbs.ssh", "22");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--telnet":
                    telnet = args[++i];
                    break;
                case "--ssh":
                    sshP = args[++i];
                    break;
                case "--seed":
                    System.setProperty("bbs.seed", args[++i]);
                    break;
                case "--negotiate":
                    negotiate = true;
                    break;
                default:
                    System.err.println("usage: bbs.BbsServer [--telnet 23,443] [--ssh 22] [--seed file] [--negotiate]");
                    System.exit(2);
            }
        }
        start(Integer.parseInt(sshP.trim()), ports(telnet));
        System.out.println("stand-in BBS: telnet " + telnetPorts() + ", ssh " + sshPort() + " on 127.0.0.1 (Ctrl-C stops)");
        Thread.currentThread().join();
    }
}
