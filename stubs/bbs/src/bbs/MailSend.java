// Stand-in BBS for this app's tests and local runs (not a real BBS): sending mail, forwarding an
// article by mail, and the mail-full notice.
//
// New mail (Ctrl-P in the mail list): row 0 "【 站內寄信 】", row 1 "請輸入使用者代號: <typed>" (cursor
// after it), row 2 blank. Space completes the typed id: one match is completed in place on row 1;
// several, or one already typed in full, are listed (row 2 "---...--- 相關資訊一覽表 ---...---", rows 3..
// the ids, row 23 " ◆ 按空白鍵可列出更多項目" + 38 spaces + "[按任意鍵繼續]", cursor still on row 1); a
// space then (or no match) shows the end of the list (row 2 the header, row 23 blank). Enter with a
// known id: row 2 "主題：<typed>" (cursor on row 2), Enter opens the editor (see PostScreens), saved
// as a mail; an unknown or empty id goes back to the mail list.
// After saving (and the signature): row 22 "已順利寄出，是否自存底稿(Y/N)？[N] " (y keeps a copy in
// one's own box), then row 23 "請按任意鍵繼續 " (cursor on row 22); any key goes back.
// Forward ("F" in an article list): row 23 "請輸入轉寄地址: " (cursor after it); an id + Enter puts a
// copy in that user's box and shows " ◆ 文章轉寄完成! ... [按任意鍵繼續]" (an address with "@" first
// asks the captcha of ArticleActions, then is taken as sent); an unknown id " ◆ 找不到此使用者 ID", a full box " ◆ 信箱已滿". Any key goes back.
// Mail full: opening the mail list while one holds more mails than the box takes shows rows 10-11
// "您保存信件數目 N 超出上限 M, 請整理" and row 23 "請按任意鍵繼續" (cursor on row 12); any key: the list.
package bbs;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

final class MailSend {
    private MailSend() {
    }

    static final String LIST_HEADER = "------------------------------- 相關資訊一覽表 -------------------------------";
    static final String MORE = " ◆ 按空白鍵可列出更多項目" + " ".repeat(38) + "[按任意鍵繼續]";

    /** Puts a mail into a user's box, unread. */
    static Store.Article deliver(Session s, Store.User to, String title, List<String> body) {
        Store.Article m = new Store.Article();
        m.date = LocalDateTime.now().withNano(0);
        m.author = s.user.id;
        m.nick = s.user.nick;
        m.title = title;
        m.body.addAll(body);
        m.board = "#MAIL#";
        m.file = "";
        m.aid = "";
        m.mark = "+";
        synchronized (s.store) {
            to.mail.add(m);
        }
        return m;
    }

    static final class Recipient extends Screen {
        final Screen back;
        final StringBuilder typed = new StringBuilder();
        int listing; // 0 none, 1 ids listed with the "more" line, 2 end of list
        List<String> found = new ArrayList<>();
        Store.User to;

        Recipient(Screen back) {
            this.back = back;
        }

        @Override
        void draw(Canvas c) {
            c.bar(0, "【 站內寄信 】", Canvas.attr(7, 4, true));
            int col = c.put(1, 0, "請輸入使用者代號: " + (to != null ? to.id : typed.toString()));
            if (listing > 0) {
                c.put(2, 0, LIST_HEADER);
                if (listing == 1) {
                    for (int i = 0; i < found.size() && i / 5 < 20; i++) c.put(3 + i / 5, (i % 5) * 16, found.get(i));
                    c.put(23, 0, MORE);
                }
            }
            c.cursor(1, col);
        }

        @Override
        void key(Key k) {
            if (listing == 1 && k.isChar(' ')) {
                listing = 2;
                return;
            }
            if (!k.isChar(' ')) listing = 0;
            if (k.is(Key.ENTER)) {
                Store.User u = typed.length() > 0 ? store().user(typed.toString()) : null;
                if (u == null) {
                    returnTo();
                    return;
                }
                to = u;
                prompt(2, "主題：", "", 60, t -> {
                    if (t.trim().isEmpty()) {
                        returnTo();
                        return;
                    }
                    PostScreens.Job j = new PostScreens.Job(PostScreens.Job.MAIL, null, t.trim(), back);
                    j.to = to;
                    s.replace(new PostScreens.Editor(j));
                });
                input.cancel = this::returnTo;
            } else if (k.isChar(' ')) {
                complete();
            } else if (k.is(Key.BACKSPACE)) {
                if (typed.length() > 0) typed.setLength(typed.length() - 1);
            } else if (k.is(Key.LEFT) && typed.length() == 0) {
                returnTo();
            } else if (k.is(Key.CHAR) && typed.length() < 12) {
                typed.append(k.ch);
            }
        }

        void complete() {
            found = new ArrayList<>();
            String p = typed.toString().toLowerCase();
            synchronized (store()) {
                for (Store.User u : store().users.values()) if (u.id.toLowerCase().startsWith(p)) found.add(u.id);
            }
            if (found.size() == 1 && !found.get(0).equals(typed.toString())) {
                typed.setLength(0);
                typed.append(found.get(0));
                listing = 0;
            } else {
                listing = found.isEmpty() ? 2 : 1;
            }
        }

        void returnTo() {
            PostScreens.returnTo(s, back);
        }
    }

    /** After a mail is saved: keep a copy?, then press any key. */
    static final class Sent extends Screen {
        final PostScreens.Job job;
        final List<String> body;
        boolean asked;

        Sent(PostScreens.Job job, List<String> body) {
            this.job = job;
            this.body = body;
        }

        @Override
        void shown() {
            if (!asked && input == null) {
                prompt(22, "已順利寄出，是否自存底稿(Y/N)？[N] ", "", 2, t -> {
                    asked = true;
                    if (t.trim().toLowerCase().startsWith("y")) {
                        Store.Article copy = deliver(s, s.user, "<cc> " + job.title, body);
                        copy.mark = " ";
                    }
                });
                input.cancel = () -> asked = true;
            }
        }

        @Override
        void draw(Canvas c) {
            c.put(1, 0, "收信人: " + job.to.id + "   標題: " + job.title);
            if (asked) {
                c.put(22, 0, "信件已寄出。");
                c.bar(23, Canvas.fit("", 31) + "請按任意鍵繼續 ", Canvas.attr(7, 4, true));
                c.cursor(22, 12); // off row 23, so it is not taken for a board cover
            }
        }

        @Override
        void key(Key k) {
            if (asked) PostScreens.returnTo(s, job.back);
            else shown();
        }
    }

    /** "F" in an article list: the forward address prompt on row 23. */
    static void forward(ArticleScreens.ArticleList list, Store.Article a) {
        Session s = list.s;
        list.prompt(23, "請輸入轉寄地址: ", "", 40, t -> {
            String to = t.trim();
            if (to.isEmpty()) return;
            String msg;
            if (to.contains("@")) {
                s.push(new ArticleActions.ForwardCaptcha(list, () -> { }));
                return;
            } else {
                Store.User u = s.store.user(to);
                if (u == null) {
                    msg = "找不到此使用者 ID";
                } else if (u.mail.size() >= u.mailMax) {
                    msg = "信箱已滿";
                } else {
                    List<String> body = new ArrayList<>();
                    synchronized (s.store) {
                        body.addAll(a.body);
                    }
                    deliver(s, u, a.title, body);
                    msg = "文章轉寄完成!";
                }
            }
            s.push(new Screen.Notice(msg, list));
        });
    }

    /** Shown over the mail list when the box holds more than it may. */
    static final class Full extends Screen {
        @Override
        void draw(Canvas c) {
            c.put(10, 0, "    您保存信件數目 " + s.user.mail.size() + " 超出上限 " + s.user.mailMax + ", 請整理");
            c.put(11, 0, "    (刪除不要的信件後再離開信箱)");
            c.bar(23, Canvas.fit("", 31) + "請按任意鍵繼續", Canvas.attr(7, 4, true));
            c.cursor(12, 0);
        }

        @Override
        void key(Key k) {
            s.pop();
        }
    }
}
