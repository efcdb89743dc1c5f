package com.velvelor.breezeptt.terminal;

import com.velvelor.breezeptt.model.MailItem;
import com.velvelor.breezeptt.state.MailListState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The mail-row rules of the mail list (MailListState.mailRowPattern and the rows it keeps), on the
 * real Terminal: rows as the list draws them ('>' col 0, cols 2-6 number or "★", 8 flag, 11-15
 * date, 17-29 sender, 30-31 "□ " / "R:", then the subject), row 0 "(N/M)".
 */
@RunWith(RobolectricTestRunner.class)
public class MailRowRulesTest {

    private static final String ESC = "\u001b";

    private Terminal terminal;

    @Before
    public void setUp() {
        terminal = TerminalScreenTest.clearScreen();
        terminal.handleInputText(ESC + "[1;1H" + TerminalScreenTest.big5("【郵件選單】  (4/100)        信箱《test》"));
    }

    /** Draws a mail row on screen row r (0-based); number is the 5-column number text. */
    private void row(int r, boolean cursor, String number, char flag, String date, String sender, String kind,
                     String subject) {
        terminal.handleInputText(ESC + "[" + (r + 1) + ";1H" + (cursor ? ">" : " ") + " " + TerminalScreenTest.fit(number, 5)
                + " " + flag + "  " + TerminalScreenTest.fit(date, 5) + " " + TerminalScreenTest.fit(sender, 13)
                + TerminalScreenTest.fit(kind, 3) + TerminalScreenTest.big5(subject));
    }

    /** Puts the cursor at col 0 of row r (0-based), as the list leaves it on the selected row. */
    private void cursorAt(int r) {
        terminal.handleInputText(ESC + "[" + (r + 1) + ";1H");
    }

    @Test
    public void numbersFlagsRepliesAndStarredRows() {
        row(3, false, "    1", '+', " 1/05", "alice", "□ ", "哈囉");
        row(4, false, "    2", 'r', "11/26", "bob", "R:", "測試信");
        row(5, false, "    3", ' ', "12/31", "[備.忘.錄]", "□ ", "  ");
        row(6, false, "    4", 'M', "12/31", "test", "R:", "有標記的");
        row(7, true, "  ★", ' ', "12/31", "SYSOP", "□ ", "置底信");
        cursorAt(7); // the lowest row, where End leaves it: the list is at its start
        MailListState state = new MailListState(false);
        state.parseCapacity();
        assertEquals(4, state.getLoadedCount());
        assertEquals(100, state.getTotalCount());
        state.startFetch(40, true);

        List<MailItem> l = state.getItems();
        assertEquals("newest first, the ★ row left out", 4, l.size());
        MailItem marked = l.get(0), memo = l.get(1), replied = l.get(2), unread = l.get(3);
        assertEquals(4, marked.id);
        assertFalse(marked.isUnRead || marked.hasReplied);
        assertTrue(marked.isReply);
        assertEquals("有標記的", marked.subject);

        assertEquals("[備.忘.錄]", memo.author);
        assertEquals("a blank subject", "", memo.subject);

        assertEquals(2, replied.id);
        assertTrue(replied.hasReplied);
        assertTrue(replied.isReply);
        assertEquals("11/26", replied.date);
        assertEquals("測試信", replied.subject);

        assertEquals(1, unread.id);
        assertTrue(unread.isUnRead);
        assertFalse(unread.isReply);
        assertEquals("1/05", unread.date);
        assertEquals("alice", unread.author);
        assertEquals("哈囉", unread.subject);

        // oldest first: row 3 holds mail 1, the rows are read top down
        MailListState oldest = new MailListState(true);
        oldest.startFetch(40, true);
        assertEquals(1, oldest.getItems().get(0).id);
        assertEquals(4, oldest.getItems().get(3).id);
    }

    @Test
    public void otherRowsAreNoMails() {
        String[] notMails = {
                "   編號    日 期 作  者       信  件  標  題",
                "    沒有信件...",
                "     ab +   1/02 alice        □ 不是數字",
        };
        for (String text : notMails) {
            assertFalse(text, MailListState.mailRowPattern.matcher(text).find());
        }
        assertTrue(MailListState.mailRowPattern.matcher(">    12 +   1/02 alice        □ hello").find());

        // an empty box: nothing kept
        row(3, false, "", ' ', "", "", "", "");
        MailListState state = new MailListState(false);
        state.startFetch(40, true);
        assertTrue(state.getItems().isEmpty());
    }
}
