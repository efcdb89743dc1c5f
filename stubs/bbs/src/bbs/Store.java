// Stand-in BBS for this app's tests and local runs (not a real BBS): the in-memory store.
//
// Users, boards, the class tree, favourites, articles with pushes, and mail. Seeded at start from
// a small text file (format described at the top of stubs/bbs/data/seed.txt); every change made
// while running (posts, pushes, mail) stays in memory and shows in what the screens then draw.
// All access goes through the one Store lock (synchronized on the store).
package bbs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Store {

    static final class User {
        String id, password, nick;
        final Map<String, String> fields = new LinkedHashMap<>();
        final FavFolder fav = new FavFolder("", "我的最愛");
        final List<Article> mail = new ArrayList<>();
        final List<String> failedLogins = new ArrayList<>();
        /** Signatures (each a list of lines), offered after saving a post or a mail. */
        final List<List<String>> signatures = new ArrayList<>();
        /** Mail box capacity: more mails than this shows the mail-full notice. */
        int mailMax = 100;
        /** The angel pager: 開放, 停收 or 關閉. */
        String pager = "開放";
        /** The personal settings a, b, c (true = 是). */
        boolean showBanner = true, requestSong = false, rejectOutside = false;
    }

    /** An essence item: a directory (items) or an article. */
    static final class Essence {
        String title, author, date = "";
        boolean dir;
        Article article;
        final List<Essence> items = new ArrayList<>();
    }

    /** A favourites entry: a board or a folder (neither: a separator line). */
    static final class FavItem {
        Board board;
        FavFolder folder;

        FavItem(Board b) {
            board = b;
        }

        FavItem(FavFolder f) {
            folder = f;
        }
    }

    static final class FavFolder {
        String name, title;
        final List<FavItem> items = new ArrayList<>();

        FavFolder(String name, String title) {
            this.name = name;
            this.title = title;
        }
    }

    /** A node of the class tree; items are Category or Board. */
    static final class Category {
        String name, title, cls = "分類";
        Category parent;
        final List<Object> items = new ArrayList<>();
    }

    static final class Board {
        String name, cls, title;
        List<String> mods = new ArrayList<>();
        int popularity;
        Category category;
        final List<String> cover = new ArrayList<>();
        /** An animated cover's later frames (cover is the first), each drawn in turn on entering. */
        final List<List<String>> coverFrames = new ArrayList<>();
        /** Numbered articles: article n is articles.get(n - 1). */
        final List<Article> articles = new ArrayList<>();
        /** Pinned articles, drawn with ★ after the last numbered one. */
        final List<Article> pinned = new ArrayList<>();
        boolean noBoo;
        /** Seconds a user must wait between two pushes (0 = no limit). */
        int pushWait;
        /** The essence area's root directory. */
        final Essence essence = new Essence();
        /** When each user last pushed here (for the push wait). */
        final Map<String, LocalDateTime> lastPush = new LinkedHashMap<>();
    }

    static final class Push {
        char type; // 推 噓 →
        String user, text, ip = "";
        LocalDateTime date;
    }

    static final class Article {
        String board, file, aid, author, nick, title;
        LocalDateTime date;
        String mark = " "; // list status column: ' ', '+', 'M', 'S', '!'
        boolean deleted;
        boolean read;
        final List<String> body = new ArrayList<>();
        final List<Push> pushes = new ArrayList<>();

        int score() {
            int s = 0;
            for (Push p : pushes) s += p.type == '推' ? 1 : p.type == '噓' ? -1 : 0;
            return s;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Board> boards = new LinkedHashMap<>();
    final Category root = new Category();
    final Map<String, Category> categories = new LinkedHashMap<>();
    String siteName = "測試用站台";

    Store() {
        root.name = "";
        root.title = "分類看板";
    }

    // ---------------------------------------------------------------- look-ups

    synchronized User user(String id) {
        if (id == null) return null;
        for (User u : users.values()) if (u.id.equalsIgnoreCase(id.trim())) return u;
        return null;
    }

    synchronized Board board(String name) {
        if (name == null) return null;
        for (Board b : boards.values()) if (b.name.equalsIgnoreCase(name.trim())) return b;
        return null;
    }

    synchronized List<Board> allBoards() {
        List<Board> l = new ArrayList<>(boards.values());
        l.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return l;
    }

    synchronized List<Board> hotBoards() {
        List<Board> l = new ArrayList<>(boards.values());
        l.removeIf(b -> b.popularity <= 0);
        l.sort((a, b) -> b.popularity - a.popularity);
        return l;
    }

    synchronized boolean isFavourite(User u, Board b) {
        return findFav(u.fav, b) != null;
    }

    static FavFolder findFav(FavFolder f, Board b) {
        for (FavItem i : f.items) {
            if (i.board == b) return f;
            if (i.folder != null && findFav(i.folder, b) != null) return i.folder;
        }
        return null;
    }

    /** The favourites folder at path ("Fun", "Fun/Deep"; "" the top), or the top when not found. */
    static FavFolder favFolder(User u, String path) {
        FavFolder f = u.fav;
        for (String fn : path.split("/")) {
            for (FavItem i : f.items) if (i.folder != null && i.folder.name.equals(fn)) f = i.folder;
        }
        return f;
    }

    /** Adds b to the top favourites, or removes it from wherever it is. */
    synchronized void toggleFavourite(User u, Board b) {
        FavFolder f = findFav(u.fav, b);
        if (f != null) f.items.removeIf(i -> i.board == b);
        else u.fav.items.add(new FavItem(b));
    }

    synchronized Article findAid(Board b, String aid) {
        for (Article a : b.articles) if (a.aid.equals(aid)) return a;
        for (Article a : b.pinned) if (a.aid.equals(aid)) return a;
        return null;
    }

    synchronized void addArticle(Board b, Article a) {
        a.board = b.name;
        if (a.file == null) assignFile(b, a);
        b.articles.add(a);
    }

    /** Gives the article a file name M.<seconds>.A.<hex> unique on its board, and its AID. */
    synchronized void assignFile(Board b, Article a) {
        long t = a.date.toEpochSecond(ZoneOffset.ofHours(8));
        while (true) {
            int chk = (int) ((t * 2654435761L + b.name.hashCode()) >>> 8) & 0xfff;
            String f = String.format("M.%010d.A.%03X", t, chk);
            boolean used = false;
            for (Article o : b.articles) used |= f.equals(o.file);
            for (Article o : b.pinned) used |= f.equals(o.file);
            if (!used) {
                a.file = f;
                a.aid = aidOf(t, chk);
                return;
            }
            t++;
        }
    }

    static final String AID_DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";

    /** The short article code: (seconds << 12 | checksum) as 8 base-64 digits. */
    static String aidOf(long seconds, int chk) {
        long v = ((seconds & 0xffffffffL) << 12) | (chk & 0xfff);
        char[] d = new char[8];
        for (int i = 7; i >= 0; i--) {
            d[i] = AID_DIGITS.charAt((int) (v & 63));
            v >>>= 6;
        }
        return new String(d);
    }

    static String url(Article a) {
        return "http://127.0.0.1/bbs/" + a.board + "/" + a.file + ".html";
    }

    // ---------------------------------------------------------------- seed file

    static final DateTimeFormatter SEED_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);

    /**
     * Loads the seed: the system property bbs.seed, else stubs/bbs/data/seed.txt under the working
     * directory (or a parent of it, or of the class files), else the class-path resource
     * /bbs/seed.txt.
     */
    static Store load() throws IOException {
        Store s = new Store();
        String prop = System.getProperty("bbs.seed");
        Path p = prop != null ? Paths.get(prop) : findSeed();
        if (p != null && Files.exists(p)) {
            try (BufferedReader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                s.parse(r);
            }
            return s;
        }
        InputStream in = Store.class.getResourceAsStream("/bbs/seed.txt");
        if (in == null) throw new IOException("seed file not found (stubs/bbs/data/seed.txt or -Dbbs.seed=...)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            s.parse(r);
        }
        return s;
    }

    private static Path findSeed() {
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get("").toAbsolutePath());
        try {
            starts.add(Paths.get(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
        }
        for (Path d : starts) {
            for (Path x = d; x != null; x = x.getParent()) {
                Path c = x.resolve("stubs/bbs/data/seed.txt");
                if (Files.exists(c)) return c;
                c = x.resolve("data/seed.txt");
                if (Files.exists(c) && x.getFileName() != null && x.getFileName().toString().equals("bbs")) return c;
            }
        }
        return null;
    }

    /** Splits off the first n space-separated words; the last element is the rest of the line. */
    static String[] words(String line, int n) {
        String[] out = new String[n + 1];
        String rest = line.trim();
        for (int i = 0; i < n; i++) {
            int sp = rest.indexOf(' ');
            if (sp < 0) {
                out[i] = rest;
                rest = "";
            } else {
                out[i] = rest.substring(0, sp);
                rest = rest.substring(sp + 1).trim();
            }
        }
        out[n] = rest;
        return out;
    }

    static String unescape(String s) {
        return s.replace("\\e", "\033");
    }

    void parse(BufferedReader r) throws IOException {
        String line;
        User lastUser = null;
        int lineNo = 0;
        while ((line = r.readLine()) != null) {
            lineNo++;
            if (line.isBlank() || line.startsWith("#")) continue;
            try {
                if (line.startsWith(" ") && lastUser != null) { // indented: field of the last user
                    String f = line.trim();
                    int eq = f.indexOf('=');
                    if (eq > 0) lastUser.fields.put(f.substring(0, eq).trim(), f.substring(eq + 1).trim());
                    continue;
                }
                String kw = words(line, 1)[0];
                switch (kw) {
                    case "site": {
                        siteName = words(line, 1)[1];
                        break;
                    }
                    case "user": { // user <id> <password> <nick>
                        String[] w = words(line, 3);
                        User u = new User();
                        u.id = w[1];
                        u.password = w[2];
                        u.nick = w[3];
                        users.put(u.id.toLowerCase(), u);
                        lastUser = u;
                        break;
                    }
                    case "class": { // class <name> <parent|-> <title>
                        String[] w = words(line, 3);
                        Category c = new Category();
                        c.name = w[1];
                        c.title = w[3];
                        c.parent = w[2].equals("-") ? root : categories.get(w[2]);
                        c.parent.items.add(c);
                        categories.put(c.name, c);
                        break;
                    }
                    case "board": { // board <name> <class> <cls> <popularity> <mods,|-> <title>
                        String[] w = words(line, 6);
                        Board b = new Board();
                        b.name = w[1];
                        b.category = categories.get(w[2]);
                        b.cls = w[3];
                        b.popularity = Integer.parseInt(w[4]);
                        if (!w[5].equals("-")) b.mods.addAll(List.of(w[5].split(",")));
                        b.title = w[6];
                        if (b.category != null) b.category.items.add(b);
                        boards.put(b.name.toLowerCase(), b);
                        break;
                    }
                    case "noboo": {
                        board(words(line, 1)[1]).noBoo = true;
                        break;
                    }
                    case "cover": { // cover <board>, then lines up to "@end" ("@frame" starts the next frame)
                        Board b = board(words(line, 1)[1]);
                        String l;
                        List<String> frame = b.cover;
                        while ((l = r.readLine()) != null && !l.equals("@end")) {
                            if (l.equals("@frame")) b.coverFrames.add(frame = new ArrayList<>());
                            else frame.add(unescape(l));
                        }
                        break;
                    }
                    case "folder": { // folder <user> [<folder>/]<name> <title>
                        String[] w = words(line, 3);
                        int sl = w[2].lastIndexOf('/');
                        favFolder(user(w[1]), sl > 0 ? w[2].substring(0, sl) : "")
                                .items.add(new FavItem(new FavFolder(w[2].substring(sl + 1), w[3])));
                        break;
                    }
                    case "line": { // line <user> [<folder>]: a separator line in the favourites
                        String[] w = line.trim().split("\\s+");
                        favFolder(user(w[1]), w.length > 2 ? w[2] : "").items.add(new FavItem((Board) null));
                        break;
                    }
                    case "fav": { // fav <user> [<folder>/]<board>
                        String[] w = words(line, 2);
                        User u = user(w[1]);
                        FavFolder f = u.fav;
                        String name = w[2];
                        int sl = name.lastIndexOf('/');
                        if (sl > 0) {
                            f = favFolder(u, name.substring(0, sl));
                            name = name.substring(sl + 1);
                        }
                        f.items.add(new FavItem(board(name)));
                        break;
                    }
                    case "article":   // article <board> <yyyy-MM-dd> <HH:mm> <author> <title>
                    case "pinned":    // same, drawn with ★
                    case "mail": {    // mail <to-user> <yyyy-MM-dd> <HH:mm> <from> <title>
                        String[] w = words(line, 5);
                        Article a = new Article();
                        a.date = LocalDateTime.parse(w[2] + " " + w[3], SEED_DATE);
                        a.author = w[4];
                        User au = user(a.author);
                        a.nick = au != null ? au.nick : a.author;
                        a.title = w[5];
                        readBody(r, a);
                        if (kw.equals("mail")) {
                            a.board = "#MAIL#";
                            a.file = String.format("M.%010d.A.%03X", a.date.toEpochSecond(ZoneOffset.ofHours(8)), 0);
                            a.aid = "";
                            user(w[1]).mail.add(a);
                        } else {
                            Board b = board(w[1]);
                            a.board = b.name;
                            assignFile(b, a);
                            (kw.equals("pinned") ? b.pinned : b.articles).add(a);
                        }
                        break;
                    }
                    case "pushwait": { // pushwait <board> <seconds>
                        String[] w = words(line, 2);
                        board(w[1]).pushWait = Integer.parseInt(w[2]);
                        break;
                    }
                    case "mailmax": { // mailmax <user> <n>
                        String[] w = words(line, 2);
                        user(w[1]).mailMax = Integer.parseInt(w[2]);
                        break;
                    }
                    case "sig": { // sig <user>, then lines up to "@end"
                        List<String> sig = new ArrayList<>();
                        String l;
                        while ((l = r.readLine()) != null && !l.equals("@end")) sig.add(unescape(l));
                        user(words(line, 1)[1]).signatures.add(sig);
                        break;
                    }
                    case "edir":    // edir <board> <path> <author> <yyyy-MM-dd> <title>
                    case "efile": { // efile <board> <path> <author> <yyyy-MM-dd> <title>, then body lines up to "@end"
                        boolean dir = kw.equals("edir");
                        String[] w = words(line, 5);
                        Board b = board(w[1]);
                        Essence e = new Essence();
                        e.dir = dir;
                        e.author = w[3];
                        e.date = w[4];
                        e.title = w[5];
                        if (!dir) {
                            Article a = new Article();
                            a.date = LocalDateTime.parse(w[4] + " 12:00", SEED_DATE);
                            a.author = e.author;
                            User au = user(a.author);
                            a.nick = au != null ? au.nick : a.author;
                            a.title = e.title;
                            readBody(r, a);
                            a.board = b.name;
                            a.file = String.format("M.%010d.A.%03X", a.date.toEpochSecond(ZoneOffset.ofHours(8)), 0);
                            a.aid = "";
                            e.article = a;
                        }
                        essenceDir(b, w[2]).items.add(e);
                        break;
                    }
                    case "generate": // generate <board> <count> <yyyy-MM-dd> <authors,> <title with {n}>
                        generate(words(line, 5));
                        break;
                    default:
                        throw new IOException("unknown keyword " + kw);
                }
            } catch (RuntimeException e) {
                throw new IOException("seed line " + lineNo + ": " + line, e);
            }
        }
    }

    /**
     * Body lines up to "@end". "@push <推|噓|→> <user> <MM/dd> <HH:mm> <text>" adds a push,
     * "@mark <c>" sets the list status column, "@lines <n> <text with {i}>" adds n lines, "\e" is
     * ESC (for colours).
     */
    private void readBody(BufferedReader r, Article a) throws IOException {
        String l;
        while ((l = r.readLine()) != null && !l.equals("@end")) {
            if (l.startsWith("@push ")) {
                String[] w = words(l, 5);
                Push p = new Push();
                p.type = w[1].charAt(0);
                p.user = w[2];
                p.date = LocalDateTime.parse(a.date.getYear() + "/" + w[3] + " " + w[4],
                        DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm", Locale.US));
                p.text = w[5];
                a.pushes.add(p);
            } else if (l.startsWith("@mark ")) {
                a.mark = l.substring(6, 7);
            } else if (l.startsWith("@lines ")) {
                String[] w = words(l, 2);
                int n = Integer.parseInt(w[1]);
                for (int i = 1; i <= n; i++) a.body.add(unescape(w[2].replace("{i}", String.valueOf(i))));
            } else {
                a.body.add(unescape(l));
            }
        }
    }

    /** The directory that holds the item at a path like "2-1" (the parent of its last number). */
    static Essence essenceDir(Board b, String path) {
        Essence d = b.essence;
        String[] p = path.split("-");
        for (int i = 0; i < p.length - 1; i++) d = d.items.get(Integer.parseInt(p[i]) - 1);
        return d;
    }

    private void generate(String[] w) {
        Board b = board(w[1]);
        int count = Integer.parseInt(w[2]);
        LocalDateTime t = LocalDateTime.parse(w[3] + " 09:00", SEED_DATE);
        String[] authors = w[4].split(",");
        String[] pushers = {"alice", "bob", "carol", "dave", "erin"};
        String[] words = {"推", "推", "→", "推", "噓"};
        for (int n = 1; n <= count; n++) {
            Article a = new Article();
            a.date = t.plusHours(7L * n);
            a.author = authors[n % authors.length];
            User au = user(a.author);
            a.nick = au != null ? au.nick : a.author;
            String title = w[5].replace("{n}", String.valueOf(n));
            if (n % 7 == 3) title = "Re: " + title;
            a.title = title;
            a.body.add("這是第 " + n + " 篇自動產生的文章。");
            a.body.add("");
            a.body.add("\033[1;33m黃色的一行\033[m，後面是一般文字。");
            a.body.add("第四行：" + b.name + " 板的測試內容。");
            a.body.add("");
            // a few pushes on most; 105 推 on #20 (爆), 12 噓 on #40 (X1), 110 噓 on #30 (XX)
            int pushes = n == 20 ? 105 : n == 30 ? 110 : n % 5 == 0 ? 12 : n % 3;
            for (int k = 0; k < pushes; k++) {
                Push p = new Push();
                p.type = n == 20 ? '推' : n == 30 || n == 40 ? '噓' : words[k % words.length].charAt(0);
                p.user = pushers[k % pushers.length];
                p.text = "第 " + (k + 1) + " 則推文";
                p.date = a.date.plusMinutes(5L + k);
                a.pushes.add(p);
            }
            if (n == count - 1) a.mark = "+";
            a.board = b.name;
            assignFile(b, a);
            b.articles.add(a);
        }
    }
}
