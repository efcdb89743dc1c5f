/*
 * Robolectric integration tests of the home tab's cards, the history and followed-article screens
 * opened from the drawer, and the Beauty wall, gallery and photo viewer, against the BBS that
 * BbsTestSupport sets up. up() resets the card order and visibility, marks the changelog as seen
 * with its card dismissed, and empties four Realm tables, since the in-memory Realm keeps data
 * from earlier tests. Most tests log in, start MainActivity from the intent the login returns, and
 * wait for the cards. They reach private state through field, lay lists out by hand with layout so
 * rows bind, and check each tap by popping the intent it started with next.
 */
package com.velvelor.breezeptt;

import static com.velvelor.breezeptt.BbsTestSupport.start;
import static com.velvelor.breezeptt.BbsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.android.material.navigation.NavigationView;
import com.rd.PageIndicatorView;
import com.velvelor.breezeptt.Edit.NewEditArticleActivity;
import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.beauty.BeautyGalleryActivity;
import com.velvelor.breezeptt.changelog.UpdateHistory;
import com.velvelor.breezeptt.home.BeautyCard;
import com.velvelor.breezeptt.home.BeautyListPresenter;
import com.velvelor.breezeptt.home.CardAdapter;
import com.velvelor.breezeptt.home.HomeFragment;
import com.velvelor.breezeptt.home.card.HomeCard;
import com.velvelor.breezeptt.mail.MailListActivity;
import com.velvelor.breezeptt.model.ArticleReadRecord;
import com.velvelor.breezeptt.model.BeautyItem;
import com.velvelor.breezeptt.model.BoardVisitedRecord;
import com.velvelor.breezeptt.model.Draft;
import com.velvelor.breezeptt.model.ImageItem;
import com.velvelor.breezeptt.model.MonitorArticleItem;
import com.velvelor.breezeptt.storage.AppPreferences;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

/**
 * The home tab (HomeFragment and its cards), the reading history and followed articles the drawer opens, the
 * Beauty gallery and the image viewer against the stand-in BBS.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Every key whose visibility up() turns back on. The banner, drafts and bottom cards are not
     * among them.
     */
    private static final String[] KEYS = {"notification", "latestUpdate", "Beauty", "topBoard", "monitorArticle",
            "favorites", "recentArticle", "recentBoard"};
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before public void up() throws Exception {
        BbsTestSupport.setUp();
        AppPreferences prefs = AppPreferences.getInstance();
        // A null order clears whatever a previous test saved.
        prefs.setHomeCardsOrder(null);
        for (String key : KEYS) prefs.setHomeCardVisible(key, true);
        prefs.setBeautyGalleryAgreed(false);
        UpdateHistory.getInstance().markCurrentVersionUpdated(); // an installed 2.1 that saw its changelog
        UpdateHistory.getInstance().setUpdateCardDismissed(true);
        Realm.getDefaultInstance().executeTransaction(r -> { // the in-memory Realm outlives a test
            r.delete(BoardVisitedRecord.class);
            r.delete(ArticleReadRecord.class);
            r.delete(MonitorArticleItem.class);
            r.delete(Draft.class);
        });
    }

    @After public void down() {
        BbsTestSupport.tearDown(opened);
    }

    /**
     * Logs in as test through LoginActivity and starts MainActivity (home tab) with the intent it sends. The cards
     * are built by a post 300 ms ahead on the app's clock, which only moves on as frames are drawn unless the
     * wait moves it (waitUntil).
     */
    private MainActivity logInToMain() {
        // logIn returns the intent that would start MainActivity, and the test starts it here.
        MainActivity main = start(opened, MainActivity.class, BbsTestSupport.logIn(opened, "test", "test1234")).get();
        assertTrue("cards built", waitUntil(() -> cards(main).size() > 0));
        return main;
    }

    /** waitFor, with the main looper's clock moving on as time passes (delayed posts, layout frames). */
    private static boolean waitUntil(java.util.function.BooleanSupplier condition) {
        // Each poll moves the main looper's clock 20 ms and then checks, so delayed posts such as
        // the card build fire. Plain waitFor does not move the clock.
        return waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            Class<?> c = owner.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(owner);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) throw new AssertionError(name);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static List<HomeCard> cards(MainActivity main) {
        return field(main.homeFragment, "cards");
    }

    private static String keys(MainActivity main) {
        StringBuilder s = new StringBuilder();
        for (HomeCard card : cards(main)) s.append(card.getKey()).append(' ');
        return s.toString().trim();
    }

    /** Lays a list out tall enough for every row and returns it. */
    private static RecyclerView layout(RecyclerView list) {
        // Two measure and layout passes at 480 by 12000 px, with the main looper run after each,
        // so every card can bind even below the tall banner.
        for (int i = 0; i < 2; i++) { // the banner is a tall picture
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(12000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 12000);
            BbsTestSupport.idleMain();
        }
        return list;
    }

    /** The bound view of the card with this key on the home list, or null while it is not bound. */
    private static View boundCard(MainActivity main, String key) {
        // Scrolls to the card and lays the list out before looking for its holder. It returns null
        // while the card is unbound so callers can poll, and fails at once if no card has the key.
        RecyclerView list = main.homeFragment.getView().findViewById(R.id.cardRecyclerView);
        List<HomeCard> cards = cards(main);
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getKey().equals(key)) {
                list.scrollToPosition(i);
                layout(list);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                return holder == null ? null : holder.itemView;
            }
        }
        throw new AssertionError("no card " + key + " in " + keys(main));
    }

    private static View cardView(MainActivity main, String key) {
        // The one-element array lets the lambda hand out the view it found.
        View[] found = new View[1];
        assertTrue(key + " bound", waitUntil(() -> (found[0] = boundCard(main, key)) != null));
        return found[0];
    }

    /**
     * Reads the view with this id from each attached child, so every child must contain it.
     */
    private static String texts(RecyclerView list, int id) {
        layout(list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            s.append(t.getText()).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Waits without taking the intent, then takes it, so each call uses up exactly one started
     * activity.
     */
    private static Intent next(android.app.Activity activity) {
        assertTrue("an activity started", waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void savedOrderRestoredPinnedAndDragSaved() {
        // The saved order puts banner and bottom in the middle and lacks several keys. The
        // expected list shows them moved back to their pinned ends, with the missing keys
        // inserted.
        AppPreferences.getInstance().setHomeCardsOrder("bottom,recentBoard,notification,banner,favorites");
        MainActivity main = logInToMain();
        // missing keys go in at their default index, banner and drafts pinned first, bottom last;
        // the latest-update card is left out (its changelog was seen)
        assertEquals("banner notification Beauty topBoard monitorArticle recentBoard recentArticle favorites bottom",
                keys(main));
        CardAdapter adapter = field(main.homeFragment, "cardAdapter");
        // Moving index 5 to 2 brings recentBoard up under notification.
        assertTrue(adapter.onCardMoved(5, 2)); // what the drag callback hands on
        assertEquals("banner notification recentBoard Beauty topBoard monitorArticle recentArticle favorites bottom",
                keys(main));
        // As with the adapter alone, banner and bottom are not saved.
        assertEquals("notification,recentBoard,Beauty,topBoard,monitorArticle,recentArticle,favorites",
                AppPreferences.getInstance().getHomeCardsOrder());
    }

    @Test
    public void bannerShowsTheWelcomeScreenAndMailRowOpensMailbox() {
        MainActivity main = logInToMain();
        // The login keeps the welcome screen's bitmap in Terminal, and the banner must show that
        // very Bitmap (assertSame).
        assertNotNull("welcome screen kept at login", Terminal.getInstance().getBitmapB());
        assertTrue(waitFor(() -> ((ImageView) cardView(main, "banner").findViewById(R.id.imgBanner)).getDrawable()
                instanceof BitmapDrawable));
        ImageView banner = cardView(main, "banner").findViewById(R.id.imgBanner);
        assertSame(Terminal.getInstance().getBitmapB(), ((BitmapDrawable) banner.getDrawable()).getBitmap());

        // the new-mail row of the drafts card (no drafts stored)
        RecyclerView rows = cardView(main, "notification").findViewById(R.id.drafts);
        // With no drafts stored, the drafts card lists only the mail row.
        assertEquals("你有新信件", texts(rows, R.id.txtItem));
        rows.getChildAt(0).performClick();
        assertEquals(MailListActivity.class.getName(), next(main).getComponent().getClassName());

        // logged in from the welcome screen, the banner offers its enable button: it turns on the
        // BBS's banner and its song requests in the user settings
        View enable = cardView(main, "banner").findViewById(R.id.btnEnableBanner);
        // The enable button shows after a login from the welcome screen.
        assertEquals(View.VISIBLE, enable.getVisibility());
        enable.performClick();
        assertTrue(waitUntil(() -> Terminal.getInstance().getLine(4).contains("動態看板顯示點歌")
                && Terminal.getInstance().getLine(4).contains("是") && Terminal.getInstance().getLine(3).contains("是")));
    }

    @Test
    public void latestUpdateCardShownUntilDismissed() {
        // Undoes the dismissal that up() stored, so the update card appears.
        UpdateHistory.getInstance().setUpdateCardDismissed(false);
        MainActivity main = logInToMain();
        // The update card takes index 2, right after banner and notification.
        assertEquals("latestUpdate", cards(main).get(2).getKey());
        View card = cardView(main, "latestUpdate");
        assertTrue(((TextView) card.findViewById(R.id.content)).getText().toString().startsWith("2.1.00 更新"));
        // Dismissing stores the flag and removes the card from the list.
        card.findViewById(R.id.dismiss).performClick();
        BbsTestSupport.idleMain();
        assertTrue(UpdateHistory.getInstance().isUpdateCardDismissed());
        assertTrue(!keys(main).contains("latestUpdate"));
    }

    @Test
    public void hotBoardsAndFavouritesCardsFromTheBbs() {
        MainActivity main = logInToMain();
        RecyclerView hot = cardView(main, "topBoard").findViewById(R.id.recentBoards);
        RecyclerView fav = cardView(main, "favorites").findViewById(R.id.recentBoards);
        // The BBS serves 10 hot boards and 6 favourites; both lists must be filled before rows are
        // tapped.
        assertTrue(waitFor(() -> hot.getAdapter() != null && hot.getAdapter().getItemCount() == 10
                && fav.getAdapter() != null && fav.getAdapter().getItemCount() == 6));
        layout(hot);
        hot.getChildAt(0).performClick();
        Intent board = next(main);
        assertEquals(BoardViewActivity.class.getName(), board.getComponent().getClassName());
        // The first hot-board row opens the board view on Gossiping.
        assertEquals("Gossiping", board.getStringExtra("board"));

        assertEquals("好玩的看板", texts(fav, R.id.boardName).split(" ")[0]);
        // The first favourite is a folder, which opens FavoriteFolderActivity with its nodes
        // passed as a parcelable list.
        fav.getChildAt(0).performClick();
        Intent folder = next(main);
        assertEquals(FavoriteFolderActivity.class.getName(), folder.getComponent().getClassName());
        ArrayList<PttActions.FavoriteFolder> nodes = folder.getParcelableArrayListExtra("FavFolderNodes");
        assertEquals("好玩的看板", nodes.get(0).name);

        BottomNavigationBar tabs = main.findViewById(R.id.bottom_navigation_bar);
        // Tapping the favourites card's title switches the bottom bar to tab 1.
        cardView(main, "favorites").findViewById(R.id.txtTitle).performClick();
        assertTrue(waitFor(() -> tabs.getCurrentSelectedPosition() == 1));
    }

    /**
     * Stores one board visit for user test on host ptt at the given time.
     */
    private static void visited(String board, long time) {
        Realm.getDefaultInstance().executeTransaction(r -> {
            BoardVisitedRecord record = r.createObject(BoardVisitedRecord.class);
            record.setBoardName(board);
            record.setDateTime(time);
            record.setPttHost("ptt");
            record.setUserid("test");
        });
    }

    @Test
    public void recentBoardsListedOpenedAndCleared() {
        // The visits are written out of order; the card must sort them by time: Food (3000), then
        // Movie (2000), then Test (1000).
        visited("Test", 1000);
        visited("Food", 3000);
        visited("Movie", 2000);
        MainActivity main = logInToMain();
        View card = cardView(main, "recentBoard");
        RecyclerView strip = card.findViewById(R.id.recentBoards);
        layout(strip);
        assertEquals("Food Movie Test", namesOf(strip)); // newest visit first
        strip.getChildAt(0).performClick();
        Intent board = next(main);
        assertEquals(BoardViewActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("Food", board.getStringExtra("board"));

        // Clearing asks for confirmation, and the positive button deletes every visit record and
        // shows the empty text.
        card.findViewById(R.id.imgDeleteAll).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BbsTestSupport.idleMain();
        assertEquals(0, Realm.getDefaultInstance().where(BoardVisitedRecord.class).count());
        assertEquals(View.VISIBLE, card.findViewById(R.id.emptyText).getVisibility());

        // followed articles and recent articles: none stored, so their empty lines show
        View followed = cardView(main, "monitorArticle");
        // No followed articles are stored, so the card shows its empty line, and its title opens
        // MonitorArticleActivity.
        assertEquals("目前沒有追蹤文章", ((TextView) followed.findViewById(R.id.emptyText)).getText().toString());
        followed.findViewById(R.id.txtTitle).performClick();
        assertEquals(MonitorArticleActivity.class.getName(), next(main).getComponent().getClassName());
    }

    /**
     * Opens an article as a board row's tap does, waits until the reader has read it and knows its AID
     * (the read is then recorded), taps the follow button if asked, closes the reader once its commands
     * are done (as leaving it does) and returns the AID.
     */
    private String read(String board, int number, boolean follow) {
        // Starts the reader with the board and article number, as a board row's tap does.
        Intent intent = new Intent(PTTApplication.getInstance(), ArticleViewActivity.class);
        intent.putExtra("board", board);
        intent.putExtra("articleID", number);
        ActivityController<ArticleViewActivity> reader = start(opened, ArticleViewActivity.class, intent);
        // Both loaded and aid are private fields of the reader, read by reflection.
        assertTrue("read", waitFor(() -> (Boolean) ReaderTest.field(reader.get(), "loaded")
                && ReaderTest.field(reader.get(), "aid") != null));
        if (follow) {
            RecyclerView list = reader.get().findViewById(R.id.listView);
            View button = null;
            // Scrolls one row at a time and stops at the first bound row that has a follow button.
            for (int i = 0; button == null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                BbsTestSupport.idleMain();
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder != null) button = holder.itemView.findViewById(R.id.btnMonitor);
            }
            button.performClick();
        }
        // Lets every queued BBS command finish before the reader is destroyed.
        settled();
        reader.pause().stop().destroy();
        opened.remove(reader);
        // The AID is read from the activity object after it is destroyed.
        return ReaderTest.field(reader.get(), "aid");
    }

    /** Waits until the app's command queue has run all it was given. */
    private static void settled() {
        // The queue counts as idle when no command is running and its private commands list is
        // empty.
        com.velvelor.breezeptt.command.CommandQueue queue = com.velvelor.breezeptt.command.CommandQueue.getInstance();
        assertTrue("settled", waitFor(() -> queue.getCurrent() == null && ReaderTest.<List<?>>field(queue, "commands").isEmpty()));
    }

    /** Picks the drawer's item as a tap does and starts the screen it opens. */
    private <T extends android.app.Activity> T fromDrawer(MainActivity main, int item, Class<T> screen) {
        ((NavigationView) main.findViewById(R.id.sideNavigation)).getMenu().performIdentifierAction(item, 0);
        // The drawer item must start exactly the expected screen before it is started by hand.
        Intent intent = next(main);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(opened, screen, intent).get();
    }

    /** Taps a row and checks it opens the reader on that board's article. */
    private static void opensArticle(android.app.Activity from, View row, String board, String aid) {
        row.performClick();
        Intent article = next(from);
        assertEquals(ArticleViewActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(board, article.getStringExtra("board"));
        assertEquals(aid, article.getStringExtra("AID"));
    }

    /** Picks an item of a screen's toolbar menu, as a tap on it does. */
    private static void menu(android.app.Activity screen, int id) {
        // performIdentifierAction returns true only if the item was handled, so an id that is not
        // on the menu fails here.
        assertTrue(((androidx.appcompat.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        BbsTestSupport.idleMain();
    }

    /** Turns on the edit mode of a history or followed screen, removes the first row and clears the rest. */
    private static void removeFirstThenClear(android.app.Activity screen, RecyclerView rows, String left) {
        menu(screen, R.id.edit);
        // Each row has a remove button once edit mode is on; removing the first leaves only the
        // string in left.
        layout(rows).getChildAt(0).findViewById(R.id.imgRemove).performClick();
        BbsTestSupport.idleMain();
        assertEquals(left, texts(rows, R.id.article_title));
        // Clear all asks for confirmation first, and afterwards the list is empty and the empty
        // text shows.
        menu(screen, R.id.clear_all);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BbsTestSupport.idleMain();
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyText).getVisibility());
    }

    @Test
    public void historyListsTheArticlesReadOpensOneAndIsEditedAndCleared() {
        // The MainActivity intent is kept until the two reads have been recorded.
        Intent home = BbsTestSupport.logIn(opened, "test", "test1234");
        read("Test", 47, false);
        String aid = read("Gossiping", 1, false);
        MainActivity main = start(opened, MainActivity.class, home).get();
        ArticleHistoryActivity history = fromDrawer(main, R.id.readRecords, ArticleHistoryActivity.class);
        RecyclerView rows = history.findViewById(R.id.recyclerView);
        // newest first, each with its board's tag
        assertEquals("[八卦板] [問卦] 有沒有測試的八卦？ [Test] [心得] 一篇很長的文章", texts(rows, R.id.article_title));
        // The top row is the latest read, Gossiping 1, and it opens the reader with that board and
        // AID.
        opensArticle(history, rows.getChildAt(0), "Gossiping", aid);
        removeFirstThenClear(history, rows, "[Test] [心得] 一篇很長的文章");
        assertEquals(0, Realm.getDefaultInstance().where(ArticleReadRecord.class).count());
    }

    @Test
    public void followedListShowsTheArticlesFollowedOpensOneAndIsEditedAndCleared() {
        Intent home = BbsTestSupport.logIn(opened, "test", "test1234");
        // Both articles are followed while they are read, so the followed screen lists them newest
        // first.
        read("Test", 47, true);
        String aid = read("Gossiping", 1, true);
        MainActivity main = start(opened, MainActivity.class, home).get();
        MonitorArticleActivity followed = fromDrawer(main, R.id.monitorArticles, MonitorArticleActivity.class);
        RecyclerView rows = followed.findViewById(R.id.recyclerView);
        assertEquals("[八卦板] [問卦] 有沒有測試的八卦？ [Test] [心得] 一篇很長的文章", texts(rows, R.id.article_title));
        opensArticle(followed, rows.getChildAt(0), "Gossiping", aid);
        removeFirstThenClear(followed, rows, "[Test] [心得] 一篇很長的文章");
        assertEquals(0, Realm.getDefaultInstance().where(MonitorArticleItem.class).count());
    }

    @Test
    public void followedArticleOpensInTheReaderAfterTheListChecksIt() {
        Intent home = BbsTestSupport.logIn(opened, "test", "test1234");
        // Article 49 of Test is the one followed here.
        String aid = read("Test", 49, true);
        MainActivity main = start(opened, MainActivity.class, home).get();
        MonitorArticleActivity followed = fromDrawer(main, R.id.monitorArticles, MonitorArticleActivity.class);
        settled(); // the list's checks end in the board's search result list for the article's title
        ((RecyclerView) followed.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // The reader is started from the intent the followed list sent, and must end up on the
        // same AID.
        ActivityController<ArticleViewActivity> reader = start(opened, ArticleViewActivity.class, next(followed));
        assertTrue("article shown", waitFor(() -> (Boolean) ReaderTest.field(reader.get(), "loaded")));
        assertEquals(aid, ReaderTest.field(reader.get(), "aid"));
    }

    @Test
    public void homeCardsShowRecentArticlesDraftsAndFollowedArticlesAndOpenThem() {
        Intent home = BbsTestSupport.logIn(opened, "test", "test1234");
        String aid = read("Gossiping", 1, true);
        // a draft: the editor left with a title and text
        Intent post = new Intent("com.velvelor.breezeptt.action.NEW_ARTICLE");
        // The editor is opened through the new-article action for board Test.
        post.putExtra("board", "Test");
        ActivityController<NewEditArticleActivity> editor = start(opened, NewEditArticleActivity.class, post);
        // The send button becomes enabled once the editor is ready, which the test uses as its
        // signal.
        assertTrue("categories", waitFor(() -> editor.get().findViewById(R.id.imgSend).isEnabled()));
        ((EditText) editor.get().findViewById(R.id.title)).setText("[閒聊] 草稿");
        ((EditText) editor.get().findViewById(R.id.content)).setText("還沒寫完");
        // The editor is destroyed with a title and text in place, which leaves a draft behind.
        editor.pause().stop().destroy();
        opened.remove(editor);
        MainActivity main = start(opened, MainActivity.class, home).get();
        assertTrue("cards built", waitUntil(() -> cards(main).size() > 0));

        RecyclerView recent = cardView(main, "recentArticle").findViewById(R.id.monitorArticles);
        assertEquals("[八卦板] [問卦] 有沒有測試的八卦？", texts(recent, R.id.article_title));
        opensArticle(main, recent.getChildAt(0), "Gossiping", aid);
        RecyclerView followed = cardView(main, "monitorArticle").findViewById(R.id.monitorArticles);
        assertEquals("[八卦板] [問卦] 有沒有測試的八卦？", texts(followed, R.id.article_title));
        opensArticle(main, followed.getChildAt(0), "Gossiping", aid);
        RecyclerView drafts = cardView(main, "notification").findViewById(R.id.drafts);
        // The draft shows under the mail row, and tapping child 1 opens the editor on it.
        assertEquals("你有新信件 待發文 [Test] [閒聊] 草稿", texts(drafts, R.id.txtItem));
        drafts.getChildAt(1).performClick();
        Intent draft = next(main);
        assertEquals("com.velvelor.breezeptt.action.NEW_ARTICLE", draft.getAction());
        // The draft id ends with the user, the kind of draft and the board.
        assertTrue(draft.getStringExtra("FromDraftID").endsWith("_test_NEWARTICLE_Test"));
    }

    /** Board names of a strip, from the records the card bound. */
    private static String namesOf(RecyclerView strip) {
        StringBuilder s = new StringBuilder();
        // Reads the adapter's private records list, in the order the card bound them.
        List<BoardVisitedRecord> records = field(strip.getAdapter(), "records");
        for (BoardVisitedRecord r : records) s.append(r.getBoardName()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void cardsRemovedAndAddedBackWithTheBottomCard() {
        MainActivity main = logInToMain();
        // The remove dialog lists the titles of the cards that can be removed. Picking the
        // hot-boards title hides that card and stores it as not visible.
        cardView(main, "bottom").findViewById(R.id.removeCardButton).performClick();
        android.app.AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> movable = Arrays.asList(shadowOf(remove).getItems());
        assertEquals("[表特板照片牆, 熱門看板, 追蹤文章, 我的最愛, 最近閱讀, 最近拜訪看板]", movable.toString());
        shadowOf(remove).clickOnItem(movable.indexOf("熱門看板"));
        assertTrue(waitUntil(() -> !keys(main).contains("topBoard")));
        assertTrue(!AppPreferences.getInstance().isHomeCardVisible("topBoard"));

        cardView(main, "bottom").findViewById(R.id.addCardButton).performClick();
        android.app.AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        // The add dialog lists only hidden cards, and an added card goes back in just above
        // bottom.
        assertEquals("[熱門看板]", Arrays.asList(shadowOf(add).getItems()).toString());
        shadowOf(add).clickOnItem(0);
        BbsTestSupport.idleMain();
        assertTrue(keys(main).endsWith("topBoard bottom"));
        assertTrue(AppPreferences.getInstance().isHomeCardVisible("topBoard"));
    }

    /** Activates the Beauty card through its warning dialog and waits for the articles of board Beauty. */
    private static BeautyCard activateBeauty(MainActivity main) {
        BeautyCard card = null;
        // Keeps the last BeautyCard in the list.
        for (HomeCard c : cards(main)) if (c instanceof BeautyCard) card = (BeautyCard) c;
        cardView(main, "Beauty").findViewById(R.id.btnActivate).performClick();
        android.app.AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("啟用表特板照片牆會改變文章已讀狀態", shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The feed is a private field of the card. Calling boundCard inside the wait keeps the
        // card bound while the list loads.
        BeautyListPresenter feed = field(card, "feed");
        assertTrue("Beauty listed", waitUntil(() -> {
            boundCard(main, "Beauty");
            return feed.getListLoaded();
        }));
        return card;
    }

    @Test
    public void beautyWallListsTheBoardAndTappedPhotoOpensTheViewer() {
        MainActivity main = logInToMain();
        BeautyCard card = activateBeauty(main);
        BeautyListPresenter feed = field(card, "feed");
        StringBuilder listed = new StringBuilder();
        for (BeautyItem item : feed.getBeautyItems())
            listed.append(item.getTitle()).append('/').append(item.getAuthor()).append('/').append(item.getPushCount()).append(' ');
        // Each entry is title, author and push count; an article with no pushes shows nothing
        // after the last slash.
        assertEquals("[正妹] 早安/alice/ [帥哥] 路人/bob/ [正妹] 晚霞/alice/2", listed.toString().trim());
        // every listed article is entered and read on the BBS
        assertTrue("articles read", waitUntil(() -> {
            // Every listed article must be fetched before its photos are checked.
            boundCard(main, "Beauty");
            for (BeautyItem item : feed.getBeautyItems()) if (!item.getFetched()) return false;
            return true;
        }));

        // an article's photos are the picture links in its text (on the stand-in image host): every
        // article stays on the wall, its cell asks Fresco for its photo (whose native memory does not
        // load on the JVM, so no picture is decoded here), and a tap opens the viewer
        BeautyItem sunset = feed.getBeautyItems().get(2);
        // Photo URLs come out in the order the links appear in the article.
        assertEquals("[http://127.0.0.1:8080/img/sunset.png, http://127.0.0.1:8080/img/moon.png]", urls(sunset));
        assertEquals("[http://127.0.0.1:8080/img/morning.png]", urls(feed.getBeautyItems().get(0)));
        RecyclerView strip = layout(cardView(main, "Beauty").findViewById(R.id.itemRecyclerview));
        assertEquals(3, strip.getAdapter().getItemCount());
        com.facebook.drawee.view.SimpleDraweeView photo = strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgView);
        // The cell's Fresco controller must name the article's photo URI, which is checked without
        // decoding any picture.
        assertTrue(String.valueOf(photo.getController()).contains("uri=http://127.0.0.1:8080/img/morning.png"));
        strip.scrollToPosition(2);
        layout(strip).findViewHolderForAdapterPosition(2).itemView.performClick();
        // A tap on a wall cell opens the viewer as a dialog titled with the article's title.
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        assertEquals("[正妹] 晚霞", ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString());
        PageIndicatorView pages = viewer.findViewById(R.id.pageIndicatorView);
        // Two photos give two pages in both the indicator and the pager.
        assertEquals(2, pages.getCount());
        ViewPager pager = find(viewer.getWindow().getDecorView(), ViewPager.class);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1); // a swipe to the next photo
        BbsTestSupport.idleMain();
        assertEquals(1, pages.getSelection());

        // download the shown photo: asks for the storage permission first, then enqueues it
        com.velvelor.breezeptt.ansi.ImageViewerHelper helper = com.velvelor.breezeptt.ansi.ImageViewerHelper.INSTANCE;
        // Clears earlier download ids so the size check counts only this download.
        helper.getDownloadIds().clear();
        viewer.findViewById(R.id.downloadPhoto).performClick();
        // The click asks for storage permission with request code 1001 and holds the download as a
        // pending task.
        assertEquals(1001, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNotNull(helper.getPendingTask());
        // Granting runs the pending task, which clears it and enqueues exactly one download.
        main.onRequestPermissionsResult(1001, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(null, helper.getPendingTask());
        assertEquals(1, helper.getDownloadIds().size());
        // The downloaded URI is that of page 1. If the cell showed photo 0, page 1 is photo (0 +
        // 1) % 2 = 1; if it showed photo 1, page 1 is photo 0.
        android.app.DownloadManager downloads = (android.app.DownloadManager) main.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // the viewer opened on the photo the cell shows (a random one of the article's), page 1 is the other
        assertEquals(sunset.getImageItems().get((sunset.getCurrentPhotoIndex() + 1) % 2).getURL(),
                shadowOf(shadowOf(downloads).getRequest(helper.getDownloadIds().get(0))).getUri().toString());

        // The viewer's article button opens the reader on board Beauty at the article's number,
        // and closes the viewer.
        viewer.findViewById(R.id.viewArticle).performClick();
        Intent article = next(main);
        assertEquals(ArticleViewActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("Beauty", article.getStringExtra("board"));
        assertEquals(sunset.getArticleIdentifier().getArticleNumber(), article.getIntExtra("articleID", 0));
        assertTrue("viewer dismissed", waitUntil(() -> !viewer.isShowing()));
    }

    private static String urls(BeautyItem item) {
        List<String> urls = new ArrayList<>();
        for (ImageItem image : item.getImageItems()) urls.add(image.getURL());
        return urls.toString();
    }

    /**
     * Depth-first search of a view tree that returns the first view of the given type, or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void beautyCardSettingsSavedAndGalleryShowsThePhotos() {
        MainActivity main = logInToMain();
        activateBeauty(main);
        // the card's settings dialog: size medium -> small, saved per card, the card redrawn on close
        cardView(main, "Beauty").findViewById(R.id.imgSettings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // The size button shows the current size, medium, before the change.
        android.widget.Button size = settings.findViewById(R.id.listButton);
        assertEquals("中", size.getText().toString());
        size.performClick();
        androidx.appcompat.app.AlertDialog sizes = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picking position 2 in the size list chooses small.
        sizes.getListView().performItemClick(null, 2, 2);
        BbsTestSupport.idleMain();
        assertEquals("小", size.getText().toString());
        // The size is saved in the home_card_settings preferences under the card's key followed by
        // _size.
        assertEquals("small", main.getSharedPreferences("home_card_settings", 0).getString("Beauty_size", null));
        settings.dismiss();
        // The card is bound again after the dialog closes; its photo strip must then have the
        // small height of 130 dp.
        View[] beauty = new View[1]; // null while the list has not bound the card again
        assertTrue(waitUntil(() -> (beauty[0] = boundCard(main, "Beauty")) != null
                && beauty[0].findViewById(R.id.itemRecyclerview).getLayoutParams().height
                == com.velvelor.breezeptt.ansi.AnsiTextUtils.dpToPx(130)));

        cardView(main, "Beauty").findViewById(R.id.txtTitle).performClick();
        Intent intent = next(main);
        assertEquals(BeautyGalleryActivity.class.getName(), intent.getComponent().getClassName());
        BeautyGalleryActivity gallery = start(opened, BeautyGalleryActivity.class, intent).get();
        assertEquals("表特板", gallery.getSupportActionBar().getTitle().toString());
        // The gallery asks for consent on opening, and the positive answer is stored in
        // AppPreferences.
        android.app.AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("表特版圖片模式會自動開啟文章，並改變文章已讀狀態", shadowOf(consent).getMessage().toString());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BbsTestSupport.idleMain();
        assertTrue(AppPreferences.getInstance().isBeautyGalleryAgreed());
        // The gallery's feed must list the three Beauty articles, and each must be fetched, before
        // rows are checked.
        BeautyListPresenter feed = gallery.beautyDownloader;
        assertTrue(waitUntil(() -> feed.getListLoaded() && feed.getBeautyItems().size() == 3));
        assertEquals("[正妹] 早安", feed.getBeautyItems().get(0).getTitle());
        RecyclerView rows = gallery.findViewById(R.id.recyclerView);
        assertTrue("articles read", waitUntil(() -> {
            layout(rows);
            for (BeautyItem item : feed.getBeautyItems()) if (!item.getFetched()) return false;
            return true;
        }));
        // an article's row shows its photos, and a tap on one opens the viewer
        rows.scrollToPosition(2);
        // The third article's row holds its own list of two photos; tapping the second opens the
        // viewer with two pages.
        RecyclerView photos = layout(rows).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.recyclerView);
        assertEquals(2, photos.getAdapter().getItemCount());
        photos.scrollToPosition(1);
        layout(photos).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgView).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        assertEquals("[正妹] 晚霞", ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(2, find(viewer.getWindow().getDecorView(), ViewPager.class).getAdapter().getCount());
    }
}
