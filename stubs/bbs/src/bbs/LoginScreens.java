// Stand-in BBS for this app's tests and local runs (not a real BBS): log-in screens.
//
// Welcome: rows 0-19 banner; row 20 "請輸入代號，或以 guest 參觀，或以 new 註冊: " with the cursor after
// it; after the id, row 21 "請輸入您的密碼: " (no echo, cursor there, row 20 kept). Wrong password
// or unknown id: row 22 "密碼不對或無此帳號。請檢查大小寫及有無輸入錯誤", back to the id prompt. Right:
// row 22 "密碼正確！ 開始登入系統..." (rows 20-21 kept), then ~0.4 s later either the "delete other
// logins?" prompt (row 22 "您想刪除其他重複登入的連線嗎？[Y/n] ", row 20 cleared) when the user is
// already on, or straight the press-any-key screen ("請按任意鍵繼續" on row 23), then the main menu.
// Terms: for the user named by -Dbbs.termsUpdated=<id> (until accepted in this store), before the
// above: row 23 " ◆ 使用者條款已經更新, 請重新檢視." + 29 spaces + "[按任意鍵繼續]"; any key shows the
// terms in the article pager (row 23 "  瀏覽 ... 離開  "); Left or Right ends it with row 23
// "請問您接受這份使用者條款嗎? (yes/no) " (cursor there): "yes" Enter goes on, anything else hangs up.
// New account ("new" at the id prompt): the captcha fetch screen, row 0 "【 取得驗證碼 】", row 1
// "請先至以下連結取得認證碼:", row 3 the link (alone on the row), row 5 "請輸入驗證碼: " (cursor after
// it). The link is a page this server serves on loopback over HTTP (a port of its own, written in the
// link) holding "您的驗證碼為 <b>CODE</b>". Enter with the right code: back to the id prompt with row
// 22 "驗證碼正確，本站不開放註冊新帳號。"; a wrong code: row 22 "驗證碼錯誤，請重新輸入。" and the prompt
// again; Enter alone: back to the id prompt. "guest" is refused on row 22.
package bbs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class LoginScreens {
    private LoginScreens() {
    }

    static final String ID_PROMPT = "請輸入代號，或以 guest 參觀，或以 new 註冊: ";
    static final String PW_PROMPT = "請輸入您的密碼: ";

    static void banner(Canvas c, String site) {
        int a = Canvas.attr(6, 0, true);
        c.put(2, 0, "                ┌──────────────────────────────┐", a);
        c.put(3, 0, "                │                                                            │", a);
        c.put(4, 0, "                │" + Canvas.fit("        " + site + "  (本機測試用 BBS)", 60) + "│", a);
        c.put(5, 0, "                │                                                            │", a);
        c.put(6, 0, "                └──────────────────────────────┘", a);
        c.putAnsi(9, 17, "\033[1;33m歡迎光臨\033[m，這是給應用程式測試與本機執行用的站台。");
        c.putAnsi(11, 17, "\033[32m測試帳號\033[m test / test1234");
        c.put(18, 0, "  目前線上人數 " + BbsServer.sessions.size() + " 人");
    }

    static final class Welcome extends Screen {
        int stage; // 0 id, 1 password
        String id = "";
        String message = "";
        final StringBuilder typed = new StringBuilder();

        @Override
        void draw(Canvas c) {
            banner(c, store().siteName);
            int col = c.put(20, 0, ID_PROMPT);
            int end = c.put(20, col, stage == 0 ? typed.toString() : id);
            if (stage == 1) {
                end = c.put(21, 0, PW_PROMPT);
                c.cursor(21, end);
            } else {
                c.cursor(20, end);
            }
            if (!message.isEmpty()) c.put(22, 0, message);
        }

        @Override
        void key(Key k) {
            if (k.is(Key.ENTER)) {
                enter();
            } else if (k.is(Key.BACKSPACE)) {
                if (typed.length() > 0) typed.setLength(typed.length() - 1);
            } else if (k.is(Key.CHAR) && typed.length() < 20) {
                typed.append(k.ch);
            }
        }

        private void enter() {
            String t = typed.toString().trim();
            typed.setLength(0);
            if (stage == 0) {
                if (t.isEmpty()) return;
                if (t.equalsIgnoreCase("new")) {
                    message = "";
                    s.push(new CaptchaFetch());
                    return;
                }
                if (t.equalsIgnoreCase("guest")) {
                    message = "本站不開放註冊及參觀，請使用已有的帳號。";
                    return;
                }
                id = t;
                stage = 1;
                message = "";
                return;
            }
            Store.User u = store().user(id);
            if (u == null || !u.password.equals(t)) {
                if (u != null) {
                    u.failedLogins.add(LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss", Locale.US))
                            + " " + s.remote);
                }
                stage = 0;
                id = "";
                message = "密碼不對或無此帳號。請檢查大小寫及有無輸入錯誤。";
                return;
            }
            message = "密碼正確！ 開始登入系統...";
            final Store.User user = u;
            s.later(400, () -> {
                s.user = user;
                Screen next = !s.others().isEmpty() ? new DeleteOthers() : new LoggedIn();
                s.replace(Terms.due(user) ? new Terms(next) : next);
            });
        }
    }

    /**
     * Row 22 "您想刪除其他重複登入的連線嗎？[Y/n] " (a line prompt: "y\r\n" or "\r\n" closes the other
     * sessions of the user, "n\r\n" keeps them), then the press-any-key screen.
     */
    static final class DeleteOthers extends Screen {
        @Override
        void shown() {
            if (input == null) {
                prompt(22, "您想刪除其他重複登入的連線嗎？[Y/n] ", "", 3, t -> {
                    if (!t.trim().toLowerCase().startsWith("n")) {
                        for (Session o : s.others()) o.close();
                    }
                    s.replace(new LoggedIn());
                });
            }
        }

        @Override
        void draw(Canvas c) {
            c.put(1, 0, "注意: 您有其他連線已登入此帳號。");
        }

        @Override
        void key(Key k) {
            shown(); // the prompt was cancelled: ask again
        }
    }

    /** Updated terms: a notice, the terms in the article pager, then "accept? (yes/no)". */
    static final class Terms extends Screen {
        static final String[] TEXT = {
                "                     本站使用者條款 (本機測試用)",
                "",
                "  一、本站僅供應用程式測試與本機執行使用。",
                "  二、請勿張貼違反法令或侵害他人權利的內容。",
                "  三、站方得隨時修改本條款，修改後將於登入時提示。",
        };
        final Screen next;
        int stage; // 0 notice, 1 pager, 2 question

        Terms(Screen next) {
            this.next = next;
        }

        static boolean due(Store.User u) {
            return u.id.equals(System.getProperty("bbs.termsUpdated")) && !u.fields.containsKey("termsAccepted");
        }

        @Override
        void draw(Canvas c) {
            if (stage == 0) {
                c.bar(23, " ◆ 使用者條款已經更新, 請重新檢視." + " ".repeat(29) + "[按任意鍵繼續]", Canvas.attr(3, 4, true));
                c.cursor(23, 79);
                return;
            }
            for (int i = 0; i < TEXT.length; i++) c.put(i, 0, TEXT[i]);
            if (stage == 1) {
                String left = String.format("  瀏覽 第 1/1 頁 (100%%)  目前顯示: 第 01~%02d 行", TEXT.length);
                String right = "(←)離開  ";
                c.put(23, 0, Canvas.fit(left, 80 - Canvas.width(right)), Canvas.attr(7, 4, false));
                c.put(23, 80 - Canvas.width(right), right, Canvas.attr(4, 7, false));
                c.cursor(23, 79);
            }
        }

        @Override
        void key(Key k) {
            if (stage == 0) {
                stage = 1;
            } else if (stage == 1 && (k.is(Key.LEFT) || k.is(Key.RIGHT))) {
                stage = 2;
                prompt(23, "請問您接受這份使用者條款嗎? (yes/no) ", "", 3, t -> {
                    if (t.trim().equalsIgnoreCase("yes")) {
                        s.user.fields.put("termsAccepted", "yes");
                        s.replace(next);
                    } else {
                        s.close();
                    }
                });
            }
        }
    }

    /** The press-any-key screen after log-in; any key opens the main menu. */
    static final class LoggedIn extends Screen {
        @Override
        void draw(Canvas c) {
            Store.User u = s.user;
            String last = u.fields.getOrDefault("lastLogin", "");
            String from = u.fields.getOrDefault("lastHost", "127.0.0.1");
            c.putAnsi(2, 0, "\033[1;37m歡迎您再度拜訪，\033[33m" + u.id + " (" + u.nick + ")\033[m");
            c.put(4, 0, "  上次您是從 " + from + " 連往本站，時間是 " + last + "。");
            c.put(5, 0, "  您已登入 " + u.fields.getOrDefault("logins", "1") + " 次，發表過 "
                    + u.fields.getOrDefault("posts", "0") + " 篇文章。");
            if (!u.failedLogins.isEmpty()) {
                c.put(7, 0, "  上次登入以來有 " + u.failedLogins.size() + " 次輸入錯誤的密碼。");
            }
            c.bar(23, Canvas.fit("", 25) + "請按任意鍵繼續", Canvas.attr(7, 4, true));
            c.cursor(23, 79);
        }

        @Override
        void key(Key k) {
            Store.User u = s.user;
            u.failedLogins.clear();
            u.fields.put("lastLogin", LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss", Locale.US)));
            u.fields.put("lastHost", s.remote);
            try {
                u.fields.put("logins", String.valueOf(Integer.parseInt(u.fields.getOrDefault("logins", "0")) + 1));
            } catch (NumberFormatException ignored) {
            }
            s.stack.clear();
            s.push(new MenuScreens.MainMenu());
        }
    }

    /** "new": the link to the captcha page and the code prompt (see the top of this file). */
    static final class CaptchaFetch extends Screen {
        final String token = randomText(16, "abcdefghijklmnopqrstuvwxyz0123456789");
        final String code = randomText(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        String link;
        String message = "";

        @Override
        void shown() {
            if (link == null) {
                link = CaptchaPages.add(token, code);
            }
            if (input == null) {
                prompt(5, "請輸入驗證碼: ", "", 10, t -> {
                    String typed = t.trim();
                    if (typed.isEmpty()) {
                        leave("");
                    } else if (typed.equalsIgnoreCase(code)) {
                        leave("驗證碼正確，本站不開放註冊新帳號。");
                    } else {
                        message = "驗證碼錯誤，請重新輸入。";
                        shown();
                    }
                });
                input.cancel = () -> leave("");
            }
        }

        private void leave(String text) {
            CaptchaPages.remove(token);
            s.pop();
            ((Welcome) s.top()).message = text;
        }

        @Override
        void draw(Canvas c) {
            c.bar(0, "【 取得驗證碼 】", Canvas.attr(7, 4, true));
            c.put(1, 0, "請先至以下連結取得認證碼:");
            c.put(3, 0, link);
            if (!message.isEmpty()) c.put(22, 0, message);
        }

        @Override
        void key(Key k) {
            shown();
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    static String randomText(int length, String letters) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(letters.charAt(RANDOM.nextInt(letters.length())));
        return b.toString();
    }

    /** The captcha pages: an HTTP server on loopback (any free port), one page per open screen. */
    static final class CaptchaPages {
        private static HttpServer http;
        private static final Map<String, String> codes = new ConcurrentHashMap<>();

        private CaptchaPages() {
        }

        /** Serves the page of token and returns its link. */
        static synchronized String add(String token, String code) {
            try {
                if (http == null) {
                    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                    http.createContext("/captcha/", exchange -> {
                        String path = exchange.getRequestURI().getPath();
                        String found = codes.get(path.substring("/captcha/".length()));
                        byte[] body = (found == null ? "<html><body><p>連結已失效</p></body></html>"
                                : "<html><head><meta charset=\"utf-8\"><title>取得驗證碼</title></head><body>\n"
                                + "<p>本機測試用 BBS 的註冊驗證</p>\n"
                                + "<p>您的驗證碼為 <b>" + found + "</b></p>\n"
                                + "</body></html>\n").getBytes(StandardCharsets.UTF_8);
                        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                        exchange.sendResponseHeaders(found == null ? 404 : 200, body.length);
                        try (OutputStream o = exchange.getResponseBody()) {
                            o.write(body);
                        }
                    });
                    http.start();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            codes.put(token, code);
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/captcha/" + token;
        }

        static void remove(String token) {
            codes.remove(token);
        }

        /** Stops the page server (BbsServer.stop). */
        static synchronized void stop() {
            if (http != null) {
                http.stop(0);
                http = null;
            }
            codes.clear();
        }
    }
}
