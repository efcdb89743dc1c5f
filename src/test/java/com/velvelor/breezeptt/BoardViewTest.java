package com.velvelor.breezeptt;

import static com.velvelor.breezeptt.BbsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.model.BoardVisitedRecord;
import com.velvelor.breezeptt.terminal.Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.realm.Realm;

/** BoardViewActivity and its fragment as the app opens them, against the stand-in BBS (board Test). */
@RunWith(RobolectricTestRunner.class)
public class BoardViewTest {
    private final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    private <T extends android.app.Activity> ActivityController<T> start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        opened.add(controller);
        return controller;
    }


    @Before public void up() throws Exception {
        BbsTestSupport.idleTerminal();
        BbsTestSupport.startBbs();
        com.velvelor.breezeptt.storage.AppPreferences.getInstance().saveCredentials("", "");
        com.velvelor.breezeptt.storage.AppPreferences.getInstance().setShouldSavePassword(false);
        // the thread mode outlives a test (a singleton's preference and a static field)
        com.velvelor.breezeptt.storage.AppPreferences.getInstance().setUseSubjectMode(false);
        BoardViewActivityFragment.subjectMode = false;
        LoginActivity login = start(LoginActivity.class, null).get();
        assertTrue(waitFor(() -> Terminal.getInstance().getScreenText().contains("請輸入代號")));
        ((EditText) login.findViewById(R.id.editUsername)).setText("test");
        ((EditText) login.findViewById(R.id.editPassword)).setText("test1234");
        shadowOf((android.view.View) login.findViewById(R.id.btnLogin)).checkedPerformClick();
        assertTrue("logged in", waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        shadowOf(login).getNextStartedActivity(); // MainActivity; the board is opened as from its tabs
    }

    @After public void down() {
        BbsTestSupport.closeAll(opened);
        BbsTestSupport.idleTerminal();
        BbsTestSupport.stopBbs();
        com.velvelor.breezeptt.storage.AppPreferences.getInstance().setUseSubjectMode(false);
        BoardViewActivityFragment.subjectMode = false;
    }

    /** Opens board Test with the intent BoardViewHolder builds and waits for its first page. */
    private BoardViewActivityFragment openBoard() {
        return openBoard("Test");
    }

    private BoardViewActivityFragment openBoard(String board) {
        Intent intent = new Intent(PTTApplication.getInstance(), BoardViewActivity.class);
        intent.putExtra("board", board);
        BoardViewActivity activity = start(BoardViewActivity.class, intent).get();
        BoardViewActivityFragment fragment = (BoardViewActivityFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.boardFragment);
        assertTrue("first page listed", waitFor(() -> fragment.articleAdapter != null
                && fragment.articleAdapter.getArticles().size() > 0));
        return fragment;
    }

    private static ArticleInfo article(BoardViewActivityFragment fragment, int number) {
        for (ArticleInfo info : fragment.articleAdapter.getArticles()) if (info.index == number) return info;
        return null;
    }

    @Test
    public void listsNewestArticlesAndRecordsTheVisit() {
        BoardViewActivityFragment fragment = openBoard();
        ArticleInfo newest = article(fragment, 49);
        assertNotNull(newest);
        assertEquals("[轉錄] 轉錄的文章", newest.content);
        assertEquals("bob", newest.author);
        assertEquals("11/22", newest.title);
        assertTrue(newest.isForwarded);
        assertEquals("[測試] 第 30 篇測試文章", article(fragment, 30).content);
        RecyclerView list = fragment.getView().findViewById(R.id.listView);
        assertTrue(list.getAdapter().getItemCount() > 0);
        Realm realm = Realm.getDefaultInstance();
        assertNotNull("visit recorded", realm.where(BoardVisitedRecord.class).equalTo("boardName", "Test").findFirst());
    }

    @Test
    public void loadsMoreNearTheEnd() {
        BoardViewActivityFragment fragment = openBoard();
        int first = fragment.articleAdapter.getArticles().size();
        assertTrue("a first page, not the whole board: " + first, first < 50);
        RecyclerView list = fragment.getView().findViewById(R.id.listView);
        fragment.userScrolled = true; // as a drag sets it
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue("more loaded", waitFor(() -> fragment.articleAdapter.getArticles().size() == 50));
        assertEquals("[測試] 第 1 篇測試文章", article(fragment, 1).content);
    }

    /** Taps the row of article number and returns the activity it starts. */
    private Intent tapRow(BoardViewActivityFragment fragment, int number) {
        RecyclerView list = fragment.getView().findViewById(R.id.listView);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (fragment.articleAdapter.getArticleAt(i).index == number) position = i;
        list.scrollToPosition(position);
        BbsTestSupport.idleMain();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + number + " bound", holder);
        holder.itemView.performClick();
        android.app.Activity activity = fragment.getActivity();
        assertTrue("article opened", waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.velvelor.breezeptt.articleView.ArticleViewActivity.class.getName(),
                started.getComponent().getClassName());
        return started;
    }

    @Test
    public void tappingRowsOpensTheirArticles() {
        BoardViewActivityFragment fragment = openBoard();
        Intent reply = tapRow(fragment, 48);
        assertEquals("Test", reply.getStringExtra("board"));
        assertEquals(48, reply.getIntExtra("articleID", 0));
        assertEquals("Re: [心得] 一篇很長的文章", reply.getStringExtra("title"));
        assertEquals("alice", reply.getStringExtra("author"));
        assertEquals("11/21", reply.getStringExtra("date"));

        Intent pinned = tapRow(fragment, -1);
        assertEquals(50, pinned.getIntExtra("articleID", 0)); // the stand-in lists the pinned one as item 50
        assertEquals("[公告] 測試板板規", pinned.getStringExtra("title"));
    }

    private static BoardViewActivity activity(BoardViewActivityFragment fragment) {
        return (BoardViewActivity) fragment.getActivity();
    }

    /** Picks an item of the board's options menu, as a tap on it does. */
    private static void menu(BoardViewActivityFragment fragment, int id) {
        android.view.Menu menu = shadowOf(activity(fragment)).getOptionsMenu();
        assertTrue(activity(fragment).onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id)));
    }

    private static boolean allContain(BoardViewActivityFragment fragment, String text) {
        java.util.List<ArticleInfo> list = fragment.articleAdapter.getArticles();
        if (list.isEmpty()) return false;
        for (ArticleInfo info : list) if (!info.content.contains(text)) return false;
        return true;
    }

    @Test
    public void threadModeGroupsRowsByTitleAndIsRemembered() {
        // Gossiping: board Test's "爆" and "X1" rows stop the thread list (AnsiTextUtils.parseScore)
        BoardViewActivityFragment fragment = openBoard("Gossiping");
        android.view.Menu menu = shadowOf(activity(fragment)).getOptionsMenu();
        androidx.appcompat.widget.SwitchCompat mode =
                (androidx.appcompat.widget.SwitchCompat) menu.findItem(R.id.menu_switch).getActionView();
        mode.performClick(); // toggles to checked, then the click listener switches
        assertTrue("thread rows", waitFor(() -> fragment.subjectAdapter.getSubjects().size() > 0));
        int longOnes = 0;
        for (com.velvelor.breezeptt.model.SubjectItem item : fragment.subjectAdapter.getSubjects())
            if (item.subject.contains("有沒有測試的八卦")) longOnes++;
        assertEquals("the article and its reply share one row", 1, longOnes);
        assertTrue(com.velvelor.breezeptt.storage.AppPreferences.getInstance().isUseSubjectMode());
        assertEquals("討論串", mode.getText().toString());
        mode.performClick();
        assertTrue("plain rows again", waitFor(() -> fragment.articleAdapter.getArticles().size() > 0
                && !com.velvelor.breezeptt.storage.AppPreferences.getInstance().isUseSubjectMode()));
    }

    @Test
    public void searchByTitleThenAFailingAuthorIsDropped() {
        BoardViewActivityFragment fragment = openBoard();
        fragment.btnSearchTitle.performClick();
        fragment.editSearchValue.setText("一篇很長");
        fragment.btnSearch.performClick();
        boolean found = waitFor(() -> allContain(fragment, "一篇很長")
                && fragment.articleAdapter.getArticles().size() == 2);
        assertTrue("title results " + fragment.articleAdapter.getArticles().size() + " " + fragment.searchCriteria
                + "\n" + Terminal.getInstance().getScreenText(), found);

        fragment.btnSearchAuthor.performClick();
        fragment.editSearchValue.setText("nobody");
        fragment.btnSearch.performClick();
        assertTrue("red toast", waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null
                && org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("搜尋不到結果")));
        assertNotNull(fragment.searchCriteria);
        assertEquals(1, fragment.searchCriteria.getItems().size());
    }

    @Test
    public void pushCountChipFiltersRows() {
        BoardViewActivityFragment fragment = openBoard();
        fragment.chipPush100.performClick();
        assertTrue("only the 爆 row", waitFor(() -> fragment.articleAdapter.getArticles().size() == 1
                && "爆".equals(fragment.articleAdapter.getArticles().get(0).pushCount)));
    }

    @Test
    public void aidSearchOpensTheReaderWithoutTheHash() {
        BoardViewActivityFragment fragment = openBoard();
        menu(fragment, R.id.action_search_AID);
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editAID)).setText("#1AbCdEfG");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        BbsTestSupport.idleMain();
        Intent started = shadowOf(activity(fragment)).getNextStartedActivity();
        assertEquals(com.velvelor.breezeptt.articleView.ArticleViewActivity.class.getName(),
                started.getComponent().getClassName());
        assertEquals("Test", started.getStringExtra("board"));
        assertEquals("1AbCdEfG", started.getStringExtra("AID"));
    }

    @Test
    public void sameAuthorListShowsThatAuthorsArticles() {
        BoardViewActivityFragment fragment = openBoard();
        RecyclerView list = fragment.getView().findViewById(R.id.listView);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (fragment.articleAdapter.getArticleAt(i).index == 49) position = i;
        list.scrollToPosition(position);
        BbsTestSupport.idleMain();
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        fragment.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(3));
        Intent started = shadowOf(activity(fragment)).getNextStartedActivity();
        assertEquals(BoardFilteredViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("bob", started.getStringExtra("author"));

        BoardFilteredViewActivity filtered = start(BoardFilteredViewActivity.class, started).get();
        BoardFilteredViewActivityFragment byAuthor = null;
        for (androidx.fragment.app.Fragment f : filtered.getSupportFragmentManager().getFragments())
            if (f instanceof BoardFilteredViewActivityFragment) byAuthor = (BoardFilteredViewActivityFragment) f;
        BoardFilteredViewActivityFragment shown = byAuthor;
        assertNotNull(shown);
        assertTrue("bob's articles", waitFor(() -> shown.adapter.getItemCount() > 1));
        for (int i = 0; i < shown.adapter.getItemCount(); i++)
            assertEquals("bob", shown.adapter.getArticle(i).author);
    }

    @Test
    public void markAllReadClearsUnreadMarks() {
        BoardViewActivityFragment fragment = openBoard();
        assertTrue("some rows unread", fragment.articleAdapter.getArticles().stream().anyMatch(a -> a.isRead));
        menu(fragment, R.id.action_setAllReadUnRead);
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(1);
        assertTrue("toast", waitFor(() -> "已設定所有文章已讀".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        StringBuilder unread = new StringBuilder();
        for (ArticleInfo a : fragment.articleAdapter.getArticles()) if (a.isRead && !a.isPinned) unread.append(a.index).append(' ');
        assertTrue("all read; unread: " + unread + "\n" + Terminal.getInstance().getScreenText(), waitFor(() -> fragment.articleAdapter.getArticles().size() > 0
                && fragment.articleAdapter.getArticles().stream().noneMatch(a -> a.isRead && !a.isPinned))); // ★ rows show M
    }

    @Test
    public void threadRowOfTwoArticlesOpensTheThreadReader() {
        BoardViewActivityFragment fragment = openBoard("Gossiping");
        android.view.Menu menu = shadowOf(activity(fragment)).getOptionsMenu();
        ((androidx.appcompat.widget.SwitchCompat) menu.findItem(R.id.menu_switch).getActionView()).performClick();
        RecyclerView list = fragment.getView().findViewById(R.id.listView);
        int[] position = {-1};
        assertTrue("thread row counted", waitFor(() -> {
            java.util.List<com.velvelor.breezeptt.model.SubjectItem> subjects = fragment.subjectAdapter.getSubjects();
            for (int i = 0; i < subjects.size(); i++)
                if (subjects.get(i).subject.contains("有沒有測試的八卦") && subjects.get(i).articleCount == 2) position[0] = i;
            return position[0] >= 0;
        }));
        list.scrollToPosition(position[0]);
        BbsTestSupport.idleMain();
        list.findViewHolderForAdapterPosition(position[0]).itemView.performClick();
        Intent started = shadowOf(activity(fragment)).getNextStartedActivity();
        assertEquals(com.velvelor.breezeptt.articleView.ThreadFlowActivity.class.getName(),
                started.getComponent().getClassName());
        assertEquals("Gossiping", started.getStringExtra("boardName"));
        assertTrue(started.getStringExtra("threadTitle").contains("有沒有測試的八卦"));
        assertEquals("bob", started.getStringExtra("firstAuthor"));
    }

    @Test
    public void pushFromTheReaderUpdatesTheRowAndRefreshReloads() {
        BoardViewActivityFragment fragment = openBoard();
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.velvelor.breezeptt.event.ArticleTarget(
                new com.velvelor.breezeptt.model.ArticleIdentifier("Test", 48), "Re: [心得] 一篇很長的文章", "5"));
        BbsTestSupport.idleMain();
        assertEquals("5", article(fragment, 48).pushCount);

        menu(fragment, R.id.action_refresh);
        assertTrue("reloaded from the board", waitFor(() -> article(fragment, 48) != null
                && "1".equals(article(fragment, 48).pushCount)));
    }
}
