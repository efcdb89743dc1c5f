// Stand-in BBS for this app's tests and local runs (not a real BBS): one connected client.
//
// Turns the client's bytes into keys (ESC[A..D and ESC O A..D arrows, CR LF / CR / LF as one
// Enter, BS/DEL, Ctrl keys, Big5 text, ESC[..m as one SGR key for the editor), hands them to the screen on top of its stack, and after
// each batch of input draws that screen in full in one write. Every session works under the one
// store lock, so sessions run one at a time (plenty for a test server). Ctrl-Z + f/t/c/u/m jump to the
// favourites, hot boards, class tree, user list or mail from any screen once logged in.
package bbs;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

final class Session {
    /** Where a session's output goes (a telnet socket or an SSH channel). */
    interface Out {
        void write(byte[] b) throws IOException;

        void close();
    }

    final Store store;
    final Out out;
    final String remote;
    final Deque<Screen> stack = new ArrayDeque<>();
    final Canvas canvas = new Canvas();
    Store.User user;
    int rows = 24;
    boolean closed;
    /** One-shot: draw only these rows on the next render (null = all rows). */
    boolean[] onlyRows;
    private boolean ctrlZ;

    Session(Store store, Out out, String remote) {
        this.store = store;
        this.out = out;
        this.remote = remote;
    }

    void start() {
        synchronized (store) {
            push(new LoginScreens.Welcome());
            render();
        }
    }

    // ---------------------------------------------------------------- screen stack

    Screen top() {
        return stack.peek();
    }

    void push(Screen x) {
        x.s = this;
        stack.push(x);
        x.shown();
    }

    /** Back to the screen below; the bottom screen (main menu) stays. */
    void pop() {
        if (stack.size() > 1) stack.pop();
        top().shown();
    }

    void replace(Screen x) {
        if (!stack.isEmpty()) stack.pop();
        push(x);
    }

    /** Clears everything above the main menu (or sets the main menu as the only screen). */
    void home() {
        while (stack.size() > 1) stack.pop();
        if (!stack.isEmpty()) top().input = null;
        if (!(top() instanceof MenuScreens.MainMenu)) {
            stack.clear();
            push(new MenuScreens.MainMenu());
        } else {
            top().shown();
        }
    }

    /** Runs r after ms milliseconds under the session lock, then redraws. */
    void later(long ms, Runnable r) {
        BbsServer.timer().schedule(() -> {
            synchronized (store) {
                if (closed) return;
                r.run();
                render();
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    void render() {
        if (closed || stack.isEmpty()) return;
        canvas.clear();
        Screen t = top();
        t.draw(canvas);
        if (t.input != null) t.input.draw(canvas);
        byte[] b = canvas.render(onlyRows);
        onlyRows = null;
        try {
            out.write(b);
        } catch (IOException e) {
            close();
        }
    }

    synchronized void close() {
        if (closed) return;
        closed = true;
        out.close();
        BbsServer.sessions.remove(this);
    }

    /** The client's window size (NAWS or an SSH window change); only the height matters. */
    void resize(int cols, int rows) {
        this.rows = rows;
    }

    // ---------------------------------------------------------------- input

    private int escState; // 0 none, 1 after ESC, 2 in CSI, 3 after ESC O
    private final StringBuilder csi = new StringBuilder();
    private int lead = -1; // pending Big5 lead byte
    private boolean lastCr;
    private static final Charset BIG5 = Canvas.BIG5;

    /**
     * Bytes from the client (telnet commands already removed). All sessions work under the store
     * lock (taken before any session's own lock), so screens read the shared data safely.
     */
    void input(byte[] b, int off, int len) {
        synchronized (store) {
            if (closed) return;
            if (boardNameTyped(b, off, len)) dispatch(new Screen.Key(Screen.Key.CHAR, 's'));
            for (int i = off; i < off + len; i++) {
                Screen.Key k = decode(b[i] & 0xff);
                if (k != null) {
                    try {
                        dispatch(k);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    if (closed) return;
                }
            }
            if (escState == 0 && lead < 0) render();
        }
    }

    /**
     * The app selects a board by name (PttActions.selectBoardByName) by writing the name and Enter
     * at once, with no "s" before it, on the main menu, the board lists, the article list and an
     * article (ArticleViewState goes to another board's article so): such a write, naming a board,
     * on one of those screens, counts as "s" + name + Enter. So does an unknown name ended "
" as
     * the app writes it (answered "not found"; typed in the terminal it ends ""), but not digits (an
     * item number) or "a" + a board (adding a favourite).
     */
    private boolean boardNameTyped(byte[] b, int off, int len) {
        Screen t = top();
        if (user == null || t == null || t.input != null || escState != 0 || lead >= 0) return false;
        if (!(t instanceof MenuScreens.MainMenu || t instanceof ListScreens.BoardList
                || t instanceof ListScreens.ClassRoot || t instanceof ArticleScreens.ArticleList
                || t instanceof ArticleScreens.ArticleView)) return false;
        String w = new String(b, off, len, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (!w.endsWith("\r") && !w.endsWith("\n")) return false;
        boolean crlf = w.endsWith("\r\n");
        w = w.replaceAll("[\r\n]+$", "");
        if (w.length() < 2 || !w.matches("[A-Za-z0-9_-]+")) return false;
        return store.board(w) != null || crlf && Character.isLetter(w.charAt(0))
                && !(w.charAt(0) == 'a' && store.board(w.substring(1)) != null);
    }

    private Screen.Key decode(int c) {
        if (escState == 1) {
            if (c == '[') {
                escState = 2;
                csi.setLength(0);
                return null;
            }
            if (c == 'O') {
                escState = 3;
                return null;
            }
            escState = 0;
            return new Screen.Key(Screen.Key.ESC, (char) c);
        }
        if (escState == 2) {
            if (c >= 0x40 && c <= 0x7e) {
                escState = 0;
                return csiKey((char) c, csi.toString());
            }
            csi.append((char) c);
            return null;
        }
        if (escState == 3) {
            escState = 0;
            return csiKey((char) c, "");
        }
        if (lead >= 0) {
            int l = lead;
            lead = -1;
            String s = new String(new byte[]{(byte) l, (byte) c}, BIG5);
            return new Screen.Key(Screen.Key.CHAR, s.charAt(0));
        }
        boolean cr = lastCr;
        lastCr = false;
        if (c == 27) {
            escState = 1;
            return null;
        }
        if (c == '\r') {
            lastCr = true;
            return new Screen.Key(Screen.Key.ENTER, '\r');
        }
        if (c == '\n') return cr ? null : new Screen.Key(Screen.Key.ENTER, '\n');
        if (c == 0) return null;
        if (c == 8 || c == 127) return new Screen.Key(Screen.Key.BACKSPACE, (char) 8);
        if (c < 32) return new Screen.Key(Screen.Key.CTRL, (char) (c + '@'));
        if (c >= 0x81 && c <= 0xfe) {
            lead = c;
            return null;
        }
        return new Screen.Key(Screen.Key.CHAR, (char) c);
    }

    private static Screen.Key csiKey(char f, String p) {
        int t;
        switch (f) {
            case 'A': t = Screen.Key.UP; break;
            case 'B': t = Screen.Key.DOWN; break;
            case 'C': t = Screen.Key.RIGHT; break;
            case 'D': t = Screen.Key.LEFT; break;
            case 'H': t = Screen.Key.HOME; break;
            case 'F': t = Screen.Key.END; break;
            case 'm': { // a colour code typed into the editor
                Screen.Key k = new Screen.Key(Screen.Key.SGR, 'm');
                k.seq = "\033[" + p + "m";
                return k;
            }
            case '~':
                switch (p) {
                    case "1": case "7": t = Screen.Key.HOME; break;
                    case "4": case "8": t = Screen.Key.END; break;
                    case "5": t = Screen.Key.PGUP; break;
                    case "6": t = Screen.Key.PGDN; break;
                    case "3": t = Screen.Key.DEL; break;
                    default: return null;
                }
                break;
            default:
                return null;
        }
        return new Screen.Key(t, f);
    }

    private void dispatch(Screen.Key k) {
        Screen t = top();
        if (ctrlZ) {
            ctrlZ = false;
            if (k.type == Screen.Key.CHAR || k.type == Screen.Key.CTRL) {
                hotKey(Character.toLowerCase(k.ch));
                return;
            }
        }
        if (k.isCtrl('Z') && user != null) {
            ctrlZ = true;
            return;
        }
        if (t.input != null) {
            t.input.key(k, t);
            return;
        }
        t.key(k);
    }

    /** Ctrl-Z + key, from any screen after log-in. */
    void hotKey(char c) {
        switch (c) {
            case 'f':
                home();
                push(new ListScreens.BoardList(ListScreens.Mode.FAVORITE, user.fav, null, null));
                break;
            case 't':
                home();
                push(new ListScreens.BoardList(ListScreens.Mode.HOT, null, null, null));
                break;
            case 'c':
                home();
                push(new ListScreens.ClassRoot());
                break;
            case 'm':
                home();
                push(new MailScreens.MailList());
                break;
            case 'u':
                home();
                push(new MenuScreens.UserList());
                break;
            default:
                break;
        }
    }

    /** Other live sessions of the same user. */
    java.util.List<Session> others() {
        java.util.List<Session> l = new java.util.ArrayList<>();
        for (Session o : BbsServer.sessions) if (o != this && o.user != null && user != null && o.user == user) l.add(o);
        return l;
    }
}
