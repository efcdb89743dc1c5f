package com.velvelor.breezeptt.terminal_mode;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal.TerminalSender;
import com.velvelor.breezeptt.terminal_mode.smartbtn.ShortcutButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the terminal screen sends for keys, typed and pasted text, and which extra smart buttons a
 * screen's prompt adds (TerminalTextView, TerminalModeController): the bytes are caught where
 * Terminal hands them to its sender.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalKeyRulesTest {
    private static final String ESC = "\u001b";
    private final StringBuilder sent = new StringBuilder();
    private TerminalSender saved;
    private TerminalTextView view;
    private TerminalModeController controller;

    /** Catches what Terminal sends, as byte-chars, in order. */
    private class Catcher extends TerminalSender {
        Catcher() {
            super(null);
        }

        @Override
        public void send(byte[] data) {
            sent.append(new String(data, StandardCharsets.ISO_8859_1));
        }

        @Override
        public void send(String text) {
            sent.append(text);
        }
    }

    private static Field senderField() throws Exception {
        Field f = Terminal.class.getDeclaredField("inputSender");
        f.setAccessible(true);
        return f;
    }

    @Before public void up() throws Exception {
        saved = (TerminalSender) senderField().get(Terminal.getInstance());
        senderField().set(Terminal.getInstance(), new Catcher());
        Terminal.getInstance().handleInputText(ESC + "[0m" + ESC + "[H" + ESC + "[2J");
        controller = new TerminalModeController(); // the default handler: no screen of its own
        view = new TerminalTextView(PTTApplication.getInstance());
        view.applicationKeys = controller;
    }

    @After public void down() throws Exception {
        senderField().set(Terminal.getInstance(), saved);
    }

    private String key(int code, int meta) {
        sent.setLength(0);
        view.onKeyDown(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
        return sent.toString();
    }

    @Test
    public void hardwareKeys() {
        assertEquals(ESC + "[A", key(KeyEvent.KEYCODE_DPAD_UP, 0));
        assertEquals(ESC + "[B", key(KeyEvent.KEYCODE_DPAD_DOWN, 0));
        assertEquals(ESC + "[C", key(KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        assertEquals(ESC + "[D", key(KeyEvent.KEYCODE_DPAD_LEFT, 0));
        assertEquals(ESC + "[5~", key(KeyEvent.KEYCODE_PAGE_UP, 0));
        assertEquals(ESC + "[6~", key(KeyEvent.KEYCODE_PAGE_DOWN, 0));
        assertEquals("\r\n", key(KeyEvent.KEYCODE_ENTER, 0));
        assertEquals("\b", key(KeyEvent.KEYCODE_DEL, 0));
        assertEquals("\u0003", key(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON));
        assertEquals("\u001a", key(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_RIGHT_ON));
        assertEquals("q", key(KeyEvent.KEYCODE_Q, 0));
        assertEquals("Q", key(KeyEvent.KEYCODE_Q, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON));
        assertEquals(" ", key(KeyEvent.KEYCODE_SPACE, 0));
    }

    private static String big5(String text) {
        return new String(Big5Encoder.encode(text), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void typedAndPastedTextGoesAsBig5WithCarriageReturns() {
        InputConnection ime = view.onCreateInputConnection(new EditorInfo());
        ime.commitText("推文 ok\n", 1);
        assertEquals(big5("推文 ok") + "\r", sent.toString());

        sent.setLength(0);
        ime.setComposingText("看板", 1);
        assertEquals("", sent.toString());
        ime.finishComposingText(); // what was still being composed goes when composing ends
        assertEquals(big5("看板"), sent.toString());

        sent.setLength(0);
        ime.deleteSurroundingText(3, 0);
        assertEquals("\b", sent.toString());

        sent.setLength(0);
        ClipboardManager clipboard = (ClipboardManager) PTTApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "第一行\n第二行"));
        view.onTextContextMenuItem(android.R.id.paste);
        assertEquals(big5("第一行") + "\r" + big5("第二行"), sent.toString());
    }

    private List<String> actions() {
        List<String> list = new ArrayList<>();
        for (ShortcutButton b : controller.getSmartButtons()) list.add(b.getAction());
        return list;
    }

    @Test
    public void promptsAddYesNoAndAnyKeyButtons() {
        Terminal terminal = Terminal.getInstance();
        assertEquals(new ArrayList<String>(), actions());

        // a yes/no question counts only while the cursor sits on its row
        terminal.handleInputText(ESC + "[23;1H" + big5("確定要刪除嗎? [y/N]: ") + ESC + "[1;1H");
        assertEquals(new ArrayList<String>(), actions());
        terminal.handleInputText(ESC + "[23;21H");
        assertEquals(List.of("key:y\r", "key:n\r"), actions());

        terminal.handleInputText(ESC + "[24;1H" + big5("請按任意鍵繼續") + ESC + "[23;21H");
        assertEquals(List.of("key:y\r", "key:n\r", "key: "), actions());
    }

    @Test
    public void dragsSendUpAndDownPastAThreshold() {
        sent.setLength(0);
        float threshold = com.velvelor.breezeptt.ansi.AnsiTextUtils.getScreenHeight(PTTApplication.getInstance()) / 24f;
        controller.setTextSize(threshold * 0.6f);
        assertEquals("", sent.toString());
        controller.setTextSize(threshold * 0.6f); // adds up
        assertEquals(ESC + "[A", sent.toString());
        sent.setLength(0);
        controller.setTextSize(-threshold - 1);
        assertEquals(ESC + "[B", sent.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onAnArticleListEnterAndRightOpenTheArticleUnderTheCursorByNumber() {
        Terminal terminal = Terminal.getInstance();
        controller.updateState(new com.velvelor.breezeptt.state.BoardArticlesListState("Test"));
        terminal.handleInputText(ESC + "[21;1H" + big5("     49 + 111/22 bob          轉 [轉錄] 轉錄的文章")
                + ESC + "[22;1H" + big5(">   ★  M   9/30 test         □ [公告] 測試板板規") + ESC + "[22;1H");
        assertEquals(ESC + "[C", key(KeyEvent.KEYCODE_ENTER, 0)); // not CR LF
        assertEquals(50, terminal.getArticleIndex()); // a pinned row counts on from the numbered one above
        terminal.handleInputText(ESC + "[21;1H");
        assertEquals(ESC + "[C", key(KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        assertEquals(49, terminal.getArticleIndex());
        terminal.handleInputText(ESC + "[21;10H"); // off the number column: nothing
        assertEquals("", key(KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        assertEquals(ESC + "[A", key(KeyEvent.KEYCODE_DPAD_UP, 0)); // the other keys as they are
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uploadIsEndedWithTheEndKey() {
        controller.updateState(new com.velvelor.breezeptt.state.UploadFileState());
        List<String> actions = actions();
        assertEquals("key:" + ESC + "[4~", actions.get(actions.size() - 1)); // the screen's End button
        sent.setLength(0);
        new com.velvelor.breezeptt.state.UploadFileState().onNextState(null); // leaving the screen
        assertEquals(ESC + "[4~", sent.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
