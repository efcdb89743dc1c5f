package com.velvelor.breezeptt.articleView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.terminal.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;

/**
 * The rules the reader rests on: push lines as the two host types write them (ArticleViewState's
 * PUSH_PATTERN for other hosts, PUSH_PATTERN_ALT for the default one) and the page status row of
 * the article pager.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    private static Matcher push(java.util.regex.Pattern p, String line) {
        Matcher m = p.matcher(line);
        return m.find() ? m : null;
    }

    @Test
    public void pushLinesOfBothHostTypes() {
        String plain = "推 alice: 寫得真好                                           11/20 10:20";
        String withIp = "→ bob: 補充一下 140.112.1.2 11/20 10:25";
        Matcher m = push(ArticleViewState.PUSH_PATTERN, plain);
        assertEquals("alice", m.group(1));
        assertTrue(m.group(2).startsWith("寫得真好"));
        assertEquals("11/20 10:20", m.group(4));
        m = push(ArticleViewState.PUSH_PATTERN, withIp);
        assertEquals("bob", m.group(1));
        assertEquals("140.112.1.2", m.group(3));

        // the PTT2 host: no space needed after the colon, the id may hold spaces
        m = push(ArticleViewState.PUSH_PATTERN_ALT, "噓 bob:太長了                                              11/20 10:30");
        assertEquals("bob", m.group(1).trim());
        assertTrue(m.group(2).startsWith("太長了"));
        assertEquals("11/20 10:30", m.group(4));
        assertEquals(null, push(ArticleViewState.PUSH_PATTERN, "噓 bob:太長了                      11/20 10:30"));

        // text lines are not pushes: no date at the end, or no push mark first
        assertEquals(null, push(ArticleViewState.PUSH_PATTERN, "推薦這本書: 很好看"));
        assertEquals(null, push(ArticleViewState.PUSH_PATTERN_ALT, "推薦這本書: 很好看"));
        assertEquals(null, push(ArticleViewState.PUSH_PATTERN, "這是 alice: 說的  11/20 10:20"));
    }

    /** Draws the pager's status row (row 23) on the real terminal. */
    private static ArticleViewState status(String text) {
        Terminal t = Terminal.getInstance();
        t.handleInputText("\u001b[0m\u001b[H\u001b[2J\u001b[24;1H"
                + new String(com.velvelor.breezeptt.Big5Encoder.encode(text), java.nio.charset.StandardCharsets.ISO_8859_1));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(text.trim(), t.getLine(t.getRowCount() - 1).trim());
        return new ArticleViewState("Test", 47, false);
    }

    @Test
    public void pageStatusRow() {
        ArticleViewState first = status("  瀏覽 第 1/4 頁 ( 29%)  目前顯示: 第 01~23 行          (y)回應(X)推文(←)離開  ");
        assertTrue(first.isFirstPage());
        assertEquals(29, first.getProgressPercent());
        assertFalse(first.isFullProgress());

        ArticleViewState last = status("  瀏覽 第 4/4 頁 (100%)  目前顯示: 第 58~80 行          (y)回應(X)推文(←)離開  ");
        assertFalse(last.isFirstPage());
        assertTrue(last.isFullProgress());

        // pages past 9 are not page 1 ("第 12/20" does not start with 1 + separator)
        assertFalse(status("  瀏覽 第 12/20 頁 ( 60%)  目前顯示: 第 254~276 行").isFirstPage());
        assertEquals(0, status("  文章選讀  (y)回應 (X)推文").getProgressPercent());
    }
}
