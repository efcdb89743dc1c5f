// Stand-in BBS for this app's tests and local runs (not a real BBS): querying a user, the personal
// settings and the angel pager.
//
// Query ("Q" in the user list; Ctrl-Q in an article list skips the question and shows the profile of
// the author under the cursor): row 0 "【 查詢網友 】", row 1 "請輸入使用者代號: " (cursor after it); a
// known id + Enter shows the profile, an unknown or empty one goes back to the user list. Profile:
// row 0 "【 查詢網友 】", rows 1-5 two "《label》value" pairs each (ＩＤ暱稱 + 經濟狀況, 登入次數 + 有效文章,
// 目前動態 + 私人信箱, 上次上站 + 上次故鄉, 五子棋 + 象棋戰績), rows 7.. the user's plan (seed field
// "plan", "|" splits lines), row 23 " " + 15 "▄" + " 請按任意鍵繼續 " + 15 "▄" (cursor on row 22); any
// key goes back.
// Personal settings (main menu U): row 0 "【個人設定】", items "(U)ser 個人化設定" ... , row 23 holds
// "[呼叫器]<pager>"; U then Enter/Right opens the user settings, Left back. User settings: row 0
// "【個人化設定】", rows 3-6 "a) 顯示動態看板 ... 是|否", "b) 動態看板顯示點歌 ... 是|否",
// "c) 拒收站外信 ... 是|否", "2) 小天使神諭呼叫器 ... 開放|停收|關閉"; the key toggles (cycles) that row
// and row 23 says " ◆ 設定完成 ... [按任意鍵繼續]" (before any change " ◆ 請按 a b c 2 切換設定 ...
// [按任意鍵繼續]"); cursor on row 22; Right / Left / q leave.
// Angel pager (Ctrl-P in the user list): row 0 "【休閒聊天】", row 2 "設定小天使神諭呼叫器(可直接按數字
// 選取,方便設定熱鍵也避免誤按)", rows 4-6 "1. 開放" "2. 停收" "3. 關閉", row 23 " 請選擇 [1-3]: " (not the
// list's footer); a digit sets the pager and goes back to the list, whose row 23 then reads
// "[神諭呼叫器]<pager>"; Left goes back unchanged.
package bbs;

final class UserScreens {
    private UserScreens() {
    }

    static final String[] PAGER = {"開放", "停收", "關閉"};

    static final class Query extends Screen {
        @Override
        void shown() {
            if (input == null) {
                prompt(1, "請輸入使用者代號: ", "", 12, t -> {
                    Store.User u = store().user(t.trim());
                    if (u == null) s.pop();
                    else s.replace(new Profile(u));
                });
                input.cancel = () -> s.pop();
            }
        }

        @Override
        void draw(Canvas c) {
            c.bar(0, "【 查詢網友 】", Canvas.attr(7, 4, true));
        }

        @Override
        void key(Key k) {
            shown();
        }
    }

    static String pair(String l1, String v1, String l2, String v2) {
        return Canvas.fit("《" + l1 + "》" + v1, 40) + "《" + l2 + "》" + v2;
    }

    static final class Profile extends Screen {
        final Store.User u;

        Profile(Store.User u) {
            this.u = u;
        }

        @Override
        void draw(Canvas c) {
            boolean on = false;
            String doing = "不在站上";
            for (Session o : BbsServer.sessions) {
                if (o.user == u) {
                    on = true;
                    doing = o.top() != null ? o.top().getClass().getSimpleName() : "";
                }
            }
            int unread = 0;
            for (Store.Article m : u.mail) if (m.mark.equals("+")) unread++;
            c.bar(0, "【 查詢網友 】", Canvas.attr(7, 4, true));
            c.put(1, 0, pair("ＩＤ暱稱", u.id + " (" + u.nick + ")", "經濟狀況", "小康 ($" + u.fields.getOrDefault("money", "0") + ")"));
            c.put(2, 0, pair("登入次數", u.fields.getOrDefault("logins", "0") + " 次", "有效文章", u.fields.getOrDefault("posts", "0") + " 篇"));
            c.put(3, 0, pair("目前動態", on ? doing : "不在站上", "私人信箱", unread > 0 ? "有新進信件還沒看" : "最近無新信件"));
            c.put(4, 0, pair("上次上站", u.fields.getOrDefault("lastLogin", ""), "上次故鄉", u.fields.getOrDefault("lastHost", "127.0.0.1")));
            c.put(5, 0, pair("五子棋", "0 勝 0 敗 0 和", "象棋戰績", "0 勝 0 敗 0 和"));
            String plan = u.fields.getOrDefault("plan", "");
            if (plan.isEmpty()) {
                c.put(7, 0, "《個人名片》" + u.id + " 目前沒有名片");
            } else {
                String[] l = plan.split("\\|");
                for (int i = 0; i < l.length && i < 15; i++) c.putAnsi(7 + i, 0, Store.unescape(l[i]));
            }
            c.put(23, 0, " " + "▄".repeat(15) + " 請按任意鍵繼續 " + "▄".repeat(15), Canvas.attr(4, 0, true));
            c.cursor(22, 0);
        }

        @Override
        void key(Key k) {
            s.pop();
        }
    }

    static final class PersonalSettings extends Screen {
        boolean chosen = true; // (U)ser is the selected item
        @Override
        void draw(Canvas c) {
            c.bar(0, "【個人設定】" + Canvas.fit("", 20) + store().siteName, Canvas.attr(7, 4, true));
            c.put(12, 20, "(U)ser          【 個人化設定 】");
            c.put(13, 20, "(I)nfo          【 個人資料 】(未開放)");
            c.put(14, 20, "(R)egister      【 註冊 】(未開放)");
            c.bar(23, Canvas.fit(MenuScreens.statusLine(s), 56) + "[呼叫器]" + s.user.pager, Canvas.attr(7, 4, false));
            c.cursor(12, 20);
        }

        @Override
        void key(Key k) {
            if (k.isChar('u') || k.isChar('U')) {
                chosen = true;
            } else if ((k.is(Key.RIGHT) || k.is(Key.ENTER)) && chosen) {
                s.push(new UserSettings());
            } else if (k.is(Key.LEFT) || k.isChar('q')) {
                s.pop();
            }
        }
    }

    static final class UserSettings extends Screen {
        boolean changed;

        static String yes(boolean b) {
            return b ? "是" : "否";
        }

        @Override
        void draw(Canvas c) {
            Store.User u = s.user;
            c.bar(0, "【個人化設定】", Canvas.attr(7, 4, true));
            c.put(1, 0, "  請按選項前的按鍵切換設定");
            c.put(3, 0, Canvas.fit("a) 顯示動態看板", 40) + yes(u.showBanner));
            c.put(4, 0, Canvas.fit("b) 動態看板顯示點歌", 40) + yes(u.requestSong));
            c.put(5, 0, Canvas.fit("c) 拒收站外信", 40) + yes(u.rejectOutside));
            c.put(6, 0, Canvas.fit("2) 小天使神諭呼叫器", 40) + u.pager);
            String left = changed ? " ◆ 設定完成" : " ◆ 請按 a b c 2 切換設定，→ 離開";
            c.put(23, 0, Canvas.fit(left, 80 - Canvas.width("[按任意鍵繼續]")) + "[按任意鍵繼續]", Canvas.attr(3, 4, true));
            c.cursor(22, 0);
        }

        @Override
        void key(Key k) {
            Store.User u = s.user;
            if (k.isChar('a')) u.showBanner = !u.showBanner;
            else if (k.isChar('b')) u.requestSong = !u.requestSong;
            else if (k.isChar('c')) u.rejectOutside = !u.rejectOutside;
            else if (k.isChar('2')) u.pager = nextPager(u.pager);
            else if (k.is(Key.RIGHT) || k.is(Key.LEFT) || k.isChar('q')) {
                s.pop();
                return;
            } else return;
            changed = true;
        }
    }

    static String nextPager(String p) {
        for (int i = 0; i < PAGER.length; i++) if (PAGER[i].equals(p)) return PAGER[(i + 1) % PAGER.length];
        return PAGER[0];
    }

    static final class AngelPager extends Screen {
        @Override
        void draw(Canvas c) {
            c.bar(0, "【休閒聊天】" + Canvas.fit("", 24) + store().siteName, Canvas.attr(7, 4, true));
            c.put(2, 0, "設定小天使神諭呼叫器(可直接按數字選取,方便設定熱鍵也避免誤按)");
            for (int i = 0; i < PAGER.length; i++) c.put(4 + i, 4, (i + 1) + ". " + PAGER[i] + (PAGER[i].equals(s.user.pager) ? "  (目前)" : ""));
            int col = c.put(23, 0, " 請選擇 [1-3]: ");
            c.cursor(23, col);
        }

        @Override
        void key(Key k) {
            if (k.ch >= '1' && k.ch <= '3' && k.is(Key.CHAR)) {
                s.user.pager = PAGER[k.ch - '1'];
                s.pop();
            } else if (k.is(Key.LEFT) || k.is(Key.ENTER) || k.isChar('q')) {
                s.pop();
            }
        }
    }
}
