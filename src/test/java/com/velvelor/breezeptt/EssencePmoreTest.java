/*
 * Robolectric tests that drive the board essence screens and the pmore animation player against
 * the BBS that BbsTestSupport sets up, logging in as test before each test and handing every
 * opened controller to tearDown afterwards. A tap never launches the next screen by itself: each
 * step pops the Intent the activity asked to start, checks its extras, calls cover() on the
 * current top activity and starts the new one through BbsTestSupport.start. Waits for BBS replies
 * go through waitFor, and pmore frames are advanced by play, which moves the main looper's clock
 * in 100 ms steps. The tests also check the terminal's state through atEssence.
 */
package com.velvelor.breezeptt;

import static com.velvelor.breezeptt.BbsTestSupport.start;
import static com.velvelor.breezeptt.BbsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.boardEssence.BoardEssenceActivity;
import com.velvelor.breezeptt.terminal.Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Board essence and pmore animations against the stand-in BBS. */
@RunWith(RobolectricTestRunner.class)
public class EssencePmoreTest {
    /**
     * Controllers in the order they were started. cover() treats the last entry as the activity on
     * top, and tearDown receives the whole list, so a test removes an entry whenever it destroys
     * that activity itself.
     */
    private final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    /** Pauses and stops the activity last started, as starting another one over it does. */
    private ActivityController<?> cover() {
        // On an empty list get(size - 1) throws, so at least one activity must already be started.
        // The controller stays in the list and is returned so the caller can later restart and
        // resume it.
        ActivityController<?> under = opened.get(opened.size() - 1);
        under.pause().stop();
        return under;
    }

    /** Opens board Test's essence area from the board's menu, as a tap on the menu item does. */
    private Intent essenceFromBoardMenu() {
        BoardViewActivityFragment fragment = openBoard("Test");
        android.app.Activity board = fragment.getActivity();
        android.view.Menu menu = shadowOf(board).getOptionsMenu();
        // Passing FEATURE_OPTIONS_PANEL takes the same path as a tap on the menu item, and the
        // assert requires the activity to report the item as handled.
        assertTrue(board.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_essence)));
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // would return the next one or null.
        Intent intent = shadowOf(board).getNextStartedActivity();
        assertEquals(BoardEssenceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Test", intent.getStringExtra("boardName"));
        // The board activity is only paused and stopped; it stays in opened underneath the essence
        // screen the caller starts.
        cover();
        return intent;
    }

    /**
     * Jumps straight to a sequence of board Test's essence area (such as "1" or "1-2") without
     * tapping down through the levels.
     */
    private static Intent essence(String sequence) {
        Intent intent = new Intent(PTTApplication.getInstance(), BoardEssenceActivity.class);
        intent.putExtra("boardName", "Test");
        intent.putExtra("sequence", sequence);
        return intent;
    }

    /**
     * Matches only when the terminal is in a BoardEssenseState whose text ends in a space followed
     * by the sequence. For "z" a state ending " z" matches and one ending " z-1" does not, because
     * the space has to come right before the sequence.
     */
    private static boolean atEssence(String sequence) {
        return Terminal.getInstance().getPttState() instanceof com.velvelor.breezeptt.state.BoardEssenseState
                && Terminal.getInstance().getPttState().toString().endsWith(" " + sequence);
    }

    /**
     * Subject mode is turned off both in stored preferences and in the fragment's static flag. The
     * static field keeps its value from one test to the next unless it is reset here.
     */
    @Before public void up() throws Exception {
        BbsTestSupport.setUp();
        com.velvelor.breezeptt.storage.AppPreferences.getInstance().setUseSubjectMode(false);
        BoardViewActivityFragment.subjectMode = false;
        // Each test starts logged in as test, and the login screens go into the same opened list.
        BbsTestSupport.logIn(opened, "test", "test1234");
    }

    @After public void down() {
        BbsTestSupport.tearDown(opened);
    }

    /**
     * Starts the board view on the named board and returns its fragment, found under
     * R.id.boardFragment, once the first page of articles is listed.
     */
    private BoardViewActivityFragment openBoard(String board) {
        Intent intent = new Intent(PTTApplication.getInstance(), BoardViewActivity.class);
        intent.putExtra("board", board);
        BoardViewActivity activity = start(opened, BoardViewActivity.class, intent).get();
        BoardViewActivityFragment fragment = (BoardViewActivityFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.boardFragment);
        // articleAdapter is null until the fragment builds it, so the null check has to come
        // before the size check.
        assertTrue("first page listed", waitFor(() -> fragment.articleAdapter != null
                && fragment.articleAdapter.getArticles().size() > 0));
        return fragment;
    }

    @Test
    public void essenceTreeBrowsedToAnArticleAndBackUp() {
        // The top level of Test's essence area should list five items, the first a directory
        // edited by alice. The toolbar subtitle shows the BBS position z.
        BoardEssenceActivity top = start(opened, BoardEssenceActivity.class, essenceFromBoardMenu()).get();
        assertTrue("top level", waitFor(() -> top.getItems().size() == 5));
        assertEquals("[精選] 好文收藏", top.getItems().get(0).getSubject().trim());
        assertEquals("alice", top.getItems().get(0).getEditor());
        assertEquals("z", ((androidx.appcompat.widget.Toolbar) top.findViewById(R.id.toolbar)).getSubtitle().toString());
        // Tapping a directory opens a new BoardEssenceActivity at sequence 1 instead of listing
        // the directory in the same screen.
        Intent dir = tap(top, 0);
        assertEquals(BoardEssenceActivity.class.getName(), dir.getComponent().getClassName());
        assertEquals("1", dir.getStringExtra("sequence"));
        assertEquals("[精選] 好文收藏", dir.getStringExtra("title").trim());
        cover();
        BoardEssenceActivity level = start(opened, BoardEssenceActivity.class, dir).get();
        assertTrue("level 1", waitFor(() -> level.getItems().size() == 2));
        assertEquals("z-1", ((androidx.appcompat.widget.Toolbar) level.findViewById(R.id.toolbar)).getSubtitle().toString());
        // Tapping an item inside directory 1 opens the reader with essenceSequence 1-1, the
        // directory's sequence followed by the item's.
        Intent article = tap(level, 0);
        assertEquals(com.velvelor.breezeptt.articleView.ArticleViewActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("1-1", article.getStringExtra("essenceSequence"));
        assertEquals("第一篇精選", article.getStringExtra("title").trim());
        // The directory's controller is kept so it can be resumed once the reader is gone.
        ActivityController<?> levelController = cover();
        com.velvelor.breezeptt.articleView.ArticleViewActivity reader = start(opened, com.velvelor.breezeptt.articleView.ArticleViewActivity.class, article).get();
        assertTrue("article read", waitFor(() -> readerText(reader).contains("精華區裡的第一篇文章")));

        // back from the reader to the directory, then up to the top level
        opened.remove(opened.size() - 1).pause().stop().destroy();
        // The directory was only stopped, so start and resume are enough. atEssence then confirms
        // that the BBS is back at z-1.
        levelController.start().resume();
        assertTrue("back at z-1", waitFor(() -> atEssence("z-1")));
        // the directory's next article opens as well (the BBS was left at the position prompt)
        assertEquals("1-2", tap(level, 1).getStringExtra("essenceSequence"));
        // Back finishes the directory. It is removed from opened here because the test destroys it
        // itself.
        level.onBackPressed();
        assertTrue(level.isFinishing());
        opened.remove(levelController);
        levelController.pause().stop().destroy();
        // The top-level essence screen is now the last entry; resuming it should bring the
        // terminal back to z.
        opened.get(opened.size() - 1).start().resume();
        assertTrue("back at z", waitFor(() -> atEssence("z")));
    }

    @Test
    public void directoriesPageAndEmptyOrMissingItemsSayWhy() {
        // The returned intent is not used. The call leaves board Test open and covered under the
        // screens started next.
        essenceFromBoardMenu();
        BoardEssenceActivity paged = start(opened, BoardEssenceActivity.class, essence("5")).get();
        // Directory 5 holds 25 items, and all of them must be gathered before the wait ends; the
        // last has id 25.
        assertTrue("both pages " + paged.getItems().size(), waitFor(() -> paged.getItems().size() == 25));
        assertEquals(25, paged.getItems().get(24).getId());
        assertEquals("第 25 項", paged.getItems().get(24).getSubject().trim());
        cover();

        // Directory 3 is empty: the screen finishes itself and says why in a toast.
        BoardEssenceActivity empty = start(opened, BoardEssenceActivity.class, essence("3")).get();
        assertTrue("empty directory closes", waitFor(empty::isFinishing));
        assertEquals("《精華區》尚在吸取天地間的日月精華中...", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        cover();

        // Item 9 does not exist: a dialog explains, and the screen finishes only after the dialog
        // is dismissed and the main looper has run.
        BoardEssenceActivity missing = start(opened, BoardEssenceActivity.class, essence("9")).get();
        assertTrue("missing item", waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()));
        android.widget.TextView message = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("找不到此項目", message.getText().toString());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        BbsTestSupport.idleMain();
        assertTrue(missing.isFinishing());
        cover();

        // opened by an essence link, back asks whether to go up a level or leave
        Intent dirLink = essence("1");
        // With launchByEssenceLink set, finishing the screen does not just close it but asks in a
        // dialog whether to go up a level.
        dirLink.putExtra("launchByEssenceLink", true);
        BoardEssenceActivity linkedDir = start(opened, BoardEssenceActivity.class, dirLink).get();
        assertTrue(waitFor(() -> linkedDir.getItems().size() == 2));
        linkedDir.finish(); // what back does
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("上一層", ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button starts the level above with startPrevLevelWhenBack set, and the
        // linked screen finishes.
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        BbsTestSupport.idleMain();
        Intent up = shadowOf(linkedDir).getNextStartedActivity();
        assertEquals("", up.getStringExtra("sequence"));
        assertTrue(up.getBooleanExtra("startPrevLevelWhenBack", false));
        assertTrue(linkedDir.isFinishing());
        cover();

        // an essence link names an article: it opens in the reader and the essence page closes
        Intent link = essence("1-2");
        // A link that names an article (1-2) rather than a directory goes straight to the reader.
        link.putExtra("launchByEssenceLink", true);
        BoardEssenceActivity linked = start(opened, BoardEssenceActivity.class, link).get();
        // peekNextStartedActivity leaves the intent queued so the next line can take it.
        assertTrue("article opened", waitFor(() -> shadowOf(linked).peekNextStartedActivity() != null));
        Intent article = shadowOf(linked).getNextStartedActivity();
        assertEquals("1-2", article.getStringExtra("essenceSequence"));
        assertTrue(linked.isFinishing());
    }

    /** Opens the board's only article (a pmore animation) in the reader, as a tap on its row does. */
    private com.velvelor.breezeptt.articleView.ArticleViewActivity openPmoreArticle() {
        // Board Joke's first row is the pmore article.
        BoardViewActivityFragment fragment = openBoard("Joke");
        RecyclerView list = fragment.getView().findViewById(R.id.listView);
        // Running the main looper lets the list bind its rows; findViewHolderForAdapterPosition
        // returns null for a row that is not bound.
        BbsTestSupport.idleMain();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(waitFor(() -> shadowOf(fragment.getActivity()).peekNextStartedActivity() != null));
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        cover();
        return start(opened, com.velvelor.breezeptt.articleView.ArticleViewActivity.class, intent).get();
    }

    /** The reader's pmore view once its row is bound. */
    private static com.velvelor.breezeptt.pmore.PmoreAnimationView pmoreView(android.app.Activity reader) {
        // Returns null while the list or its adapter is missing so callers can poll. Only attached
        // children are searched, so the pmore row must be laid out.
        RecyclerView list = reader.findViewById(R.id.listView);
        if (list == null || list.getAdapter() == null) return null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof com.velvelor.breezeptt.pmore.PmoreAnimationView)
                return (com.velvelor.breezeptt.pmore.PmoreAnimationView) list.getChildAt(i);
        return null;
    }

    @Test
    public void pmoreArticlePlaysItsFramesAndWaitsForATap() {
        // Must run before the article opens, so the progress bar's animator cannot move the clock
        // past pmore frames.
        animatorsEndAtOnce();
        com.velvelor.breezeptt.articleView.ArticleViewActivity reader = openPmoreArticle();
        assertTrue("pmore row", waitFor(() -> pmoreView(reader) != null));
        com.velvelor.breezeptt.pmore.PmoreAnimationView view = pmoreView(reader);
        // Ready only once the player exists and has taken in the frames; PmoreRulesTest.player
        // reads it from the view.
        assertTrue("loaded", waitFor(() -> com.velvelor.breezeptt.pmore.PmoreRulesTest.player(view) != null
                && com.velvelor.breezeptt.pmore.PmoreRulesTest.player(view).isReady()));
        android.widget.ProgressBar progress = view.findViewById(R.id.load_progress);
        // A secondary progress of 100 means every frame has loaded.
        assertEquals("all frames loaded", 100, progress.getSecondaryProgress());
        // timed frames: 1 s, then 1.5 s, then a frame that waits for a tap
        assertTrue("third frame", play(view, 2, 3000));
        android.widget.Button button = optionButton(view, 0);
        assertEquals("按一下繼續播放", button.getText().toString());
        assertEquals(60, progress.getProgress());
        // Even 10 s of clock does not get past a frame that waits for a tap.
        assertTrue("waits for the tap", !play(view, 3, 10000));
        button.performClick();
        // the last frame shows for 1 s, then the end offers a replay
        assertTrue("end", play(view, 4, 1500));
        assertEquals("播放結束, 重複播放", optionButton(view, 0).getText().toString());
        // Replay starts again at the first timed frame, so index 1 follows within 1.5 s.
        optionButton(view, 0).performClick();
        assertTrue("replayed", play(view, 1, 1500));

        // full screen: the viewer plays on from this frame and hands its frame back on exit
        view.findViewById(R.id.imgFullScreen).performClick();
        // In the reader, the full-screen button starts ANSIViewerActivity.
        Intent full = shadowOf(reader).getNextStartedActivity();
        assertEquals(com.velvelor.breezeptt.viewer.ANSIViewerActivity.class.getName(), full.getComponent().getClassName());
        // The reader's controller is kept so it can be restarted after the viewer closes.
        ActivityController<?> readerController = cover();
        com.velvelor.breezeptt.viewer.ANSIViewerActivity viewer = start(opened, com.velvelor.breezeptt.viewer.ANSIViewerActivity.class, full).get();
        // The viewer puts the pmore view as the first child of its content root.
        com.velvelor.breezeptt.pmore.PmoreAnimationView fullView = (com.velvelor.breezeptt.pmore.PmoreAnimationView)
                ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // The viewer goes on from the reader's frame 1 to frame 2 on its own clock.
        assertTrue("full screen plays on", play(fullView, 2, 2000));
        // Frame 2 waits for a tap; after the tap, frame 3 follows within 200 ms.
        optionButton(fullView, 0).performClick();
        assertTrue(play(fullView, 3, 200));
        // Inside the viewer the same button closes it and hands the current frame back.
        fullView.findViewById(R.id.imgFullScreen).performClick();
        assertTrue(viewer.isFinishing());
        // The viewer is destroyed and its controller removed from opened.
        opened.remove(opened.size() - 1).pause().stop().destroy();
        // The reader was stopped, so it needs restart before resume.
        readerController.restart().resume();
        // what the window manager tells the reader's views when it shows again (Robolectric does not)
        reader.getWindow().getDecorView().dispatchWindowVisibilityChanged(android.view.View.VISIBLE);
        // The reader's view should now be on frame 3 as the viewer left it, reaching index 4
        // within 1.5 s.
        assertTrue("the reader plays on from the viewer's frame", play(view, 4, 1500));
    }

    /**
     * Robolectric's choreographer moves the clock on by each frame of a running animator (the
     * progress bar's), which would skip pmore frames: animators end at once instead.
     */
    private static void animatorsEndAtOnce() {
        // setDurationScale is looked up reflectively and called with a null receiver, as a static
        // method. A scale of 0 makes every ValueAnimator finish at once.
        try {
            android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure turns into a test failure rather than a skipped setup.
            throw new AssertionError(e);
        }
    }

    /** Lets the animation's clock run in 100 ms steps until it shows frame index, for up to ms. */
    private static boolean play(com.velvelor.breezeptt.pmore.PmoreAnimationView view, int index, long ms) {
        // Checks the frame before each 100 ms step and once more after the loop. For ms = 1500, t
        // runs 0..1500, which gives 16 steps: 1.6 s of clock and 17 checks.
        for (long t = 0; t <= ms; t += 100) {
            if (view.getFrameIndex() == index) return true;
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        return view.getFrameIndex() == index;
    }

    /**
     * The assert makes sure a hidden option button is never clicked by mistake.
     */
    private static android.widget.Button optionButton(android.view.View view, int i) {
        android.view.ViewGroup bar = view.findViewById(R.id.button_bar);
        android.widget.Button button = (android.widget.Button) bar.getChildAt(i);
        assertEquals(android.view.View.VISIBLE, button.getVisibility());
        return button;
    }

    /**
     * Joins the text of TextItem entries in order; other item types are skipped.
     */
    private static String readerText(com.velvelor.breezeptt.articleView.ArticleViewActivity reader) {
        StringBuilder b = new StringBuilder();
        for (Object item : readerItems(reader)) if (item instanceof com.velvelor.breezeptt.articleView.items.TextItem)
            b.append(((com.velvelor.breezeptt.articleView.items.TextItem) item).text);
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<Object> readerItems(com.velvelor.breezeptt.articleView.ArticleViewActivity reader) {
        // The reader's private items list is read by reflection and copied, so later changes by
        // the reader do not disturb the caller's loop.
        try {
            java.lang.reflect.Field f = reader.getClass().getDeclaredField("items");
            f.setAccessible(true);
            return new java.util.ArrayList<>((java.util.List<Object>) f.get(reader));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps row position of an essence list and returns the activity it starts. */
    private static Intent tap(BoardEssenceActivity activity, int position) {
        // The row must already be laid out after the idle, or the assertNotNull fails. The started
        // intent is popped from the queue.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        BbsTestSupport.idleMain();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row bound", holder);
        holder.itemView.performClick();
        assertTrue("started", waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity();
    }
}
