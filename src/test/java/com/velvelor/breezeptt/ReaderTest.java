/*
 * Drives the article reader and the thread reader under Robolectric against a local BBS server,
 * checking rows, colour and link spans, pushes, uploads, sharing, forwarding, deleting and live
 * polling. Before each test the account is logged in, and every activity is started through the
 * support class with the opened list, which tearDown then receives. Loading runs asynchronously
 * through the terminal, so assertions poll with waitFor and read the activities' private fields by
 * reflection through field. Some tests change the server's article store by reflection, locking on
 * the store object, to act like another session.
 */
package com.velvelor.breezeptt;

import static com.velvelor.breezeptt.BbsTestSupport.start;
import static com.velvelor.breezeptt.BbsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.CommentItem;
import com.velvelor.breezeptt.articleView.items.TextItem;
import com.velvelor.breezeptt.terminal.Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The article reader, the thread reader, pushes, forward and delete against the stand-in BBS. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Controllers of the activities started by the tests, passed to start and to tearDown; open
     * stops the last entry, so it must be the most recently started reader.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Logs in as the test account before each test, so the readers that are opened can load and
     * post as that user.
     */
    @Before public void up() throws Exception {
        BbsTestSupport.setUp();
        BbsTestSupport.logIn(opened, "test", "test1234");
    }

    @After public void down() {
        BbsTestSupport.tearDown(opened);
    }

    /** Opens an article as the board list's row tap does. */
    private ArticleViewActivity read(String board, int number, String title, String author) {
        // Builds the intent the reader reads: board, article number, title and author. The first
        // test passes null for title and author and still expects the loaded title and author, so
        // the reader fills them itself.
        Intent intent = new Intent(PTTApplication.getInstance(), ArticleViewActivity.class);
        intent.putExtra("board", board);
        intent.putExtra("articleID", number);
        intent.putExtra("title", title);
        intent.putExtra("author", author);
        ArticleViewActivity activity = start(opened, ArticleViewActivity.class, intent).get();
        return activity;
    }

    /** A field of the reader (package-private there). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        // Looks the field up on the runtime class only through getDeclaredField, so a field
        // inherited from a superclass is not found. Any reflection failure becomes an
        // AssertionError, which fails the test instead of returning null. The cast is unchecked,
        // so a wrong T surfaces only where the caller uses the value.
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static List<ArticleCounter> items(Object a) {
        // The reader's rows in display order, mixing TextItem, CommentItem and other
        // ArticleCounter kinds.
        return field(a, "items");
    }

    private static String text(ArticleViewActivity a) {
        // Concatenates every TextItem's text in row order and skips pushes and other rows, so
        // contains checks cover both the body and the metadata block.
        StringBuilder sb = new StringBuilder();
        for (ArticleCounter item : items(a)) if (item instanceof TextItem) sb.append(((TextItem) item).text);
        return sb.toString();
    }

    private static List<CommentItem> pushes(ArticleViewActivity a) {
        // Collects the CommentItem rows in list order, so index 0 is the first push shown.
        List<CommentItem> l = new ArrayList<>();
        for (ArticleCounter item : items(a)) if (item instanceof CommentItem) l.add((CommentItem) item);
        return l;
    }

    /** Lays out every row of a reader's list (each view type must find its holder). */
    private static void bindAll(androidx.recyclerview.widget.RecyclerView list) {
        // The item count is read on every pass, so rows added during the loop extend it. Each
        // position is scrolled to and the main looper idled so RecyclerView lays that row out; a
        // null holder fails with the row's index.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            BbsTestSupport.idleMain();
            assertNotNull("row " + i + " bound", list.findViewHolderForAdapterPosition(i));
        }
    }

    /** bindAll while a thread's bodies still load (rows arriving meanwhile leave one unbound): whether it bound all. */
    private static boolean boundAll(androidx.recyclerview.widget.RecyclerView list) {
        // Turns bindAll's AssertionError into false so waitFor can retry while a thread's rows are
        // still arriving.
        try {
            bindAll(list);
            return true;
        } catch (AssertionError rowsArrivedMeanwhile) {
            return false;
        }
    }

    @Test
    public void readsAnArticleWithColoursAndPushes() {
        ArticleViewActivity a = read("Test", 47, null, null);
        // The flag is read as a Boolean by reflection; the screen text in the message shows where
        // the terminal stopped if loading times out.
        assertTrue("loaded\n" + Terminal.getInstance().getScreenText(), waitFor(() -> (Boolean) field(a, "loaded")));
        String body = text(a);
        assertTrue(body, body.contains("這是第 60 行內文") && body.contains("最後一段是紫色的文字"));
        // Finds the TextItem holding the red bold text; checking a span at its first character
        // proves the colour escapes became ForegroundColorSpans.
        android.text.Spanned spanned = null;
        for (ArticleCounter item : items(a))
            if (item instanceof TextItem && ((TextItem) item).text.toString().contains("紅色粗體")) spanned = ((TextItem) item).text;
        int red = spanned.toString().indexOf("紅色粗體");
        assertTrue("coloured", spanned.getSpans(red, red + 1, android.text.style.ForegroundColorSpan.class).length > 0);
        // The regex drops everything from the first space, so an author value such as "test
        // something" compares as "test".
        assertEquals("test", field(a, "author").toString().replaceAll(" .*", ""));
        assertEquals("[心得] 一篇很長的文章", field(a, "title"));
        List<CommentItem> pushes = pushes(a);
        // Five pushes are expected; index 3 must be a boo and the first push's level must be 1.
        assertEquals(5, pushes.size());
        assertEquals("alice", pushes.get(0).comment.author);
        assertTrue(pushes.get(0).comment.pushContent.contains("寫得真好"));
        assertEquals(com.velvelor.breezeptt.model.PushComment.PushType.PUSHTYPE_BOO, pushes.get(3).comment.pushType);
        assertEquals("#1", "#" + pushes.get(0).level);
        // the metadata after "--" is a frame of its own, between the body and the pushes
        List<ArticleCounter> rows = items(a);
        // Keeps the index of the last row holding the site line; if none matches it stays -1, and
        // rows.get(-1) throws.
        int meta = -1;
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i) instanceof TextItem && ((TextItem) rows.get(i)).text.toString().contains("※ 發信站")) meta = i;
        assertTrue(((TextItem) rows.get(meta)).text.toString().trim().startsWith("--"));
        // The row just before the metadata must not carry the "--" line itself, which shows the
        // body was split at the separator.
        assertTrue(rows.get(meta - 1) instanceof TextItem && !((TextItem) rows.get(meta - 1)).text.toString().contains("--\n"));
        assertTrue(rows.subList(meta + 1, rows.size()).stream().allMatch(r -> r instanceof CommentItem));
        // The AID taken from the article URL must be exactly eight characters.
        assertTrue("AID from the article URL", ((String) field(a, "aid")).length() == 8);
        // Binds every row at the end so each view type in the article has a holder that lays it
        // out.
        bindAll(a.findViewById(R.id.listView));
    }

    @Test
    public void aUrlInTheTextIsALinkAndAPictureLinkGetsItsPictureRow() {
        // The Beauty board's first article holds picture links, a title and an author given in the
        // intent.
        ArticleViewActivity a = read("Beauty", 1, "[正妹] 晚霞", "alice");
        assertTrue("loaded", waitFor(() -> (Boolean) field(a, "loaded")));
        List<String> pictures = new ArrayList<>();
        android.text.style.URLSpan link = null;
        for (ArticleCounter item : items(a)) {
            // SettingsItem rows carry each picture link's URL as text; two are expected, in the
            // order the links appear.
            if (item instanceof com.velvelor.breezeptt.articleView.items.SettingsItem)
                pictures.add(((com.velvelor.breezeptt.articleView.items.SettingsItem) item).text);
            // Takes the first URLSpan from the first TextItem that has one, so the asserted link
            // is the earliest in the text.
            if (item instanceof TextItem && link == null) {
                android.text.style.URLSpan[] spans = ((TextItem) item).text.getSpans(0, ((TextItem) item).text.length(), android.text.style.URLSpan.class);
                if (spans.length > 0) link = spans[0];
            }
        }
        assertEquals("[http://127.0.0.1:8080/img/sunset.png, http://127.0.0.1:8080/img/moon.png]", pictures.toString());
        assertEquals("http://127.0.0.1:8080/img/sunset.png", link.getURL());
        // Clicking the span with the list as its view must start an ACTION_VIEW intent whose data
        // string is the same link.
        link.onClick(a.findViewById(R.id.listView)); // a tap opens it in a custom tab
        Intent tab = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://127.0.0.1:8080/img/sunset.png", tab.getDataString());
    }

    @Test
    public void aLastPageStartingNearTheTopKeepsItsLines() {
        // 25 lines with its 12 pushes: the first page shows lines 01~23, the last one 03~25
        ArticleViewActivity a = read("Test", 5, "[測試] 第 5 篇測試文章", "alice");
        // A longer 30 s wait, since this article spans two screens; the lines both pages share
        // must neither be lost nor doubled.
        assertTrue("loaded\n" + Terminal.getInstance().getScreenText(), waitFor(() -> (Boolean) field(a, "loaded"), 30000));
        List<CommentItem> pushes = pushes(a);
        assertEquals(12, pushes.size());
        // The last two pushes sit on the final page, so finding the 11th and 12th shows that page
        // was read and merged.
        assertTrue(pushes.get(10).comment.pushContent.contains("第 11 則推文"));
        assertTrue(pushes.get(11).comment.pushContent.contains("第 12 則推文"));
    }

    @Test
    public void threadReaderShowsEveryArticleOfATitle() throws Exception {
        markOnTheBbs("Test", 47, "+"); // the original is unread: the reader opens on it
        Intent intent = new Intent(PTTApplication.getInstance(), com.velvelor.breezeptt.articleView.ThreadFlowActivity.class);
        intent.putExtra("boardName", "Test");
        intent.putExtra("threadTitle", "[心得] 一篇很長的文章");
        com.velvelor.breezeptt.articleView.ThreadFlowActivity t =
                start(opened, com.velvelor.breezeptt.articleView.ThreadFlowActivity.class, intent).get();
        // field returns the activity's own list object, so waitFor sees it grow as the thread's
        // articles are found.
        List<com.velvelor.breezeptt.articleView.ThreadFlowActivity.ArticleEntry> entries = field(t, "articles");
        assertTrue("two articles", waitFor(() -> entries.size() == 2));
        // Article 47 was marked unread above and is the first of the thread, so the reader starts
        // at position 0.
        assertEquals("opened at the first unread article", 0, (int) field(t, "scrollPosition"));
        androidx.recyclerview.widget.RecyclerView list = t.findViewById(R.id.listView);
        // Binding is retried together with the loaded flags because rows arriving meanwhile leave
        // one unbound; up to 40 s.
        assertTrue("both bodies loaded\n" + Terminal.getInstance().getScreenText(), waitFor(() -> boundAll(list)
                && entries.get(0).loaded && entries.get(1).loaded, 40000));
        List<Integer> numbers = new ArrayList<>();
        for (com.velvelor.breezeptt.articleView.ThreadFlowActivity.ArticleEntry e : entries) {
            numbers.add(e.threadIndex);
            // Each entry holds its own rows, which must include both body text and at least one
            // push.
            List<ArticleCounter> rows = field(e, "items");
            assertTrue(e.threadIndex + " body", rows.stream().anyMatch(r -> r instanceof TextItem));
            assertTrue(e.threadIndex + " pushes", rows.stream().anyMatch(r -> r instanceof CommentItem));
        }
        // The entries' threadIndex values must be 47 then 48, the original before its reply.
        assertEquals("the original, then its reply", java.util.Arrays.asList(47, 48), numbers);
        // After nextArticle and an idle pass, the first visible position must have moved past 0.
        t.findViewById(R.id.nextArticle).performClick();
        BbsTestSupport.idleMain();
        androidx.recyclerview.widget.LinearLayoutManager layout = (androidx.recyclerview.widget.LinearLayoutManager) list.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
    }

    /** The reader's row of the given view type, laid out. */
    private static android.view.View row(ArticleViewActivity a, int viewType) {
        // Returns the itemView of the first adapter position with the given view type after
        // scrolling it into view, or null when no such row exists yet, which lets callers use it
        // inside waitFor.
        androidx.recyclerview.widget.RecyclerView list = a.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) != viewType) continue;
            list.scrollToPosition(i);
            BbsTestSupport.idleMain();
            return list.findViewHolderForAdapterPosition(i).itemView;
        }
        return null;
    }

    @Test
    public void pushAppearsOnTheArticle() {
        ArticleViewActivity a = read("Test", 48, "Re: [心得] 一篇很長的文章", "alice");
        // The composer is only usable once the article is loaded and pushResult has been set.
        assertTrue("composer ready", waitFor(() -> (Boolean) field(a, "loaded") && field(a, "pushResult") != null));
        // A one-element array lets the lambda hand back the row it found, since captured locals
        // must be effectively final.
        android.view.View[] composer = new android.view.View[1];
        assertTrue("composer enabled", waitFor(() -> (composer[0] = row(a, 8)) != null
                && composer[0].findViewById(R.id.editContent).isEnabled()));
        ((EditText) composer[0].findViewById(R.id.editContent)).setText("讀者測試推文");
        // Idling lets the text change reach the composer before the send icon's visibility is
        // checked.
        BbsTestSupport.idleMain();
        assertEquals(android.view.View.VISIBLE, composer[0].findViewById(R.id.imgSend).getVisibility());
        composer[0].findViewById(R.id.imgSend).performClick();
        // The new push must show with the logged-in account "test" as its author; up to 30 s.
        assertTrue("push shown\n" + Terminal.getInstance().getScreenText(), waitFor(() ->
                pushes(a).stream().anyMatch(p -> p.comment.pushContent.contains("讀者測試推文") && "test".equals(p.comment.author)), 30000));
    }

    @Test
    public void pickedImageIsUploadedIntoThePush() throws Exception {
        // Starts the local upload server; its endpoint is written to preferences so the app
        // uploads there, and it is stopped in the finally block.
        imgurstandin.ImgurStandIn.start(0);
        try {
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).edit()
                    .putString("settings_imgurEndpoint", imgurstandin.ImgurStandIn.endpoint()).commit();
            // Grants read access to external storage so the picker path is not stopped by a
            // permission request.
            shadowOf(PTTApplication.getInstance()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
            java.io.File png = new java.io.File(PTTApplication.getInstance().getCacheDir(), "push.png");
            // Writes push.png in the cache directory from the Base64 literal, to be handed back as
            // the picked file.
            java.nio.file.Files.write(png.toPath(), android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==", 0));
            ArticleViewActivity a = read("Test", 48, "Re: [心得] 一篇很長的文章", "alice");
            android.view.View[] composer = new android.view.View[1];
            assertTrue("composer enabled", waitFor(() -> (Boolean) field(a, "loaded") && field(a, "pushResult") != null
                    && (composer[0] = row(a, 8)) != null && composer[0].findViewById(R.id.editContent).isEnabled()));
            EditText input = composer[0].findViewById(R.id.editContent);
            input.setText("看圖");
            // The upload button must start an ACTION_GET_CONTENT request for a result;
            // receiveResult then returns the file's URI as if the user had chosen it.
            composer[0].findViewById(R.id.imgUploadImg).performClick();
            org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            shadowOf(a).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
            String link = imgurstandin.ImgurStandIn.endpoint() + "/img1.png";
            // The expected text is the typed words, one space, then the endpoint followed by
            // "/img1.png".
            assertTrue("link in the push: " + input.getText(), waitFor(() -> input.getText().toString().equals("看圖 " + link)));
        } finally {
            imgurstandin.ImgurStandIn.stop();
        }
    }

    @Test
    public void lookalikePagesPlayPageByPageAndATapTurnsThePage() {
        ArticleViewActivity a = read("Android", 2, "[分享] 一頁一頁的字畫", "alice");
        android.view.View[] confirm = new android.view.View[1];
        // Waits up to 60 s for both the row of type 9 and the row of type 12, whose btnYes
        // confirms page-by-page play.
        assertTrue("page-by-page offered", waitFor(() -> (Boolean) field(a, "loaded")
                && row(a, 9) != null && (confirm[0] = row(a, 12)) != null, 60000));
        confirm[0].findViewById(R.id.btnYes).performClick();
        BbsTestSupport.idleMain();
        com.velvelor.breezeptt.pmore.PmoreAnimationView view = (com.velvelor.breezeptt.pmore.PmoreAnimationView) row(a, 9);
        // After the confirm, the player must be paused until pages are turned.
        assertTrue(((com.velvelor.breezeptt.pmore.PmorePlayer) field(a, "pmorePlayer")).isPaused());
        ((androidx.appcompat.widget.SwitchCompat) view.findViewById(R.id.switchAutoPlay)).setChecked(false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // a page already queued turns
        // Records the frame shown; one tap on pmore_image must raise it by exactly one.
        int page = view.getFrameIndex();
        view.findViewById(R.id.pmore_image).performClick();
        BbsTestSupport.idleMain();
        assertEquals(page + 1, view.getFrameIndex());
    }

    @Test
    public void deletingOwnArticleRemovesIt() {
        // The account logged in is "test", the article's author, so the delete action should be
        // offered.
        ArticleViewActivity a = read("Test", 47, "[心得] 一篇很長的文章", "test");
        assertTrue("loaded", waitFor(() -> (Boolean) field(a, "loaded") && field(a, "aid") != null));
        // A RoboMenu is passed through create and prepare as the framework would, so delete's
        // visibility comes from the reader's prepare logic.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertTrue("own article offers delete", menu.findItem(R.id.action_delete).isVisible());
        a.onOptionsItemSelected(menu.findItem(R.id.action_delete));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        // The positive button confirms the delete; the reader must then finish.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("deleted\n" + Terminal.getInstance().getScreenText(), waitFor(a::isFinishing, 30000));
        // The result is RESULT_CANCELED with articleID 47 in the result intent.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(47, shadowOf(a).getResultIntent().getIntExtra("articleID", 0));

        // Opening the same article again must end with the deleted flag set.
        ArticleViewActivity again = read("Test", 47, "[心得] 一篇很長的文章", "test");
        assertTrue("shown as deleted", waitFor(() -> (Boolean) field(again, "deleted"), 30000));
    }

    private static android.app.Dialog latestDialog() {
        // The newest dialog shown; callers compare identities to tell when a new dialog has
        // replaced the previous one.
        return (android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    @Test
    public void forwardByMailPassesTheCaptcha() {
        ArticleViewActivity a = read("Test", 49, "Fw: [轉錄] 轉錄的文章", "bob");
        assertTrue("loaded", waitFor(() -> (Boolean) field(a, "loaded") && field(a, "aid") != null));
        // The share item is fed straight to onOptionsItemSelected through a RoboMenuItem, without
        // building a menu.
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_share));
        BbsTestSupport.idleMain();
        // the stand-in's host type ("ptt", not PTT2) offers 全文轉寄 / 分享文章連結 first
        shadowOf(((androidx.appcompat.app.AlertDialog) latestDialog()).getListView()).performItemClick(0);
        // Choosing item 0 opens the forward dialog, which takes an address and a send button.
        android.app.Dialog forward = latestDialog();
        ((EditText) forward.findViewById(R.id.edtEmail)).setText("reader@example.com");
        forward.findViewById(R.id.btnSend).performClick();
        // Waits until the newest dialog has a captcha field, which means the server asked for one.
        assertTrue("captcha asked\n" + Terminal.getInstance().getScreenText(),
                waitFor(() -> latestDialog().findViewById(R.id.editCaptcha) != null, 30000));
        android.app.Dialog captcha = latestDialog();
        ((EditText) captcha.findViewById(R.id.editCaptcha)).setText(Terminal.getInstance().getLine(10).replace(" ", ""));
        captcha.findViewById(R.id.btnInput).performClick();
        // Waits for a new AlertDialog, different from the captcha dialog, with a positive button
        // to dismiss the server's message.
        assertTrue("server message\n" + Terminal.getInstance().getScreenText(), waitFor(() -> latestDialog() != captcha
                && latestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE) != null, 30000));
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The final toast names the address, and the address is kept in preferences as the
        // previous forward address.
        assertTrue("forwarded", waitFor(() -> "已寄到reader@example.com".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals("reader@example.com", com.velvelor.breezeptt.storage.AppPreferences.getInstance().getPreviousForwardEmail());
    }

    /** Adds a push to an article of the stand-in's store, as another user pushing meanwhile. */
    private static void pushOnTheBbs(String board, int number, String user, String text) throws Exception {
        // Builds a push of the server's Store$Push class through its no-arg constructor and sets
        // its fields by reflection.
        Object store = storeOnTheBbs();
        Object article = articleOnTheBbs(store, board, number);
        Class<?> pushClass = Class.forName("bbs.Store$Push");
        java.lang.reflect.Constructor<?> make = pushClass.getDeclaredConstructor();
        make.setAccessible(true);
        Object push = make.newInstance();
        // Sets user and text from name and value pairs, each field opened with setAccessible.
        for (String[] v : new String[][]{{"user", user}, {"text", text}}) {
            java.lang.reflect.Field pf = pushClass.getDeclaredField(v[0]);
            pf.setAccessible(true);
            pf.set(push, v[1]);
        }
        java.lang.reflect.Field type = pushClass.getDeclaredField("type");
        type.setAccessible(true);
        // The char literal boxes to a Character for Field.set; the date is the current local time.
        type.set(push, '推');
        java.lang.reflect.Field date = pushClass.getDeclaredField("date");
        date.setAccessible(true);
        date.set(push, java.time.LocalDateTime.now());
        // Appends while holding the store's monitor, the same lock markOnTheBbs takes when it
        // changes a mark.
        synchronized (store) {
            ReaderTest.<List<Object>>field(article, "pushes").add(push);
        }
    }

    /** Sets an article's list mark in the stand-in's store ("+" unread), as another session would. */
    private static void markOnTheBbs(String board, int number, String mark) throws Exception {
        Object store = storeOnTheBbs();
        Object article = articleOnTheBbs(store, board, number);
        // Sets the article's mark field under the store's lock; "+" marks it unread.
        java.lang.reflect.Field f = article.getClass().getDeclaredField("mark");
        f.setAccessible(true);
        synchronized (store) {
            f.set(article, mark);
        }
    }

    private static Object storeOnTheBbs() throws Exception {
        // store is a static field of BbsServer, so get takes null as its instance.
        java.lang.reflect.Field f = bbs.BbsServer.class.getDeclaredField("store");
        f.setAccessible(true);
        return f.get(null);
    }

    private static Object articleOnTheBbs(Object store, String board, int number) throws Exception {
        // Calls the store's private board(String) and indexes its articles by number - 1, so
        // numbers are 1-based in list order; a number past the end throws
        // IndexOutOfBoundsException.
        java.lang.reflect.Method boardOf = store.getClass().getDeclaredMethod("board", String.class);
        boardOf.setAccessible(true);
        return ReaderTest.<List<?>>field(boardOf.invoke(store, board), "articles").get(number - 1);
    }

    @Test
    public void liveModeShowsPushesAddedMeanwhile() throws Exception {
        ArticleViewActivity a = read("Test", 48, "Re: [心得] 一篇很長的文章", "alice");
        assertTrue("loaded", waitFor(() -> (Boolean) field(a, "loaded") && field(a, "pushResult") != null));
        // The reply starts with one push, so the added one must make two.
        assertEquals(1, pushes(a).size());
        // The row of type 11 holds btnLive; clicking it must set the reader's live flag.
        row(a, 11).findViewById(R.id.btnLive).performClick();
        assertTrue((Boolean) field(a, "live"));
        pushOnTheBbs("Test", 48, "bob", "即時推文出現");
        // Each retry advances the main looper 500 ms, so the poll posted 3 s ahead comes due after
        // about six retries.
        assertTrue("polled\n" + Terminal.getInstance().getScreenText(), waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // the poll is posted 3 s ahead
            return pushes(a).size() == 2;
        }, 30000));
        // The added push appears after the existing one, at index 1.
        assertEquals("bob", pushes(a).get(1).comment.author);
        assertTrue(pushes(a).get(1).comment.pushContent.contains("即時推文出現"));
    }

    @Test
    public void shareSendsTheArticleLink() {
        // the stand-in's host type ("ptt", not PTT2) offers 全文轉寄 / 分享文章連結
        ArticleViewActivity a = read("Test", 49, "Fw: [轉錄] 轉錄的文章", "bob");
        // The share link needs articleUrl, so the test waits for it as well as for loaded.
        assertTrue("loaded", waitFor(() -> (Boolean) field(a, "loaded") && field(a, "articleUrl") != null));
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_share));
        BbsTestSupport.idleMain();
        // Item 1 shares the link; the started activity wraps the ACTION_SEND intent in
        // EXTRA_INTENT.
        shadowOf(((androidx.appcompat.app.AlertDialog) latestDialog()).getListView()).performItemClick(1);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The sent text must equal the reader's articleUrl, contain the board path "/bbs/Test/M."
        // and carry the title as subject.
        assertEquals(field(a, "articleUrl"), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/bbs/Test/M."));
        assertEquals("Fw: [轉錄] 轉錄的文章", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Opens a reader after leaving the last one (its stop drops its queued commands, as on a device). */
    private ArticleViewActivity open(Intent intent) {
        // Waits until the command queue has no current command and an empty list, then stops the
        // last reader so its stop does not drop commands the new reader needs.
        com.velvelor.breezeptt.command.CommandQueue queue = com.velvelor.breezeptt.command.CommandQueue.getInstance();
        assertTrue("settled", waitFor(() -> queue.getCurrent() == null && ReaderTest.<List<?>>field(queue, "commands").isEmpty(), 30000));
        // Only the last controller is paused and stopped; every controller stays in the list for
        // tearDown.
        opened.get(opened.size() - 1).pause().stop();
        ArticleViewActivity a = start(opened, ArticleViewActivity.class, intent).get();
        assertTrue("loaded\n" + Terminal.getInstance().getScreenText(), waitFor(() -> (Boolean) field(a, "loaded"), 30000));
        return a;
    }

    @Test
    public void everyCallerFormOpensItsArticle() {
        // the board list's row of a read article with new pushes: opens at its end
        Intent seen = new Intent(PTTApplication.getInstance(), ArticleViewActivity.class);
        seen.putExtra("board", "Test");
        seen.putExtra("articleID", 47);
        seen.putExtra("hasRead", true);
        seen.putExtra("hasNewPush", true);
        // With hasRead and hasNewPush set, the reader must open scrolled to its end.
        ArticleViewActivity byNumber = start(opened, ArticleViewActivity.class, seen).get();
        assertTrue(waitFor(() -> (Boolean) field(byNumber, "loaded"), 30000));
        androidx.recyclerview.widget.RecyclerView list = byNumber.findViewById(R.id.listView);
        BbsTestSupport.idleMain();
        // The last visible position must equal the last adapter index, so the list is at its
        // bottom.
        assertEquals(list.getAdapter().getItemCount() - 1,
                ((androidx.recyclerview.widget.LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        assertTrue(waitFor(() -> field(byNumber, "articleUrl") != null, 30000));
        // The AID and URL of this load are reused to open the same article by AID and by link.
        String aid = field(byNumber, "aid"), url = field(byNumber, "articleUrl");
        // the board list's AID search and the follow/history rows: board + AID ("#" kept off)
        Intent byAid = new Intent(PTTApplication.getInstance(), ArticleViewActivity.class);
        byAid.putExtra("board", "Test");
        byAid.putExtra("AID", "#" + aid);
        // Opening by board and AID must resolve to the same article's title.
        assertEquals("[心得] 一篇很長的文章", field(open(byAid), "title"));
        // a link (the login message): board and AID from the URL alone
        Intent byUrl = new Intent(PTTApplication.getInstance(), ArticleViewActivity.class);
        // Only the URL is given; the board and the body must both come from it.
        byUrl.setData(android.net.Uri.parse(url));
        ArticleViewActivity linked = open(byUrl);
        assertEquals("Test", field(linked, "boardName"));
        assertTrue(text(linked).contains("這是第 60 行內文"));
        // from the terminal: the article stays open there
        Intent terminal = new Intent(PTTApplication.getInstance(), ArticleViewActivity.class);
        terminal.putExtra("board", "Test");
        terminal.putExtra("articleID", 49);
        terminal.putExtra("fromTerminal", true);
        open(terminal);
        // Waits until the terminal screen contains "瀏覽", taken here as the article still being
        // shown there.
        assertTrue(Terminal.getInstance().getScreenText(), waitFor(() -> Terminal.getInstance().getScreenText().contains("瀏覽")));
    }

    @Test
    public void threadReaderFoldsCommentsJumpsAndRecordsTheRead() throws Exception {
        // Adds eight pushes to article 47, which starts with five, giving 5 + 8 = 13.
        for (int n = 1; n <= 8; n++) pushOnTheBbs("Test", 47, "bob", "多的推文 " + n); // 13 in all
        Intent intent = new Intent(PTTApplication.getInstance(), com.velvelor.breezeptt.articleView.ThreadFlowActivity.class);
        intent.putExtra("boardName", "Test");
        intent.putExtra("threadTitle", "[心得] 一篇很長的文章");
        com.velvelor.breezeptt.articleView.ThreadFlowActivity t =
                start(opened, com.velvelor.breezeptt.articleView.ThreadFlowActivity.class, intent).get();
        List<com.velvelor.breezeptt.articleView.ThreadFlowActivity.ArticleEntry> entries = field(t, "articles");
        androidx.recyclerview.widget.RecyclerView list = t.findViewById(R.id.listView);
        assertTrue("both loaded", waitFor(() -> entries.size() == 2 && boundAll(list)
                && entries.get(0).loaded && entries.get(1).loaded, 40000));
        com.velvelor.breezeptt.articleView.ThreadFlowActivity.ArticleEntry first = entries.get(0); // #47, the long one
        // Counts CommentItems among the first entry's rows from 0 through getLastVisibleIndex
        // inclusive.
        java.util.function.Supplier<Long> shownComments = () -> ReaderTest.<List<ArticleCounter>>field(first, "items")
                .subList(0, first.getLastVisibleIndex() + 1).stream().filter(r -> r instanceof CommentItem).count();
        // folded to ten rows from the body's last ("--" metadata) row: 9 of the 13 pushes
        assertEquals((int) field(first, "openedIndex") + 9, first.getLastVisibleIndex());
        assertEquals(9L, (long) shownComments.get());
        // "顯示所有推文" under the long article unfolds the rest
        android.widget.Button showAll = null;
        // Scrolls position by position until a ThreadBottomActionViewHolder is bound, then takes
        // its show-all button.
        for (int i = 0; showAll == null; i++) {
            list.scrollToPosition(i);
            BbsTestSupport.idleMain();
            if (list.findViewHolderForAdapterPosition(i) instanceof com.velvelor.breezeptt.articleView.pushInput.ThreadBottomActionViewHolder)
                showAll = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.btnShowAllPush);
        }
        assertEquals("顯示所有推文", showAll.getText().toString());
        assertEquals(android.view.View.VISIBLE, showAll.getVisibility());
        showAll.performClick();
        // After unfolding, all 13 pushes must fall within the visible range.
        assertTrue("unfolded", waitFor(() -> shownComments.get() == 13L, 30000));
        // the jump dialog goes to the second article; first / last go to the ends
        androidx.recyclerview.widget.LinearLayoutManager layout = (androidx.recyclerview.widget.LinearLayoutManager) list.getLayoutManager();
        // Going to the first article first gives the jump a known starting point.
        t.findViewById(R.id.firstArticle).performClick();
        BbsTestSupport.idleMain();
        t.findViewById(R.id.articleButton).performClick();
        BbsTestSupport.idleMain();
        // The jump list is the DialogFragment tagged "dialog"; its row 1 is the second article.
        androidx.fragment.app.DialogFragment jump = (androidx.fragment.app.DialogFragment) t.getSupportFragmentManager().findFragmentByTag("dialog");
        androidx.recyclerview.widget.RecyclerView rows = jump.getDialog().findViewById(R.id.recyclerView);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        BbsTestSupport.idleMain();
        // The second article's first row sits at an index equal to the first entry's item count,
        // as the entries' rows run end to end.
        assertEquals(entries.get(0).getItemCount(), layout.findFirstVisibleItemPosition());
        t.findViewById(R.id.firstArticle).performClick();
        BbsTestSupport.idleMain();
        assertEquals(0, layout.findFirstVisibleItemPosition());
        t.findViewById(R.id.lastArticle).performClick();
        BbsTestSupport.idleMain();
        assertEquals(entries.get(0).getItemCount(), layout.findFirstVisibleItemPosition());
        // the thread's read record: "#THREAD#<read>#<count>"
        com.velvelor.breezeptt.model.ArticleReadRecord record = io.realm.Realm.getDefaultInstance()
                .where(com.velvelor.breezeptt.model.ArticleReadRecord.class).beginsWith("AID", "#THREAD#").findFirst();
        // The thread's read record, whose AID starts with "#THREAD#", keeps the thread title as
        // subject and ends in "#2" for its two articles.
        assertEquals("[心得] 一篇很長的文章", record.getSubject());
        assertTrue(record.getAID(), record.getAID().matches("#THREAD#\\d+#2"));
    }

    /** The last view with this id under the root (the composer's newest line). */
    @SuppressWarnings("unchecked")
    private static <V extends android.view.View> V last(android.view.View root, int id) {
        // Depth-first search that keeps the last match in traversal order, so a later child
        // overrides an earlier one and the root counts only when no descendant matches.
        V found = root.getId() == id ? (V) root : null;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                V v = last(((android.view.ViewGroup) root).getChildAt(i), id);
                if (v != null) found = v;
            }
        return found;
    }

    @Test
    public void pushingTooSoonCountsDownUntilTheBoardAllowsAgain() {
        ArticleViewActivity a = read("Gossiping", 1, "[問卦] 有沒有測試的八卦？", "bob");
        android.view.View[] composer = new android.view.View[1];
        // Advances the main looper's clock by ms, finds the composer row again, and returns its
        // last editContent, or null when that row is not laid out.
        java.util.function.Function<Long, EditText> editor = ms -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
            composer[0] = row(a, 8);
            return composer[0] == null ? null : last(composer[0], R.id.editContent);
        };
        // Calls the editor twice with zero time; both calls must see an enabled field.
        assertTrue("composer enabled", waitFor(() -> editor.apply(0L) != null && editor.apply(0L).isEnabled(), 30000));
        editor.apply(0L).setText("快速推文一");
        BbsTestSupport.idleMain();
        composer[0].findViewById(R.id.imgSend).performClick();
        assertTrue("pushed", waitFor(() -> pushes(a).stream().anyMatch(p -> p.comment.pushContent.contains("快速推文一")), 30000));
        // a second push within the board's 8 s waits, counting down on the app's clock, then goes out
        assertTrue("composer again", waitFor(() -> editor.apply(200L).isEnabled(), 30000));
        editor.apply(0L).setText("快速推文二");
        BbsTestSupport.idleMain();
        last(composer[0], R.id.imgSend).performClick();
        android.widget.TextView[] count = new android.widget.TextView[1];
        // The second push must show a visible countdown, read from the composer's last
        // txtCountDown.
        assertTrue("countdown\n" + Terminal.getInstance().getScreenText(), waitFor(() -> editor.apply(0L) != null
                && (count[0] = last(composer[0], R.id.txtCountDown)).getVisibility() == android.view.View.VISIBLE, 30000));
        // The count is parsed as an integer; after the clock moves 2 s it must read lower than
        // this first value.
        int before = Integer.parseInt(count[0].getText().toString());
        editor.apply(2000L);
        assertTrue(before + " then " + count[0].getText(), waitFor(() -> editor.apply(0L) != null
                && Integer.parseInt(((android.widget.TextView) last(composer[0], R.id.txtCountDown)).getText().toString()) < before));
        // Each retry moves the clock 1 s so the board's wait runs out and the second push is sent
        // and shown.
        assertTrue("second push shown", waitFor(() -> editor.apply(1000L) != null
                && pushes(a).stream().anyMatch(p -> p.comment.pushContent.contains("快速推文二")), 40000));
    }
}
