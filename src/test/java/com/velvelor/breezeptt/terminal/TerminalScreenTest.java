package com.velvelor.breezeptt.terminal;

import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.state.AllBoardsState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the list screens rest on, on the real Terminal: Big5 bytes land one byte a column (a
 * double-byte character takes two), and SGR runs give the cells the colours the board lists read
 * (BaseBoardState: name cell col 10 cyan = favourite, col 64 = popularity colour).
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalScreenTest {

    private static final String ESC = "\u001b";

    private Terminal terminal;

    @Before
    public void setUp() {
        terminal = clearScreen();
    }

    /** Clears the real Terminal's screen and attributes (the rules tests draw their rows on it); returns it. */
    static Terminal clearScreen() {
        Terminal terminal = Terminal.getInstance();
        terminal.handleInputText(ESC + "[0m" + ESC + "[H" + ESC + "[2J");
        return terminal;
    }

    /** Unicode text as the byte-chars (0-255) the terminal receives. */
    static String big5(String text) {
        return new String(Big5Encoder.encode(text), StandardCharsets.ISO_8859_1);
    }

    /** text padded with spaces to width columns (Big5 bytes); the other row-rule tests draw with it too. */
    static String fit(String text, int width) {
        String bytes = big5(text);
        StringBuilder b = new StringBuilder(bytes);
        while (b.length() < width) b.append(' ');
        return b.toString();
    }

    /** A board-list row as the all-boards list draws it, on screen row r (0-based). */
    private static String boardRow(int r, int num, String name, boolean favourite, String cls,
                                   String desc, String pop, String popSgr) {
        String numText = "     " + num;
        return ESC + "[" + (r + 1) + ";1H" + ESC + "[0;37;40m"
                + "  " + numText.substring(numText.length() - 5) + "   "
                + (favourite ? ESC + "[0;1;36;40m" : "") + fit(name, 13) + ESC + "[0;37;40m"
                + fit(cls, 4) + " " + fit("◎", 2) + fit(desc, 32) + "  "
                + popSgr + fit(pop, 3) + ESC + "[0;37;40m" + fit("", 13);
    }

    @Test
    public void big5RowLandsAtItsColumns() {
        terminal.handleInputText(boardRow(3, 12, "Test", false, "測試", "測試用看板", "  5", ""));

        String bytes = terminal.getLineString(3);
        assertEquals(80, bytes.length());
        assertEquals("12", bytes.substring(2, 7).trim());
        assertEquals("Test", bytes.substring(10, 23).trim());
        assertEquals("測試", Big5Encoder.decode(bytes.substring(23, 27)).trim());
        assertEquals("◎", Big5Encoder.decode(bytes.substring(28, 30)).trim());
        assertEquals("測試用看板", Big5Encoder.decode(bytes.substring(30, 64)).trim());
        assertEquals("5", Big5Encoder.decode(bytes.substring(64, 67)).trim());

        // the decoded row: one char a double-byte pair, so display offsets differ from byte columns
        String line = terminal.getLine(3);
        assertTrue(line, line.startsWith("     12   Test         測試 ◎測試用看板"));
        assertEquals(line.indexOf("測試用看板"), terminal.getDisplayWidth(3, 30));
        assertEquals(line.indexOf("5"), terminal.getDisplayWidth(3, 66));

        // a pair split over two reads lands in the same two columns
        String pair = big5("看");
        terminal.handleInputText(ESC + "[6;11H" + pair.charAt(0));
        terminal.handleInputText(pair.substring(1) + big5("板"));
        assertEquals(pair, terminal.getLineString(5).substring(10, 12));
        assertEquals("看板", terminal.getLine(5).trim());
        assertEquals(14, terminal.getCursorCol());
    }

    @Test
    public void sgrRunGivesTheCellColoursTheBoardListReads() {
        terminal.handleInputText(boardRow(3, 1, "Test", true, "測試", "測試用看板", "  5", ESC + "[0;37;40m")
                + boardRow(4, 2, "Beauty", true, "表特", "表特版", "HOT", ESC + "[0;1;35;40m")
                + boardRow(5, 3, "Linux", false, "系統", "Linux 作業系統", " 18", ESC + "[0;1;31;40m"));

        Cell name = terminal.getCellAttrRaw(3, 10);
        assertEquals(6, name.getColor());
        assertTrue(name.isBright());
        assertEquals(0, name.getBackgroundColor());
        assertEquals(7, terminal.getCellAttrRaw(3, 23).getColor());
        assertEquals(7, terminal.getCellAttrRaw(5, 10).getColor());
        assertEquals(5, terminal.getCellAttrRaw(4, 64).getColor());
        assertEquals(1, terminal.getCellAttrRaw(5, 64).getColor());

        // the all-boards parser reads those cells
        List<PTTBoard> boards = new AllBoardsState().parseScreenBoards();
        assertEquals(3, boards.size());
        assertEquals("Test", boards.get(0).getName());
        assertEquals("測試用看板", boards.get(0).getDescription());
        assertTrue(boards.get(0).isFavorite());
        assertEquals(7, boards.get(0).getPopularityColor());
        assertEquals("Beauty", boards.get(1).getName());
        assertTrue(boards.get(1).isFavorite());
        assertEquals("HOT", boards.get(1).getPopularity());
        assertEquals(5, boards.get(1).getPopularityColor());
        assertEquals("Linux", boards.get(2).getName());
        assertEquals("Linux 作業系統", boards.get(2).getDescription());
        assertFalse(boards.get(2).isFavorite());
        assertEquals("18", boards.get(2).getPopularity());
        assertEquals(1, boards.get(2).getPopularityColor());
    }

    @Test
    public void sgrParametersResetAndReverse() {
        String pair = big5("紅");
        terminal.handleInputText(ESC + "[8;1H" + ESC + "[1;33;44mA" + ESC + "[mB" + ESC + "[7mC" + ESC + "[0m"
                // a double-byte character in two colours (lead byte red, trail byte green)
                + ESC + "[31m" + pair.charAt(0) + ESC + "[32m" + pair.charAt(1) + ESC + "[m");

        Cell a = terminal.getCellAttrRaw(7, 0);
        assertEquals(3, a.getColor());
        assertTrue(a.isBright());
        assertEquals(4, a.getBackgroundColor());
        Cell b = terminal.getCellAttrRaw(7, 1);
        assertEquals(7, b.getColor());
        assertFalse(b.isBright());
        assertEquals(0, b.getBackgroundColor());
        Cell c = terminal.getCellAttrRaw(7, 2);
        assertTrue(c.isReverse());
        assertEquals(0, c.getColor());
        assertEquals(7, c.getBackgroundColor());
        assertEquals(1, terminal.getCellAttrRaw(7, 3).getColor());
        assertEquals(2, terminal.getCellAttrRaw(7, 4).getColor());
        assertEquals("ABC紅", terminal.getLine(7).trim());
    }

    @Test
    public void eraseDisplayClearsWholeRowsBesideTheCursorRow() {
        String rows = "";
        for (int r = 1; r <= 3; r++) rows += ESC + "[" + r + ";1Habcdef";
        terminal.handleInputText(rows + ESC + "[2;4H" + ESC + "[J"); // from the cursor to the end
        assertEquals("abcdef", terminal.getLine(0).trim());
        assertEquals("abc", terminal.getLine(1).trim());
        assertEquals("", terminal.getLine(2).trim());

        terminal.handleInputText(rows + ESC + "[2;4H" + ESC + "[1J"); // from the start to the cursor
        assertEquals("", terminal.getLine(0).trim());
        assertEquals("ef", terminal.getLine(1).trim());
        assertEquals("abcdef", terminal.getLine(2).trim());
    }
}
