// Stand-in BBS for this app's tests and local runs (not a real BBS): board lists and class tree.
//
// Board lists (favourites and their folders, all boards, hot boards, a class level, a keyword
// search): row 0 "【看板列表】 ... 《<what>》", row 1 help, row 2 header holding "人氣 板   主",
// rows 3-22 twenty items, row 23 the footer that tells the list kind:
//   favourites  "選擇看板    (a)增加看板 (s)進入已知板名 (y)列出全部 (v/V)已讀/未讀"
//   in a folder "選擇看板    (m)加入/移出最愛 (s)進入已知板名 (v/V)已讀/未讀"
//   all / hot / class level / keyword search
//               "選擇看板    (m)加入/移出最愛 (y)只列最愛 (v/V)已讀/未讀"
// Item row bytes: 0 '>' on the cursor row (cursor left at col 0), 2-6 number, 7 'X' (no
// permission), 8-9 "ˇ" (unread), 10-22 name, 23-26 class, 28-29 "□" folder / "Σ" category / "◎"
// board, 30-61 description, 64-66 popularity, 68+ moderators; the name cell is cyan (SGR 36) in
// the all/hot/class/search lists when the board is a favourite. An empty favourites folder shows
// "    --- 空目錄 ---" on row 3. A favourites separator line shows "------------" in the name cell.
// Keys: Up/Down, N / space / PgDn next page (on the last page: to the last item, then to item 1),
// P / PgUp previous page, 0 / Home first item, $ / End last item, digits open "跳至第幾項: " on
// row 23 (Enter jumps), Right / Enter open, Left back, y favourites <-> all boards, s board name,
// favourites: a<board>Enter add, d then y Enter delete ("你確定刪除嗎? [N/y]" on row 23),
// M then <n> Enter move ("請輸入新次序:" on row 22); other lists: m add/remove favourite;
// all boards: /<keyword>Enter keyword search.
//
// Class root: row 0 "【分類看板】", rows 7.. "<n>  <name>  <title>", then the hot-board entry
// "--> 即時熱門看板 <--" as the last item, row 23 blank, cursor at col 0 of the selected row.
package bbs;

import java.util.ArrayList;
import java.util.List;

final class ListScreens {
    private ListScreens() {
    }

    enum Mode {FAVORITE, ALL, HOT, CATEGORY, SEARCH}

    static final String FOOT_FAV = "選擇看板    (a)增加看板 (s)進入已知板名 (y)列出全部 (v/V)已讀/未讀";
    static final String FOOT_FOLDER = "選擇看板    (m)加入/移出最愛 (s)進入已知板名 (v/V)已讀/未讀";
    static final String FOOT_ALL = "選擇看板    (m)加入/移出最愛 (y)只列最愛 (v/V)已讀/未讀";
    static final String JUMP = "跳至第幾項: ";
    /** A separator line of the favourites, drawn in the name cell. */
    static final String LINE = "------------";

    /** "s": asks a board name on row 1 (with space completion, see ArticleActions) and enters the board. */
    static void askBoard(Screen on) {
        on.s.push(new ArticleActions.BoardName(on, false));
    }

    /** Opens a board: its article list, with its cover on top when it has one. */
    static void enterBoard(Session s, Store.Board b) {
        ArticleScreens.ArticleList l = new ArticleScreens.ArticleList(b, null);
        s.push(l);
        if (!b.cover.isEmpty()) s.push(new ArticleScreens.Cover(b));
    }

    /** Cursor / page bookkeeping shared by the lists: 20 rows a page, fixed page starts. */
    static final class Paging {
        int cur, top;

        void fix(int n) {
            if (n <= 0) {
                cur = top = 0;
                return;
            }
            if (cur >= n) cur = n - 1;
            if (cur < 0) cur = 0;
            if (cur < top || cur >= top + 20) top = cur / 20 * 20;
        }

        void go(int i, int n) {
            cur = i;
            fix(n);
        }

        /** Returns false when the key is not a paging key. */
        boolean key(Screen.Key k, int n) {
            if (k.is(Screen.Key.UP)) {
                go(cur > 0 ? cur - 1 : n - 1, n);
            } else if (k.is(Screen.Key.DOWN)) {
                go(cur < n - 1 ? cur + 1 : 0, n);
            } else if (k.is(Screen.Key.PGDN) || k.isChar('N') || k.isChar(' ') || k.isCtrl('F')) {
                if (top + 20 < n) {
                    top += 20;
                    cur = Math.min(cur + 20, n - 1);
                } else if (cur != n - 1) {
                    cur = n - 1;
                } else {
                    cur = top = 0;
                }
                fix(n);
            } else if (k.is(Screen.Key.PGUP) || k.isChar('P') || k.isCtrl('B')) {
                if (top > 0) {
                    top -= 20;
                    cur = Math.max(cur - 20, 0);
                } else if (cur != 0) {
                    cur = 0;
                } else {
                    cur = n - 1;
                }
                fix(n);
            } else if (k.is(Screen.Key.HOME)) {
                go(0, n);
            } else if (k.is(Screen.Key.END) || k.isChar('$')) {
                go(n - 1, n);
            } else {
                return false;
            }
            return true;
        }
    }

    static final class BoardList extends Screen {
        Mode mode;
        final Store.FavFolder folder;
        final Store.Category cat;
        final String keyword;
        final Paging pg = new Paging();

        BoardList(Mode mode, Store.FavFolder folder, Store.Category cat, String keyword) {
            this.mode = mode;
            this.folder = folder;
            this.cat = cat;
            this.keyword = keyword;
        }

        boolean rootFavourites() {
            return mode == Mode.FAVORITE && folder == s.user.fav;
        }

        /** The items: Store.Board, Store.FavFolder (favourites) or Store.Category (class level). */
        List<Object> items() {
            List<Object> l = new ArrayList<>();
            synchronized (store()) {
                switch (mode) {
                    case FAVORITE:
                        for (Store.FavItem i : folder.items) l.add(i.board != null ? i.board : i.folder != null ? i.folder : LINE);
                        break;
                    case ALL:
                        l.addAll(store().allBoards());
                        break;
                    case HOT:
                        l.addAll(store().hotBoards());
                        break;
                    case CATEGORY:
                        l.addAll(cat.items);
                        break;
                    case SEARCH:
                        String kw = keyword.toLowerCase();
                        for (Store.Board b : store().allBoards()) {
                            if (b.name.toLowerCase().contains(kw) || b.title.toLowerCase().contains(kw)) l.add(b);
                        }
                        break;
                }
            }
            return l;
        }

        String what() {
            switch (mode) {
                case FAVORITE:
                    return folder == s.user.fav ? "我的最愛" : folder.title;
                case ALL:
                    return "所有看板";
                case HOT:
                    return "熱門看板";
                case CATEGORY:
                    return cat.title;
                default:
                    return "搜尋: " + keyword;
            }
        }

        @Override
        void draw(Canvas c) {
            List<Object> items = items();
            pg.fix(items.size());
            String w = "《" + what() + "》";
            c.bar(0, "【看板列表】" + Canvas.right(w, 80 - 12), Canvas.attr(7, 4, true));
            c.put(1, 0, " [←]主選單  [→]閱讀  [↑↓]選擇  [0]第一項  [$]最後一項  [s]看板名稱  [h]說明");
            c.bar(2, "   編號   看 板       類別  中   文   敘   述                 人氣 板   主", Canvas.attr(7, 6, true));
            if (items.isEmpty() && mode == Mode.FAVORITE) {
                c.put(3, 0, "    --- 空目錄 ---");
            }
            for (int r = 0; r < 20; r++) {
                int i = pg.top + r;
                if (i >= items.size()) break;
                row(c, 3 + r, i + 1, items.get(i), i == pg.cur);
            }
            String foot = mode == Mode.FAVORITE ? (rootFavourites() ? FOOT_FAV : FOOT_FOLDER) : FOOT_ALL;
            c.bar(23, "  " + foot, Canvas.attr(7, 4, false));
            c.cursor(items.isEmpty() ? 3 : 3 + pg.cur - pg.top, 0);
        }

        void row(Canvas c, int r, int num, Object o, boolean sel) {
            String name, cls, kind, desc;
            int pop = 0;
            boolean unread = false, fav = false;
            String mods = "";
            if (o == LINE) { // a separator: dashes in the name cell, nothing else
                c.put(r, 0, (sel ? ">" : " ") + " " + Canvas.right(String.valueOf(num), 5) + "   " + LINE);
                return;
            }
            if (o instanceof Store.Board) {
                Store.Board b = (Store.Board) o;
                name = b.name;
                cls = b.cls;
                kind = "◎";
                desc = b.title;
                pop = b.popularity;
                mods = String.join("/", b.mods);
                for (Store.Article a : b.articles) unread |= a.mark.equals("+");
                fav = mode != Mode.FAVORITE && store().isFavourite(s.user, b);
            } else if (o instanceof Store.FavFolder) {
                Store.FavFolder f = (Store.FavFolder) o;
                name = f.name;
                cls = "目錄";
                kind = "□";
                desc = f.title;
            } else {
                Store.Category g = (Store.Category) o;
                name = g.name;
                cls = g.cls;
                kind = "Σ";
                desc = g.title;
            }
            c.put(r, 0, (sel ? ">" : " ") + " " + Canvas.right(String.valueOf(num), 5) + " " + (unread ? "ˇ" : "  "));
            c.put(r, 10, Canvas.fit(name, 13), fav ? Canvas.attr(6, 0, true) : Canvas.DEFAULT);
            c.put(r, 23, Canvas.fit(cls, 4) + " " + Canvas.fit(kind, 2) + Canvas.fit(desc, 32) + "  ");
            String p = pop <= 0 ? "   " : pop >= 100 ? "HOT" : Canvas.right(String.valueOf(pop), 3);
            int pa = pop >= 100 ? Canvas.attr(5, 0, true) : pop >= 10 ? Canvas.attr(1, 0, true) : Canvas.attr(7, 0, false);
            c.put(r, 64, p, pa);
            c.put(r, 67, " " + Canvas.fit(mods, 12));
        }

        @Override
        void key(Key k) {
            List<Object> items = items();
            int n = items.size();
            if (pg.key(k, n)) return;
            Object cur = n > 0 ? items.get(pg.cur) : null;
            if (k.isChar('0')) {
                pg.go(0, n);
            } else if (k.isDigit()) {
                prompt(23, JUMP, String.valueOf(k.ch), 6, t -> {
                    try {
                        pg.go(Integer.parseInt(t.trim()) - 1, n);
                    } catch (NumberFormatException ignored) {
                    }
                });
            } else if (k.is(Key.RIGHT) || k.is(Key.ENTER) || k.isChar('r')) {
                open(cur);
            } else if (k.is(Key.LEFT) || k.isChar('q') || k.isChar('e')) {
                s.pop();
            } else if (k.isChar('y')) {
                if (rootFavourites()) {
                    mode = Mode.ALL;
                    pg.go(0, items().size());
                } else if (mode == Mode.ALL) {
                    mode = Mode.FAVORITE;
                    pg.go(0, items().size());
                }
            } else if (k.isChar('s')) {
                askBoard(this);
            } else if (mode == Mode.FAVORITE && k.isChar('a')) {
                prompt(23, "請輸入看板名稱: ", "", 20, name -> {
                    Store.Board b = store().board(name);
                    if (b == null) return;
                    synchronized (store()) {
                        boolean there = false;
                        for (Store.FavItem i : folder.items) there |= i.board == b;
                        if (!there) folder.items.add(new Store.FavItem(b));
                        List<Object> l = items();
                        pg.go(l.indexOf(b), l.size());
                    }
                });
            } else if (mode == Mode.FAVORITE && k.isChar('d') && cur != null) {
                final int at = pg.cur;
                prompt(23, "你確定刪除嗎? [N/y] ", "", 3, t -> {
                    if (t.trim().toLowerCase().startsWith("y")) {
                        synchronized (store()) {
                            if (at < folder.items.size()) folder.items.remove(at);
                        }
                        pg.fix(items().size());
                    }
                });
            } else if (mode == Mode.FAVORITE && k.isChar('M') && cur != null) {
                final int from = pg.cur;
                prompt(22, "請輸入新次序: ", "", 6, t -> {
                    try {
                        int to = Integer.parseInt(t.trim()) - 1;
                        synchronized (store()) {
                            to = Math.max(0, Math.min(to, folder.items.size() - 1));
                            folder.items.add(to, folder.items.remove(from));
                        }
                        pg.go(to, items().size());
                    } catch (NumberFormatException ignored) {
                    }
                });
            } else if (k.isChar('m') && cur instanceof Store.Board && !rootFavourites()) {
                store().toggleFavourite(s.user, (Store.Board) cur);
                pg.fix(items().size());
            } else if (mode == Mode.ALL && k.isChar('/')) {
                prompt(23, "請輸入看板關鍵字: ", "", 20, t -> {
                    if (!t.trim().isEmpty()) s.push(new BoardList(Mode.SEARCH, null, null, t.trim()));
                });
            }
        }

        void open(Object o) {
            if (o instanceof Store.Board) {
                enterBoard(s, (Store.Board) o);
            } else if (o instanceof Store.FavFolder) {
                s.push(new BoardList(Mode.FAVORITE, (Store.FavFolder) o, null, null));
            } else if (o instanceof Store.Category) {
                s.push(new BoardList(Mode.CATEGORY, null, (Store.Category) o, null));
            }
        }
    }

    /** The root of the class tree ("【分類看板】"); the last item opens the hot boards. */
    static final class ClassRoot extends Screen {
        int cur;

        List<Store.Category> cats() {
            List<Store.Category> l = new ArrayList<>();
            for (Object o : store().root.items) if (o instanceof Store.Category) l.add((Store.Category) o);
            return l;
        }

        @Override
        void draw(Canvas c) {
            List<Store.Category> l = cats();
            int n = l.size() + 1;
            if (cur >= n) cur = n - 1;
            c.bar(0, "【分類看板】" + Canvas.right(store().siteName, 68), Canvas.attr(7, 4, true));
            c.put(1, 0, " [←]主選單  [→]進入  [↑↓]選擇  [數字]跳至該項");
            c.put(3, 0, "  依分類瀏覽看板:");
            c.bar(5, "   編號  分類名稱       說明", Canvas.attr(7, 6, true));
            for (int i = 0; i < n && i < 16; i++) {
                String t = i < l.size()
                        ? Canvas.right(String.valueOf(i + 1), 6) + "  " + Canvas.fit(l.get(i).name, 14) + " " + l.get(i).title
                        : Canvas.right(String.valueOf(i + 1), 6) + "  --> 即時熱門看板 <--";
                c.put(7 + i, 0, (i == cur ? ">" : " ") + t);
            }
            c.cursor(7 + cur, 0);
        }

        @Override
        void key(Key k) {
            int n = cats().size() + 1;
            if (k.is(Key.UP)) {
                cur = (cur + n - 1) % n;
            } else if (k.is(Key.DOWN)) {
                cur = (cur + 1) % n;
            } else if (k.isDigit()) {
                prompt(23, JUMP, String.valueOf(k.ch), 4, t -> {
                    try {
                        cur = Math.max(0, Math.min(n - 1, Integer.parseInt(t.trim()) - 1));
                    } catch (NumberFormatException ignored) {
                    }
                });
            } else if (k.is(Key.RIGHT) || k.is(Key.ENTER)) {
                List<Store.Category> l = cats();
                if (cur < l.size()) s.push(new BoardList(Mode.CATEGORY, null, l.get(cur), null));
                else s.push(new BoardList(Mode.HOT, null, null, null));
            } else if (k.is(Key.LEFT) || k.isChar('q')) {
                s.pop();
            } else if (k.isChar('s')) {
                askBoard(this);
            }
        }
    }
}
