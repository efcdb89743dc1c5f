// Stand-in BBS for this app's tests and local runs (not a real BBS): a board's article list,
// its cover, reading an article, the AID box and the push flow.
//
// Article list: row 0 "【板主:<mods>】<title> ... 看板《<BOARD>》" (a search result list says
// "搜尋《<BOARD>》" instead, so the app can tell it apart while its search is pending), row 1 help,
// row 2 header, rows 3-22 the articles, row 23 " 文章選讀 ...". Article row bytes: 0 '>' on the
// cursor row (cursor left at col 0), 2-6 number (pinned: "  ★ "), 8 status (+ M S ! ~ or space; a push marks a read article ~), 9-10
// push score ("爆", "12", " 5", "  ", "X1".."X9", "XX"), 11-15 date " M/DD", 17-29 author ("-" when
// deleted), 30-31 "□ " / "R:" / "轉 " then the title (without its "Re: " / "Fw: ").
// Keys: Up/Down, P/N/space/PgUp/PgDn pages, $ / End last item, digits open "跳至第幾項: " (Enter
// jumps, "0\r\n" = first; the pinned rows go on from the last article's number, in list order; a
// jump that leaves the cursor where it was leaves row 23 blank until the next key),
// Right / Enter open, Left back, "#" asks "搜尋文章代碼(AID): #" (not found: row 22
// "找不到這個文章代碼(AID)" until a key), "/" title, "a" author, "Z" push count search
// ("搜尋標題: ", "搜尋作者: ", "搜尋推文數高於多少: "; inside a result list "增加條件 標題: " etc.;
// no hit redraws row 23 only), "b" cover, "Q" AID box, Ctrl-Q the author's profile (UserScreens; an
// author who is no user here: nothing), "X" push, "v" mark-all prompt on row 22, "V" the votes (VoteScreens).
//
// Article view: rows 0-3 header on the first page (" 作者  id (nick) ... 看板  BOARD",
// " 標題  title", " 時間  date", 39 "─"), body, "--", "※ 發信站: ...", "※ 文章網址: <url>", pushes
// "推 id: text ... MM/dd HH:mm". Row 23: "  瀏覽 第 P/T 頁 (NN%)  目前顯示: 第 A~B 行 ... 離開  "
// (80 columns, 離開 at cols 74-77). Pages of 23 lines; the last page is the last 23 lines.
// Keys: Right / space / PgDn next page (past the end: back to the list), Up / Down one line,
// PgUp previous page, 0 / Home first page, $ / End last page, ":N" Enter line N on top, Left back
// to the list (cursor on the article), Q the AID box, X push, "s" back to the list and its board name prompt.
package bbs;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

final class ArticleScreens {
    private ArticleScreens() {
    }

    static final String FOOT_LIST = " 文章選讀  (y)回應 (X)推文 (^X)轉錄 (=[]<>)相關主題 (/?a)找標題/作者 (b)進板畫面";

    static String pushColumn(int score) {
        if (score >= 100) return "爆";
        if (score >= 10) return String.valueOf(score);
        if (score > 0) return " " + score;
        if (score <= -100) return "XX";
        if (score <= -10) return "X" + (-score / 10);
        return "  ";
    }

    static int pushAttr(int score) {
        if (score >= 100) return Canvas.attr(1, 0, true);
        if (score >= 10) return Canvas.attr(3, 0, true);
        if (score > 0) return Canvas.attr(2, 0, true);
        return Canvas.attr(0, 0, true);
    }

    /** A search: the conditions so far (all must hold) and the words for the header. */
    static final class Filter {
        final List<Predicate<Store.Article>> tests = new ArrayList<>();
        final List<String> words = new ArrayList<>();

        Filter and(String word, Predicate<Store.Article> t) {
            Filter f = new Filter();
            f.tests.addAll(tests);
            f.words.addAll(words);
            f.tests.add(t);
            f.words.add(word);
            return f;
        }

        boolean test(Store.Article a) {
            for (Predicate<Store.Article> t : tests) if (!t.test(a)) return false;
            return true;
        }
    }

    static final class ArticleList extends Screen {
        final Store.Board b;
        final Filter filter;
        final ListScreens.Paging pg = new ListScreens.Paging();
        String row22 = ""; // a message on row 22, cleared by the next key
        boolean placed;
        boolean footless; // a jump left the cursor where it was: row 23 stays blank until the next key

        ArticleList(Store.Board b, Filter filter) {
            this.b = b;
            this.filter = filter;
        }

        /** Items: [article number (0 = pinned), article]. */
        List<Object[]> items() {
            List<Object[]> l = new ArrayList<>();
            synchronized (store()) {
                for (int i = 0; i < b.articles.size(); i++) {
                    Store.Article a = b.articles.get(i);
                    if (filter == null || filter.test(a)) l.add(new Object[]{i + 1, a});
                }
                if (filter == null) for (Store.Article a : b.pinned) l.add(new Object[]{0, a});
            }
            return l;
        }

        int lastNumbered(List<Object[]> l) {
            for (int i = l.size() - 1; i >= 0; i--) if ((Integer) l.get(i)[0] > 0) return i;
            return l.size() - 1;
        }

        @Override
        void shown() {
            if (!placed) {
                List<Object[]> l = items();
                pg.go(lastNumbered(l), l.size());
                placed = true;
            }
        }

        Store.Article current() {
            List<Object[]> l = items();
            pg.fix(l.size());
            return l.isEmpty() ? null : (Store.Article) l.get(pg.cur)[1];
        }

        void select(Store.Article a) {
            List<Object[]> l = items();
            for (int i = 0; i < l.size(); i++) if (l.get(i)[1] == a) pg.go(i, l.size());
        }

        @Override
        void draw(Canvas c) {
            List<Object[]> l = items();
            pg.fix(l.size());
            String head = "【板主:" + (b.mods.isEmpty() ? "徵求中" : String.join("/", b.mods)) + "】" + b.title;
            String name = (filter == null ? "看板《" : "搜尋《") + b.name + "》";
            c.bar(0, Canvas.fit(head, 80 - Canvas.width(name)) + name, Canvas.attr(7, 4, true));
            if (filter == null) {
                c.put(1, 0, "[←]離開 [→]閱讀 [Ctrl-P]發表文章 [d]刪除 [z]精華區 [i]看板資訊/設定 [h]說明");
            } else {
                c.put(1, 0, "[←]離開 [→]閱讀  搜尋條件: " + String.join(" 且 ", filter.words));
            }
            c.bar(2, "   編號    日 期 作  者       文  章  標  題                        人氣:" + b.popularity,
                    Canvas.attr(7, 6, true));
            if (l.isEmpty() && filter == null) {
                c.put(3, 0, "    沒有文章...");
            }
            for (int r = 0; r < 20; r++) {
                int i = pg.top + r;
                if (i >= l.size()) break;
                row(c, 3 + r, (Integer) l.get(i)[0], (Store.Article) l.get(i)[1], i == pg.cur);
            }
            if (!row22.isEmpty()) c.put(22, 0, row22);
            if (!footless) c.bar(23, FOOT_LIST, Canvas.attr(7, 4, false));
            c.cursor(l.isEmpty() ? 3 : 3 + pg.cur - pg.top, 0);
        }

        static void row(Canvas c, int r, int num, Store.Article a, boolean sel) {
            String n = num > 0 ? Canvas.right(String.valueOf(num), 5) : "  ★ ";
            c.put(r, 0, (sel ? ">" : " ") + " " + n + " " + (a.deleted ? " " : a.mark));
            int score = a.score();
            c.put(r, 9, pushColumn(score), pushAttr(score));
            c.put(r, 11, String.format("%2d/%02d", a.date.getMonthValue(), a.date.getDayOfMonth()) + " ");
            if (a.deleted) {
                c.put(r, 17, Canvas.fit("-", 13) + "□ (本文已被刪除) [" + a.author + "]", Canvas.attr(0, 0, true));
                return;
            }
            c.put(r, 17, Canvas.fit(a.author, 13));
            String t = a.title, kind = "□ ";
            if (t.startsWith("Re: ")) {
                kind = "R:";
                t = t.substring(4);
            } else if (t.startsWith("Fw: ")) {
                kind = "轉 ";
                t = t.substring(4);
            }
            c.put(r, 30, Canvas.fit(kind + " " + t, 50).replaceAll("\\s+$", ""));
        }

        @Override
        void key(Key k) {
            footless = false;
            if (!row22.isEmpty()) { // a message waits for any key
                row22 = "";
                return;
            }
            List<Object[]> l = items();
            int n = l.size();
            if (pg.key(k, n)) return;
            Store.Article cur = n > 0 ? (Store.Article) l.get(pg.cur)[1] : null;
            if (k.isDigit()) {
                prompt(23, ListScreens.JUMP, String.valueOf(k.ch), 7, t -> {
                    try {
                        int want = Integer.parseInt(t.trim());
                        List<Object[]> m = items();
                        int best = 0;
                        for (int i = 0; i < m.size(); i++) {
                            int num = (Integer) m.get(i)[0];
                            if ((num > 0 ? num : i + 1) <= want) best = i; // pinned rows: numbered on after the last article
                        }
                        int was = pg.cur;
                        pg.go(best, m.size());
                        footless = pg.cur == was;
                    } catch (NumberFormatException ignored) {
                    }
                });
            } else if ((k.is(Key.RIGHT) || k.is(Key.ENTER) || k.isChar('r')) && cur != null) {
                if (!cur.deleted) s.push(new ArticleView(b, cur, this));
            } else if (k.is(Key.LEFT) || k.isChar('q') || k.isChar('e')) {
                s.pop();
            } else if (k.isChar('#')) {
                prompt(23, "搜尋文章代碼(AID): #", "", 12, t -> {
                    Store.Article a = store().findAid(b, t.trim().replace("#", ""));
                    if (a == null) {
                        row22 = "找不到這個文章代碼(AID)";
                    } else if (filter != null) {
                        s.pop();
                        ((ArticleList) s.top()).select(a);
                    } else {
                        select(a);
                    }
                });
            } else if (k.isChar('/') || k.isChar('?')) {
                search(filter == null ? "搜尋標題: " : "增加條件 標題: ", "標題: ", (a, t) -> a.title.toLowerCase().contains(t.toLowerCase()));
            } else if (k.isChar('a')) {
                search(filter == null ? "搜尋作者: " : "增加條件 作者: ", "作者: ", (a, t) -> a.author.equalsIgnoreCase(t));
            } else if (k.isChar('Z')) {
                search(filter == null ? "搜尋推文數高於多少的文章: " : "增加條件 推文數: ", "推文數 ≧ ", (a, t) -> {
                    try {
                        return a.score() >= Integer.parseInt(t);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                });
            } else if (k.isChar('b')) {
                s.push(new Cover(b));
            } else if (k.isChar('s')) {
                s.push(new ArticleActions.BoardName(this, true));
            } else if (k.isCtrl('P') && filter == null) {
                s.push(new PostScreens.PostStart(b, this));
            } else if (k.isChar('z')) {
                s.push(new EssenceScreens.EssenceList(b, b.essence, b.title));
            } else if (k.isChar('V') && filter == null) {
                VoteScreens.open(this, b);
            } else if (k.isChar('d') && cur != null) {
                ArticleActions.delete(this, cur);
            } else if (k.isChar('F') && cur != null && !cur.deleted) {
                MailSend.forward(this, cur);
            } else if ((k.isChar('Q')) && cur != null) {
                s.push(new AidBox(b, cur, this));
            } else if (k.isCtrl('Q') && cur != null && !cur.deleted && store().user(cur.author) != null) {
                s.push(new UserScreens.Profile(store().user(cur.author)));
            } else if ((k.isChar('X') || k.isChar('%')) && cur != null && !cur.deleted && ArticleActions.pushWait(s, b) > 0) {
                s.push(new ArticleActions.PushWaitNotice(this, ArticleActions.pushWait(s, b)));
            } else if ((k.isChar('X') || k.isChar('%')) && cur != null && !cur.deleted) {
                s.push(new PushFlow(b, cur, this));
            } else if (k.isChar('v')) {
                prompt(22, "設定所有文章 (U)未讀 (V)已讀 (W)前已讀後未讀 (Q)取消？[Q] ", "", 2, t -> {
                    synchronized (store()) {
                        if (t.equalsIgnoreCase("v")) for (Store.Article a : b.articles) if (a.mark.equals("+")) a.mark = " ";
                        if (t.equalsIgnoreCase("u")) for (Store.Article a : b.articles) if (a.mark.equals(" ")) a.mark = "+";
                    }
                });
            }
        }

        interface Match {
            boolean test(Store.Article a, String text);
        }

        /** Opens a search prompt; hits open a result list, no hit redraws row 23 only. */
        void search(String label, String word, Match m) {
            prompt(23, label, "", 40, t -> {
                String text = t.trim();
                if (text.isEmpty()) return;
                Filter f = (filter == null ? new Filter() : filter).and(word + text, a -> m.test(a, text));
                boolean any = false;
                synchronized (store()) {
                    for (Store.Article a : b.articles) any |= f.test(a);
                }
                if (!any) {
                    s.onlyRows = new boolean[24];
                    s.onlyRows[23] = true;
                    return;
                }
                ArticleList r = new ArticleList(b, f);
                if (filter == null) s.push(r);
                else s.replace(r);
            });
        }
    }

    /**
     * The board cover: rows 0-22 the cover text, row 23 "請按任意鍵繼續"; any key goes on. An
     * animated cover (frames) plays first, one frame each FRAME_MS, with row 23 ">>> 動畫播放中... 可按
     * q, Ctrl-C 或其它任意鍵停止" and then the still prompt; a key while it plays stops it and goes on.
     */
    static final class Cover extends Screen {
        static final long FRAME_MS = 400;
        final Store.Board b;
        int frame;
        boolean playing;

        Cover(Store.Board b) {
            this.b = b;
            playing = !b.coverFrames.isEmpty();
        }

        @Override
        void shown() {
            if (playing && frame == 0) next(0);
        }

        void next(int f) {
            s.later(FRAME_MS, () -> {
                if (!playing || frame != f || s.top() != this) return;
                frame = f + 1;
                if (frame >= b.coverFrames.size()) playing = false;
                else next(frame);
            });
        }

        @Override
        void draw(Canvas c) {
            List<String> lines = frame == 0 ? b.cover : b.coverFrames.get(frame - 1);
            if (lines.isEmpty()) {
                c.put(10, 0, Canvas.right("本看板尚無進板畫面", 48));
            }
            for (int i = 0; i < lines.size() && i < 23; i++) c.putAnsi(i, 0, lines.get(i));
            if (playing) c.bar(23, ">>> 動畫播放中... 可按 q, Ctrl-C 或其它任意鍵停止", Canvas.attr(7, 4, true));
            else c.bar(23, Canvas.fit("", 32) + "請按任意鍵繼續", Canvas.attr(7, 4, true));
            c.cursor(23, 79);
        }

        @Override
        void key(Key k) {
            playing = false;
            s.pop();
        }
    }

    static final DateTimeFormatter HEAD_DATE = DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss yyyy", Locale.US);
    static final DateTimeFormatter PUSH_DATE = DateTimeFormatter.ofPattern("MM/dd HH:mm", Locale.US);

    /** All lines of an article as drawn: header, body, signature/metadata, pushes. */
    static List<String> lines(Store store, Store.Article a) {
        List<String> l = new ArrayList<>();
        String lab = "\033[0;34;47m";
        String val = "\033[0;37;44m";
        String author = " " + a.author + " (" + a.nick + ")";
        boolean mail = a.board.equals("#MAIL#");
        l.add(lab + " 作者 " + val + Canvas.fit(author, 52) + lab + (mail ? " 站內 " : " 看板 ") + val + Canvas.fit(" " + (mail ? "信箱" : a.board), 16));
        l.add(lab + " 標題 " + val + Canvas.fit(" " + a.title, 74));
        l.add(lab + " 時間 " + val + Canvas.fit(" " + a.date.format(HEAD_DATE), 74));
        l.add("\033[0;36m" + "─".repeat(39) + "\033[m");
        synchronized (store) {
            l.addAll(a.body);
            l.add("");
            l.add("--");
            l.add("※ 發信站: " + store.siteName + "(127.0.0.1), 來自: 127.0.0.1");
            if (!mail) l.add("※ 文章網址: " + Store.url(a));
            for (Store.Push p : a.pushes) {
                String c = p.type == '推' ? "\033[1;37m" : "\033[1;31m";
                String prefix = p.type + " " + p.user + ": ";
                String tail = Canvas.fit(prefix + p.text, 66).substring(prefix.length());
                l.add(c + p.type + " \033[33m" + p.user + "\033[0;33m: " + tail + "  \033[m" + p.date.format(PUSH_DATE));
            }
        }
        return l;
    }

    static final class ArticleView extends Screen {
        final Store.Board b;
        final Store.Article a;
        final ArticleList list;
        int top;

        /** A pmore article ("^L" control lines) first asks whether to play it (row 23); any key answers. */
        boolean askPlay;

        ArticleView(Store.Board b, Store.Article a, ArticleList list) {
            this.b = b;
            this.a = a;
            this.list = list;
            for (String l : a.body) askPlay |= l.startsWith("^L");
        }

        @Override
        void draw(Canvas c) {
            List<String> l = lines(store(), a);
            int h = 23;
            int total = l.size();
            top = Math.max(0, Math.min(top, total - h));
            for (int r = 0; r < h && top + r < total; r++) c.putAnsi(r, 0, l.get(top + r));
            int last = Math.min(top + h, total);
            int pages = (total + h - 1) / h;
            int page = last >= total ? pages : top / h + 1;
            int pct = last >= total ? 100 : last * 100 / total;
            String left = String.format("  瀏覽 第 %d/%d 頁 (%3d%%)  目前顯示: 第 %02d~%02d 行", page, pages, pct, top + 1, last);
            String right = "(y)回應(X)推文(←)離開  ";
            c.put(23, 0, Canvas.fit(left, 80 - Canvas.width(right)), Canvas.attr(7, 4, false));
            c.put(23, 80 - Canvas.width(right), right, Canvas.attr(4, 7, false));
            if (askPlay) c.bar(23, "  ★ 這份文件是可播放的文字動畫，要開始播放嗎？ [Y/n]", Canvas.attr(7, 4, true));
            c.cursor(23, 79);
        }

        void back() {
            s.pop();
            if (list != null) list.select(a);
        }

        @Override
        void key(Key k) {
            if (askPlay) { // n: read as text; y / Enter: the stand-in plays nothing and shows it as text too
                askPlay = false;
                return;
            }
            int total = lines(store(), a).size();
            int h = 23;
            int max = Math.max(0, total - h);
            if (k.is(Key.RIGHT) || k.isChar(' ') || k.is(Key.PGDN) || k.isCtrl('F')) {
                if (top >= max) back();
                else top = Math.min(top + h, max);
            } else if (k.is(Key.PGUP) || k.isCtrl('B')) {
                top = Math.max(0, top - h);
            } else if (k.is(Key.DOWN) || k.is(Key.ENTER) || k.isChar('j')) {
                top = Math.min(top + 1, max);
            } else if (k.is(Key.UP) || k.isChar('k')) {
                top = Math.max(0, top - 1);
            } else if (k.isChar('0') || k.is(Key.HOME) || k.isChar('g')) {
                top = 0;
            } else if (k.isChar('$') || k.is(Key.END) || k.isChar('G')) {
                top = max;
            } else if (k.isChar(':')) {
                prompt(23, "跳至此行: ", "", 6, t -> {
                    try {
                        top = Math.max(0, Math.min(Integer.parseInt(t.trim()) - 1, max));
                    } catch (NumberFormatException ignored) {
                    }
                });
            } else if (k.is(Key.LEFT) || k.isChar('q')) {
                back();
            } else if (k.isChar('s') && list != null) {
                back();
                list.key(k);
            } else if (k.isChar('Q') && b != null) {
                s.push(new AidBox(b, a, this));
            } else if ((k.isChar('X') || k.isChar('%')) && b != null && ArticleActions.pushWait(s, b) > 0) {
                s.push(new ArticleActions.PushWaitNotice(this, ArticleActions.pushWait(s, b)));
            } else if ((k.isChar('X') || k.isChar('%')) && b != null) {
                s.push(new PushFlow(b, a, list));
            } else if (k.isChar('r') || k.isChar('y')) {
                PostScreens.reply(this, b, a, list != null ? list : s.stack.size() > 1 ? (Screen) s.stack.toArray()[1] : this);
            } else if (k.isChar('E')) {
                PostScreens.edit(s, b, a, list);
            }
        }
    }

    /**
     * The article code box over the screen below: row 16 "┌" + 37 "─" + "┐", row 17
     * "│ 文章代碼(AID): #<aid> (<board>) ...│", row 18 "│ 文章網址: <url> ...│", row 19 the push count,
     * row 20 "└" + 37 "─" + "┘", row 23 "請按任意鍵繼續" (cursor on row 23); any key goes back.
     */
    static final class AidBox extends Screen {
        final Store.Board b;
        final Store.Article a;
        final Screen under;

        AidBox(Store.Board b, Store.Article a, Screen under) {
            this.b = b;
            this.a = a;
            this.under = under;
        }

        @Override
        void draw(Canvas c) {
            under.draw(c);
            int box = Canvas.attr(7, 0, true);
            for (int r = 16; r <= 23; r++) c.clearRow(r);
            c.put(16, 0, "┌" + "─".repeat(37) + "┐", box);
            c.put(17, 0, "│" + Canvas.fit(" 文章代碼(AID): #" + a.aid + " (" + b.name + ") [127.0.0.1]", 74) + "│", box);
            c.put(18, 0, "│" + Canvas.fit(" 文章網址: " + Store.url(a), 74) + "│", box);
            c.put(19, 0, "│" + Canvas.fit(" 這一篇文章有 " + a.pushes.size() + " 則推文，推文分數 " + a.score(), 74) + "│", box);
            c.put(20, 0, "└" + "─".repeat(37) + "┘", box);
            c.bar(23, Canvas.fit("", 32) + "請按任意鍵繼續", Canvas.attr(7, 4, true));
            c.cursor(23, 79);
        }

        @Override
        void key(Key k) {
            s.pop();
        }
    }

    /**
     * Pushing (X from the list or the article): row 23 "您覺得這篇文章 1.值得推薦 2.給它噓聲 3.只加→註解
     * [1]? " (no "2." when the board forbids boos) with the cursor after it; a digit (or Enter = 1)
     * opens the bar "推 <id>: " (or 噓 / →) on row 23 with a 53-column reverse-video field (52 bytes
     * of text) and the cursor after the typed text; when
     * pushing one's own article row 22 says "作者本人, 使用 → 加註方式" and the bar is →. Enter, then
     * row 23 "確定要推文嗎? [y/N] ": y Enter stores the push (anything else drops it). Then the
     * article list comes back with the cursor on the article, its push column updated.
     */
    static final class PushFlow extends Screen {
        final Store.Board b;
        final Store.Article a;
        final ArticleList list;
        char type;
        boolean own;

        PushFlow(Store.Board b, Store.Article a, ArticleList list) {
            this.b = b;
            this.a = a;
            this.list = list;
        }

        @Override
        void shown() {
            own = s.user != null && s.user.id.equalsIgnoreCase(a.author);
            if (own && type == 0) {
                type = '→';
                startText();
            }
        }

        @Override
        void draw(Canvas c) {
            if (list != null) list.draw(c);
            c.clearRow(22);
            c.clearRow(23);
            if (own) c.put(22, 0, "作者本人, 使用 → 加註方式");
            if (type == 0) {
                String q = b.noBoo ? "您覺得這篇文章 1.值得推薦 3.只加→註解 [1]? " : "您覺得這篇文章 1.值得推薦 2.給它噓聲 3.只加→註解 [1]? ";
                int col = c.put(23, 0, q);
                c.cursor(23, col);
            }
        }

        @Override
        void key(Key k) {
            if (type == 0) {
                if (k.isChar('1') || k.is(Key.ENTER)) type = '推';
                else if (k.isChar('2') && !b.noBoo) type = '噓';
                else if (k.isChar('3')) type = '→';
                else if (k.is(Key.LEFT) || k.isCtrl('C') || k.is(Key.ESC)) {
                    s.pop();
                    return;
                } else return;
                startText();
            } else {
                done();
            }
        }

        void startText() {
            input = new LineInput(23, type + " " + s.user.id + ": ", "", 52, true, t -> {
                final String text = t.trim();
                if (text.isEmpty()) {
                    done();
                    return;
                }
                input = new LineInput(23, "確定要推文嗎? [y/N] ", "", 3, true, ans -> {
                    if (ans.trim().toLowerCase().startsWith("y")) {
                        Store.Push p = new Store.Push();
                        p.type = type;
                        p.user = s.user.id;
                        p.text = text;
                        p.ip = "127.0.0.1";
                        p.date = LocalDateTime.now();
                        synchronized (store()) {
                            a.pushes.add(p);
                            if (a.mark.equals(" ")) a.mark = "~"; // read, with new pushes since
                            ArticleActions.pushed(s, b);
                        }
                    }
                    done();
                });
                input.cancel = this::done;
            });
            input.field = 53; // the app reads the push length from the reverse-video field
            input.cancel = this::done;
        }

        /** Back to the article list (cursor on the article), or to where X came from. */
        void done() {
            if (list != null && s.stack.contains(list)) {
                while (s.top() != list) s.stack.pop();
                list.select(a);
                list.shown();
            } else {
                s.pop();
            }
        }
    }
}
