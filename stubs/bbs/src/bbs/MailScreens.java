// Stand-in BBS for this app's tests and local runs (not a real BBS): the mail box.
//
// Mail list (Ctrl-Z m, main menu M then R): row 0 "【郵件選單】 ... 信箱《<id>》", row 1 help, row 2 header,
// rows 3-22 one mail each in the article-row layout (see ArticleScreens: '>' col 0, number 2-6,
// status col 8 '+' = unread, date 11-15, sender 17-29, "□ " / "R:" then the subject), row 23
// " 信件選讀 ..." (a blank box shows "    沒有信件..." on row 3). Keys: as the article list; Right /
// Enter reads (the article view, header " 站內  信箱"), d asks "請確定刪除(Y/N)?[N] " on row 23
// (y Enter deletes), r replies (see PostScreens), Ctrl-P a new mail (see MailSend), Left back. Row 0
// holds "(N/M)" (mails / box size) and "你有新信件" while a mail is unread; a box over its size shows
// the mail-full notice first (MailSend.Full).
// Mail menu (main menu M): row 0 "【電子郵件】" (and "你有新信件" while a mail is unread), items on
// rows 12-14 from col 20 ("(R)ead", "(S)end", "(Q)uit"; cursor at col 20 of the selected one, (R)ead
// at first). A letter selects its item; Enter / Right opens it: R the mail list, S the recipient
// prompt (see MailSend), Q back; Left back.
package bbs;

import java.util.List;

final class MailScreens {
    private MailScreens() {
    }

    static final class MailMenu extends Screen {
        static final String[][] ITEMS = {
                {"R", "(R)ead          【 讀我的信件 】"},
                {"S", "(S)end          【 站內寄信   】"},
                {"Q", "(Q)uit          【 離開       】"},
        };
        static final int FIRST_ROW = 12, COL = 20;
        int sel;

        @Override
        void draw(Canvas c) {
            c.bar(0, "【電子郵件】" + Canvas.fit("", 20) + store().siteName, Canvas.attr(7, 4, true));
            if (MenuScreens.unread(s.user)) c.put(0, 60, "你有新信件", Canvas.attr(3, 4, true));
            for (int i = 0; i < ITEMS.length; i++) {
                c.put(FIRST_ROW + i, COL - 5, "     " + ITEMS[i][1], i == sel ? Canvas.attr(7, 1, true) : Canvas.DEFAULT);
            }
            c.put(FIRST_ROW + sel, COL - 2, ">", Canvas.attr(3, 0, true));
            c.bar(23, MenuScreens.statusLine(s), Canvas.attr(7, 4, false));
            c.cursor(FIRST_ROW + sel, COL);
        }

        @Override
        void key(Key k) {
            if (k.is(Key.ENTER) || k.is(Key.RIGHT)) {
                char item = ITEMS[sel][0].charAt(0);
                if (item == 'R') s.push(new MailList());
                else if (item == 'S') s.push(new MailSend.Recipient(this));
                else s.pop();
            } else if (k.is(Key.UP)) {
                sel = (sel + ITEMS.length - 1) % ITEMS.length;
            } else if (k.is(Key.DOWN)) {
                sel = (sel + 1) % ITEMS.length;
            } else if (k.is(Key.CHAR)) {
                char u = Character.toUpperCase(k.ch);
                for (int i = 0; i < ITEMS.length; i++) if (ITEMS[i][0].charAt(0) == u) sel = i;
            } else {
                super.key(k);
            }
        }
    }

    static final class MailList extends Screen {
        final ListScreens.Paging pg = new ListScreens.Paging();
        boolean placed;

        List<Store.Article> mails() {
            return s.user.mail;
        }

        @Override
        void shown() {
            if (!placed) {
                pg.go(mails().size() - 1, mails().size());
                placed = true;
                if (mails().size() > s.user.mailMax) s.push(new MailSend.Full());
            }
        }

        @Override
        void draw(Canvas c) {
            List<Store.Article> l = mails();
            synchronized (store()) {
                pg.fix(l.size());
                String name = "信箱《" + s.user.id + "》";
                String count = "  (" + l.size() + "/" + s.user.mailMax + ")" + (MenuScreens.unread(s.user) ? "  你有新信件" : "");
                c.bar(0, Canvas.fit("【郵件選單】" + count, 80 - Canvas.width(name)) + name, Canvas.attr(7, 4, true));
                c.put(1, 0, "[←]離開 [→]閱讀 [↑↓]選擇 [d]刪除 [r]回信 [^P]寄信");
                c.bar(2, "   編號    日 期 作  者       信  件  標  題", Canvas.attr(7, 6, true));
                if (l.isEmpty()) c.put(3, 0, "    沒有信件...");
                for (int r = 0; r < 20 && pg.top + r < l.size(); r++) {
                    int i = pg.top + r;
                    ArticleScreens.ArticleList.row(c, 3 + r, i + 1, l.get(i), i == pg.cur);
                }
            }
            c.bar(23, " 信件選讀  (r)回信 (d)刪除 (↑↓)選擇 (→)閱讀", Canvas.attr(7, 4, false));
            c.cursor(l.isEmpty() ? 3 : 3 + pg.cur - pg.top, 0);
        }

        @Override
        void key(Key k) {
            List<Store.Article> l = mails();
            int n = l.size();
            if (pg.key(k, n)) return;
            if (k.isDigit()) {
                prompt(23, ListScreens.JUMP, String.valueOf(k.ch), 6, t -> {
                    try {
                        pg.go(Integer.parseInt(t.trim()) - 1, mails().size());
                    } catch (NumberFormatException ignored) {
                    }
                });
            } else if ((k.is(Key.RIGHT) || k.is(Key.ENTER)) && n > 0) {
                Store.Article m = l.get(pg.cur);
                m.mark = " ";
                s.push(new ArticleScreens.ArticleView(null, m, null));
            } else if (k.isChar('d') && n > 0) {
                final Store.Article m = l.get(pg.cur);
                prompt(23, "請確定刪除(Y/N)?[N] ", "", 3, t -> {
                    if (t.trim().toLowerCase().startsWith("y")) {
                        synchronized (store()) {
                            mails().remove(m);
                        }
                        pg.fix(mails().size());
                    }
                });
            } else if (k.isCtrl('P')) {
                s.push(new MailSend.Recipient(this));
            } else if (k.isChar('r') && n > 0) {
                s.push(new PostScreens.ReplyMail(l.get(pg.cur), this));
            } else if (k.is(Key.LEFT) || k.isChar('q') || k.isChar('e')) {
                s.pop();
            }
        }
    }
}
