// Stand-in BBS for this app's tests and local runs (not a real BBS): main menu and user list.
package bbs;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class MenuScreens {
    private MenuScreens() {
    }

    /** Whether the user has an unread mail (the menus and the mail list say "你有新信件" on row 0). */
    static boolean unread(Store.User u) {
        if (u == null) return false;
        for (Store.Article m : u.mail) if (m.mark.equals("+")) return true;
        return false;
    }

    /** The status row 23 of the menus: date, users on line, own id. */
    static String statusLine(Session s) {
        LocalDateTime n = LocalDateTime.now();
        String[] wd = {"一", "二", "三", "四", "五", "六", "日"};
        return "[" + n.format(DateTimeFormatter.ofPattern("MM/dd", Locale.US)) + " 星期" + wd[n.getDayOfWeek().getValue() - 1]
                + " " + n.format(DateTimeFormatter.ofPattern("HH:mm", Locale.US)) + "]  線上 " + BbsServer.sessions.size()
                + " 人, 我是 " + (s.user != null ? s.user.id : "");
    }

    /**
     * The main menu. What tells it apart (for the app's MainMenuState):
     * - row 0 starts "【主功能表】" (and holds no "看板《");
     * - rows 12-20 are the items, each "     (X)xxxx     【 ... 】" starting at byte col 20, e.g.
     *   "     (F)avorite     【 我 的 最愛 】"; the cursor sits at col 20 of the selected item's
     *   row (the row text holds "(F)avorite" when favourites is selected, the default), with a
     *   ">" mark at col 18;
     * - row 23 starts "[" + date "MM/dd 星期X HH:mm]" + "  線上 N 人, 我是 <id>", and never holds
     *   "請按任意鍵繼續", "[按任意鍵繼續]" or "離開  "; the screen never holds "【看板列表".
     * Keys: a letter moves to its item; Enter or Right opens the selected item (so "f" + Right
     * and "c\r\n" work); Up/Down move; Left stays; "s" asks a board name; Ctrl-R the water ball
     * (VoteScreens).
     */
    static final class MainMenu extends Screen {
        static final String[][] ITEMS = {
                {"A", "(A)nnounce     【 精華公佈欄 】"},
                {"F", "(F)avorite     【 我 的 最愛 】"},
                {"C", "(C)lass        【 分組討論區 】"},
                {"M", "(M)ail         【 私人信件區 】"},
                {"T", "(T)alk         【 休閒聊天區 】"},
                {"U", "(U)ser         【 個人設定區 】"},
                {"X", "(X)yz          【 系統資訊區 】"},
                {"P", "(P)lay         【 娛樂與休閒 】"},
                {"G", "(G)oodbye        離開，再見…"},
        };
        static final int FIRST_ROW = 12, COL = 20;
        int sel = 1;

        @Override
        void draw(Canvas c) {
            c.bar(0, "【主功能表】" + Canvas.fit("", 20) + store().siteName, Canvas.attr(7, 4, true));
            if (unread(s.user)) c.put(0, 60, "你有新信件", Canvas.attr(3, 4, true));
            c.putAnsi(2, 10, "\033[1;36m═══════════════════════════\033[m");
            c.putAnsi(4, 16, "\033[1;33m本機測試用 BBS\033[m  -  主選單");
            c.putAnsi(6, 10, "\033[1;36m═══════════════════════════\033[m");
            for (int i = 0; i < ITEMS.length; i++) {
                c.put(FIRST_ROW + i, COL - 5, "     " + ITEMS[i][1], i == sel ? Canvas.attr(7, 1, true) : Canvas.DEFAULT);
            }
            c.put(FIRST_ROW + sel, COL - 2, ">", Canvas.attr(3, 0, true));
            c.bar(23, statusLine(s), Canvas.attr(7, 4, false));
            c.cursor(FIRST_ROW + sel, COL);
        }

        @Override
        void key(Key k) {
            if (k.is(Key.UP)) {
                sel = (sel + ITEMS.length - 1) % ITEMS.length;
            } else if (k.is(Key.DOWN)) {
                sel = (sel + 1) % ITEMS.length;
            } else if (k.is(Key.ENTER) || k.is(Key.RIGHT)) {
                open(ITEMS[sel][0].charAt(0));
            } else if (k.isChar('s') || k.isChar('S')) {
                ListScreens.askBoard(this);
            } else if (k.isCtrl('R')) {
                s.push(new VoteScreens.WaterBall(this));
            } else if (k.is(Key.CHAR)) {
                char u = Character.toUpperCase(k.ch);
                for (int i = 0; i < ITEMS.length; i++) if (ITEMS[i][0].charAt(0) == u) sel = i;
            }
        }

        void open(char item) {
            switch (item) {
                case 'F':
                    s.push(new ListScreens.BoardList(ListScreens.Mode.FAVORITE, s.user.fav, null, null));
                    break;
                case 'C':
                    s.push(new ListScreens.ClassRoot());
                    break;
                case 'M':
                    s.push(new MailScreens.MailMenu());
                    break;
                case 'T':
                    s.push(new UserList());
                    break;
                case 'U':
                    s.push(new UserScreens.PersonalSettings());
                    break;
                case 'G':
                    s.close();
                    break;
                default:
                    s.push(new Notice("此功能在測試站尚未開放", this));
                    break;
            }
        }
    }

    /**
     * The users on line (Ctrl-Z u, main menu T): row 0 "【休閒聊天】", rows 3.. one user each, row 23
     * " 休閒聊天  [神諭呼叫器]<pager>" over 80 columns. Ctrl-P the angel pager, Q the user query (see
     * UserScreens). Left goes back.
     */
    static final class UserList extends Screen {
        int sel;

        @Override
        void draw(Canvas c) {
            c.bar(0, "【休閒聊天】" + Canvas.fit("", 24) + store().siteName, Canvas.attr(7, 4, true));
            c.put(1, 0, " 排序: 代號   上站人數: " + BbsServer.sessions.size() + "   [←]離開 [→]查詢 [Ctrl-P]呼叫器");
            c.bar(2, "   編號  代號         暱稱                     故鄉             動態", Canvas.attr(0, 7, false));
            List<Session> l = new ArrayList<>(BbsServer.sessions);
            l.removeIf(x -> x.user == null);
            if (sel >= l.size()) sel = Math.max(0, l.size() - 1);
            for (int i = 0; i < l.size() && i < 20; i++) {
                Session o = l.get(i);
                c.put(3 + i, 0, (i == sel ? ">" : " ") + Canvas.right(String.valueOf(i + 1), 6) + "  "
                        + Canvas.fit(o.user.id, 12) + " " + Canvas.fit(o.user.nick, 24) + " " + Canvas.fit(o.remote, 16) + " "
                        + Canvas.fit(o.top() != null ? o.top().getClass().getSimpleName() : "", 12));
            }
            c.bar(23, Canvas.fit(" 休閒聊天  [神諭呼叫器]" + s.user.pager, 80), Canvas.attr(7, 4, false));
            c.cursor(3 + sel, 0);
        }

        @Override
        void key(Key k) {
            if (k.is(Key.UP) && sel > 0) sel--;
            else if (k.is(Key.DOWN)) sel++;
            else if (k.isCtrl('P')) s.push(new UserScreens.AngelPager());
            else if (k.isChar('Q') || k.isChar('q')) s.push(new UserScreens.Query());
            else super.key(k);
        }
    }
}
