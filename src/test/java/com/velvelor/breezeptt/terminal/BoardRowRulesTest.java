/*
 * Checks the row parsing shared by FavoriteState.readBoards, AllBoardsState.parseFolderBoards and
 * AllBoardsState.parseScreenBoards. Each test clears the terminal, draws board rows with row at
 * the byte columns listed in the class comment, and asserts the board id, name, description,
 * popularity, permission, new-article, folder, category and separator flags they yield. Other
 * tests check where a board list stops and that an empty-folder row yields no boards.
 */
package com.velvelor.breezeptt.terminal;

import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.state.AllBoardsState;
import com.velvelor.breezeptt.state.FavoriteState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The board-row rules the favourites, folder and board lists rest on (byte columns: 0-1 cursor,
 * 2-6 number, 7 'X' = no permission, 8-9 "ˇ" = new articles, 10-22 name, 23-26 class, 28-29 "□"
 * folder / "Σ" category, 30-63 description, 64-66 popularity), and where a list ends.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardRowRulesTest {

    private static final String ESC = "\u001b";

    private Terminal terminal;

    @Before
    public void setUp() {
        // Starts each test from a cleared screen, so only the rows drawn here are parsed.
        terminal = TerminalScreenTest.clearScreen();
    }

    /** One list row on screen row r (0-based): cursor, number, X, new mark, name, class, mark, desc, popularity. */
    private void row(int r, String cursor, int num, boolean noPermission, boolean isNew, String name,
                     String mark, String desc, String pop) {
        String numText = "     " + num;
        // The number is right-aligned in five columns, for example 3 gives "    3"; the class
        // field is always the same text, and 13 blank columns end the row.
        terminal.handleInputText(ESC + "[" + (r + 1) + ";1H" + TerminalScreenTest.fit(cursor, 2)
                + numText.substring(numText.length() - 5) + (noPermission ? "X" : " ")
                + TerminalScreenTest.fit(isNew ? "ˇ" : "", 2) + TerminalScreenTest.fit(name, 13) + TerminalScreenTest.fit("測試", 4) + " " + TerminalScreenTest.fit(mark, 2)
                + TerminalScreenTest.fit(desc, 34) + TerminalScreenTest.fit(pop, 3) + TerminalScreenTest.fit("", 13));
    }

    private void listScreen() {
        // Rows 3 to 8: only row 3 has the ">" cursor, row 4 has no permission, row 5 has the new
        // mark, rows 6 and 7 are a folder and a category, and row 8 is a dashed separator.
        row(3, ">", 1, false, false, "Test", "◎", "測試用看板", "  5");
        row(4, "", 2, true, false, "Secret", "◎", "隱板", "");
        row(5, "", 3, false, true, "Beauty", "◎", "表特版", "HOT");
        row(6, "", 4, false, false, "Fun", "□", "好玩的看板", "");
        row(7, "", 5, false, false, "Chat", "Σ", "閒聊與八卦", "");
        row(8, "", 6, false, false, "------------", "", "", "");
    }

    @Test
    public void favouriteRowsGiveTheirMarks() {
        listScreen();
        // Reads all six drawn rows, the separator included, in screen order.
        List<PTTBoard> boards = new FavoriteState().readBoards();
        PTTBoard test = boards.get(0), secret = boards.get(1), beauty = boards.get(2);
        PTTBoard fun = boards.get(3), chat = boards.get(4), line = boards.get(5);
        assertEquals(1, test.getId());
        assertEquals("Test", test.getName());
        assertEquals("測試用看板", test.getDescription());
        // The popularity "  5" comes back trimmed.
        assertEquals("5", test.getPopularity());
        assertTrue(test.isEnabled());
        assertFalse(test.isHasNewArticles());
        assertFalse(test.isFolder() || test.isCategory());
        // no permission: X in column 7
        assertFalse(secret.isEnabled());
        // new mark
        assertTrue(beauty.isHasNewArticles());
        assertEquals("HOT", beauty.getPopularity());
        // folder and category marks
        assertTrue(fun.isFolder());
        assertFalse(fun.isCategory());
        assertTrue(chat.isCategory());
        assertFalse(chat.isFolder());
        // a separator is a row whose name is the dashes
        assertTrue(line.isSeparator());
    }

    @Test
    public void folderRowsGiveTheSameMarks() {
        listScreen();
        List<PTTBoard> boards = new AllBoardsState().parseFolderBoards();
        // Uses the same six rows as favouriteRowsGiveTheirMarks, so the folder parser must give
        // the same marks at the same positions.
        assertFalse(boards.get(1).isEnabled());
        assertTrue(boards.get(2).isHasNewArticles());
        assertTrue(boards.get(3).isFolder());
        assertTrue(boards.get(4).isCategory());
        assertEquals("好玩的看板", boards.get(3).getDescription());
    }

    @Test
    public void boardListEndsAtTheFirstRowWithoutAName() {
        listScreen();
        List<PTTBoard> boards = new AllBoardsState().parseScreenBoards();
        // Six boards: the screen has nothing drawn after row 8, so the first row without a name
        // ends the list.
        assertEquals(6, boards.size());
        assertFalse(boards.get(1).isEnabled());
        assertTrue(boards.get(2).isHasNewArticles());
        assertEquals("Chat", boards.get(4).getName());
    }

    @Test
    public void emptyFolderListsNothing() {
        // Only the empty-folder marker row is drawn; both readers must return an empty list rather
        // than a board named after the marker.
        terminal.handleInputText(ESC + "[4;1H" + TerminalScreenTest.fit("    --- 空目錄 ---", 40));
        assertTrue(new FavoriteState().readBoards().isEmpty());
        assertTrue(new AllBoardsState().parseFolderBoards().isEmpty());
    }
}
