// Stand-in BBS for this app's tests and local runs (not a real BBS): a board's essence area ("z"
// in an article list).
//
// A directory: row 0 "【精華文章】 <directory title> ... 看板《<BOARD>》", row 1 the header, rows 2-21
// twenty items, row 23 the footer. Item row bytes: 0 '>' on the cursor row (cursor left at col 0),
// 2-5 number, 6-7 "◆" (directory) or "◇" (article), 8-54 the title (a directory's row 0 starts with it), 55+ "<author> [<yyyy.MM.dd>]". An
// empty directory shows "    《精華區》尚在吸取天地間的日月精華中..." on row 2. Keys: Up/Down, N / space /
// PgDn next page, P / PgUp previous page, digits open "新位置 (可輸入多層數字): " on row 23 (Enter
// moves to that item, "2-1" opens directory 2 and moves to its item 1; anything but digits and "-"
// is ignored; a position naming no item shows " 無此項目" on row 23, cursor after it, until the next
// key), Right / Enter open the item (a directory, or the article in the reader), Left back.
package bbs;

import java.util.List;

final class EssenceScreens {
    private EssenceScreens() {
    }

    static final class EssenceList extends Screen {
        final Store.Board b;
        final Store.Essence dir;
        final String title;
        final ListScreens.Paging pg = new ListScreens.Paging();
        /** Shown on row 23 after a position that names no item; the next key clears it. */
        String notice;

        EssenceList(Store.Board b, Store.Essence dir, String title) {
            this.b = b;
            this.dir = dir;
            this.title = title;
        }

        @Override
        void draw(Canvas c) {
            List<Store.Essence> l = dir.items;
            pg.fix(l.size());
            String name = "看板《" + b.name + "》";
            c.bar(0, Canvas.fit("【精華文章】 " + title, 80 - Canvas.width(name)) + name, Canvas.attr(7, 4, true));
            c.bar(1, Canvas.fit("   編號    標      題", 55) + "編    選      日    期", Canvas.attr(7, 6, true));
            if (l.isEmpty()) c.put(2, 0, "    《精華區》尚在吸取天地間的日月精華中...");
            for (int r = 0; r < 20; r++) {
                int i = pg.top + r;
                if (i >= l.size()) break;
                Store.Essence e = l.get(i);
                c.put(2 + r, 0, (i == pg.cur ? ">" : " ") + " " + Canvas.right(String.valueOf(i + 1), 4) + (e.dir ? "◆" : "◇"));
                c.put(2 + r, 8, Canvas.fit(e.title, 47), e.dir ? Canvas.attr(7, 0, true) : Canvas.DEFAULT);
                c.put(2 + r, 55, Canvas.fit(e.author, 12) + " [" + e.date.replace('-', '.') + "]");
            }
            c.bar(23, " 精華文章  (←)離開 (→)閱讀 (↑↓)選擇 (數字)跳至該項", Canvas.attr(7, 4, false));
            c.cursor(l.isEmpty() ? 2 : 2 + pg.cur - pg.top, 0);
            if (notice != null) {
                c.bar(23, notice, Canvas.attr(7, 1, true));
                c.cursor(23, Canvas.width(notice));
            }
        }

        @Override
        void key(Key k) {
            List<Store.Essence> l = dir.items;
            if (notice != null) {
                notice = null;
                return;
            }
            if (pg.key(k, l.size())) return;
            if (k.isDigit()) {
                prompt(23, "新位置 (可輸入多層數字): ", String.valueOf(k.ch), 20, t -> go(t.replaceAll("[^0-9-]", "")));
            } else if (k.is(Key.RIGHT) || k.is(Key.ENTER) || k.isChar('r')) {
                if (!l.isEmpty()) open(l.get(pg.cur));
            } else if (k.is(Key.LEFT) || k.isChar('q')) {
                s.pop();
            }
        }

        /** "3" moves to item 3; "2-1" opens directory 2 and moves to its item 1. */
        void go(String path) {
            String[] p = path.split("-");
            EssenceList at = this;
            for (int i = 0; i < p.length; i++) {
                int n;
                try {
                    n = Integer.parseInt(p[i]);
                } catch (NumberFormatException e) {
                    n = 0;
                }
                List<Store.Essence> l = at.dir.items;
                if (n < 1 || n > l.size()) {
                    at.notice = " 無此項目 (按任意鍵繼續)";
                    return;
                }
                at.pg.go(n - 1, l.size());
                if (i < p.length - 1) {
                    Store.Essence e = l.get(n - 1);
                    if (!e.dir) {
                        at.notice = " 無此項目 (按任意鍵繼續)";
                        return;
                    }
                    EssenceList next = new EssenceList(b, e, e.title);
                    s.push(next);
                    at = next;
                }
            }
        }

        void open(Store.Essence e) {
            if (e.dir) s.push(new EssenceList(b, e, e.title));
            else s.push(new ArticleScreens.ArticleView(b, e.article, null));
        }
    }
}
