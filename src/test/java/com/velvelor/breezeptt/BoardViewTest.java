/*
 * Drives BoardViewActivity and its BoardViewActivityFragment through Robolectric against the local
 * BBS that BbsTestSupport starts. Each test logs in as test, opens a board with an intent carrying
 * its name and waits for the first page. It then taps, scrolls, picks menu items or posts EventBus
 * events, and checks the adapters, the bound row views and the intents the activity starts. The
 * subject-mode preference and the fragment's static subjectMode outlive a test, so both are reset
 * before and after each one. Every activity a test starts goes into opened so that teardown can
 * close it.
 */
package com.velvelor.breezeptt;

import static com.velvelor.breezeptt.BbsTestSupport.start;
import static com.velvelor.breezeptt.BbsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.boards.BoardCoverCache;
import com.velvelor.breezeptt.event.ArticleRef;
import com.velvelor.breezeptt.event.ArticleTarget;
import com.velvelor.breezeptt.event.ConnectionInfo;
import com.velvelor.breezeptt.event.SubjectReadEvent;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.model.BoardVisitedRecord;
import com.velvelor.breezeptt.model.SubjectItem;
import com.velvelor.breezeptt.storage.AppPreferences;
import com.velvelor.breezeptt.terminal.Terminal;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

/** BoardViewActivity and its fragment as the app opens them, against the stand-in BBS (board Test). */
@RunWith(RobolectricTestRunner.class)
public class BoardViewTest {
    /**
     * Controllers of the activities a test started, in start order; readAndLeave takes the last
     * one as the board, and down closes them all.
     */
    private final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    @Before public void up() throws Exception {
        BbsTestSupport.setUp();
        // the thread mode outlives a test (a singleton's preference and a static field)
        AppPreferences.getInstance().setUseSubjectMode(false);
        BoardViewActivityFragment.subjectMode = false;
        // Must run before openBoard, because the first board opened resolves the cover folder and
        // keeps it.
        BbsTestSupport.forgetCoverDir();
        // Only the returned intent is produced; it is never started here, so no MainActivity is
        // open during the test.
        BbsTestSupport.logIn(opened, "test", "test1234"); // MainActivity's intent; the board is opened as from its tabs
    }

    /**
     * The subject mode is reset again after closing, because thread-mode tests store it in both
     * the preference and the static field.
     */
    @After public void down() {
        BbsTestSupport.tearDown(opened);
        AppPreferences.getInstance().setUseSubjectMode(false);
        BoardViewActivityFragment.subjectMode = false;
    }

    /** Opens board Test with the intent BoardViewHolder builds and waits for its first page. */
    private BoardViewActivityFragment openBoard() {
        return openBoard("Test");
    }

    private BoardViewActivityFragment openBoard(String board) {
        Intent intent = new Intent(PTTApplication.getInstance(), BoardViewActivity.class);
        intent.putExtra("board", board);
        BoardViewActivity activity = start(opened, BoardViewActivity.class, intent).get();
        // setup() has already driven the activity to resumed, so the fragment can be looked up by
        // its id right away.
        BoardViewActivityFragment fragment = (BoardViewActivityFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.boardFragment);
        // articleAdapter stays null until the first page arrives, so it is checked before its list
        // is read; an empty list also counts as not yet listed.
        boolean listed = waitFor(() -> fragment.articleAdapter != null && fragment.articleAdapter.getArticles().size() > 0);
        // On failure the message carries the terminal screen and the parser state, which show
        // where the BBS conversation stopped.
        assertTrue("first page listed\n" + Terminal.getInstance().getScreenText() + Terminal.getInstance().getPttState(), listed);
        return fragment;
    }

    private static ArticleInfo article(BoardViewActivityFragment fragment, int number) {
        // Matches the article number (index), not the adapter position; the pinned row is found
        // with -1, and an absent number gives null.
        for (ArticleInfo info : fragment.articleAdapter.getArticles()) if (info.index == number) return info;
        return null;
    }

    @Test
    public void listsNewestArticlesAndRecordsTheVisit() {
        BoardViewActivityFragment fragment = openBoard();
        // Number 49 is the newest article on board Test. This ArticleInfo keeps the subject in
        // content and the date in title, as the asserts below show.
        ArticleInfo newest = article(fragment, 49);
        assertNotNull(newest);
        assertEquals("[轉錄] 轉錄的文章", newest.content);
        assertEquals("bob", newest.author);
        assertEquals("11/22", newest.title);
        assertTrue(newest.isForwarded);
        assertEquals("[測試] 第 30 篇測試文章", article(fragment, 30).content);
        RecyclerView list = fragment.getView().findViewById(R.id.listView);
        assertTrue(list.getAdapter().getItemCount() > 0);
        // Opening the board writes a BoardVisitedRecord keyed by boardName, which is read back
        // here from the default Realm.
        Realm realm = Realm.getDefaultInstance();
        assertNotNull("visit recorded", realm.where(BoardVisitedRecord.class).equalTo("boardName", "Test").findFirst());
    }

    @Test
    public void loadsMoreNearTheEnd() {
        BoardViewActivityFragment fragment = openBoard();
        int first = fragment.articleAdapter.getArticles().size();
        // Articles 1 to 49 plus the pinned row make 50, so fewer than 50 rows proves that only one
        // page was loaded.
        assertTrue("a first page, not the whole board: " + first, first < 50);
        RecyclerView list = fragment.getView().findViewById(R.id.listView);
        fragment.userScrolled = true; // as a drag sets it
        // The fragment pages near the end only once userScrolled is set, which a programmatic
        // scroll does not do by itself.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // 50 rows means that every article down to number 1, plus the pinned row, is listed.
        assertTrue("more loaded", waitFor(() -> fragment.articleAdapter.getArticles().size() == 50));
        assertEquals("[測試] 第 1 篇測試文章", article(fragment, 1).content);
    }

    @Test
    public void refreshReloadsTheFirstPageAndPagesOn() {
        BoardViewActivityFragment fragment = openBoard();
        int first = fragment.articleAdapter.getArticles().size();
        // The reload is awaited as a non-empty list and then compared with the first page's size,
        // so refresh restarts paging from the top instead of appending.
        menu(fragment, R.id.action_refresh);
        assertTrue("reloaded", waitFor(() -> fragment.articleAdapter.getArticles().size() > 0));
        assertEquals(first, fragment.articleAdapter.getArticles().size());
        RecyclerView list = fragment.getView().findViewById(R.id.listView);
        // Paging must still work after the reload, so the same near-end scroll has to load the
        // rest.
        fragment.userScrolled = true;
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue("more loaded", waitFor(() -> fragment.articleAdapter.getArticles().size() == 50));
    }

    /** Taps the row of article number and returns the activity it starts. */
    private Intent tapRow(BoardViewActivityFragment fragment, int number) {
        // bound scrolls to the row and binds it first; a click on an unbound position would have
        // no view to tap.
        bound(fragment, number).itemView.performClick();
        android.app.Activity activity = fragment.getActivity();
        // The row click goes through the fragment, but the start is recorded on its activity, so
        // the activity's shadow is polled.
        assertTrue("article opened", waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleViewActivity.class.getName(),
                started.getComponent().getClassName());
        return started;
    }

    @Test
    public void tappingRowsOpensTheirArticles() {
        BoardViewActivityFragment fragment = openBoard();
        // Row 48 is the reply; its intent carries the board, the number, the full Re: title, the
        // author and the date as the row shows them.
        Intent reply = tapRow(fragment, 48);
        assertEquals("Test", reply.getStringExtra("board"));
        assertEquals(48, reply.getIntExtra("articleID", 0));
        assertEquals("Re: [心得] 一篇很長的文章", reply.getStringExtra("title"));
        assertEquals("alice", reply.getStringExtra("author"));
        assertEquals("11/21", reply.getStringExtra("date"));

        // -1 selects the pinned row, and its intent gives the number 50 rather than -1.
        Intent pinned = tapRow(fragment, -1);
        assertEquals(50, pinned.getIntExtra("articleID", 0)); // the stand-in lists the pinned one as item 50
        assertEquals("[公告] 測試板板規", pinned.getStringExtra("title"));
        // the reader shows the pinned article, and again on the next tap (its own look-ups settle)
        assertEquals("[公告] 測試板板規", readAndLeave(pinned));
        // A second tap on the same pinned row must show the same article once the first reader's
        // own commands have finished.
        assertEquals("[公告] 測試板板規", readAndLeave(tapRow(fragment, -1)));
    }

    /** Leaves the board for the reader as a device does, waits until the reader is done, goes back. */
    private String readAndLeave(Intent intent) {
        // The board is the last controller opened before the reader; it is paused and stopped
        // first, as happens when another activity covers it.
        ActivityController<?> board = opened.get(opened.size() - 1);
        board.pause().stop();
        ActivityController<ArticleViewActivity> reader = start(opened, ArticleViewActivity.class, intent);
        com.velvelor.breezeptt.command.CommandQueue queue = com.velvelor.breezeptt.command.CommandQueue.getInstance();
        // The reader counts as done when its loaded field is true, the command queue has no
        // current command and its commands list is empty. ReaderTest.field reads these fields by
        // name, and 30 seconds allows for the reader's look-ups.
        assertTrue("read and settled\n" + Terminal.getInstance().getScreenText(), waitFor(() -> (Boolean) ReaderTest.field(reader.get(), "loaded")
                && queue.getCurrent() == null && ReaderTest.<java.util.List<?>>field(queue, "commands").isEmpty(), 30000));
        reader.pause().stop();
        // restart then resume brings the board back to the front before the next tap.
        board.restart().resume();
        // The returned value is the reader's title field, which the caller compares with the
        // expected article title.
        return ReaderTest.field(reader.get(), "title");
    }

    private static BoardViewActivity activity(BoardViewActivityFragment fragment) {
        return (BoardViewActivity) fragment.getActivity();
    }

    /** Picks an item of the board's options menu, as a tap on it does. */
    private static void menu(BoardViewActivityFragment fragment, int id) {
        // The menu is the one the shadow captured when the activity created it. Asserting the
        // return value checks that the activity handled the item.
        Menu menu = shadowOf(activity(fragment)).getOptionsMenu();
        assertTrue(activity(fragment).onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id)));
    }

    private static boolean allContain(BoardViewActivityFragment fragment, String text) {
        java.util.List<ArticleInfo> list = fragment.articleAdapter.getArticles();
        // An empty list returns false, so a wait on this does not pass while the list is being
        // reloaded.
        if (list.isEmpty()) return false;
        for (ArticleInfo info : list) if (!info.content.contains(text)) return false;
        return true;
    }

    /** The thread row whose title holds text, or null. */
    private static SubjectItem subject(BoardViewActivityFragment fragment, String text) {
        // Returns the first match in adapter order, or null when no thread title contains the
        // text.
        for (SubjectItem item : fragment.subjectAdapter.getSubjects()) if (item.subject.contains(text)) return item;
        return null;
    }

    @Test
    public void threadModeGroupsRowsByTitlePagesPastMarkedRowsAndIsRemembered() {
        BoardViewActivityFragment fragment = openBoard();
        Menu menu = shadowOf(activity(fragment)).getOptionsMenu();
        SwitchCompat mode =
                (SwitchCompat) menu.findItem(R.id.menu_switch).getActionView();
        mode.performClick(); // toggles to checked, then the click listener switches
        assertTrue("thread rows", waitFor(() -> fragment.subjectAdapter.getSubjects().size() > 0));
        // The original article and its Re: reply share a title, so their single thread row counts
        // 2.
        assertEquals("the article and its reply share one row", 2, subject(fragment, "一篇很長的文章").articleCount);
        // the next pages hold the rows marked X1 (#40) and 爆 (#20), scored -10 and 100
        RecyclerView list = fragment.getView().findViewById(R.id.listView);
        fragment.userScrolled = true; // as a drag sets it
        // Each poll scrolls to the current end again, so every newly arrived page leads to the
        // next until the row of article 1 appears.
        assertTrue("paged to the first article", waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return subject(fragment, "第 1 篇測試文章") != null;
        }));
        assertEquals(-10, subject(fragment, "第 40 篇測試文章").maxPushCount);
        assertEquals(100, subject(fragment, "第 20 篇測試文章").maxPushCount);
        // The mode switch is stored in the preferences, not only in the view.
        assertTrue(AppPreferences.getInstance().isUseSubjectMode());
        // The switch label changes with the mode; this is its thread-mode text.
        assertEquals("討論串", mode.getText().toString());
        mode.performClick();
        // Switching back must both show plain rows and clear the stored mode; one wait checks them
        // together because they may settle at different times.
        assertTrue("plain rows again", waitFor(() -> fragment.articleAdapter.getArticles().size() > 0
                && !AppPreferences.getInstance().isUseSubjectMode()));
    }

    @Test
    public void searchByTitleThenAFailingAuthorIsDropped() {
        BoardViewActivityFragment fragment = openBoard();
        // The title button picks the search kind before the value is typed and search is pressed.
        fragment.btnSearchTitle.performClick();
        fragment.editSearchValue.setText("一篇很長");
        fragment.btnSearch.performClick();
        // The two results are the article and its reply, and allContain also rejects an empty
        // list.
        boolean found = waitFor(() -> allContain(fragment, "一篇很長")
                && fragment.articleAdapter.getArticles().size() == 2);
        assertTrue("title results " + fragment.articleAdapter.getArticles().size() + " " + fragment.searchCriteria
                + "\n" + Terminal.getInstance().getScreenText(), found);

        // A second search narrows the first. The author "nobody" matches nothing, so a toast
        // reports no result and the failed criterion is dropped, leaving only the title criterion.
        fragment.btnSearchAuthor.performClick();
        fragment.editSearchValue.setText("nobody");
        fragment.btnSearch.performClick();
        assertTrue("red toast", waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("搜尋不到結果")));
        assertNotNull(fragment.searchCriteria);
        assertEquals(1, fragment.searchCriteria.getItems().size());
    }

    @Test
    public void pushCountChipFiltersRows() {
        BoardViewActivityFragment fragment = openBoard();
        // The chip keeps only rows whose push mark is 爆, and on board Test that is the single row
        // of article 20.
        fragment.chipPush100.performClick();
        assertTrue("only the 爆 row", waitFor(() -> fragment.articleAdapter.getArticles().size() == 1
                && "爆".equals(fragment.articleAdapter.getArticles().get(0).pushCount)));
    }

    @Test
    public void aidSearchOpensTheReaderWithoutTheHash() {
        BoardViewActivityFragment fragment = openBoard();
        menu(fragment, R.id.action_search_AID);
        // The AID dialog is the latest one shown, and its input field is looked up inside the
        // dialog's own views.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editAID)).setText("#1AbCdEfG");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the button posted to the main looper before the started intent is
        // read.
        BbsTestSupport.idleMain();
        Intent started = shadowOf(activity(fragment)).getNextStartedActivity();
        assertEquals(ArticleViewActivity.class.getName(),
                started.getComponent().getClassName());
        assertEquals("Test", started.getStringExtra("board"));
        // The leading # typed into the dialog is removed before the value is put into the AID
        // extra.
        assertEquals("1AbCdEfG", started.getStringExtra("AID"));
    }

    @Test
    public void sameAuthorListShowsThatAuthorsArticles() {
        BoardViewActivityFragment fragment = openBoard();
        // Context item 3 on the row of article 49, whose author is bob, opens the same-author
        // list.
        contextItem(fragment, 49, 3);
        Intent started = shadowOf(activity(fragment)).getNextStartedActivity();
        assertEquals(BoardFilteredViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("bob", started.getStringExtra("author"));

        // The filtered activity is started by hand from the captured intent, because Robolectric
        // only records a start and does not perform it.
        BoardFilteredViewActivity filtered = start(opened, BoardFilteredViewActivity.class, started).get();
        BoardFilteredViewActivityFragment shown = filteredFragment(filtered);
        // More than one row shows that the list searched beyond the tapped article, and every row
        // must be bob's.
        assertTrue("bob's articles", waitFor(() -> shown.adapter.getItemCount() > 1));
        for (int i = 0; i < shown.adapter.getItemCount(); i++)
            assertEquals("bob", shown.adapter.getArticle(i).author);
    }

    @Test
    public void markAllReadClearsUnreadMarks() {
        BoardViewActivityFragment fragment = openBoard();
        // In this test a row with isRead set counts as unread, and at least one such row must
        // exist before marking.
        assertTrue("some rows unread", fragment.articleAdapter.getArticles().stream().anyMatch(a -> a.isRead));
        menu(fragment, R.id.action_setAllReadUnRead);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 1 of the dialog's list is the mark-all choice, confirmed by the toast text awaited
        // below.
        shadowOf(dialog.getListView()).performItemClick(1);
        assertTrue("toast", waitFor(() -> "已設定所有文章已讀".equals(ShadowToast.getTextOfLatestToast())));
        StringBuilder unread = new StringBuilder();
        // Collected only for the failure message; pinned rows are excluded here and in the check
        // below.
        for (ArticleInfo a : fragment.articleAdapter.getArticles()) if (a.isRead && !a.isPinned) unread.append(a.index).append(' ');
        assertTrue("all read; unread: " + unread + "\n" + Terminal.getInstance().getScreenText(), waitFor(() -> fragment.articleAdapter.getArticles().size() > 0
                && fragment.articleAdapter.getArticles().stream().noneMatch(a -> a.isRead && !a.isPinned))); // ★ rows show M
    }

    @Test
    public void threadRowOfTwoArticlesOpensTheThreadReader() {
        BoardViewActivityFragment fragment = openBoard("Gossiping");
        Menu menu = shadowOf(activity(fragment)).getOptionsMenu();
        ((SwitchCompat) menu.findItem(R.id.menu_switch).getActionView()).performClick();
        RecyclerView list = fragment.getView().findViewById(R.id.listView);
        // An array lets the lambda record the position it found; -1 means not found yet.
        int[] position = {-1};
        assertTrue("thread row counted", waitFor(() -> {
            java.util.List<SubjectItem> subjects = fragment.subjectAdapter.getSubjects();
            for (int i = 0; i < subjects.size(); i++)
                if (subjects.get(i).subject.contains("有沒有測試的八卦") && subjects.get(i).articleCount == 2) position[0] = i;
            return position[0] >= 0;
        }));
        // Scrolling and idling make the RecyclerView lay out and bind that position; otherwise
        // findViewHolderForAdapterPosition can return null.
        list.scrollToPosition(position[0]);
        BbsTestSupport.idleMain();
        list.findViewHolderForAdapterPosition(position[0]).itemView.performClick();
        Intent started = shadowOf(activity(fragment)).getNextStartedActivity();
        assertEquals(com.velvelor.breezeptt.articleView.ThreadFlowActivity.class.getName(),
                started.getComponent().getClassName());
        // The thread reader receives the board, the thread title and the author of the first
        // article.
        assertEquals("Gossiping", started.getStringExtra("boardName"));
        assertTrue(started.getStringExtra("threadTitle").contains("有沒有測試的八卦"));
        assertEquals("bob", started.getStringExtra("firstAuthor"));
    }

    @Test
    public void pushFromTheReaderUpdatesTheRowAndRefreshReloads() {
        BoardViewActivityFragment fragment = openBoard();
        // ArticleTarget carries the board and the number, the title and the new push count as
        // text; the row takes "5" at once, without asking the BBS.
        EventBus.getDefault().post(new ArticleTarget(
                new ArticleIdentifier("Test", 48), "Re: [心得] 一篇很長的文章", "5"));
        BbsTestSupport.idleMain();
        assertEquals("5", article(fragment, 48).pushCount);

        // Refresh discards the local count, because the BBS still lists 1 for article 48.
        menu(fragment, R.id.action_refresh);
        assertTrue("reloaded from the board", waitFor(() -> article(fragment, 48) != null
                && "1".equals(article(fragment, 48).pushCount)));

        // The count is changed again so that the pull-to-refresh path is shown to reload on its
        // own.
        article(fragment, 48).pushCount = "5";
        pull(fragment.swipeRefresh);
        assertTrue("pulled: reloaded", waitFor(() -> article(fragment, 48) != null
                && "1".equals(article(fragment, 48).pushCount)));
    }

    /** What a pull far enough down does: the layout calls its refresh listener. */
    private static void pull(androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout) {
        try {
            // SwipeRefreshLayout keeps its listener in the private field mListener, and no drag
            // gesture is simulated here. So the listener is called directly after
            // setRefreshing(true), as a finished pull would do.
            java.lang.reflect.Field listener = layout.getClass().getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A missing field or denied access becomes a test failure instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** Binds the row of article number and returns its holder. */
    private static RecyclerView.ViewHolder bound(BoardViewActivityFragment fragment, int number) {
        // Walks the adapter positions for the article number, scrolls there and idles so that a
        // holder is laid out and bound; throws if no row has that number.
        RecyclerView list = fragment.getView().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (fragment.articleAdapter.getArticleAt(i).index != number) continue;
            list.scrollToPosition(i);
            BbsTestSupport.idleMain();
            return list.findViewHolderForAdapterPosition(i);
        }
        throw new AssertionError("no row " + number);
    }

    private static TextView text(RecyclerView.ViewHolder holder, int id) {
        return holder.itemView.findViewById(id);
    }

    @Test
    public void rowsAreStyledByReadPinnedPushAndNewPushMarks() {
        BoardViewActivityFragment fragment = openBoard();
        RecyclerView.ViewHolder forwarded = bound(fragment, 49); // unread ("+"), forwarded
        assertEquals("[轉錄] 轉錄的文章", text(forwarded, R.id.article_title).getText().toString());
        // An unread title is drawn white, while a read one is drawn gray, as the reply below
        // shows.
        assertEquals(Color.WHITE, text(forwarded, R.id.article_title).getCurrentTextColor());
        // The subtext joins the number and the author with two spaces.
        assertEquals("49  bob", text(forwarded, R.id.subtext).getText().toString());
        RecyclerView.ViewHolder reply = bound(fragment, 48); // read reply
        // A Re: title is shown with R: in front instead.
        assertEquals("R: [心得] 一篇很長的文章", text(reply, R.id.article_title).getText().toString());
        assertEquals(Color.GRAY, text(reply, R.id.article_title).getCurrentTextColor());
        RecyclerView.ViewHolder pinned = bound(fragment, -1);
        // The pinned row shows a label in place of a number, and its separator background is gray.
        assertEquals("置頂   test", text(pinned, R.id.subtext).getText().toString());
        assertEquals(Color.GRAY, ((android.graphics.drawable.ColorDrawable)
                pinned.itemView.findViewById(R.id.separator).getBackground()).getColor());
        // The rest of the board is loaded first, because articles 20 and 40 lie past the first
        // page.
        fragment.userScrolled = true;
        RecyclerView list = fragment.getView().findViewById(R.id.listView);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(waitFor(() -> fragment.articleAdapter.getArticles().size() == 50));
        // Article 20 carries 爆, which is drawn red, and article 40 carries X1, which is drawn
        // gray.
        RecyclerView.ViewHolder hot = bound(fragment, 20), booed = bound(fragment, 40);
        assertEquals("爆", text(hot, R.id.push_count).getText().toString());
        assertEquals(Color.RED, text(hot, R.id.push_count).getCurrentTextColor());
        assertEquals("X1", text(booed, R.id.push_count).getText().toString());
        assertEquals(Color.GRAY, text(booed, R.id.push_count).getCurrentTextColor());

        // Food's one article was read and has pushes since ("~"): the small new-push mark
        BoardViewActivityFragment food = openBoard("Food");
        // Food opens as a second BoardViewActivity on top, and bound and text then work on that
        // board's own fragment.
        CharSequence title = text(bound(food, 1), R.id.article_title).getText();
        assertEquals("[食記] 台北 小吃店 新推文", title.toString());
        android.text.Spanned marked = (android.text.Spanned) title;
        // The new-push mark is a SuperscriptSpan over the last three characters of the title.
        assertEquals(1, marked.getSpans(title.length() - 3, title.length(), android.text.style.SuperscriptSpan.class).length);
    }

    @Test
    public void reverseOrderSettingFlipsTheList() {
        // The setting is committed to the default shared preferences before the board opens. The
        // finally block sets it back, because the preferences outlive a test.
        PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance())
                .edit().putBoolean("settings_ReverseArticleList", true).commit();
        try {
            BoardViewActivityFragment fragment = openBoard();
            int last = fragment.articleAdapter.getItemCount() - 1;
            // Reversed, the pinned row comes last, article 49 sits just above it, and older
            // articles are at the top.
            assertTrue(fragment.articleAdapter.getArticleAt(last).isPinned);
            assertEquals(49, fragment.articleAdapter.getArticleAt(last - 1).index);
            assertTrue(fragment.articleAdapter.getArticleAt(0).index < 49);
            // The pinned row's label changes with the order.
            assertEquals("置底   test", text(bound(fragment, -1), R.id.subtext).getText().toString());
            // Pull-to-refresh is turned off while the list is reversed.
            assertTrue("no pull-to-refresh", !fragment.swipeRefresh.isEnabled());
        } finally {
            PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance())
                    .edit().putBoolean("settings_ReverseArticleList", false).commit();
        }
    }

    @Test
    public void coverShownOnEnteringFullScreenOnTapAndReloaded() {
        BoardViewActivityFragment fragment = openBoard();
        // The cover is drawn after the board opens, so coverShown is awaited before the image and
        // content are checked.
        assertTrue("cover drawn", waitFor(() -> fragment.coverShown));
        assertNotNull(fragment.boardCover.getDrawable());
        assertTrue(fragment.coverContent.toString().contains("歡迎光臨測試板"));
        // The cover is also written to BoardCoverCache, which is why up clears the cached cover
        // folder.
        assertTrue("cover cached", waitFor(() -> BoardCoverCache.getCachedCoverFile("Test") != null));
        fragment.boardCover.performClick();
        // Tapping the small cover opens the full-screen view, which shows an image too.
        assertEquals(View.VISIBLE, fragment.coverFullSession.getVisibility());
        assertNotNull(fragment.coverFullImage.getDrawable());
        assertEquals("重新載入進板畫面", fragment.playLabel.getText().toString()); // a still cover
        // The wait compares references, so any newly fetched content object passes, even one with
        // the same text.
        CharSequence before = fragment.coverContent;
        fragment.playButton.performClick();
        assertTrue("cover fetched again", waitFor(() -> fragment.coverContent != before));
        // Tapping the full-screen view closes it again.
        fragment.coverFullSession.performClick();
        assertEquals(View.GONE, fragment.coverFullSession.getVisibility());
    }

    @Test
    public void animatedCoverPlaysAndStops() {
        BoardViewActivityFragment fragment = openBoard("Android"); // its cover has frames
        assertTrue("playing", waitFor(() -> fragment.coverPlaying));
        fragment.boardCover.performClick();
        // With an animated cover playing, the button offers to stop; each tap then toggles both
        // coverPlaying and the label.
        assertEquals("停止播放動畫", fragment.playLabel.getText().toString());
        fragment.playButton.performClick();
        assertTrue("stopped", waitFor(() -> !fragment.coverPlaying && "播放進板動畫".equals(fragment.playLabel.getText().toString())));
        fragment.playButton.performClick();
        assertTrue("playing again", waitFor(() -> fragment.coverPlaying && "停止播放動畫".equals(fragment.playLabel.getText().toString())));
    }

    private static BoardFilteredViewActivityFragment filteredFragment(BoardFilteredViewActivity activity) {
        // The filtered fragment is found by its type among all of the activity's fragments; get()
        // throws if there is none.
        return (BoardFilteredViewActivityFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BoardFilteredViewActivityFragment).findFirst().get();
    }

    /** Long-presses the row of article number and picks context item id. */
    private static void contextItem(BoardViewActivityFragment fragment, int number, int id) {
        // The long press marks which row the context item applies to. The RoboMenuItem carries
        // only the id and is handed straight to the fragment's handler.
        bound(fragment, number).itemView.performLongClick();
        fragment.onContextItemSelected(new RoboMenuItem(id));
    }

    @Test
    public void sameTitleListAndAuthorInfoFromTheRowMenu() {
        BoardViewActivityFragment fragment = openBoard();
        // From the reply row 48, item 1 passes the title without its Re: prefix, so the filtered
        // list finds both the article and its reply.
        contextItem(fragment, 48, 1);
        Intent sameTitle = shadowOf(activity(fragment)).getNextStartedActivity();
        assertEquals(BoardFilteredViewActivity.class.getName(), sameTitle.getComponent().getClassName());
        assertEquals("[心得] 一篇很長的文章", sameTitle.getStringExtra("title"));
        BoardFilteredViewActivity filtered = start(opened, BoardFilteredViewActivity.class, sameTitle).get();
        BoardFilteredViewActivityFragment shown = filteredFragment(filtered);
        assertTrue("the article and its reply", waitFor(() -> shown.adapter.getItemCount() == 2));

        // Item 2 opens UserInfoActivity for the row's author.
        contextItem(fragment, 48, 2);
        Intent info = shadowOf(activity(fragment)).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("alice", info.getStringExtra("userId"));
    }

    private static Intent started(BoardViewActivityFragment fragment, Class<?> activity) {
        // getNextStartedActivity consumes the recorded start, so consecutive calls return
        // successive intents.
        Intent intent = shadowOf(activity(fragment)).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void menuOpensEssenceTerminalAndEditor() {
        BoardViewActivityFragment fragment = openBoard();
        menu(fragment, R.id.action_essence);
        // The essence and terminal-mode items start their activities at once, while the post item
        // first goes through the BBS, so its intent is awaited.
        assertEquals("Test", started(fragment, com.velvelor.breezeptt.boardEssence.BoardEssenceActivity.class).getStringExtra("boardName"));
        menu(fragment, R.id.action_switchBBSMode);
        started(fragment, com.velvelor.breezeptt.terminal_mode.TerminalModeActivity.class);
        // Board Test has no gallery item in its menu.
        assertTrue(shadowOf(activity(fragment)).getOptionsMenu().findItem(R.id.action_beauty_gallery) == null);
        menu(fragment, R.id.action_post);
        assertTrue("the BBS asks for the post", waitFor(() -> shadowOf(activity(fragment)).peekNextStartedActivity() != null));
        Intent post = shadowOf(activity(fragment)).getNextStartedActivity();
        assertEquals("com.velvelor.breezeptt.action.NEW_ARTICLE", post.getAction());
        assertEquals("Test", post.getStringExtra("board"));
    }

    @Test
    public void addToFavouritesReachesTheBbsAndBeautyOpensItsGallery() {
        BoardViewActivityFragment food = openBoard("Food");
        menu(food, R.id.action_addfavorite);
        // The wait needs both the favourites list's key help on terminal row 23 and the Food entry
        // on the screen.
        assertTrue("favourites list shows Food", waitFor(() -> Terminal.getInstance().getLine(23).contains("(a)增加看板")
                && Terminal.getInstance().getScreenText().contains("美食分享")));
        // The shared FavoriteBoardManager records that the favourites changed.
        assertTrue(com.velvelor.breezeptt.model.FavoriteBoardManager.getInst().isFavoriteChanged());

        BoardViewActivityFragment beauty = openBoard("Beauty");
        Menu menu = shadowOf(activity(beauty)).getOptionsMenu();
        // Beauty has no thread-mode switch in its menu.
        assertTrue(menu.findItem(R.id.menu_switch) == null);
        menu(beauty, R.id.action_beauty_gallery);
        // The gallery item finishes the board activity and starts the gallery for the same board.
        assertTrue(activity(beauty).isFinishing());
        assertEquals("Beauty", started(beauty, com.velvelor.breezeptt.beauty.BeautyGalleryActivity.class).getStringExtra("boardName"));
    }

    @Test
    public void eventsFromOtherScreensChangeTheirRows() {
        BoardViewActivityFragment fragment = openBoard();
        // the reader deleted article 48 (ConnectionInfo: board, number, title)
        EventBus.getDefault().post(new ConnectionInfo("Test", 48, "Re: [心得] 一篇很長的文章"));
        // The row is marked deleted at once. Bound, it shows the deleted text, keeps the R: prefix
        // and is disabled.
        assertTrue(article(fragment, 48).isDeleted());
        TextView deleted = text(bound(fragment, 48), R.id.article_title);
        assertEquals("R: (本文已被刪除)", deleted.getText().toString());
        assertTrue(!deleted.isEnabled());
        // a reply was posted (ArticleRef): the list reloads when the board shows again
        EventBus.getDefault().post(new ArticleRef(
                new ArticleIdentifier("Test", 48)));
        // Pausing and resuming is what shows the board again. After the ArticleRef it reloads, and
        // the deleted mark clears because the BBS still lists article 48.
        opened.get(opened.size() - 1).pause().resume();
        assertTrue("reloaded", waitFor(() -> article(fragment, 48) != null && !article(fragment, 48).isDeleted()));
    }

    @Test
    public void threadWithoutItsFirstArticleIsCountedByAThreadSearch() {
        BoardViewActivityFragment fragment = openBoard("Movie"); // a reply whose original is gone
        ((SwitchCompat) shadowOf(activity(fragment)).getOptionsMenu().findItem(R.id.menu_switch).getActionView()).performClick();
        // Movie gives two thread rows; the orphan one lacks its first article, so its count is
        // fetched from the BBS and comes back as 1.
        assertTrue(waitFor(() -> fragment.subjectAdapter.getSubjects().size() == 2));
        SubjectItem orphan = fragment.subjectAdapter.getSubjects().stream()
                .filter(i -> i.subject.contains("原文已刪除")).findFirst().get();
        assertTrue(!orphan.includeFirstArticle);
        assertTrue("counted on the BBS", waitFor(() -> orphan.articleCountRetrieved));
        assertEquals(1, orphan.articleCount);
    }

    @Test
    public void threadReadEventMarksItsThreadRow() {
        BoardViewActivityFragment fragment = openBoard("Gossiping");
        ((SwitchCompat) shadowOf(activity(fragment)).getOptionsMenu()
                .findItem(R.id.menu_switch).getActionView()).performClick();
        // subjectMap is keyed by full thread titles. The event below needs the exact key, so the
        // key containing the text is looked up first.
        assertTrue(waitFor(() -> fragment.subjectMap != null && fragment.subjectMap.keySet().stream().anyMatch(t -> t.contains("有沒有測試的八卦"))));
        String title = fragment.subjectMap.keySet().stream().filter(t -> t.contains("有沒有測試的八卦")).findFirst().get();
        SubjectItem thread = fragment.subjectMap.get(title);
        // The thread starts with no new-push articles.
        assertEquals(0, thread.hasNewPushItemCount);
        // the thread reader: all read, two articles with new pushes
        EventBus.getDefault().post(new SubjectReadEvent(title, true, 2));
        // The handler runs during the post, so isAllRead is already set without idling.
        assertTrue(thread.isAllRead);
        RecyclerView list = fragment.getView().findViewById(R.id.listView);
        int position = fragment.subjectAdapter.getSubjects().indexOf(thread);
        list.scrollToPosition(position);
        BbsTestSupport.idleMain();
        TextView row = text(list.findViewHolderForAdapterPosition(position), R.id.article_title);
        // A fully read thread is drawn gray, and the count of 2 adds the new-push suffix to its
        // title.
        assertEquals(Color.GRAY, row.getCurrentTextColor());
        assertTrue(row.getText().toString().endsWith(" 新推文"));
    }
}
