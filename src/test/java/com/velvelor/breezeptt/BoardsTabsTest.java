/*
 * Robolectric tests log in, switch MainActivity's bottom-navigation tabs and check what each tab
 * loads and what its row clicks start. Each test selects a tab and waits for the asynchronous load
 * through the shared FavoriteBoardManager or TopBoardManager singletons. It then lays out the
 * RecyclerView so the row holders exist, clicks them, and reads the resulting intent from the
 * activity shadow. Every activity controller goes into opened so that down() can hand them all to
 * tearDown. The edit tests check the local list first, then force a reload from the BBS to confirm
 * the change was stored there.
 */
package com.velvelor.breezeptt;

import static com.velvelor.breezeptt.BbsTestSupport.start;
import static com.velvelor.breezeptt.BbsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.model.FavoriteBoardManager;
import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.state.MainMenuState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** MainActivity's board tabs (favourites, hot boards, explore, board search) against the stand-in BBS. */
@RunWith(RobolectricTestRunner.class)
public class BoardsTabsTest {
    /**
     * Filled by start(...) with every controller a test creates; down() passes the whole list to
     * BbsTestSupport.tearDown.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * The managers are process-wide singletons that outlive a test, so they are reset here;
     * otherwise the previous test's favourites or hot list would be reused.
     */
    @Before public void up() throws Exception {
        BbsTestSupport.setUp();
        // Marks the favourites as changed, so the first time the favourites tab is selected it
        // fetches them again.
        FavoriteBoardManager.getInst().notifyFavotiteChange();
        com.velvelor.breezeptt.model.TopBoardManager.getInst().clear();
        // Set before MainActivity is created, so the explore tab starts with this category
        // preference switched on.
        com.velvelor.breezeptt.storage.AppPreferences.getInstance().setUsePTTopiaCategory(true);
        BbsTestSupport.forgetCoverDir();
    }

    @After public void down() {
        BbsTestSupport.tearDown(opened);
    }

    /**
     * This default account's favourites are the six entries asserted in
     * favouritesListedAndBoardAndFolderOpen.
     */
    private MainActivity logInToMain() {
        return logInToMain("test", "test1234");
    }

    /** Logs in through LoginActivity and starts MainActivity with the intent it sends. */
    private MainActivity logInToMain(String user, String password) {
        // logIn returns the intent LoginActivity sends, and start records the new MainActivity
        // controller in opened.
        return start(opened, MainActivity.class, BbsTestSupport.logIn(opened, user, password)).get();
    }

    /**
     * The tab indices used are 1 for favourites, 2 for hot boards and 3 for explore; idleMain runs
     * the posted main-looper work so the fragment switch has happened before the caller continues.
     */
    private static void selectTab(MainActivity main, int tab) {
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(tab);
        BbsTestSupport.idleMain();
    }

    private static String names(List<PTTBoard> boards) {
        StringBuilder s = new StringBuilder();
        // Folders are written as their bracketed description and boards as their name, separated
        // by single spaces; a folder "X" followed by board Test gives "[X] Test".
        for (PTTBoard b : boards) s.append(b.isFolder() ? "[" + b.getDescription() + "]" : b.getName()).append(' ');
        return s.toString().trim();
    }

    /** Lays the list out and returns the row holder at position. */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // RecyclerView binds holders only during layout; the 4000-pixel height leaves room for
        // every row of these short lists, otherwise findViewHolderForAdapterPosition returns null
        // for rows that are off screen.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        BbsTestSupport.idleMain();
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void favouritesListedAndBoardAndFolderOpen() {
        MainActivity main = logInToMain();
        selectTab(main, 1);
        // Two folders and four boards, which matches the item count of 6 checked below.
        String expected = "[好玩的看板] Test Beauty Gossiping Programming [空的資料夾]";
        // waitFor polls until the favourites load has finished and the changed flag is cleared.
        assertTrue(waitFor(() -> !FavoriteBoardManager.getInst().isFavoriteChanged()));
        assertEquals(expected, names(FavoriteBoardManager.getInst().getBoardList()));
        RecyclerView list = main.favoriteFragment.recyclerView;
        assertEquals(6, list.getAdapter().getItemCount());

        // Position 2 is Beauty (after the folder and Test); clicking a board row starts
        // BoardViewActivity with the board name in the "board" extra.
        row(list, 2).itemView.performClick();
        Intent board = shadowOf(main).getNextStartedActivity();
        assertEquals(BoardViewActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("Beauty", board.getStringExtra("board"));

        // Position 0 is a folder; its intent carries the folder path in FavFolderNodes, one node
        // per level.
        row(list, 0).itemView.performClick();
        Intent folder = shadowOf(main).getNextStartedActivity();
        assertEquals(FavoriteFolderActivity.class.getName(), folder.getComponent().getClassName());
        ArrayList<PttActions.FavoriteFolder> nodes =
                folder.getParcelableArrayListExtra("FavFolderNodes");
        assertEquals("好玩的看板", nodes.get(0).name);
        // The local opened hides the field, hence this.opened for the controller list.
        FavoriteFolderActivity opened = start(this.opened, FavoriteFolderActivity.class, folder).get();
        // A folder's contents load asynchronously, so this polls until the activity holds Movie
        // and Joke.
        assertTrue(waitFor(() -> "Movie Joke".equals(folderNames(opened))));
    }

    @Test
    public void boardRowShowsNameDescriptionPopularityAndCover() throws Exception {
        // a cover cached for Test (as entering the board saves it); Programming has a bundled asset
        android.graphics.Bitmap cover = android.graphics.Bitmap.createBitmap(72, 44, android.graphics.Bitmap.Config.ARGB_8888);
        // A 72x44 bitmap saved under Test gives that row a cached cover to find.
        com.velvelor.breezeptt.boards.BoardCoverCache.saveCover("Test", cover);
        MainActivity main = logInToMain();
        selectTab(main, 1);
        assertTrue(waitFor(() -> !FavoriteBoardManager.getInst().isFavoriteChanged()));
        RecyclerView list = main.favoriteFragment.recyclerView;
        BoardViewHolder test = (BoardViewHolder) row(list, 1);
        // Compared with whatever getBoardName returns for Test, so the assertion does not depend
        // on that function's formatting.
        assertEquals(com.velvelor.breezeptt.boards.BoardCoverCache.getBoardName("Test"), test.nameView.getText().toString());
        assertEquals("測試用看板", test.descView.getText().toString());
        assertEquals("人氣:5", test.popularityView.getText().toString());
        // the cached file, loaded by Glide through AppGlideRequests
        assertTrue(com.bumptech.glide.Glide.with(main) instanceof AppGlideRequests);
        // Glide loads the file off the main thread, so this polls for the drawable.
        assertTrue("Glide set the cached cover", waitFor(() -> test.thumbnailView.getDrawable() != null));
        // Rows that have a cover get the thumbnail_gradient overlay, whether the image came from
        // the cache or from an asset.
        assertEquals(R.drawable.thumbnail_gradient, shadowOf(test.gradientView.getBackground()).getCreatedFromResId());
        BoardViewHolder programming = (BoardViewHolder) row(list, 4);
        assertEquals("Programming", programming.nameView.getText().toString());
        assertTrue(programming.thumbnailView.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(R.drawable.thumbnail_gradient, shadowOf(programming.gradientView.getBackground()).getCreatedFromResId());
        // no cached file and no bundled asset: the plain default
        BoardViewHolder beauty = (BoardViewHolder) row(list, 2);
        // Beauty has neither a cache file nor an asset, so it shows no drawable and the empty
        // gradient.
        assertEquals(null, beauty.thumbnailView.getDrawable());
        assertEquals(R.drawable.empty_thumbnail_gradient, shadowOf(beauty.gradientView.getBackground()).getCreatedFromResId());
    }

    @Test
    public void separatorsAndNestedFoldersOpen() {
        // This account's favourites include a separator line and a folder nested inside another
        // folder.
        MainActivity main = logInToMain("alice", "alice123");
        selectTab(main, 1);
        assertTrue(waitFor(() -> !FavoriteBoardManager.getInst().isFavoriteChanged()));
        assertEquals("Beauty Food ------------ [科技資料夾]", names(FavoriteBoardManager.getInst().getBoardList()));
        RecyclerView list = main.favoriteFragment.recyclerView;
        // The separator row at position 2 has view type 3, and the nested folder shows the same
        // type at position 1.
        assertEquals(3, ((BoardViewHolder) row(list, 2)).viewType);
        row(list, 3).itemView.performClick();
        FavoriteFolderActivity tech = start(opened, FavoriteFolderActivity.class, shadowOf(main).getNextStartedActivity()).get();
        assertTrue(waitFor(() -> "Android ------------ [深層資料夾]".equals(folderNames(tech))));
        assertEquals(3, ((BoardViewHolder) row(tech.recyclerView, 1)).viewType);
        row(tech.recyclerView, 2).itemView.performClick();
        Intent deeper = shadowOf(tech).getNextStartedActivity();
        ArrayList<PttActions.FavoriteFolder> nodes = deeper.getParcelableArrayListExtra("FavFolderNodes");
        // The path holds every level: the tech folder and then the nested one, so there are two
        // nodes.
        assertEquals(2, nodes.size());
        assertEquals("深層資料夾", nodes.get(1).name);
        FavoriteFolderActivity deep = start(opened, FavoriteFolderActivity.class, deeper).get();
        assertTrue(waitFor(() -> "Linux".equals(folderNames(deep))));
        row(deep.recyclerView, 0).itemView.performClick();
        assertEquals("Linux", shadowOf(deep).getNextStartedActivity().getStringExtra("board"));
    }

    @Test
    public void hotBoardStarAddsAFavourite() {
        MainActivity main = logInToMain();
        selectTab(main, 2);
        // The hot list loads asynchronously, and the load starts when tab 2 is selected.
        assertTrue(waitFor(() -> com.velvelor.breezeptt.model.TopBoardManager.getInst().isLoadCompleted()));
        List<PTTBoard> hot = com.velvelor.breezeptt.model.TopBoardManager.getInst().getBoardList();
        assertEquals("Gossiping Beauty Android Food Programming Movie Joke Test Linux SYSOP", names(hot));
        int food = -1;
        // This keeps the last index whose name is Food, or -1 if there is none.
        for (int i = 0; i < hot.size(); i++) if (hot.get(i).getName().equals("Food")) food = i;
        assertTrue(food >= 0);
        PTTBoard board = hot.get(food);
        // Food starts as a non-favourite for this account, so the star click has to add it.
        assertTrue(!board.isFavorite());
        BoardViewHolder holder = (BoardViewHolder) row(main.topBoardsFragment.recyclerView, food);
        holder.favoriteImage.performClick();
        assertTrue(waitFor(board::isFavorite));
        // The star also flags the favourites as changed, and this is what makes the favourites tab
        // reload below.
        assertTrue(FavoriteBoardManager.getInst().isFavoriteChanged());

        // a reload of the favourites shows it
        selectTab(main, 1);
        assertTrue(waitFor(() -> !FavoriteBoardManager.getInst().isFavoriteChanged()));
        // The list itself is the failure message, so a mismatch shows what was loaded; the added
        // board is expected at the end.
        assertTrue(names(FavoriteBoardManager.getInst().getBoardList()), names(FavoriteBoardManager.getInst().getBoardList()).endsWith(" Food"));
    }

    @Test
    public void hotBoardStarRemovesAFavourite() {
        MainActivity main = logInToMain();
        selectTab(main, 2);
        assertTrue(waitFor(() -> com.velvelor.breezeptt.model.TopBoardManager.getInst().isLoadCompleted()));
        // Gossiping is first in the hot list and already a favourite, so the star click removes
        // it.
        PTTBoard gossiping = com.velvelor.breezeptt.model.TopBoardManager.getInst().getBoardList().get(0);
        assertEquals("Gossiping", gossiping.getName());
        assertTrue(gossiping.isFavorite());
        ((BoardViewHolder) row(main.topBoardsFragment.recyclerView, 0)).favoriteImage.performClick();
        assertTrue(waitFor(() -> !gossiping.isFavorite()));
        selectTab(main, 1);
        assertTrue(waitFor(() -> !FavoriteBoardManager.getInst().isFavoriteChanged()));
        // This is the list from favouritesListedAndBoardAndFolderOpen with only Gossiping gone.
        assertEquals("[好玩的看板] Test Beauty Programming [空的資料夾]", names(FavoriteBoardManager.getInst().getBoardList()));
    }

    /**
     * This lays the list out again for each position with an 8000-pixel height, skips positions
     * with no bound holder and joins the board_name texts with spaces.
     */
    private static String shown(com.velvelor.breezeptt.boards.DiscoveryFragment explore) {
        RecyclerView list = explore.getView().findViewById(R.id.listView);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.measure(0, 0);
            list.layout(0, 0, 480, 8000);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h == null) continue;
            android.widget.TextView name = h.itemView.findViewById(R.id.board_name);
            s.append(name.getText()).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Clicks the first row whose board_name text equals name exactly; if none matches it throws an
     * AssertionError that lists the names shown.
     */
    private static void tapShown(com.velvelor.breezeptt.boards.DiscoveryFragment explore, String name) {
        RecyclerView list = explore.getView().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = row(list, i);
            android.widget.TextView view = h.itemView.findViewById(R.id.board_name);
            if (view.getText().toString().equals(name)) {
                h.itemView.performClick();
                return;
            }
        }
        throw new AssertionError(name + " not in " + shown(explore));
    }

    @Test
    public void classTreeEnteredAndLeft() {
        MainActivity main = logInToMain();
        selectTab(main, 3);
        com.velvelor.breezeptt.boards.DiscoveryFragment explore = main.exploreFragment;
        // The radio button switches explore to the category tree, whose root has three classes.
        main.findViewById(R.id.radioPTTCategory).performClick();
        assertTrue(waitFor(() -> shown(explore).contains("Life")));
        String root = shown(explore);
        assertEquals("Life Tech Site", root);
        tapShown(explore, "Life");
        // Entering a class puts a 返回上一層 row above that class's entries.
        assertTrue(waitFor(() -> "返回上一層 Chat Beauty Food Movie".equals(shown(explore))));
        tapShown(explore, "Chat");
        assertTrue(waitFor(() -> "返回上一層 Gossiping Joke".equals(shown(explore))));
        // That row goes up one level, back to Life's entries.
        tapShown(explore, "返回上一層");
        assertTrue(waitFor(() -> shown(explore).contains("Beauty")));
        // The back press leaves Life for the root rather than leaving the activity.
        main.onBackPressed();
        assertTrue(waitFor(() -> root.equals(shown(explore))));
    }

    @Test
    public void fixedGroupOpensItsBoardsAndBackLeavesIt() {
        MainActivity main = logInToMain();
        selectTab(main, 3);
        RecyclerView list = main.exploreFragment.getView().findViewById(R.id.listView);
        // This count is kept so the test can check that back restores the group list.
        int groups = list.getAdapter().getItemCount();
        android.widget.TextView first = row(list, 0).itemView.findViewById(R.id.board_name);
        assertEquals("兩性/聯誼", first.getText().toString());
        row(list, 0).itemView.performClick();
        BbsTestSupport.idleMain();
        // The first group expands in place, in the same list, into its 13 boards.
        assertEquals(13, list.getAdapter().getItemCount());
        // Beauty, the group's last board, is a favourite once the favourites are synced
        assertTrue(waitFor(() -> !FavoriteBoardManager.getInst().isFavoriteChanged()));
        // Position 12 is the last of the 13 rows, which is Beauty.
        BoardViewHolder beauty = (BoardViewHolder) row(list, 12);
        beauty.itemView.performClick();
        assertEquals("Beauty", shadowOf(main).getNextStartedActivity().getStringExtra("board"));
        assertTrue(FavoriteBoardManager.getInst().isBoardFavorite("Beauty"));
        main.onBackPressed();
        BbsTestSupport.idleMain();
        assertEquals(groups, list.getAdapter().getItemCount());
        // Back only closed the group; MainActivity stays open.
        assertTrue(!main.isFinishing());
    }

    @Test
    public void fixedGroupBoardOpensWithItsEmptyList() {
        MainActivity main = logInToMain();
        selectTab(main, 3);
        RecyclerView list = main.exploreFragment.getView().findViewById(R.id.listView);
        row(list, 0).itemView.performClick();
        BbsTestSupport.idleMain();
        // Position 1 in the first group's board list is WomenTalk.
        row(list, 1).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("WomenTalk", intent.getStringExtra("board")); // a board with no article
        RecyclerView articles = start(opened, BoardViewActivity.class, intent).get().findViewById(R.id.listView);
        assertTrue("empty list shown", waitFor(() -> articles.getAdapter() instanceof BoardViewActivityFragment.NoItemsAdapter));
    }

    @Test
    public void boardTheBbsLacksIsReportedMissing() {
        logInToMain();
        // The intent is built directly, so it names a board that appears in no list.
        Intent intent = new Intent(PTTApplication.getInstance(), BoardViewActivity.class).putExtra("board", "NoSuchBoard");
        List<Object> missing = new ArrayList<>();
        Terminal.Listener listener = new Terminal.Listener() {
            @Override public void onEvent(EventType event, Object parameter) {
                // Only BOARD_NOT_FOUND events are kept, with their parameter, which is expected to
                // be the board name.
                if (event == EventType.BOARD_NOT_FOUND) missing.add(parameter);
            }
        };
        Terminal.getInstance().addListener(listener);
        try {
            start(opened, BoardViewActivity.class, intent);
            assertTrue("reported missing\n" + Terminal.getInstance().getScreenText(), waitFor(() -> missing.contains("NoSuchBoard")));
            // After the failure, no command is running and the terminal is back in main-menu
            // state.
            assertTrue("back on the main menu, nothing left running", waitFor(() -> CommandQueue.getInstance().getCurrent() == null
                    && Terminal.getInstance().getPttState() instanceof MainMenuState));
        } finally {
            // The listener is removed even when an assertion fails, so it does not stay on the
            // Terminal singleton for later tests.
            Terminal.getInstance().removeListener(listener);
        }
    }

    @Test
    public void keywordSearchListsMatchingBoards() {
        MainActivity main = logInToMain();
        selectTab(main, 3);
        ((EditText) main.findViewById(R.id.searchEdit)).setText("ro"); // in names, and no name starts with it (that one is completed instead)
        BbsTestSupport.idleMain();
        // Results arrive asynchronously, and the list view may not exist until they do.
        assertTrue(waitFor(() -> main.findViewById(R.id.resultList) != null
                && ((RecyclerView) main.findViewById(R.id.resultList)).getAdapter() != null
                && ((RecyclerView) main.findViewById(R.id.resultList)).getAdapter().getItemCount() > 0));
        RecyclerView results = main.findViewById(R.id.resultList);
        // Waits a further 1500 ms before the loop reads the item count, so later results are
        // included.
        BbsTestSupport.pause(1500);
        // This local hides the field; it collects the name of each board the clicks start.
        StringBuilder opened = new StringBuilder();
        for (int i = 0; i < results.getAdapter().getItemCount(); i++) {
            row(results, i).itemView.performClick();
            Intent board = shadowOf(main).getNextStartedActivity();
            assertEquals(BoardViewActivity.class.getName(), board.getComponent().getClassName());
            opened.append(board.getStringExtra("board")).append(' ');
        }
        // Each result row opens BoardViewActivity; "ro" matches these four boards, in this order.
        assertEquals("Android Programming StudyGroup Zastrology", opened.toString().trim());
    }

    @Test
    public void fullBoardNameSearchEnds() {
        MainActivity main = logInToMain();
        selectTab(main, 3);
        ((EditText) main.findViewById(R.id.searchEdit)).setText("Food"); // a whole name: nothing to complete
        // Even a whole board name is shown as a result row to tap.
        assertTrue("listed", waitFor(() -> main.findViewById(R.id.resultList) != null
                && ((RecyclerView) main.findViewById(R.id.resultList)).getAdapter() != null
                && ((RecyclerView) main.findViewById(R.id.resultList)).getAdapter().getItemCount() > 0));
        RecyclerView results = main.findViewById(R.id.resultList);
        row(results, 0).itemView.performClick();
        assertEquals("Food", shadowOf(main).getNextStartedActivity().getStringExtra("board"));
    }

    /** Turns edit mode on through the menu, lists the favourites and returns the list view. */
    private static RecyclerView editFavourites(MainActivity main) {
        // Waits for the favourites to load first, so edit mode applies to the loaded list.
        selectTab(main, 1);
        assertTrue(waitFor(() -> !FavoriteBoardManager.getInst().isFavoriteChanged()));
        // Clicking the menu item through the shadow switches the fragment into edit mode, where
        // rows show the reorder and remove icons.
        shadowOf(main).clickMenuItem(R.id.edit_favorite);
        assertTrue(main.favoriteFragment.isEditMode());
        return main.favoriteFragment.recyclerView;
    }

    /** Reloads the favourites from the BBS as after a change made elsewhere. */
    private static String reloadedFavourites(MainActivity main) {
        // Flags the favourites as changed, then switches to hot boards and back so the favourites
        // tab loads them again from the BBS, and returns the names once the load is done.
        FavoriteBoardManager.getInst().notifyFavotiteChange();
        selectTab(main, 2);
        selectTab(main, 1);
        assertTrue(waitFor(() -> !FavoriteBoardManager.getInst().isFavoriteChanged()));
        return names(FavoriteBoardManager.getInst().getBoardList());
    }

    @Test
    public void reorderReachesTheBbs() {
        MainActivity main = logInToMain();
        RecyclerView list = editFavourites(main);
        BoardViewHolder test = (BoardViewHolder) row(list, 1);
        assertEquals(android.view.View.VISIBLE, test.reorderImage.getVisibility());
        // the drag ItemTouchHelper runs: Test one row down, then released
        FavoriteFragment.FavoriteTouchCallback drag = main.favoriteFragment.touchCallback;
        // onMove with the row at position 2 moves Test from position 1 to 2, past Beauty, and
        // clearView plays the release that ends the drag.
        assertTrue(drag.onMove(list, test, row(list, 2)));
        drag.clearView(list, test);
        // The local list changes as soon as the drag ends.
        assertEquals("[好玩的看板] Beauty Test Gossiping Programming [空的資料夾]",
                names(FavoriteBoardManager.getInst().getBoardList()));
        // waitFor calls reloadedFavourites again on each poll until the BBS returns the new order.
        assertTrue(waitFor(() -> "[好玩的看板] Beauty Test Gossiping Programming [空的資料夾]".equals(reloadedFavourites(main))));
    }

    @Test
    public void removeIconDeletesOnTheBbs() {
        MainActivity main = logInToMain();
        RecyclerView list = editFavourites(main);
        // Position 3 holds Gossiping, after the folder, Test and Beauty.
        BoardViewHolder gossiping = (BoardViewHolder) row(list, 3);
        gossiping.removeImage.performClick();
        // The row is dropped from the local list at once, before the BBS is reloaded.
        assertEquals("[好玩的看板] Test Beauty Programming [空的資料夾]", names(FavoriteBoardManager.getInst().getBoardList()));
        assertTrue(waitFor(() -> "[好玩的看板] Test Beauty Programming [空的資料夾]".equals(reloadedFavourites(main))));
    }

    private static String folderNames(FavoriteFolderActivity activity) {
        // These are the boards the folder activity loaded, in the same format as names.
        return names(activity.boards);
    }
}
