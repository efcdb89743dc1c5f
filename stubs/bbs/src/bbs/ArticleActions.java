// Stand-in BBS for this app's tests and local runs (not a real BBS): deleting one's own article,
// the too-soon push notice, and the board name prompt with space completion.
//
// Delete ("d" in an article list, own articles or the board's moderators): row 1 "請確定刪除(Y/N)?[N] "
// (cursor after it); y Enter keeps row 1 ("... y"), shows row 2 "正在刪除文章: <title>" and row 23
// "請按任意鍵繼續" (cursor on row 2); any key marks the article deleted and shows the list again.
// Anyone else's article: nothing happens.
// Push wait (a board with "pushwait" in the seed): X within that many seconds of one's last push
// there draws row 23 " ◆ 本板禁止快速連續推文，請再等 <n> 秒 [按任意鍵繼續]" over the screen with the cursor
// at col 0 of row 23 (not at col 79, so it is not the generic notice); any key goes back.
// Forward captcha (forwarding to an address with "@", see MailSend.forward): row 0 "【 CAPTCHA 驗證程序 】",
// row 1 "為了避免使用機器人大量轉寄，請輸入下面圖樣顯示的文字。", row 10 the six capital letters spaced out
// (the stand-in's "picture"), row 22 "請輸入圖樣顯示的 6 個英文字母: <typed>" (cursor after it). Enter:
// the right letters forward and show " ◆ 文章轉寄完成!", wrong ones " ◆ 驗證碼錯誤，取消轉寄", each
// "[按任意鍵繼續]" over the article list; any key then shows the list.
// Board name ("s" in the board lists, the main menu, an article list): row 1 "請輸入看板名稱(按空白鍵自動
// 搜尋): <typed>" over the screen (cursor after it). Space completes: one match in place; several,
// one already typed in full (or none) clear rows 2-23 and list them (row 2 "---... 相關資訊一覽表
// ...---", rows 3.. the names, row 23 blank). Enter opens the board (an empty name closes the prompt,
// an unknown one shows " ◆ 找不到這個看板 [按任意鍵繼續]" over the screen), ESC closes it.
package bbs;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

final class ArticleActions {
    private ArticleActions() {
    }

    /** "d" in an article list. */
    static void delete(ArticleScreens.ArticleList list, Store.Article a) {
        Session s = list.s;
        boolean mod = false;
        for (String m : list.b.mods) mod |= m.equalsIgnoreCase(s.user.id);
        if (a.deleted || !(mod || a.author.equalsIgnoreCase(s.user.id))) return;
        list.prompt(1, "請確定刪除(Y/N)?[N] ", "", 3, t -> {
            if (t.trim().toLowerCase().startsWith("y")) s.push(new Deleting(list, a, t.trim()));
        });
    }

    static final class Deleting extends Screen {
        final ArticleScreens.ArticleList list;
        final Store.Article a;
        final String answer;

        Deleting(ArticleScreens.ArticleList list, Store.Article a, String answer) {
            this.list = list;
            this.a = a;
            this.answer = answer;
        }

        @Override
        void draw(Canvas c) {
            list.draw(c);
            c.clearRow(1);
            c.put(1, 0, "請確定刪除(Y/N)?[N] " + answer);
            c.clearRow(2);
            int col = c.put(2, 0, "正在刪除文章: " + a.title);
            c.bar(23, Canvas.fit("", 31) + "請按任意鍵繼續", Canvas.attr(7, 4, true));
            c.cursor(2, Math.min(col, 79));
        }

        @Override
        void key(Key k) {
            synchronized (store()) {
                a.deleted = true;
                a.mark = " ";
            }
            s.pop();
            list.select(a);
        }
    }

    /** Seconds left before the user may push on the board again (0 = may push). */
    static int pushWait(Session s, Store.Board b) {
        if (b == null || b.pushWait <= 0) return 0;
        LocalDateTime last = b.lastPush.get(s.user.id.toLowerCase());
        if (last == null) return 0;
        long gone = Duration.between(last, LocalDateTime.now()).getSeconds();
        return gone >= b.pushWait ? 0 : (int) (b.pushWait - gone);
    }

    static void pushed(Session s, Store.Board b) {
        if (b != null) b.lastPush.put(s.user.id.toLowerCase(), LocalDateTime.now());
    }

    /** The too-soon notice over the screen X was pressed on; any key goes back. */
    static final class PushWaitNotice extends Screen {
        final Screen under;
        final int seconds;

        PushWaitNotice(Screen under, int seconds) {
            this.under = under;
            this.seconds = seconds;
        }

        @Override
        void draw(Canvas c) {
            under.draw(c);
            c.clearRow(22);
            c.clearRow(23);
            c.put(23, 0, " ◆ 本板禁止快速連續推文，請再等 " + seconds + " 秒 [按任意鍵繼續]", Canvas.attr(3, 4, true));
            c.cursor(23, 0);
        }

        @Override
        void key(Key k) {
            s.pop();
        }
    }

    /** "s": the board name prompt with completion, over the screen it was opened on. */
    static final class BoardName extends Screen {
        static final String LABEL = "請輸入看板名稱(按空白鍵自動搜尋): ";
        final Screen under;
        /** For an article list: the new board replaces it. */
        final boolean replaceUnder;
        final StringBuilder typed = new StringBuilder();
        List<String> found;

        BoardName(Screen under, boolean replaceUnder) {
            this.under = under;
            this.replaceUnder = replaceUnder;
        }

        @Override
        void draw(Canvas c) {
            under.draw(c);
            if (under.input != null) under.input.draw(c);
            c.clearRow(1);
            int col = c.put(1, 0, LABEL + typed);
            if (found != null) {
                for (int r = 2; r < 24; r++) c.clearRow(r);
                c.put(2, 0, MailSend.LIST_HEADER);
                for (int i = 0; i < found.size() && i / 5 < 20; i++) c.put(3 + i / 5, (i % 5) * 16, found.get(i));
            }
            c.cursor(1, Math.min(col, 79));
        }

        @Override
        void key(Key k) {
            if (k.isChar(' ')) {
                complete();
                return;
            }
            found = null;
            if (k.is(Key.ENTER)) {
                Store.Board b = typed.length() > 0 ? store().board(typed.toString()) : null;
                s.pop();
                if (b == null) {
                    if (typed.length() > 0) s.push(new Screen.Notice("找不到這個看板", under));
                    return;
                }
                if (replaceUnder) s.pop();
                ListScreens.enterBoard(s, b);
            } else if (k.is(Key.ESC) || k.isCtrl('C') || (k.is(Key.LEFT) && typed.length() == 0)) {
                s.pop();
            } else if (k.is(Key.BACKSPACE)) {
                if (typed.length() > 0) typed.setLength(typed.length() - 1);
            } else if (k.is(Key.CHAR) && typed.length() < 12) {
                typed.append(k.ch);
            }
        }

        void complete() {
            List<String> l = new ArrayList<>();
            String p = typed.toString().toLowerCase();
            for (Store.Board b : store().allBoards()) if (b.name.toLowerCase().startsWith(p)) l.add(b.name);
            if (l.size() == 1 && !l.get(0).equals(typed.toString())) {
                typed.setLength(0);
                typed.append(l.get(0));
                found = null;
            } else {
                found = l;
            }
        }
    }

    /** The captcha asked before forwarding to an e-mail address; sent runs after the right answer. */
    static final class ForwardCaptcha extends Screen {
        final Screen back;
        final Runnable sent;
        final String code;

        ForwardCaptcha(Screen back, Runnable sent) {
            this.back = back;
            this.sent = sent;
            StringBuilder b = new StringBuilder();
            java.util.Random r = new java.util.Random();
            for (int i = 0; i < 6; i++) b.append((char) ('A' + r.nextInt(26)));
            code = b.toString();
        }

        @Override
        void shown() {
            if (input == null) prompt(22, "請輸入圖樣顯示的 6 個英文字母: ", "", 6, t -> {
                boolean right = t.trim().equalsIgnoreCase(code);
                if (right) sent.run();
                s.pop();
                s.push(new Screen.Notice(right ? "文章轉寄完成!" : "驗證碼錯誤，取消轉寄", back));
            });
        }

        @Override
        void draw(Canvas c) {
            c.put(0, 0, "【 CAPTCHA 驗證程序 】");
            c.put(1, 0, "為了避免使用機器人大量轉寄，請輸入下面圖樣顯示的文字。");
            c.put(10, 20, String.join(" ", code.split("")), Canvas.attr(3, 0, true));
        }

        @Override
        void key(Key k) {
        }
    }
}
