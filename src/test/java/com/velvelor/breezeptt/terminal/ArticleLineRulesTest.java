/*
 * Checks how BoardArticlesListState.getScreenArticles turns article rows drawn on the terminal
 * screen into ArticleInfo objects. Each test starts from a cleared screen, draws rows with row,
 * which places each field at its fixed column through a cursor-move escape, and then parses the
 * whole screen. The assertions cover the read/push status marks, the push count, the reply and
 * forward kinds, deleted rows, pinned "★" rows, and the rule that numbers that wrap past five
 * digits are counted on from the neighbouring row.
 */
package com.velvelor.breezeptt.terminal;

import com.velvelor.breezeptt.ArticleInfo;
import com.velvelor.breezeptt.state.BoardArticlesListState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The article-row rules of a board list (BoardArticlesListState.getScreenArticles), on the real
 * Terminal: rows are drawn as the list draws them (cols 2-6 number or "★", 8 status, 9-10 push
 * count, 11-15 date, 17-29 author, 30-31 "□ " / "R:" / "轉 ", then the title). A row keeps its date
 * in title and its title in content; the list is read bottom row first.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleLineRulesTest {

    private static final String ESC = "\u001b";

    private Terminal terminal;

    @Before
    public void setUp() {
        // Each test gets a cleared terminal, so rows drawn in an earlier test cannot be parsed in
        // this one.
        terminal = TerminalScreenTest.clearScreen();
    }

    /** Draws an article row on screen row r (0-based); number is the 5-column number text. */
    private void row(int r, String number, char status, String push, String date, String author,
                     String kind, String title) {
        // "ESC[row;1H" takes 1-based rows, hence r + 1; each field is padded to its width so the
        // columns line up, and the title is passed through big5 without padding as the last field.
        terminal.handleInputText(ESC + "[" + (r + 1) + ";1H" + "  " + TerminalScreenTest.fit(number, 5) + " " + status
                + TerminalScreenTest.fit(push, 2) + TerminalScreenTest.fit(date, 5) + " " + TerminalScreenTest.fit(author, 13) + TerminalScreenTest.fit(kind, 3) + TerminalScreenTest.big5(title));
    }

    private static String num(int n) {
        // Right-aligns n in five columns, for example 7 gives "    7"; 99999 already fills all
        // five.
        String s = "     " + n;
        return s.substring(s.length() - 5);
    }

    private List<ArticleInfo> parse() {
        // Builds a new state that parses whatever is currently on the terminal screen.
        return new BoardArticlesListState("Test", true).getScreenArticles();
    }

    @Test
    public void numbersMarksPushCountsAndKinds() {
        row(3, num(7), '+', "爆", "11/02", "alice", "□ ", "[測試] 新的");
        row(4, num(8), ' ', "X1", " 1/05", "bob", "R:", "[測試] 回覆");
        row(5, num(9), '~', "12", "12/31", "test", "轉 ", "[轉錄] 轉的");
        row(6, num(10), ' ', " 5", "12/31", "-", "□ ", "(本文已被刪除) [test]");
        row(7, num(11), ' ', "  ", "12/31", "test", "□ ", "沒有推文");
        List<ArticleInfo> l = parse();
        // Rows 3 to 7 give five articles, read bottom first, so index 0 is row 7 and index 4 is
        // row 3.
        assertEquals(5, l.size());
        ArticleInfo noPush = l.get(0), deleted = l.get(1), forward = l.get(2), reply = l.get(3), fresh = l.get(4);

        assertEquals(7, fresh.index);
        // In this code the '+' mark sets isRead to true.
        assertTrue("+ is new", fresh.isRead);
        assertFalse(fresh.hasPush);
        assertEquals("爆", fresh.pushCount);
        assertEquals("11/02", fresh.title);
        assertEquals("alice", fresh.author);
        assertEquals("[測試] 新的", fresh.content);
        assertFalse(fresh.hasArrow || fresh.isForwarded || fresh.isPinned);

        assertEquals(8, reply.index);
        assertEquals("X1", reply.pushCount);
        assertEquals(" 1/05", reply.title);
        assertTrue(reply.hasArrow);
        assertFalse(reply.isRead);
        assertEquals("[測試] 回覆", reply.content);

        assertTrue("~ is a new push", forward.hasPush);
        assertTrue(forward.isForwarded);
        assertFalse(forward.hasArrow);
        assertEquals("12", forward.pushCount);

        // The padded " 5" comes back trimmed to "5".
        assertEquals("5", deleted.pushCount);
        assertTrue(deleted.isDeleted());
        // A blank push column gives an empty string.
        assertEquals("", noPush.pushCount);
    }

    @Test
    public void pinnedRowsCountDownFromMinusOne() {
        row(3, num(48), ' ', " 1", "11/21", "alice", "R:", "[心得] 一篇很長的文章");
        row(4, num(49), ' ', "  ", "11/22", "bob", "轉 ", "[轉錄] 轉錄的文章");
        row(5, "  ★", 'M', "  ", " 9/30", "test", "□ ", "[公告] 測試板板規");
        row(6, "  ★", ' ', "10", " 9/29", "test", "□ ", "[公告] 第二篇置底");
        List<ArticleInfo> l = parse();
        assertEquals(4, l.size());
        // The two "★" rows are drawn lowest, so the bottom-first read puts them first.
        for (ArticleInfo pinned : l.subList(0, 2)) {
            assertTrue(pinned.isPinned);
            assertEquals(0, pinned.index); // getScreenArticles does not count them; a fetch does
        }
        assertEquals("[公告] 第二篇置底", l.get(0).content);
        assertEquals("10", l.get(0).pushCount);
        assertTrue("M reads as new", l.get(1).isRead);
        assertEquals(49, l.get(2).index);
        assertFalse(l.get(2).isPinned);
    }

    @Test
    public void numbersPastTheFiveColumnsAreCountedOnFromTheirNeighbour() {
        // The five-column number wraps from 99999 to 1, so 1 and 2 cannot be read as they stand.
        row(3, num(99998), ' ', "  ", "11/21", "alice", "□ ", "a");
        row(4, num(99999), ' ', "  ", "11/21", "alice", "□ ", "b");
        row(5, num(1), ' ', "  ", "11/22", "bob", "□ ", "c");
        row(6, num(2), ' ', "  ", "11/22", "bob", "□ ", "d");
        List<ArticleInfo> l = parse();
        assertEquals(4, l.size());
        // Counted on from the row above it: 99999, then 100000, then 100001 for the bottom row.
        assertEquals(100001, l.get(0).index);
        assertEquals("d", l.get(0).content);
        assertEquals(100000, l.get(1).index);
        assertEquals(99999, l.get(2).index);
        assertEquals(99998, l.get(3).index);
    }
}
