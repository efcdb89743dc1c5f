// Stand-in BBS for this app's tests and local runs (not a real BBS): posting, the editor, the save
// menu, signatures, editing one's own article and replying.
//
// New post (Ctrl-P in an article list): rows 0-18 blank, row 19 "發表文章於【 <BOARD> 】 <title> 看板",
// row 20 the category prompt "種類：" (cursor after it), row 21 "1.問題 2.建議 ...", rows 22-23
// blank. Digits + Enter pick a category (its "[問題] " goes before the title, and category 1 fills
// the editor with a template), Enter alone picks none; then row 22 "標題：<text>" (cursor after it;
// Backspace, Ctrl-Y clears); Enter opens the editor, an empty title goes back to the list.
//
// Editor: rows 0-22 the text ("~" under the last line), row 23 " 編輯文章 ..." with byte cols 60-63
// "插入", 65-68 "ANSI" in colour mode (else "----"), and "<line>:<col>" at the end. Text mode shows
// colour codes as "*[1;33m", colour mode draws them. Keys: text (Big5, ESC[..m codes kept as typed),
// Enter splits the line, Backspace, Del, arrows, Ctrl-A / Home line start, Ctrl-E / End line end,
// Ctrl-Y deletes the line, Ctrl-B / Ctrl-F / PgDn next page (22 lines on, cursor to row 0 col 0),
// PgUp previous page, ESC . last line, ESC , first line, Ctrl-V colour mode, Ctrl-X the save menu.
//
// Save menu (Ctrl-X): row 0 "【 檔案處理 】", rows 2-7 "(S)存檔" "(A)放棄" "(T)更改標題" "(E)繼續編輯"
// "(W)強制存檔", row 9 "請選擇: " (cursor after it); a letter + Enter (Enter alone does nothing),
// Left (nothing typed) leaves as A does. S on a post (or a board reply) whose non-blank lines are
// more than half quotes (": " lines and "※ 引述") stays, with row 4 "本篇文章的引言比例超過 50%，..."
// (W forces the save, E goes back to the editor).
// S / W save, A drops the text, E back to the editor, T the title screen: row 0 "【 檔案處理 】",
// row 2 "確定要儲存檔案嗎？", row 3 "舊標題：<old>", row 4 "新標題：<old>" (cursor after it; Backspace
// edits, Enter takes it and goes back to the editor).
// Saving a post or a mail asks for a signature when the user has any: row 0 "請選擇簽名檔 (1-9,
// 0=不加)[0]: " (cursor right after "]: "), each signature under "【 簽名檔.<n> 】"; digits + Enter
// ("x" + Enter: one of them at random).
// Then a post shows row 1 "順利貼出佈告，這是您的第 N 篇文章。" and row 23 "請按任意鍵繼續 " (any key: the
// article list, cursor on the new article); a mail shows row 22 "已順利寄出，是否自存底稿(Y/N)？[N] "
// (y keeps a copy in one's own box), then row 23 "請按任意鍵繼續 " (any key goes back).
// Editing ("E" in the article view, own articles only; others go back to the list): the editor
// holds "作者: <id> (<nick>) 看板: <BOARD>", "標題: <title>", "時間: <date>", "", the body, "--" and
// the site lines; saving stores title and body (and "※ 編輯:" line) and goes straight back to the
// list.
// Reply ("r" / "y" in the article view): row 22 "▲ 回應至 (F)看板 (M)作者信箱 (B)二者皆是 (Q)取消？[F] "
// over the article. F / B: rows 19-21 "發表文章於【 <BOARD> 】 ...", "原標題: Re: <title>",
// "採用原標題[Y/n]? " (n: row 22 "標題：Re: <title>" to edit), then row 22 "請問要引用原文嗎(Y/N/All/
// Repost/1-9)?[Y] ", then the editor ("※ 引述《id (nick)》之銘言：" and ": " lines when quoting).
// M (and "r" on a mail): row 0 "【 回  信 】", row 2 "收信人: <id>", row 3 "原標題: Re: <subject>", row
// 4 "採用原標題[Y/n]? " (n: row 5 "標題：..."), row 22 the quote question, then the editor; saved as
// a mail to the author.
package bbs;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

final class PostScreens {
    private PostScreens() {
    }

    static final String[] CATEGORIES = {"問題", "建議", "討論", "心得", "閒聊", "請益", "情報", "公告"};
    static final String[] TEMPLATE = {"問題描述：", "", "試過的方法：", ""};

    /** Pops screens until back is on top (or only the bottom screen is left). */
    static void returnTo(Session s, Screen back) {
        while (s.stack.size() > 1 && s.top() != back) s.stack.pop();
        s.top().input = null;
        s.top().shown();
    }

    /** What saving the editor does. */
    static final class Job {
        static final int POST = 0, EDIT = 1, MAIL = 2, BOTH = 3;
        final int kind;
        final Store.Board board;
        String title;
        Store.User to;          // MAIL / BOTH: the recipient
        Store.Article edited;   // EDIT: the article
        final Screen back;      // where the flow returns

        Job(int kind, Store.Board board, String title, Screen back) {
            this.kind = kind;
            this.board = board;
            this.title = title;
            this.back = back;
        }
    }

    // ---------------------------------------------------------------- new post

    static final class PostStart extends Screen {
        final Store.Board b;
        final Screen back;
        String category = "";
        boolean askTitle;

        PostStart(Store.Board b, Screen back) {
            this.b = b;
            this.back = back;
        }

        @Override
        void shown() {
            if (input == null && !askTitle) {
                prompt(20, "種類：", "", 2, this::picked);
                input.cancel = () -> returnTo(s, back);
            }
        }

        void picked(String t) {
            String prefix = "";
            try {
                int n = Integer.parseInt(t.trim());
                if (n >= 1 && n <= CATEGORIES.length) {
                    category = CATEGORIES[n - 1];
                    prefix = "[" + category + "] ";
                }
            } catch (NumberFormatException ignored) {
            }
            askTitle = true;
            prompt(22, "標題：", prefix, 60, title -> {
                if (title.trim().isEmpty()) {
                    returnTo(s, back);
                    return;
                }
                Editor e = new Editor(new Job(Job.POST, b, title.trim(), back));
                if (category.equals(CATEGORIES[0])) for (String l : TEMPLATE) e.lines.add(new StringBuilder(l));
                s.replace(e);
            });
            input.cancel = () -> returnTo(s, back);
        }

        @Override
        void draw(Canvas c) {
            c.put(19, 0, "發表文章於【 " + b.name + " 】 " + b.title + " 看板");
            if (askTitle) c.put(20, 0, "種類：" + category);
            StringBuilder cats = new StringBuilder();
            for (int i = 0; i < CATEGORIES.length; i++) cats.append(i + 1).append('.').append(CATEGORIES[i]).append(' ');
            c.put(21, 0, cats.toString().trim());
        }

        @Override
        void key(Key k) {
            shown();
        }
    }

    // ---------------------------------------------------------------- editor

    static final class Editor extends Screen {
        final Job job;
        final List<StringBuilder> lines = new ArrayList<>();
        int line, col, top;
        boolean ansi;

        Editor(Job job) {
            this.job = job;
        }

        @Override
        void shown() {
            if (lines.isEmpty()) lines.add(new StringBuilder());
        }

        static String shownText(String raw, boolean ansi) {
            return ansi ? raw.replaceAll("\033\\[[0-9;]*m", "") : raw.replace('\033', '*');
        }

        @Override
        void draw(Canvas c) {
            fix();
            for (int r = 0; r < 23; r++) {
                int i = top + r;
                if (i >= lines.size()) {
                    c.put(r, 0, "~");
                } else if (ansi) {
                    c.putAnsi(r, 0, lines.get(i).toString());
                } else {
                    c.put(r, 0, shownText(lines.get(i).toString(), false));
                }
            }
            String left = Canvas.fit(" 編輯文章  (^X)結束 (^V)色彩模式 (ESC .)檔尾 (ESC ,)檔頭", 60);
            String pos = String.format("%5d:%-4d", line + 1, col + 1);
            c.bar(23, left + "插入 " + (ansi ? "ANSI" : "----") + " " + pos, Canvas.attr(7, 4, false));
            String before = lines.get(line).substring(0, col);
            c.cursor(line - top, Math.min(79, Canvas.width(shownText(before, ansi))));
        }

        void fix() {
            if (lines.isEmpty()) lines.add(new StringBuilder());
            line = Math.max(0, Math.min(line, lines.size() - 1));
            col = Math.max(0, Math.min(col, lines.get(line).length()));
            if (line < top) top = line;
            if (line >= top + 23) top = line - 22;
        }

        @Override
        void key(Key k) {
            fix();
            StringBuilder cur = lines.get(line);
            if (k.is(Key.CHAR)) {
                cur.insert(col, k.ch);
                col++;
            } else if (k.is(Key.SGR)) {
                cur.insert(col, k.seq);
                col += k.seq.length();
            } else if (k.is(Key.ENTER)) {
                String rest = cur.substring(col);
                cur.setLength(col);
                lines.add(line + 1, new StringBuilder(rest));
                line++;
                col = 0;
            } else if (k.is(Key.BACKSPACE)) {
                if (col > 0) {
                    cur.deleteCharAt(col - 1);
                    col--;
                } else if (line > 0) {
                    StringBuilder prev = lines.get(line - 1);
                    col = prev.length();
                    prev.append(cur);
                    lines.remove(line);
                    line--;
                }
            } else if (k.is(Key.DEL)) {
                if (col < cur.length()) cur.deleteCharAt(col);
                else if (line + 1 < lines.size()) cur.append(lines.remove(line + 1));
            } else if (k.is(Key.UP)) {
                line--;
            } else if (k.is(Key.DOWN)) {
                line++;
            } else if (k.is(Key.LEFT)) {
                if (col > 0) col--;
            } else if (k.is(Key.RIGHT)) {
                col++;
            } else if (k.isCtrl('A') || k.is(Key.HOME)) {
                col = 0;
            } else if (k.isCtrl('E') || k.is(Key.END)) {
                col = cur.length();
            } else if (k.isCtrl('Y')) {
                lines.remove(line);
                if (lines.isEmpty()) lines.add(new StringBuilder());
                col = 0;
            } else if (k.isCtrl('B') || k.isCtrl('F') || k.is(Key.PGDN)) {
                top = Math.min(top + 22, Math.max(0, lines.size() - 1));
                line = top;
                col = 0;
                return;
            } else if (k.is(Key.PGUP)) {
                top = Math.max(0, top - 22);
                line = top;
                col = 0;
                return;
            } else if (k.is(Key.ESC) && k.ch == '.') {
                line = lines.size() - 1;
                col = 0;
            } else if (k.is(Key.ESC) && k.ch == ',') {
                line = 0;
                col = 0;
                top = 0;
            } else if (k.isCtrl('V')) {
                ansi = !ansi;
            } else if (k.isCtrl('X')) {
                s.push(new SaveMenu(this));
                return;
            }
            fix();
        }

        List<String> text() {
            List<String> l = new ArrayList<>();
            for (StringBuilder b : lines) l.add(b.toString());
            while (!l.isEmpty() && l.get(l.size() - 1).trim().isEmpty()) l.remove(l.size() - 1);
            return l;
        }
    }

    /** The editor's text for one's own article: header lines, body, the site lines. */
    static Editor editorFor(Session s, Store.Board b, Store.Article a, Screen back) {
        Job j = new Job(Job.EDIT, b, a.title, back);
        j.edited = a;
        Editor e = new Editor(j);
        e.lines.add(new StringBuilder("作者: " + a.author + " (" + a.nick + ") 看板: " + b.name));
        e.lines.add(new StringBuilder("標題: " + a.title));
        e.lines.add(new StringBuilder("時間: " + a.date.format(ArticleScreens.HEAD_DATE)));
        e.lines.add(new StringBuilder());
        synchronized (s.store) {
            for (String l : a.body) e.lines.add(new StringBuilder(l));
        }
        e.lines.add(new StringBuilder());
        e.lines.add(new StringBuilder("--"));
        e.lines.add(new StringBuilder("※ 發信站: " + s.store.siteName + "(127.0.0.1), 來自: 127.0.0.1"));
        e.lines.add(new StringBuilder("※ 文章網址: " + Store.url(a)));
        return e;
    }

    // ---------------------------------------------------------------- save menu, title, signature

    static final class SaveMenu extends Screen {
        final Editor ed;
        final StringBuilder typed = new StringBuilder();

        SaveMenu(Editor ed) {
            this.ed = ed;
        }

        boolean quoteWarning;

        void choose(String a) {
            if (a.equals("s") && (ed.job.kind == Job.POST || ed.job.kind == Job.BOTH) && tooMuchQuote(ed.text())) {
                quoteWarning = true;
            } else if (a.equals("s") || a.equals("w")) {
                save(s, ed);
            } else if (a.equals("a")) {
                returnTo(s, ed.job.back);
            } else if (a.equals("e")) {
                s.pop();
            } else if (a.equals("t")) {
                s.replace(new TitleChange(ed));
            }
        }

        @Override
        void draw(Canvas c) {
            c.bar(0, "【 檔案處理 】", Canvas.attr(7, 4, true));
            c.put(2, 4, "(S)存檔");
            c.put(3, 4, "(A)放棄");
            c.put(4, 4, "(T)更改標題");
            c.put(5, 4, "(E)繼續編輯");
            c.put(6, 4, "(W)強制存檔");
            c.put(7, 4, "目前標題: " + ed.job.title);
            if (quoteWarning) c.put(4, 0, QUOTE_WARNING, Canvas.attr(1, 0, true));
            c.cursor(9, c.put(9, c.put(9, 0, "請選擇: "), typed.toString()));
        }

        /** A letter + Enter; Left with nothing typed leaves as (A) does (the app's way back out). */
        @Override
        void key(Key k) {
            if (k.is(Key.ENTER)) {
                String a = typed.toString().trim().toLowerCase();
                typed.setLength(0);
                choose(a);
            } else if (k.is(Key.LEFT) && typed.length() == 0) {
                choose("a");
            } else if (k.is(Key.BACKSPACE)) {
                if (typed.length() > 0) typed.setLength(typed.length() - 1);
            } else if (k.is(Key.CHAR) && typed.length() < 2) {
                typed.append(k.ch);
            }
        }
    }

    static final String QUOTE_WARNING = "本篇文章的引言比例超過 50%，請刪減引言，或 (W)強制存檔 (E)繼續編輯";

    /** More than half of the non-blank lines are quotes (": ..." or the "※ 引述" line). */
    static boolean tooMuchQuote(List<String> text) {
        int quoted = 0, all = 0;
        for (String l : text) {
            if (l.trim().isEmpty()) continue;
            all++;
            if (l.startsWith(": ") || l.startsWith("※ 引述")) quoted++;
        }
        return quoted * 2 > all;
    }

    static final class TitleChange extends Screen {
        final Editor ed;

        TitleChange(Editor ed) {
            this.ed = ed;
        }

        @Override
        void shown() {
            if (input == null) {
                prompt(4, "新標題：", ed.job.title, 60, t -> {
                    if (!t.trim().isEmpty()) ed.job.title = t.trim();
                    for (int i = 0; i < ed.lines.size() && i < 4 && ed.job.kind == Job.EDIT; i++) {
                        if (ed.lines.get(i).toString().startsWith("標題: ")) ed.lines.set(i, new StringBuilder("標題: " + ed.job.title));
                    }
                    s.pop();
                });
                input.cancel = () -> s.pop();
            }
        }

        @Override
        void draw(Canvas c) {
            c.bar(0, "【 檔案處理 】", Canvas.attr(7, 4, true));
            c.put(2, 0, "確定要儲存檔案嗎？");
            c.put(3, 0, "舊標題：" + ed.job.title);
        }

        @Override
        void key(Key k) {
            shown();
        }
    }

    /** After S in the save menu: a signature when the user has any (not for edits), then store. */
    static void save(Session s, Editor ed) {
        if (ed.job.kind != Job.EDIT && !s.user.signatures.isEmpty()) {
            s.replace(new SignatureChoice(ed));
        } else {
            finish(s, ed, 0);
        }
    }

    static final class SignatureChoice extends Screen {
        final Editor ed;
        static final String PROMPT = "請選擇簽名檔 (1-9, 0=不加)[0]: ";
        static final Random RANDOM = new Random();

        SignatureChoice(Editor ed) {
            this.ed = ed;
        }

        @Override
        void shown() {
            if (input == null) {
                prompt(0, PROMPT, "", 2, t -> {
                    int n = 0;
                    try {
                        n = t.trim().equalsIgnoreCase("x") ? 1 + RANDOM.nextInt(s.user.signatures.size())
                                : Integer.parseInt(t.trim());
                    } catch (NumberFormatException ignored) {
                    }
                    if (n < 0 || n > s.user.signatures.size()) n = 0;
                    finish(s, ed, n);
                });
                input.cancel = () -> finish(s, ed, 0);
            }
        }

        @Override
        void draw(Canvas c) {
            int r = 2;
            List<List<String>> sigs = s.user.signatures;
            for (int i = 0; i < sigs.size() && r < 23; i++) {
                c.put(r++, 0, "【 簽名檔." + (i + 1) + " 】", Canvas.attr(3, 0, true));
                for (String l : sigs.get(i)) {
                    if (r >= 23) break;
                    c.putAnsi(r++, 0, l);
                }
            }
        }

        @Override
        void key(Key k) {
            shown();
        }
    }

    static final DateTimeFormatter EDIT_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss", Locale.US);

    /** Stores what the editor holds as the job says, then shows what comes after. */
    static void finish(Session s, Editor ed, int sig) {
        Job j = ed.job;
        List<String> body = ed.text();
        if (sig > 0) {
            body.add("");
            body.addAll(s.user.signatures.get(sig - 1));
        }
        Store st = s.store;
        if (j.kind == Job.EDIT) {
            synchronized (st) {
                editBack(s, j, body);
            }
            returnTo(s, j.back);
            if (j.back instanceof ArticleScreens.ArticleList) ((ArticleScreens.ArticleList) j.back).select(j.edited);
            return;
        }
        Store.Article posted = null;
        synchronized (st) {
            if (j.kind == Job.POST || j.kind == Job.BOTH) {
                posted = newArticle(s, j.title, body);
                st.addArticle(j.board, posted);
                try {
                    s.user.fields.put("posts", String.valueOf(Integer.parseInt(s.user.fields.getOrDefault("posts", "0")) + 1));
                } catch (NumberFormatException ignored) {
                }
            }
            if (j.kind == Job.MAIL || j.kind == Job.BOTH) {
                MailSend.deliver(s, j.to, j.title, body);
            }
        }
        if (j.kind == Job.MAIL) {
            s.replace(new MailSend.Sent(j, body));
        } else {
            s.replace(new PostDone(j, posted));
        }
    }

    static Store.Article newArticle(Session s, String title, List<String> body) {
        Store.Article a = new Store.Article();
        a.date = LocalDateTime.now().withNano(0);
        a.author = s.user.id;
        a.nick = s.user.nick;
        a.title = title;
        a.body.addAll(body);
        return a;
    }

    /** Edit: title from the "標題: " line, body without the header lines and the site lines. */
    static void editBack(Session s, Job j, List<String> text) {
        List<String> l = new ArrayList<>(text);
        int i = 0;
        while (i < l.size() && i < 4 && (l.get(i).startsWith("作者") || l.get(i).startsWith("標題") || l.get(i).startsWith("時間"))) {
            if (l.get(i).startsWith("標題: ")) j.title = l.get(i).substring(4).trim();
            i++;
        }
        if (i > 0 && i < l.size() && l.get(i).trim().isEmpty()) i++;
        l = new ArrayList<>(l.subList(i, l.size()));
        for (int k = l.size() - 2; k >= 0; k--) {
            if (l.get(k).equals("--") && l.get(k + 1).startsWith("※ 發信站")) {
                l = new ArrayList<>(l.subList(0, k));
                break;
            }
        }
        while (!l.isEmpty() && l.get(l.size() - 1).trim().isEmpty()) l.remove(l.size() - 1);
        l.add("※ 編輯: " + s.user.id + " (127.0.0.1), " + LocalDateTime.now().format(EDIT_DATE));
        j.edited.title = j.title;
        j.edited.body.clear();
        j.edited.body.addAll(l);
    }

    /** Row 1 "順利貼出佈告，這是您的第 N 篇文章。", row 23 "請按任意鍵繼續 "; any key: the list. */
    static final class PostDone extends Screen {
        final Job job;
        final Store.Article posted;

        PostDone(Job job, Store.Article posted) {
            this.job = job;
            this.posted = posted;
        }

        @Override
        void draw(Canvas c) {
            c.put(1, 0, "順利貼出佈告，這是您的第 " + s.user.fields.getOrDefault("posts", "1") + " 篇文章。");
            if (job.kind == Job.BOTH) c.put(3, 0, "信件已寄給 " + job.to.id + "。");
            c.bar(23, Canvas.fit("", 31) + "請按任意鍵繼續 ", Canvas.attr(7, 4, true));
            c.cursor(23, 79);
        }

        @Override
        void key(Key k) {
            returnTo(s, job.back);
            if (job.back instanceof ArticleScreens.ArticleList && posted != null) {
                ((ArticleScreens.ArticleList) job.back).select(posted);
            }
        }
    }

    // ---------------------------------------------------------------- edit, reply

    /** "E" in the article view: the editor for one's own article, else back to the list. */
    static void edit(Session s, Store.Board b, Store.Article a, Screen list) {
        if (b == null || list == null || !a.author.equalsIgnoreCase(s.user.id)) {
            s.pop();
            if (list instanceof ArticleScreens.ArticleList) ((ArticleScreens.ArticleList) list).select(a);
            return;
        }
        s.push(editorFor(s, b, a, list));
    }

    static String reTitle(String t) {
        return t.startsWith("Re: ") ? t : "Re: " + t.replaceFirst("^Fw: ", "");
    }

    /** The quote lines of an article for a reply. */
    static List<String> quote(Store.Article a) {
        List<String> l = new ArrayList<>();
        l.add("※ 引述《" + a.author + " (" + a.nick + ")》之銘言：");
        int n = 0;
        for (String b : a.body) {
            if (b.startsWith(": ") || b.startsWith("※ 引述")) continue;
            l.add(": " + b);
            if (++n >= 10) break;
        }
        l.add("");
        return l;
    }

    /** "r" in the article view: the reply-to question on row 22 (a mail goes straight to the mail reply). */
    static void reply(Screen view, Store.Board b, Store.Article a, Screen back) {
        Session s = view.s;
        if (b == null) {
            s.push(new ReplyMail(a, back));
            return;
        }
        view.prompt(22, "▲ 回應至 (F)看板 (M)作者信箱 (B)二者皆是 (Q)取消？[F] ", "", 2, t -> {
            String ans = t.trim().toLowerCase();
            if (ans.isEmpty() || ans.equals("f")) s.push(new ReplyBoard(b, a, back, false));
            else if (ans.equals("b")) s.push(new ReplyBoard(b, a, back, true));
            else if (ans.equals("m")) s.push(new ReplyMail(a, back));
        });
    }

    /** The keep-title question on askRow, a new title on titleRow when answered "n", then askQuote(). */
    abstract static class ReplyTitle extends Screen {
        final Store.Article a;
        final Screen back;
        final int askRow, titleRow;
        String title, answer = "";
        int stage;

        ReplyTitle(Store.Article a, Screen back, int askRow, int titleRow) {
            this.a = a;
            this.back = back;
            this.askRow = askRow;
            this.titleRow = titleRow;
            title = reTitle(a.title);
        }

        @Override
        void shown() {
            if (input == null && stage == 0) {
                prompt(askRow, "採用原標題[Y/n]? ", "", 2, t -> {
                    answer = t.trim();
                    if (answer.toLowerCase().startsWith("n")) {
                        stage = 1;
                        prompt(titleRow, "標題：", title, 60, nt -> {
                            if (nt.trim().isEmpty()) {
                                returnTo(s, back);
                                return;
                            }
                            title = nt.trim();
                            askQuote();
                        });
                        input.cancel = () -> returnTo(s, back);
                    } else {
                        askQuote();
                    }
                });
                input.cancel = () -> returnTo(s, back);
            }
        }

        abstract void askQuote();

        /** Opens the editor for job, with the article quoted unless the quote answer is "n", caret on its last line. */
        void edit(Job j, String quoteAnswer) {
            Editor e = new Editor(j);
            if (!quoteAnswer.trim().toLowerCase().startsWith("n")) for (String l : quote(a)) e.lines.add(new StringBuilder(l));
            e.shown();
            e.line = e.lines.size() - 1;
            s.replace(e);
        }

        @Override
        void key(Key k) {
            shown();
        }
    }

    /** Rows 19-21 the post header, "原標題: ..." and "採用原標題[Y/n]? ", then title and quote prompts on row 22. */
    static final class ReplyBoard extends ReplyTitle {
        final Store.Board b;
        final boolean both;

        ReplyBoard(Store.Board b, Store.Article a, Screen back, boolean both) {
            super(a, back, 21, 22);
            this.b = b;
            this.both = both;
        }

        @Override
        void askQuote() {
            stage = 2;
            prompt(22, "請問要引用原文嗎(Y/N/All/Repost/1-9)?[Y] ", "", 2, q -> {
                Job j = new Job(both ? Job.BOTH : Job.POST, b, title, back);
                if (both) j.to = s.store.user(a.author);
                if (j.to == null && both) j = new Job(Job.POST, b, title, back);
                edit(j, q);
            });
            input.cancel = () -> returnTo(s, back);
        }

        @Override
        void draw(Canvas c) {
            c.put(19, 0, "發表文章於【 " + b.name + " 】 " + b.title + " 看板");
            c.put(20, 0, "原標題: " + reTitle(a.title));
            c.put(21, 0, "採用原標題[Y/n]? " + answer);
        }
    }

    /** Row 0 "【 回  信 】", row 3 "原標題: ...", row 4 "採用原標題[Y/n]? ", row 5 a new title, row 22 the quote question. */
    static final class ReplyMail extends ReplyTitle {
        ReplyMail(Store.Article a, Screen back) {
            super(a, back, 4, 5);
        }

        @Override
        void askQuote() {
            stage = 2;
            prompt(22, "請問要引用原文嗎(Y/N/All/Repost/1-9)?[Y] ", "", 2, q -> {
                Store.User to = s.store.user(a.author);
                if (to == null) {
                    s.replace(new Notice("無法寄信給此使用者", back));
                    return;
                }
                Job j = new Job(Job.MAIL, null, title, back);
                j.to = to;
                edit(j, q);
            });
            input.cancel = () -> returnTo(s, back);
        }

        @Override
        void draw(Canvas c) {
            c.bar(0, "【 回  信 】", Canvas.attr(7, 4, true));
            c.put(2, 0, "收信人: " + a.author);
            c.put(3, 0, "原標題: " + reTitle(a.title));
            c.put(4, 0, "採用原標題[Y/n]? " + answer);
            if (stage == 2 && answer.toLowerCase().startsWith("n")) c.put(5, 0, "標題：" + title);
        }
    }
}
