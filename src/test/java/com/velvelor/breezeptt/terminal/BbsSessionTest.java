/*
 * Drives the app's real Terminal, CommandQueue and command classes against a BBS that
 * BbsTestSupport starts for this class, checking login, the favourites list, a board's article
 * list and a full article read against that BBS's seed data. run is the shared driver: it attaches
 * a listener, enqueues the command in its group, processes the queue and polls until the command
 * completes or fails. Terminal and CommandQueue are singletons, so the session carries over from
 * test to test; login returns early when a session is already open, and disconnect aborts every
 * queued group before dropping the connection. The static terminalUsed flag ensures that the
 * tracing, the initial disconnect and the final disconnect happen once per class run.
 */
package com.velvelor.breezeptt.terminal;

import com.velvelor.breezeptt.ArticleInfo;
import com.velvelor.breezeptt.BbsTestSupport;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.CommentItem;
import com.velvelor.breezeptt.articleView.items.TextItem;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.EnterArticleCommand;
import com.velvelor.breezeptt.command.EnterBoardCommand;
import com.velvelor.breezeptt.command.FetchArticleContentCommand;
import com.velvelor.breezeptt.command.GetArticlesListCommand;
import com.velvelor.breezeptt.command.LeaveCommand;
import com.velvelor.breezeptt.command.ListNavigationCommand;
import com.velvelor.breezeptt.command.LoginCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.ReplyWaitCommand;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.model.PushComment;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.FavoriteState;
import com.velvelor.breezeptt.state.MainMenuState;
import com.velvelor.breezeptt.state.WelcomeState;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's Terminal, PttActions, CommandQueue and commands, joined as the screens join them
 * (LoginActivity, FavoriteFragment, BoardViewActivityFragment, ArticleViewActivity), against the
 * stand-in BBS (stubs/bbs) started here; the data asserted is its seed (stubs/bbs/data/seed.txt).
 * The session is kept from test to test: each test logs in only when not logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class BbsSessionTest {

    /**
     * False until the first setUp of this class; it gates the trace listener, the disconnect of a
     * leftover session, and the disconnect in stopBbs.
     */
    private static boolean terminalUsed;

    @BeforeClass
    public static void startBbs() throws Exception {
        BbsTestSupport.startBbs();
    }

    @AfterClass
    public static void stopBbs() {
        // Skips the disconnect when no test ran, so Terminal is not touched needlessly.
        if (terminalUsed) disconnect();
        BbsTestSupport.stopBbs();
    }

    @Before
    public void setUp() {
        // Boolean.getBoolean reads a JVM system property; the listener is added only once because
        // terminalUsed becomes true below.
        if (!terminalUsed && Boolean.getBoolean("bbs.test.trace")) {
            // -Dbbs.test.trace=true: prints the screens' state changes and events
            Terminal.getInstance().addListener(new Terminal.Listener() {
                @Override
                public void onPttStateChanged(com.velvelor.breezeptt.state.State state) {
                    System.out.println("STATE " + state);
                }

                @Override
                public void onEvent(EventType event, Object parameter) {
                    // Screen text changes are left out; only state changes and other events are
                    // printed.
                    if (event != EventType.TERMINAL_TEXT_CHANGE) System.out.println("EVENT " + event);
                }
            });
        }
        if (!terminalUsed) disconnect(); // a session left by another test class is dropped
        terminalUsed = true;
    }

    /** Enqueues command in group, processes the queue and waits for it to complete; returns its result. */
    static Object run(PttCommand command, PttCommand.CommandGroup group, PttCommand.CommandListener partial) {
        // The listener sets these and waitFor polls them, so both hold the outcome between the
        // callback and the wait.
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();
        command.setListener(new PttCommand.CommandListener() {
            @Override
            public void onPartial(Object data) {
                if (partial != null) partial.onPartial(data);
            }

            @Override
            public void onCompleted(Object completeResult) {
                // A null result is stored as TRUE so the wait condition still sees the command as
                // finished.
                result.set(completeResult == null ? Boolean.TRUE : completeResult);
            }

            @Override
            public void onError(PttCommand.ErrorCode code, String errorDesc) {
                error.set(code + " " + errorDesc);
            }
        });
        // Tests enqueue a navigation step such as EnterBoardCommand or LeaveCommand without
        // processing it and rely on this process call to start the queue.
        CommandQueue.getInstance().enqueueInGroup(command, group);
        CommandQueue.getInstance().process();
        boolean done = BbsTestSupport.waitFor(() -> result.get() != null || error.get() != null);
        // On a timeout the message carries the PTT state, the last navigated screen and the full
        // screen text, to show where navigation stopped.
        assertTrue(command + " did not complete; state " + Terminal.getInstance().getPttState()
                + ", last actioned " + lastActioned() + "\n" + Terminal.getInstance().getScreenText(), done);
        // A command that reports an error fails the test even though the wait succeeded.
        assertNull(command + " failed", error.get());
        return result.get();
    }

    /** The screen of the last navigation step (PttCommand's throttle), for failure messages. */
    static String lastActioned() {
        try {
            // lastActionedState is a private static field of PttCommand, so it is read by
            // reflection with a null target.
            java.lang.reflect.Field state = PttCommand.class.getDeclaredField("lastActionedState");
            state.setAccessible(true);
            return String.valueOf(state.get(null));
        } catch (ReflectiveOperationException e) {
            // Returns the exception text instead of throwing, so building a failure message cannot
            // fail in turn.
            return e.toString();
        }
    }

    static Object run(PttCommand command, PttCommand.CommandGroup group) {
        return run(command, group, null);
    }

    /** Connects (ReplyWaitCommand) and logs in as test (setLoginInfo, LoginCommand), as LoginActivity does. */
    static void login() {
        Terminal terminal = Terminal.getInstance();
        // Keeps an open logged-in session across tests, which is why each test can call login
        // first.
        if (terminal.isConnected() && terminal.isLoggedIn()) return;
        // Connects and waits until the welcome screen is reached, which the next line checks.
        run(new ReplyWaitCommand(), PttCommand.CommandGroup.DEFAULT);
        assertTrue(terminal.getPttState() instanceof WelcomeState);
        terminal.setLoginInfo("test", "test1234");
        LoginCommand loginCommand = new LoginCommand();
        // "delete other logins?" (a session of test still open on the BBS): yes, as LoginActivity
        // answers with its setting at "yes"
        assertEquals(Boolean.TRUE, run(loginCommand, PttCommand.CommandGroup.DEFAULT, new PttCommand.CommandListener() {
            @Override
            public void onPartial(Object result) {
                // Only the "delete existing login" prompt is answered; other partial statuses are
                // ignored.
                if (((LoginCommand.LoginStatusInfo) result).status
                        == LoginCommand.LoginStatus.LOGIN_STATUS_ASK_DELETE_EXISTING_LOGIN) {
                    loginCommand.continueNavigation(true);
                }
            }
        }));
        // The credentials are needed only by LoginCommand and are cleared once it completes.
        terminal.clearLoginInfo();
    }

    /** Drops the queue and the connection, and waits for the connection thread to end. */
    static void disconnect() {
        // Aborts every group first so that no queued command keeps driving the terminal while it
        // disconnects.
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.ALL);
        Terminal.getInstance().disconnect();
        assertTrue("connection thread still running",
                BbsTestSupport.waitFor(() -> !Terminal.getInstance().hasConnectionThread()));
    }

    @Test
    public void connectsAndLogsIn() {
        // Starts from a dropped session so that this test covers a full connect and login.
        disconnect();
        assertFalse(Terminal.getInstance().isConnected());

        login();

        Terminal terminal = Terminal.getInstance();
        assertTrue(terminal.isLoggedIn());
        assertTrue(terminal.getPttState() instanceof MainMenuState);
        assertTrue(terminal.getLine(0), terminal.getLine(0).startsWith("【主功能表】"));
        // Row 23 is the bottom line of the screen, where the user name is shown.
        assertTrue(terminal.getLine(23), terminal.getLine(23).contains("我是 test"));
    }

    @Test
    public void listsFavourites() {
        login();
        // Enqueued in the same group without processing; run's process call handles it together
        // with the list command.
        CommandQueue.getInstance().enqueueInGroup(new LeaveCommand(), PttCommand.CommandGroup.FAVORITE);
        @SuppressWarnings("unchecked")
        List<PTTBoard> boards = (List<PTTBoard>) run(new ListNavigationCommand(), PttCommand.CommandGroup.FAVORITE);

        assertTrue(Terminal.getInstance().getPttState() instanceof FavoriteState);
        // seed: folder Fun, Test, Beauty, (Fun/Movie, Fun/Joke), Gossiping, Programming, folder Empty
        String[][] expected = {
                {"Fun", "好玩的看板", "folder"}, {"Test", "測試用看板", ""}, {"Beauty", "表特版", ""},
                {"Gossiping", "八卦閒聊區", ""}, {"Programming", "程式設計", ""}, {"Empty", "空的資料夾", "folder"}};
        assertEquals(expected.length, boards.size());
        for (int i = 0; i < expected.length; i++) {
            PTTBoard board = boards.get(i);
            // Ids count from 1 in screen order; the boards inside folder Fun are not listed at
            // this level.
            assertEquals(i + 1, board.getId());
            assertEquals(expected[i][0], board.getName());
            assertEquals(expected[i][1], board.getDescription());
            // A non-empty third column marks a folder.
            assertEquals(board.getName(), !expected[i][2].isEmpty(), board.isFolder());
        }
    }

    @Test
    public void listsArticlesOfBoardTest() {
        login();
        CommandQueue.getInstance().enqueueInGroup(new EnterBoardCommand("Test"), PttCommand.CommandGroup.BOARD);
        @SuppressWarnings("unchecked")
        List<ArticleInfo> items = (List<ArticleInfo>) run(new GetArticlesListCommand("Test", 20, true),
                PttCommand.CommandGroup.BOARD);

        assertTrue(Terminal.getInstance().getPttState() instanceof BoardArticlesListState);
        // 20 is the count passed to GetArticlesListCommand; the list may hold more.
        assertTrue(items.size() >= 20);
        // The list holds the date in title and the title in content (as the board screens read it).
        ArticleInfo pinned = items.get(0);
        assertTrue(pinned.isPinned);
        // A fetch numbers the pinned row -1, while getScreenArticles on its own leaves it at 0.
        assertEquals(-1, pinned.index);
        assertEquals("test", pinned.author);
        assertEquals("[公告] 測試板板規", pinned.content);

        ArticleInfo forward = items.get(1);
        assertEquals(49, forward.index);
        assertEquals("bob", forward.author);
        assertEquals("11/22", forward.title);
        assertTrue(forward.isForwarded);
        assertEquals("[轉錄] 轉錄的文章", forward.content);

        ArticleInfo reply = items.get(2);
        assertEquals(48, reply.index);
        assertEquals("alice", reply.author);
        assertTrue(reply.hasArrow);
        assertEquals("[心得] 一篇很長的文章", reply.content);
        assertEquals("1", reply.pushCount);

        ArticleInfo longOne = items.get(3);
        assertEquals(47, longOne.index);
        assertEquals("test", longOne.author);
        assertEquals("11/20", longOne.title);
        assertEquals("2", longOne.pushCount); // 推 x3, 噓 x1

        // generated articles, newest first, numbered in order, "X1" on #40 and "XX" on #30
        for (int i = 4; i < items.size(); i++) {
            ArticleInfo item = items.get(i);
            // From item 4 on, index is 50 - i: item 4 is #46 and item 10 is #40, which carries
            // "X1".
            assertEquals(50 - i, item.index);
            assertEquals("[測試] 第 " + item.index + " 篇測試文章", item.content);
        }
        assertEquals("X1", items.get(10).pushCount);
        assertEquals(40, items.get(10).index);
    }

    @Test
    public void readsArticle() {
        login();
        ArticleIdentifier id = new ArticleIdentifier("Test", 47);
        FetchArticleContentCommand fetcher = new FetchArticleContentCommand(id,
                FetchArticleContentCommand.FetchMode.FETCH_ALL);
        List<ArticleCounter> items = new ArrayList<>();
        PttCommand.CommandListener partial = new PttCommand.CommandListener() {
            @Override
            public void onPartial(Object data) {
                ArticleViewState.ContentUpdate update = (ArticleViewState.ContentUpdate) data;
                // Updates that are not ready add their page items in arrival order; the final
                // update's items are added after run returns.
                if (!update.ready) items.addAll(update.items);
            }
        };
        CommandQueue.getInstance().enqueueInGroup(new EnterArticleCommand(id), PttCommand.CommandGroup.ARTICLE);
        ArticleViewState.ContentUpdate last = (ArticleViewState.ContentUpdate) run(fetcher,
                PttCommand.CommandGroup.ARTICLE, partial);
        items.addAll(last.items);

        assertEquals("test (測試員)", fetcher.getAuthor());
        assertEquals("[心得] 一篇很長的文章", fetcher.getTitle());
        assertTrue(fetcher.getDate(), fetcher.getDate().contains("Nov 20 10:15:00 2026"));

        StringBuilder body = new StringBuilder();
        List<PushComment> pushes = new ArrayList<>();
        for (ArticleCounter item : items) {
            if (item instanceof TextItem) body.append(((TextItem) item).text);
            else if (item instanceof CommentItem) pushes.add(((CommentItem) item).comment);
        }
        String text = body.toString();
        assertTrue(text, text.startsWith("這是一篇很長的測試文章，用來測試分頁閱讀。"));
        assertTrue(text, text.contains("紅色粗體、綠色、藍底黃字、青色。"));
        // the four pages: every generated line once, in order
        int from = 0;
        for (int i = 1; i <= 60; i++) {
            String line = "這是第 " + i + " 行內文，用來填滿好幾頁的內容。";
            int at = text.indexOf(line, from);
            assertTrue("line " + i, at >= from);
            assertEquals("line " + i + " twice", -1, text.indexOf(line, at + 1));
            // from stays at the match rather than moving past it; no two lines are equal, so the
            // next search cannot match the same line.
            from = at;
        }
        assertTrue(text, text.contains("最後一段是紫色的文字。"));

        String[][] expected = {
                {"推", "alice", "寫得真好", "11/20 10:20"}, {"推", "bob", "長文推", "11/20 10:22"},
                {"→", "alice", "補充一下", "11/20 10:25"}, {"噓", "bob", "太長了", "11/20 10:30"},
                {"推", "test", "謝謝大家", "11/20 10:31"}};
        assertEquals(expected.length, pushes.size());
        for (int i = 0; i < expected.length; i++) {
            PushComment push = pushes.get(i);
            assertEquals(expected[i][0], push.pushType.toString());
            assertEquals(expected[i][1], push.author);
            // Content is trimmed because it is read from padded screen columns.
            assertEquals(expected[i][2], push.pushContent.trim());
            assertEquals(expected[i][3], push.date);
        }
    }
}
