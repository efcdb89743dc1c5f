package com.velvelor.breezeptt.terminal;

import com.velvelor.breezeptt.BbsTestSupport;
import com.velvelor.breezeptt.ArticleInfo;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.CommentItem;
import com.velvelor.breezeptt.articleView.items.TextItem;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.EnterArticleCommand;
import com.velvelor.breezeptt.command.FetchArticleContentCommand;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.model.PushComment;
import com.velvelor.breezeptt.state.ArticleViewState;
import com.velvelor.breezeptt.command.EnterBoardCommand;
import com.velvelor.breezeptt.command.GetArticlesListCommand;
import com.velvelor.breezeptt.command.LeaveCommand;
import com.velvelor.breezeptt.command.ListNavigationCommand;
import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.command.LoginCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.ReplyWaitCommand;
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
import static org.junit.Assert.assertTrue;

/**
 * The app's Terminal, PttActions, CommandQueue and commands, joined as the screens join them,
 * against the stand-in BBS (stubs/bbs) started here.
 */
@RunWith(RobolectricTestRunner.class)
public class BbsSessionTest {

    @BeforeClass
    public static void startBbs() throws Exception {
        BbsTestSupport.startBbs();
    }

    @Before
    public void setUp() {
        BbsTestSupport.useMonospaceFont();
        if (DEBUG && !listening) {
            listening = true;
            Terminal.getInstance().addListener(new Terminal.Listener() {
                @Override
                public void onPttStateChanged(com.velvelor.breezeptt.state.State state) {
                    System.out.println("STATE " + state);
                }

                @Override
                public void onEvent(EventType event, Object parameter) {
                    if (event != EventType.TERMINAL_TEXT_CHANGE) System.out.println("EVENT " + event + " " + parameter);
                }
            });
        }
    }

    static final boolean DEBUG = true;
    static boolean listening;

    @AfterClass
    public static void stopBbs() {
        BbsTestSupport.stopBbs();
    }

    /** Enqueues command, processes the queue and waits for its completion; returns its result. */
    static Object run(PttCommand command) {
        return run(command, PttCommand.CommandGroup.DEFAULT);
    }

    static Object run(PttCommand command, PttCommand.CommandGroup group) {
        return run(command, group, null);
    }

    static Object run(PttCommand command, PttCommand.CommandGroup group, PttCommand.CommandListener partial) {
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();
        command.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object completeResult) {
                result.set(completeResult == null ? Boolean.TRUE : completeResult);
            }

            @Override
            public void onPartial(Object result) {
                if (partial != null) partial.onPartial(result);
            }

            @Override
            public void onError(PttCommand.ErrorCode code, String errorDesc) {
                error.set(code + " " + errorDesc);
            }
        });
        CommandQueue.getInstance().enqueueInGroup(command, group);
        CommandQueue.getInstance().process();
        boolean done = BbsTestSupport.waitFor(() -> result.get() != null || error.get() != null);
        assertTrue(command + " did not complete; state " + Terminal.getInstance().getPttState()
                + "\n" + Terminal.getInstance().getScreenText(), done);
        assertEquals(command + " failed", null, error.get());
        return result.get();
    }

    /** Connects (ReplyWaitCommand) and logs in as test (LoginCommand), as LoginActivity does. */
    static void login() {
        Terminal terminal = Terminal.getInstance();
        if (terminal.isLoggedIn() && terminal.isConnected()) return;
        run(new ReplyWaitCommand());
        assertTrue(terminal.getPttState() instanceof WelcomeState);
        terminal.setLoginInfo("test", "test1234");
        assertEquals(Boolean.TRUE, run(new LoginCommand()));
        terminal.clearLoginInfo();
    }

    @Test
    public void connectsAndLogsIn() {
        login();
        Terminal terminal = Terminal.getInstance();
        assertTrue(terminal.getPttState() instanceof MainMenuState);
        assertTrue(terminal.getLine(0).startsWith("【主功能表】"));
        assertTrue(terminal.getLine(23), terminal.getLine(23).contains("我是 test"));
    }

    @Test
    public void listsFavourites() {
        login();
        CommandQueue.getInstance().enqueueInGroup(new LeaveCommand(), PttCommand.CommandGroup.FAVORITE);
        @SuppressWarnings("unchecked")
        List<PTTBoard> boards = (List<PTTBoard>) run(new ListNavigationCommand(), PttCommand.CommandGroup.FAVORITE);
        for (PTTBoard b : boards) System.out.println("FAV " + b.getId() + " " + b.getName() + " " + b.getDescription() + " folder=" + b.isFolder() + " sep=" + b.isSeparator());
    }

    @Test
    public void listsArticlesOfBoardTest() {
        login();
        CommandQueue.getInstance().enqueueInGroup(new EnterBoardCommand("Test"), PttCommand.CommandGroup.BOARD);
        @SuppressWarnings("unchecked")
        List<ArticleInfo> items = (List<ArticleInfo>) run(new GetArticlesListCommand("Test", 20, true), PttCommand.CommandGroup.BOARD);
        for (ArticleInfo a : items) System.out.println("ART " + a.index + " " + a.author + " |" + a.title + "| " + a.content + " push=" + a.pushCount + " pinned=" + a.isPinned);
    }

    @Test
    public void readsArticle47() {
        login();
        ArticleIdentifier id = new ArticleIdentifier("Test", 47);
        FetchArticleContentCommand fetcher = new FetchArticleContentCommand(id, FetchArticleContentCommand.FetchMode.FETCH_ALL);
        List<ArticleCounter> items = new ArrayList<>();
        PttCommand.CommandListener partial = new PttCommand.CommandListener() {
            @Override
            public void onPartial(Object partial) {
                ArticleViewState.ContentUpdate u = (ArticleViewState.ContentUpdate) partial;
                if (!u.ready) items.addAll(u.items);
            }
        };
        CommandQueue.getInstance().enqueueInGroup(new EnterArticleCommand(id), PttCommand.CommandGroup.ARTICLE);
        ArticleViewState.ContentUpdate last = (ArticleViewState.ContentUpdate) run(fetcher, PttCommand.CommandGroup.ARTICLE, partial);
        items.addAll(last.items);
        System.out.println("HDR " + fetcher.getAuthor() + " | " + fetcher.getTitle() + " | " + fetcher.getDate());
        for (ArticleCounter c : items) {
            if (c instanceof TextItem) System.out.println("TEXT " + ((TextItem) c).text);
            else if (c instanceof CommentItem) { PushComment pc = ((CommentItem) c).comment; System.out.println("PUSH " + pc.pushType + " " + pc.author + " " + pc.pushContent + " " + pc.date); }
            else System.out.println("ITEM " + c);
        }
    }
}
