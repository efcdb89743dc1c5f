// Stand-in BBS for this app's tests and local runs (not a real BBS): a board's votes ("V" in the
// article list of board Test, the only board holding votes) and the water-ball reply (Ctrl-R on the
// main menu).
//
// Vote list: row 0 "【 投票中心 】", rows 3.. one vote each "  (<n>)  <MM/dd>  <host>  <title>  <voters>人",
// row 22 "要投幾號投票：" with the typed text, row 23 blank; no other row holds "(". Enter takes the
// digits typed ("(1)" counts as 1) and opens that vote; nothing typed goes back; a number naming no
// vote asks again.
// Ballot: row 0 "【 投票箱 】 <title>", rows 4.. the options "  A) <text>" ("* A) " once chosen), no
// other letter before ")" in rows 4-19; row 22 "你還可以投 <n> 票，[0]取消 [1]完成 [<>]翻頁: " with the
// typed text. Enter takes the text: a letter chooses / unchooses its option, "<" ">" page (ten
// options a page), "0" cancels (back to the article list), "1" asks on row 21 "您對這次投票有什麼寶貴的
// 意見嗎？(y/n)[N] ": y opens the opinion box, anything else saves the vote.
// Opinion box: row 0 "【 投票箱 】 <title>", row 5 "請問您對這次投票有什麼寶貴的意見？最多三行，按[Enter]結束",
// rows 6-8 the lines typed; Enter on an empty line or after the third asks on row 21 "(S)儲存
// (E)重新來過 (Q)取消？[S] ": S (or nothing) saves the vote with the opinion, E starts the lines
// again, Q leaves without voting. A saved vote shows " ◆ 已完成投票！ ... [按任意鍵繼續]" over the
// article list.
//
// Water ball: drawn over the main menu, row 0 "丟 <id> 水球: " with the typed text (cursor after it),
// <id> the sender of the chosen received ball (the user's "water" seed field, "id:text|id:text", and
// balls thrown at the user since). Ctrl-R opens the review: row 1 "───────水─球─回─顧─..." (with
// " Ctrl-F Ctrl-G 換ID" when balls came from more than one id), rows 2.. the balls, ">" on the chosen
// one. In the review Ctrl-R / Down choose the next ball, Ctrl-T / Up the one before, Ctrl-F / Ctrl-G
// the next / previous id. Enter throws the text at <id> (nothing typed: back) and shows " ◆ 已丟出水球給
// <id>" over the menu; ESC / Ctrl-C / Left go back.
package bbs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class VoteScreens {
    private VoteScreens() {
    }

    /** A vote: its options and what was voted. */
    static final class Vote {
        final String date, host, title;
        final int max;
        final String[] options;
        final List<String> ballots = new ArrayList<>();

        Vote(String date, String host, String title, int max, String... options) {
            this.date = date;
            this.host = host;
            this.title = title;
            this.max = max;
            this.options = options;
        }
    }

    private static final Map<Store.Board, List<Vote>> VOTES = new WeakHashMap<>();
    private static final Map<Store.User, List<String[]>> BALLS = new WeakHashMap<>();

    /** The votes of a board (board Test holds two; every store starts them afresh). */
    static List<Vote> votes(Store.Board b) {
        return VOTES.computeIfAbsent(b, x -> {
            List<Vote> l = new ArrayList<>();
            if (x.name.equals("Test")) {
                l.add(new Vote("12/31", "test", "本週最想吃的午餐", 2, "牛肉麵", "滷肉飯", "炒飯", "水餃"));
                l.add(new Vote("12/31", "bob", "板聚日期", 1,
                        "一月一日", "一月二日", "一月三日", "一月四日", "一月五日", "一月六日",
                        "一月七日", "一月八日", "一月九日", "一月十日", "一月十一日", "一月十二日"));
            }
            return l;
        });
    }

    /** Opens the vote list of the article list's board, or says there is none. */
    static void open(Screen list, Store.Board b) {
        if (votes(b).isEmpty()) list.s.push(new Screen.Notice("目前沒有任何投票", list));
        else list.s.push(new VoteList(b));
    }

    static final class VoteList extends Screen {
        final Store.Board b;

        VoteList(Store.Board b) {
            this.b = b;
        }

        @Override
        void shown() {
            ask();
        }

        void ask() {
            prompt(22, "要投幾號投票：", "", 8, t -> {
                String n = t.replaceAll("\\D", "");
                if (t.trim().isEmpty()) {
                    s.pop();
                } else if (!n.isEmpty() && Integer.parseInt(n) >= 1 && Integer.parseInt(n) <= votes(b).size()) {
                    s.replace(new Ballot(b, votes(b).get(Integer.parseInt(n) - 1)));
                } else {
                    ask();
                }
            });
            input.cancel = () -> s.pop();
        }

        @Override
        void draw(Canvas c) {
            c.bar(0, "【 投票中心 】  " + b.name + " " + b.title, Canvas.attr(7, 4, true));
            c.bar(2, "  編號  開票日  主辦人        投票主題                        人數", Canvas.attr(0, 7, false));
            List<Vote> l = votes(b);
            for (int i = 0; i < l.size(); i++) {
                Vote v = l.get(i);
                c.put(3 + i, 0, "  (" + (i + 1) + ")  " + v.date + "   " + Canvas.fit(v.host, 12) + "  "
                        + Canvas.fit(v.title, 30) + Canvas.right(v.ballots.size() + "人", 6));
            }
        }
    }

    static final class Ballot extends Screen {
        static final int PAGE = 10;
        final Store.Board b;
        final Vote v;
        final List<Integer> chosen = new ArrayList<>();
        int page;

        Ballot(Store.Board b, Vote v) {
            this.b = b;
            this.v = v;
            ask();
        }

        void ask() {
            prompt(22, "你還可以投 " + (v.max - chosen.size()) + " 票，[0]取消 [1]完成 [<>]翻頁: ", "", 4, this::answer);
            input.cancel = () -> s.pop();
        }

        void answer(String t) {
            t = t.trim();
            if (t.equals("0")) {
                s.pop();
                return;
            }
            if (t.equals("1")) {
                prompt(21, "您對這次投票有什麼寶貴的意見嗎？(y/n)[N] ", "", 2, a -> {
                    if (a.trim().equalsIgnoreCase("y")) s.replace(new Opinion(b, v, chosen()));
                    else save(s, v, chosen(), "");
                });
                return;
            }
            if (t.equals("<") && page > 0) page--;
            if (t.equals(">") && (page + 1) * PAGE < v.options.length) page++;
            if (t.length() == 1 && Character.isLetter(t.charAt(0))) {
                int o = Character.toUpperCase(t.charAt(0)) - 'A';
                if (o >= 0 && o < v.options.length) {
                    if (chosen.contains(o)) chosen.remove((Integer) o);
                    else if (chosen.size() < v.max) chosen.add(o);
                }
            }
            ask();
        }

        String chosen() {
            StringBuilder r = new StringBuilder();
            for (int o : chosen) r.append((char) ('A' + o));
            return r.toString();
        }

        @Override
        void draw(Canvas c) {
            c.bar(0, "【 投票箱 】 " + v.title, Canvas.attr(7, 4, true));
            c.put(2, 0, "  主辦人 " + v.host + "，每人最多可投 " + v.max + " 票，第 " + (page + 1) + " 頁");
            for (int i = page * PAGE; i < v.options.length && i < (page + 1) * PAGE; i++) {
                c.put(4 + i - page * PAGE, 0, (chosen.contains(i) ? "* " : "  ") + (char) ('A' + i) + ") " + v.options[i]);
            }
            c.put(22, 0, "你還可以投 " + (v.max - chosen.size()) + " 票，[0]取消 [1]完成 [<>]翻頁: ");
        }
    }

    /** Records a ballot and shows the notice over the article list below. */
    static void save(Session s, Vote v, String chosen, String opinion) {
        v.ballots.add(s.user.id + ":" + chosen + (opinion.isEmpty() ? "" : ":" + opinion));
        s.pop();
        s.push(new Screen.Notice("已完成投票！", s.top()));
    }

    static final class Opinion extends Screen {
        final Store.Board b;
        final Vote v;
        final String chosen;
        final List<String> lines = new ArrayList<>();

        Opinion(Store.Board b, Vote v, String chosen) {
            this.b = b;
            this.v = v;
            this.chosen = chosen;
            next();
        }

        void next() {
            if (lines.size() == 3) {
                finish();
                return;
            }
            prompt(6 + lines.size(), ": ", "", 70, t -> {
                if (t.isEmpty()) finish();
                else {
                    lines.add(t);
                    next();
                }
            });
        }

        void finish() {
            prompt(21, "(S)儲存 (E)重新來過 (Q)取消？[S] ", "", 2, t -> {
                t = t.trim();
                if (t.equalsIgnoreCase("e")) {
                    lines.clear();
                    next();
                } else if (t.equalsIgnoreCase("q")) {
                    s.pop();
                } else {
                    save(s, v, chosen, String.join("|", lines));
                }
            });
        }

        @Override
        void draw(Canvas c) {
            c.bar(0, "【 投票箱 】 " + v.title, Canvas.attr(7, 4, true));
            c.put(2, 0, "  你投的是 " + chosen);
            c.put(5, 0, "請問您對這次投票有什麼寶貴的意見？最多三行，按[Enter]結束");
            for (int i = 0; i < lines.size(); i++) c.put(6 + i, 0, ": " + lines.get(i));
        }
    }

    /** The balls thrown at a user, oldest first: {from, text}. */
    static List<String[]> balls(Store.User u) {
        return BALLS.computeIfAbsent(u, x -> {
            List<String[]> l = new ArrayList<>();
            for (String w : x.fields.getOrDefault("water", "").split("\\|")) {
                int i = w.indexOf(':');
                if (i > 0) l.add(new String[]{w.substring(0, i), w.substring(i + 1)});
            }
            return l;
        });
    }

    static final class WaterBall extends Screen {
        final Screen under;
        final StringBuilder text = new StringBuilder();
        int cur;
        boolean review;

        WaterBall(Screen under) {
            this.under = under;
        }

        @Override
        void shown() {
            cur = balls(s.user).size() - 1;
        }

        String target() {
            List<String[]> l = balls(s.user);
            return cur >= 0 && cur < l.size() ? l.get(cur)[0] : "";
        }

        List<String> ids() {
            List<String> ids = new ArrayList<>();
            for (String[] b : balls(s.user)) if (!ids.contains(b[0])) ids.add(b[0]);
            return ids;
        }

        @Override
        void draw(Canvas c) {
            under.draw(c);
            List<String[]> l = balls(s.user);
            if (review) {
                String hint = ids().size() > 1 ? " Ctrl-R Ctrl-T 換訊息 Ctrl-F Ctrl-G 換ID " : " Ctrl-R Ctrl-T 換訊息 ";
                c.bar(1, Canvas.fit("───────水─球─回─顧" + hint + "─".repeat(40), 80), Canvas.attr(6, 0, true));
                for (int i = 0; i < l.size() && i < 20; i++) {
                    c.bar(2 + i, (i == cur ? ">" : " ") + " " + l.get(i)[0] + "： " + l.get(i)[1], Canvas.DEFAULT);
                }
            }
            c.clearRow(0);
            int col = c.put(0, 0, "丟 " + target() + " 水球: " + text);
            c.cursor(0, Math.min(col, Canvas.COLS - 1));
        }

        @Override
        void key(Key k) {
            List<String[]> l = balls(s.user);
            int n = Math.max(1, l.size());
            if (k.is(Key.ENTER)) {
                String to = target();
                Store.User u = store().user(to);
                s.pop();
                if (text.length() > 0 && u != null) {
                    balls(u).add(new String[]{s.user.id, text.toString()});
                    s.push(new Notice("已丟出水球給 " + to, s.top()));
                }
            } else if (k.is(Key.ESC) || k.isCtrl('C') || k.is(Key.LEFT)) {
                s.pop();
            } else if (k.isCtrl('R') && !review) {
                review = true;
            } else if (review && (k.isCtrl('R') || k.is(Key.DOWN))) {
                cur = (cur + n - 1) % n;
            } else if (review && (k.isCtrl('T') || k.is(Key.UP))) {
                cur = (cur + 1) % n;
            } else if (review && (k.isCtrl('F') || k.isCtrl('G'))) {
                List<String> ids = ids();
                if (ids.isEmpty()) return;
                String id = ids.get((ids.indexOf(target()) + (k.isCtrl('F') ? 1 : ids.size() - 1)) % ids.size());
                for (int i = 0; i < l.size(); i++) if (l.get(i)[0].equals(id)) cur = i;
            } else if (k.is(Key.BACKSPACE)) {
                if (text.length() > 0) text.setLength(text.length() - 1);
            } else if (k.is(Key.CHAR) && Canvas.width(text.toString() + k.ch) <= 50) {
                text.append(k.ch);
            }
        }
    }
}
