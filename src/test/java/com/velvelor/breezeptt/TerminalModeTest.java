/*
 * Drives TerminalModeActivity and its standalone variant against a BBS that BbsTestSupport starts
 * and logs into before each test. Each screen is opened through start(), which records its
 * controller in opened so that tearDown can close them all. Input reaches the terminal through the
 * view's input connection, onKeyDown, synthetic touch events, the bottom bar's menu, or the smart
 * buttons. Each step is followed by a waitFor on the shown text, the terminal's state class or a
 * button label, because the BBS answers asynchronously. Helpers that throw AssertionError, such as
 * button(), are wrapped by hasButton for polling.
 */
package com.velvelor.breezeptt;

import static com.velvelor.breezeptt.BbsTestSupport.start;
import static com.velvelor.breezeptt.BbsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.FavoriteState;
import com.velvelor.breezeptt.state.TopBoardsState;
import com.velvelor.breezeptt.state.VoteAgainState;
import com.velvelor.breezeptt.state.VoteBoxState;
import com.velvelor.breezeptt.state.VoteNumberState;
import com.velvelor.breezeptt.state.WaterBallState;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeActivity;
import com.velvelor.breezeptt.terminal_mode.TerminalModeStandaloneActivity;
import com.velvelor.breezeptt.terminal_mode.VirtualKeyboardFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.time.Duration;

/** Terminal mode (terminal_mode/) as the app opens it after login, against the stand-in BBS. */
@RunWith(RobolectricTestRunner.class)
public class TerminalModeTest {
    /**
     * Controllers of every activity a test opens, in opening order; tearDown closes them, and the
     * keyboard test recreates the last one.
     */
    private final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    @Before public void up() throws Exception {
        BbsTestSupport.setUp();
        // logIn is given opened, so the screens it opens are closed with the rest.
        BbsTestSupport.logIn(opened, "test", "test1234");
    }

    @After public void down() {
        BbsTestSupport.tearDown(opened);
    }

    private TerminalModeActivity open() {
        Intent intent = new Intent(PTTApplication.getInstance(), TerminalModeActivity.class);
        return start(opened, TerminalModeActivity.class, intent).get();
    }

    private static String shown(TerminalModeActivity activity) {
        // This is the view's text, which can lag Terminal.getScreenText(); waitShown prints both
        // when it fails.
        return activity.getTerminalView().getText().toString();
    }

    /** Waits until the text view shows text, with both screens in the message otherwise. */
    private static void waitShown(TerminalModeActivity activity, String text) {
        boolean ok = waitFor(() -> shown(activity).contains(text));
        assertTrue("[" + text + "] view:\n" + shown(activity) + "\nterminal:\n" + Terminal.getInstance().getScreenText(), ok);
    }

    /** The smart-button bar's button labelled label (portrait bar). */
    private static Button button(TerminalModeActivity activity, String label) {
        // Only the portrait bar is searched.
        ViewGroup bar = activity.findViewById(ViewIds.smartButtonsPortrait);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Every child is cast to Button, and the labels seen are collected for the failure
            // message.
            Button b = (Button) bar.getChildAt(i);
            if (b.getText().toString().equals(label)) return b;
            all.append(b.getText()).append(' ');
        }
        throw new AssertionError("no button " + label + " in: " + all);
    }

    private static void key(TerminalModeActivity activity, int code) {
        // Calls the view's onKeyDown directly instead of dispatching, so only the terminal view
        // handles the key.
        activity.getTerminalView().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void typingABoardNameOpensItsArticleList() {
        TerminalModeActivity activity = open();
        waitShown(activity, "(F)avorite");
        // Fails unless the main-menu bar has this button; the returned button is not used.
        button(activity, "我的最愛");
        key(activity, KeyEvent.KEYCODE_S);
        waitShown(activity, "請輸入看板名稱");
        // commitText sends the text as the keyboard would, with no Enter after it.
        activity.getTerminalView().onCreateInputConnection(new EditorInfo()).commitText("Test", 1);
        waitShown(activity, "Test");
        key(activity, KeyEvent.KEYCODE_ENTER);
        waitShown(activity, "請按任意鍵繼續");
        // The any-key button can appear after the prompt text, so it is polled for before
        // clicking.
        assertTrue(waitFor(() -> { try { button(activity, "按任意鍵繼續"); return true; } catch (AssertionError e) { return false; } }));
        button(activity, "按任意鍵繼續").performClick();
        waitShown(activity, "看板《Test》");
        button(activity, "搜尋作者").performClick(); // the keyboard then asks for Latin letters
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills in info, whose variation must become visible-password, the
        // type that asks for Latin letters.
        assertTrue(waitFor(() -> activity.getTerminalView().onCreateInputConnection(info) != null
                && (info.inputType & EditorInfo.TYPE_MASK_VARIATION) == EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
        // A newline in committed text acts as Enter.
        activity.getTerminalView().onCreateInputConnection(info).commitText("bob\n", 1);
        waitShown(activity, "搜尋《Test》");
    }

    /** A tap on the screen: down and up, then the double-tap wait passes. */
    private static void tap(TerminalModeActivity activity) {
        // Down and up at one point, 20 ms apart; idling 500 ms lets the double-tap wait pass so
        // the gesture counts as a single tap.
        swipe(activity, 100, 100, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A one-finger gesture through the given points, 20 ms apart. */
    private static void swipe(TerminalModeActivity activity, float... xy) {
        View view = activity.getTerminalView();
        long t = SystemClock.uptimeMillis();
        // Points come as x,y pairs: the first is DOWN, the last is UP and any between are MOVE.
        // With one point, only DOWN is sent.
        int n = xy.length / 2;
        for (int i = 0; i < n; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share down time t, and event i is at t + 20 * i; three points give 0, 20
            // and 40 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, xy[2 * i], xy[2 * i + 1], 0));
        }
        BbsTestSupport.idleMain();
    }

    /** Opens board Test from the main menu as typed, past its cover. */
    private TerminalModeActivity openBoardTest() {
        TerminalModeActivity activity = open();
        waitShown(activity, "(F)avorite");
        // s opens board search, Test is the name, and the newline confirms it.
        activity.getTerminalView().onCreateInputConnection(new EditorInfo()).commitText("sTest\n", 1);
        waitShown(activity, "請按任意鍵繼續");
        // Space passes the board's cover screen.
        key(activity, KeyEvent.KEYCODE_SPACE);
        waitShown(activity, "看板《Test》");
        return activity;
    }

    @Test
    public void smartButtonAndTapOpenAnArticleAndAppModeItsNativeScreen() {
        TerminalModeActivity activity = openBoardTest();
        // Waits until the controller is active before using the bar.
        assertTrue(waitFor(() -> activity.getController().isActive()));
        button(activity, "APP Mode").performClick();
        Intent board = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoardViewActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("Test", board.getStringExtra("board"));
        // fromTerminal marks the board screen as opened from terminal mode.
        assertTrue(board.getBooleanExtra("fromTerminal", false));

        button(activity, "末篇").performClick();
        waitShown(activity, "轉錄的文章");
        tap(activity); // the pinned row last, counted on from the numbered row above it
        waitShown(activity, "標題  [公告] 測試板板規");
        assertTrue(waitFor(() -> Terminal.getInstance().getPttState() instanceof ArticleViewState));
        // The article's bar replaces the list's. Polling for its own button together with APP Mode
        // keeps the click from reaching the list's APP Mode.
        assertTrue(waitFor(() -> {
            try { button(activity, "主題首篇"); button(activity, "APP Mode"); return true; } catch (AssertionError e) { return false; }
        }));
        button(activity, "APP Mode").performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleViewActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("Test", article.getStringExtra("board"));
        // The tapped article is number 50.
        assertEquals(50, article.getIntExtra("articleID", 0));
        assertTrue(article.getBooleanExtra("fromTerminal", false));

        // x goes 400, 250, 100 at y 200 over 40 ms: a swipe from right to left.
        swipe(activity, 400, 200, 250, 200, 100, 200); // right to left: back
        waitShown(activity, "看板《Test》");
        assertTrue(waitFor(() -> Terminal.getInstance().getPttState() instanceof BoardArticlesListState));
        // Steps of 50, 10 and 10 pixels over 60 ms make a slow upward drag.
        swipe(activity, 100, 300, 100, 250, 100, 240, 100, 230); // a slow drag up: the cursor one row up
        assertTrue(waitFor(() -> Terminal.getInstance().getLine(Terminal.getInstance().getCursorRow()).contains("轉錄的文章")));
        long t = SystemClock.uptimeMillis(); // a double tap: Enter, the article under the cursor
        // Four events 60 ms apart alternate DOWN and UP at one point: down at 0, up at 60, down at
        // 120, up at 180.
        for (int i = 0; i < 4; i++)
            activity.getTerminalView().dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i,
                    i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 100, 100, 0));
        waitShown(activity, "轉錄內容放在這裡");
        button(activity, "←").performClick();
        waitShown(activity, "看板《Test》");
        swipe(activity, 100, 200, 250, 200, 400, 200); // left to right: enter
        waitShown(activity, "轉錄內容放在這裡");
    }

    /** Picks an item of the bottom bar's menu, as a tap on it does. */
    private static void menu(TerminalModeActivity activity, int id) {
        // performIdentifierAction runs the item's handler as a tap would, without touching the
        // view.
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(ViewIds.bottomBar)).getMenu();
        menu.performIdentifierAction(id, 0);
        BbsTestSupport.idleMain();
    }

    /** Presses the keys of the virtual keyboard sheet the bottom bar opens (one sheet). */
    private static void keyboard(TerminalModeActivity activity, int... keys) {
        menu(activity, R.id.action_keyboard);
        // Each call opens the sheet through the menu, finds it by its fragment tag, then clicks
        // the key views in the order given.
        androidx.fragment.app.Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("action key");
        for (int k : keys) sheet.getView().findViewById(k).performClick();
        BbsTestSupport.idleMain();
    }

    /** Two fingers on the view, from span apart to toSpan apart, their centre moving shift to the left. */
    private static void pinch(View view, float span, float toSpan, float shift) {
        // Five events 30 ms apart: first finger down, second finger down, two moves, then second
        // finger up.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // The middle move is halfway in both span and shift. For span 200 to 400 with no shift,
        // the fingers sit at 200 and 400, then 150 and 450, then 100 and 500.
        float[] spans = {span, span, (span + toSpan) / 2, toSpan, toSpan}, shifts = {0, 0, shift / 2, shift, shift};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int e = 0; e < actions.length; e++) {
            // The first event has one pointer; the others carry both.
            int count = e == 0 ? 1 : 2;
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                // x is centred on 300 minus the shift, with pointer 0 to the left of the centre
                // and pointer 1 to the right. For span 100 and shift 180: 250 and 350, then 160
                // and 260, then 70 and 170.
                coords[i].x = 300 - shifts[e] + (i == 0 ? -spans[e] / 2 : spans[e] / 2);
                coords[i].y = 300;
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            // Pointer count, properties and coordinates are passed explicitly, with the
            // touchscreen as the source.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * e, actions[e], count, props, coords, 0, 0, 1, 1, 0, 0,
                    android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
    }

    @Test
    public void bottomBarZoomsExplainsAndTypesFromTheKeyboardSheet() {
        TerminalModeActivity activity = open();
        waitShown(activity, "(F)avorite");
        // The base size is read once the main menu shows, and the zoom factors are measured
        // against it.
        float base = activity.getTerminalView().getTextSize();
        menu(activity, R.id.zoom_in_out);
        // The zoom item toggles: first to 1.3 times the base, then back to the base.
        assertEquals(base * 1.3f, activity.getTerminalView().getTextSize(), 0.01f);
        android.widget.HorizontalScrollView flex = activity.findViewById(ViewIds.flexTerminalView);
        menu(activity, R.id.zoom_in_out);
        assertEquals(base, activity.getTerminalView().getTextSize(), 0.01f);

        // Fingers moving from 200 to 400 apart double the span, and the size must end above 1.2
        // times the base.
        pinch(flex, 200, 400, 0); // two fingers apart: bigger
        assertTrue(activity.getTerminalView().getTextSize() > base * 1.2f);

        menu(activity, R.id.help);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertTrue(((android.widget.TextView) help.findViewById(android.R.id.message)).getText().toString().contains("Enter"));
        help.dismiss();

        keyboard(activity, R.id.keyCtrl, R.id.keyZ); // Ctrl latches, then z sends ^Z
        keyboard(activity, R.id.keyF);
        // The F key at the main menu leads to the board list.
        waitShown(activity, "【看板列表】");

        // a sheet left open is put back when the screen is re-created (the process restored)
        menu(activity, R.id.action_keyboard);
        // The last controller opened is this activity's.
        ActivityController<?> screen = opened.get(opened.size() - 1);
        screen.recreate();
        // After recreate, the fragment manager has restored the sheet under the same tag.
        assertTrue(((TerminalModeActivity) screen.get()).getSupportFragmentManager().findFragmentByTag("action key")
                instanceof VirtualKeyboardFragment);
    }

    /** Picks the item labelled label of the popup the bottom bar's launch button shows. */
    private static void popupItem(TerminalModeActivity activity, String label) {
        menu(activity, R.id.launch_shortcut);
        // The popup shown by the launch item is the latest ListPopupWindow.
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        android.widget.ListAdapter items = popup.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Each row is built by the adapter and read as a TextView, and the first row with a
            // matching label is clicked.
            View row = items.getView(i, null, null);
            if (((android.widget.TextView) row).getText().toString().equals(label)) {
                popup.performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    @Test
    public void launchPopupReachesEachScreenAndLogoutReconnects() {
        TerminalModeActivity activity = open();
        waitShown(activity, "(F)avorite");
        popupItem(activity, "我的最愛");
        assertTrue(waitFor(() -> Terminal.getInstance().getPttState() instanceof FavoriteState));
        popupItem(activity, "熱門看板");
        assertTrue(waitFor(() -> Terminal.getInstance().getPttState() instanceof TopBoardsState));
        popupItem(activity, "信箱");
        waitShown(activity, "【郵件選單】");
        popupItem(activity, "使用者名單");
        waitShown(activity, "【休閒聊天】");
        popupItem(activity, "主選單");
        waitShown(activity, "【主功能表】");
        popupItem(activity, "登出");
        waitShown(activity, "請輸入代號"); // the connection closed, and this screen reconnects
    }

    private static boolean hasButton(TerminalModeActivity activity, String label) {
        try {
            button(activity, label);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    @Test
    public void standaloneIconConnectsAndLogsInFromTheWelcomeButton() {
        // Closes everything the login in up() opened.
        BbsTestSupport.closeAll(opened);
        BbsTestSupport.idleTerminal(); // as from the launcher: no session yet
        // No intent is passed to start for the standalone screen.
        TerminalModeStandaloneActivity activity = start(opened, TerminalModeStandaloneActivity.class, null).get();
        waitShown(activity, "請輸入代號");
        assertTrue(waitFor(() -> hasButton(activity, "登入")));
        button(activity, "登入").performClick();
        // The login dialog is the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editUsername)).setText("test");
        ((EditText) dialog.findViewById(R.id.editPassword)).setText("test1234");
        dialog.findViewById(R.id.btnLogin).performClick();
        // After login the BBS may first show a press-any-key screen or go straight to the main
        // menu; either is accepted, and the key screen is passed if present.
        assertTrue(waitFor(() -> shown(activity).contains("【主功能表】") || hasButton(activity, "按任意鍵繼續")));
        if (hasButton(activity, "按任意鍵繼續")) button(activity, "按任意鍵繼續").performClick();
        waitShown(activity, "【主功能表】");

        PTTApplication.getInstance().setActiveHost(activity.getTaskId(), true); // this task in the background
        // With this task as host in the background, the monitor is active; the flag is reset right
        // after.
        assertTrue(PTTApplication.getInstance().isMonitorActive());
        PTTApplication.getInstance().setActiveHost(activity.getTaskId(), false);
    }

    @Test
    public void aUrlInAnArticleIsALinkOpenedInACustomTab() {
        TerminalModeActivity activity = open();
        waitShown(activity, "(F)avorite");
        // Opens Beauty through board search, then passes its cover.
        activity.getTerminalView().onCreateInputConnection(new EditorInfo()).commitText("sBeauty\n", 1);
        waitShown(activity, "請按任意鍵繼續");
        key(activity, KeyEvent.KEYCODE_SPACE);
        waitShown(activity, "看板《Beauty》");
        // 1 and Enter move the cursor to article 1.
        activity.getTerminalView().onCreateInputConnection(new EditorInfo()).commitText("1\n", 1);
        assertTrue(waitFor(() -> Terminal.getInstance().getLine(Terminal.getInstance().getCursorRow()).contains("晚霞")));
        tap(activity);
        waitShown(activity, "sunset.png");
        // Links in the view are URLSpans, and the first two must be the article's two image URLs
        // in text order.
        android.text.Spanned text = (android.text.Spanned) activity.getTerminalView().getText();
        android.text.style.URLSpan[] links = text.getSpans(0, text.length(), android.text.style.URLSpan.class);
        java.util.List<String> urls = new java.util.ArrayList<>();
        for (android.text.style.URLSpan link : links) urls.add(link.getURL());
        assertEquals("[http://127.0.0.1:8080/img/sunset.png, http://127.0.0.1:8080/img/moon.png]", urls.subList(0, 2).toString());
        // Clicking the span starts an ACTION_VIEW intent with its URL as the data.
        links[0].onClick(activity.getTerminalView());
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://127.0.0.1:8080/img/sunset.png", tab.getDataString());
    }

    @Test
    public void mainMenuAndBoardListButtonsOpenABoard() {
        TerminalModeActivity activity = open();
        waitShown(activity, "(F)avorite");
        button(activity, "熱門看板").performClick();
        assertTrue(waitFor(() -> Terminal.getInstance().getPttState() instanceof TopBoardsState));
        assertTrue(waitFor(() -> hasButton(activity, "Food"))); // one button a listed board
        button(activity, "Food").performClick();
        waitShown(activity, "看板《Food》");
    }

    @Test
    public void pushesThroughTheSmartButtons() {
        TerminalModeActivity activity = openBoardTest();
        button(activity, "末篇").performClick();
        waitShown(activity, "轉錄的文章");
        swipe(activity, 100, 300, 100, 250, 100, 240, 100, 230); // up to bob's article 49
        assertTrue(waitFor(() -> Terminal.getInstance().getLine(Terminal.getInstance().getCursorRow()).contains("轉錄的文章")));
        // The push goes through the push button, the first push type, the typed text, the
        // keyboard's Enter, then Yes.
        button(activity, "推文").performClick();
        assertTrue(waitFor(() -> hasButton(activity, "1.推薦")));
        button(activity, "1.推薦").performClick();
        assertTrue(waitFor(() -> hasButton(activity, "ENTER")));
        activity.getTerminalView().onCreateInputConnection(new EditorInfo()).commitText("按鈕推文", 1);
        waitShown(activity, "按鈕推文"); // while typing the bar has no ENTER button: the keyboard's Enter
        key(activity, KeyEvent.KEYCODE_ENTER);
        assertTrue(waitFor(() -> hasButton(activity, "Yes"))); // the question is on the cursor row
        button(activity, "Yes").performClick();
        waitShown(activity, "看板《Test》");
        // A tap opens the article again so the new push line can be seen.
        tap(activity);
        waitShown(activity, "推 test: 按鈕推文");
    }

    @Test
    public void mailboxOpensAMailAndAppModeTheMailList() {
        TerminalModeActivity activity = open();
        waitShown(activity, "(F)avorite");
        popupItem(activity, "信箱"); // from the main menu the action stops at the mail menu
        waitShown(activity, "【電子郵件】");
        // r and Enter open the mail list from the mail menu.
        activity.getTerminalView().onCreateInputConnection(new EditorInfo()).commitText("r\n", 1);
        waitShown(activity, "【郵件選單】");
        assertTrue(waitFor(() -> hasButton(activity, "寄信") && hasButton(activity, "APP Mode")));
        button(activity, "APP Mode").performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.velvelor.breezeptt.mail.MailListActivity.class.getName(), mail.getComponent().getClassName());
        // A tap on the mail list opens the mail under the cursor.
        tap(activity);
        waitShown(activity, "標題");
        assertTrue(waitFor(() -> Terminal.getInstance().getPttState() instanceof ArticleViewState));
    }

    /** The bar's button whose label starts with prefix. */
    private static Button buttonStarting(TerminalModeActivity activity, String prefix) {
        // Unlike button(), returns null when no label matches, so callers poll with a null check.
        ViewGroup bar = activity.findViewById(ViewIds.smartButtonsPortrait);
        for (int i = 0; i < bar.getChildCount(); i++) {
            Button b = (Button) bar.getChildAt(i);
            if (b.getText().toString().startsWith(prefix)) return b;
        }
        return null;
    }

    private static void waitState(Class<?> state) {
        // The state's simple name is the failure message.
        assertTrue(state.getSimpleName(), waitFor(() -> state.isInstance(Terminal.getInstance().getPttState())));
    }

    @Test
    public void votesThroughTheListBallotAndOpinionButtons() {
        TerminalModeActivity activity = openBoardTest();
        // V on the board list opens the vote choice.
        activity.getTerminalView().onCreateInputConnection(new EditorInfo()).commitText("V", 1);
        waitShown(activity, "要投幾號投票");
        waitState(VoteNumberState.class);
        assertTrue(waitFor(() -> buttonStarting(activity, "(2)") != null && buttonStarting(activity, "(1)") != null));
        buttonStarting(activity, "(1)").performClick(); // sends "(1)" and Enter
        waitShown(activity, "【 投票箱 】 本週最想吃的午餐");
        // After choosing, the screen is the ballot; the option, cancel and next-page buttons must
        // all appear.
        waitState(VoteAgainState.class);
        assertTrue(waitFor(() -> hasButton(activity, "A) 牛肉麵") && hasButton(activity, "D) 水餃")
                && hasButton(activity, "取消投票") && hasButton(activity, "下一頁")));
        button(activity, "A) 牛肉麵").performClick();
        // The chosen option is marked with *, and one vote remains.
        waitShown(activity, "* A) 牛肉麵");
        waitShown(activity, "你還可以投 1 票");
        button(activity, "完成投票").performClick();
        waitShown(activity, "寶貴的意見嗎");
        // Waits both for Yes and for the finish button to be gone before answering.
        assertTrue(waitFor(() -> hasButton(activity, "Yes") && !hasButton(activity, "完成投票")));
        button(activity, "Yes").performClick();
        waitShown(activity, "最多三行");
        waitState(VoteBoxState.class);
        assertTrue(waitFor(() -> hasButton(activity, "Enter")));
        activity.getTerminalView().onCreateInputConnection(new EditorInfo()).commitText("好吃", 1);
        waitShown(activity, ": 好吃");
        button(activity, "Enter").performClick();
        button(activity, "Enter").performClick(); // an empty line ends the opinion
        assertTrue(waitFor(() -> hasButton(activity, "(S)儲存") && hasButton(activity, "(Q)取消")));
        button(activity, "(S)儲存").performClick();
        // A key press passes the confirmation and returns to the board list.
        waitShown(activity, "已完成投票！");
        key(activity, KeyEvent.KEYCODE_SPACE);
        waitShown(activity, "看板《Test》");
        activity.getTerminalView().onCreateInputConnection(new EditorInfo()).commitText("V", 1);
        // Opening the vote again shows one voter.
        waitShown(activity, "1人");
    }

    @Test
    public void waterBallReplyReviewsAndThrowsThroughTheButtons() {
        TerminalModeActivity activity = open();
        waitShown(activity, "(F)avorite");
        keyboard(activity, R.id.keyCtrl, R.id.keyR); // Ctrl-R (the 回覆水球 button's keys): to the last ball's sender
        waitShown(activity, "丟 bob 水球:");
        waitState(WaterBallState.class);
        // While a reply is open, the reply button itself is absent from the bar.
        assertTrue(waitFor(() -> hasButton(activity, "水球回顧") && hasButton(activity, "上") && !hasButton(activity, "回覆水球")));
        button(activity, "水球回顧").performClick();
        waitShown(activity, "水─球─回─顧");
        assertTrue(waitFor(() -> hasButton(activity, "下一則") && hasButton(activity, "上個ID") && !hasButton(activity, "水球回顧")));
        // The next message belongs to the other sender; next ID goes back to the first.
        button(activity, "下一則").performClick();
        waitShown(activity, "丟 alice 水球:");
        button(activity, "下個ID").performClick();
        waitShown(activity, "丟 bob 水球:");
        // The text is typed after the prompt, and Enter throws the ball.
        activity.getTerminalView().onCreateInputConnection(new EditorInfo()).commitText("收到", 1);
        waitShown(activity, "丟 bob 水球: 收到");
        key(activity, KeyEvent.KEYCODE_ENTER);
        waitShown(activity, "已丟出水球給 bob");
    }

    /** Real text measurement (NATIVE graphics): the zoomed text outgrows the scroll view, and two fingers scroll it. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void zoomedScreenScrollsSidewaysWithTwoFingers() {
        TerminalModeActivity activity = open();
        waitShown(activity, "(F)avorite");
        android.widget.HorizontalScrollView flex = activity.findViewById(ViewIds.flexTerminalView);
        BbsTestSupport.idleMain();
        // Both widths are taken after layout at normal size.
        int width = flex.getWidth(), textWidth = activity.getTerminalView().getWidth();
        menu(activity, R.id.zoom_in_out); // 1.3x: the text grows, the scroll view keeps its width
        BbsTestSupport.idleMain();
        // The scroll view keeps its width while the text view grows past it, which leaves room to
        // scroll.
        assertEquals(width, flex.getWidth());
        assertTrue(activity.getTerminalView().getWidth() > textWidth);
        assertTrue(activity.getTerminalView().getWidth() > flex.getWidth());
        // Equal spans of 100 leave the zoom alone, and the centre moves 180 pixels left: the
        // fingers start at 250 and 350 and end at 70 and 170.
        pinch(flex, 100, 100, 180); // two fingers dragged right to left
        // A scrollX above zero means the view has scrolled into the wider text.
        assertTrue(flex.getScrollX() > 0);
    }
}
