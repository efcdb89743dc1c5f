/*
 * Robolectric tests that drive the article and mail editor the way the app opens it: new posts,
 * board and mail replies, edits, new mails, image upload, drafts, title limits and colour spans.
 * Each test is logged in by up(), starts the editor from an intent, fills the fields, taps send
 * and answers the dialogs that follow through click, clickIfShown and pickItem, then waits for the
 * editor to finish. Results are read back from StoreView's article and mail lists, from the
 * default Realm or from the EventBus. Every activity goes into opened so down() can tear it down,
 * and up() deletes old drafts because the in-memory Realm keeps them between tests.
 */
package com.velvelor.breezeptt;

import static com.velvelor.breezeptt.BbsTestSupport.start;
import static com.velvelor.breezeptt.BbsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velvelor.breezeptt.Edit.NewEditArticleActivity;
import com.velvelor.breezeptt.Edit.ReplyLauncher;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.event.ArticleRef;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import bbs.StoreView;

/** Edit/NewEditArticleActivity as the app starts it, against the stand-in BBS (user test). */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Every controller a test starts is added here so down() can close it. Index 0 is the login
     * activity. In the new-post test, index 1 is the board it opens.
     */
    private final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();
    /**
     * Taken from opened in up(). ReplyLauncher needs it as a context, and its shadow records the
     * intent that the launcher sends.
     */
    private LoginActivity login;

    /**
     * The order matters. The test support is set up first, then leftover drafts are deleted, then
     * the user logs in. If drafts were left, an editor would first ask about reusing one, and the
     * dialogs each test expects would no longer come in order.
     */
    @Before public void up() throws Exception {
        BbsTestSupport.setUp();
        // drafts outlive a test (the in-memory Realm), and one would be offered before anything else
        io.realm.Realm.getDefaultInstance().executeTransaction(r -> r.delete(com.velvelor.breezeptt.model.Draft.class));
        BbsTestSupport.logIn(opened, "test", "test1234");
        login = (LoginActivity) opened.get(0).get(); // the reply launcher's context
    }

    /**
     * Hands every controller in opened to the teardown, so no activity carries over into the next
     * test.
     */
    @After public void down() {
        BbsTestSupport.tearDown(opened);
    }

    /** The newest shown AlertDialog's button labelled label (waits up to ms; null if none). */
    private static Button button(String label, long ms) {
        // A one-element array, because the waitFor lambda cannot assign to a local variable.
        Button[] found = new Button[1];
        // The condition is checked again until it returns true or ms runs out. If no button ever
        // matches, found[0] stays null and null is returned.
        waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Walks the shown dialogs from newest to oldest. The found[0] == null test stops the
            // scan at the first match, so an older dialog with the same label cannot win over a
            // newer one.
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (!(shown.get(i) instanceof AlertDialog) || !shown.get(i).isShowing()) continue;
                // -3, -2 and -1 are AlertDialog's BUTTON_NEUTRAL, BUTTON_NEGATIVE and
                // BUTTON_POSITIVE, so all three button slots are checked.
                for (int which = -3; which <= -1; which++) { // neutral, negative, positive
                    Button b = ((AlertDialog) shown.get(i)).getButton(which);
                    // A hidden button, or one that does not exist, does not count. contentEquals
                    // compares the label with the button's CharSequence text without turning it
                    // into a String first.
                    if (b != null && b.getVisibility() == android.view.View.VISIBLE && label.contentEquals(b.getText())) found[0] = b;
                }
            }
            // Returning true ends the wait as soon as a match is found in this pass.
            return found[0] != null;
        }, ms);
        return found[0];
    }

    /**
     * Used where the dialog must appear. If it does not, the test fails.
     */
    private static void click(String label) {
        Button b = button(label, BbsTestSupport.TIMEOUT_MS);
        // The failure message includes the terminal's screen text, which shows which BBS prompt
        // was open when no such button appeared.
        assertNotNull("dialog button " + label + "\n" + Terminal.getInstance().getScreenText(), b);
        b.performClick();
        // Lets the main looper run what the click queued, such as the next dialog or a terminal
        // command, before the test goes on.
        BbsTestSupport.idleMain();
    }

    /** Clicks label if it shows within a second and a half (a one-time question). */
    private static void clickIfShown(String label) {
        // Only waits 1500 ms, so a question that is not asked again costs at most that delay. The
        // main looper is idled whether or not a click happened.
        Button b = button(label, 1500);
        if (b != null) b.performClick();
        BbsTestSupport.idleMain();
    }

    /** Picks item which of the newest shown list dialog (the quote question). */
    private static void pickItem(int which) {
        // Waits until the newest dialog is a showing AlertDialog that has a list view. Only then
        // can a row be clicked.
        assertTrue("list dialog", waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null));
        // Row indices as the tests use them: 0 quotes, 1 does not quote, and 2 reposts the whole
        // text.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(which);
        BbsTestSupport.idleMain();
    }

    /** Starts the intent ReplyLauncher sends (as the article reader's reply button does). */
    private NewEditArticleActivity reply(ArticleIdentifier article, String author, PttActions.ReplyType type) {
        // Robolectric records the started activity instead of launching it. The next line takes
        // that intent from the login activity's shadow.
        ReplyLauncher.startReply(login, article, author, type, PttCommand.CommandGroup.ARTICLE);
        Intent intent = shadowOf(login).getNextStartedActivity();
        // Starting through start() registers the controller in opened. The intent is the one the
        // launcher built, so the editor sees the same extras as in the app.
        return start(opened, NewEditArticleActivity.class, intent).get();
    }

    /** Opens board Test as the board tabs do and taps its post menu item; returns the editor it starts. */
    private NewEditArticleActivity newPostFromBoard(Intent[] post) {
        // The board name travels in the "board" extra, the same way the board tabs pass it.
        Intent intent = new Intent(PTTApplication.getInstance(), BoardViewActivity.class);
        intent.putExtra("board", "Test");
        BoardViewActivity board = start(opened, BoardViewActivity.class, intent).get();
        BoardViewActivityFragment fragment = (BoardViewActivityFragment)
                board.getSupportFragmentManager().findFragmentById(R.id.boardFragment);
        // The post menu is only tapped after the first page of articles has loaded into the
        // fragment's adapter.
        assertTrue("first page", waitFor(() -> fragment.articleAdapter != null && fragment.articleAdapter.getArticles().size() > 0));
        android.view.Menu menu = shadowOf(board).getOptionsMenu();
        // Sends the post item through onMenuItemSelected with the options-panel feature id, which
        // is the path a real menu tap takes.
        board.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_post));
        // Polls the board's started activities until one with the NEW_ARTICLE action appears.
        // Other started intents are taken from the queue and ignored.
        assertTrue("editor started", waitFor(() -> {
            Intent next = shadowOf(board).getNextStartedActivity();
            // post[0] is kept for the caller. The new-post test later uses it to deliver the
            // editor's result back to the board.
            if (next != null && "com.velvelor.breezeptt.action.NEW_ARTICLE".equals(next.getAction())) post[0] = next;
            return post[0] != null;
        }));
        // The editor gets a copy of the intent, so post[0] stays unchanged and can be matched when
        // the result is delivered.
        return start(opened, NewEditArticleActivity.class, new Intent(post[0])).get();
    }

    /**
     * Covers the whole new-post path. It picks the first category, gets its template and answers
     * every dialog after send. It then checks the read record, the follow toast, the stored
     * article, and that the board lists the post once it gets the result.
     */
    @Test
    public void newPostPicksACategoryAndIsPosted() {
        Intent[] post = new Intent[1];
        NewEditArticleActivity editor = newPostFromBoard(post);
        android.widget.LinearLayout bar = editor.findViewById(R.id.categoryBar);
        // Board Test offers 8 categories. Send is only enabled once they have loaded, so both are
        // waited for together.
        assertTrue("categories", waitFor(() -> bar.getChildCount() == 8 && editor.findViewById(R.id.imgSend).isEnabled()));
        assertEquals("問題", ((Button) bar.getChildAt(0)).getText().toString());
        // Picking the category fills the template into content and the "[問題] " prefix into the
        // title, as the next two checks show.
        bar.getChildAt(0).performClick();
        EditText title = editor.findViewById(R.id.title);
        EditText content = editor.findViewById(R.id.content);
        assertTrue("template", waitFor(() -> content.getText().toString().startsWith("問題描述：")));
        assertEquals("[問題] ", title.getText().toString());
        title.append("編輯器發文");
        content.append("第一行內容");
        editor.findViewById(R.id.imgSend).performClick();
        // Answered in this order: confirm sending, the one-time signature question if it is shown,
        // no signature, then yes to following the article.
        click("確定");
        clickIfShown("請不要"); // the one-time "Sent from" signature question
        click("不使用簽名檔");
        click("是的"); // follow the posted article? (settings: ask)
        // The editor only finishes once every step of the BBS dialogue has been answered.
        assertTrue("finished", waitFor(editor::isFinishing));
        // The post is found in Realm by action "post" and the full title. The title is the
        // category prefix followed by the typed text.
        com.velvelor.breezeptt.model.ArticleReadRecord record = io.realm.Realm.getDefaultInstance()
                .where(com.velvelor.breezeptt.model.ArticleReadRecord.class).equalTo("action", "post").equalTo("subject", "[問題] 編輯器發文").findFirst();
        assertNotNull("own post recorded", record);
        // The stored article id must be 8 characters. The id itself is the failure message.
        assertTrue(record.getAID(), record.getAID().length() == 8);
        assertEquals("已加入追蹤文章", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Each StoreView entry looks like author|title|content. The newest article is the last one
        // in the list.
        String last = StoreView.articles("Test").get(StoreView.articles("Test").size() - 1);
        assertTrue(last, last.startsWith("test|[問題] 編輯器發文|問題描述："));
        assertTrue(last, last.contains("第一行內容"));
        // the editor's result reaches the board, as Android returns it before the board resumes: the post is listed at once
        ActivityController<?> board = opened.get(1);
        // Delivers the editor's result code to the board against the intent it started, as Android
        // does before the board resumes.
        shadowOf((android.app.Activity) board.get()).receiveResult(post[0], shadowOf(editor).getResultCode(), null);
        // The pause and resume run the board's resume path, which is expected to list the new post
        // without a manual refresh.
        board.pause().resume();
        BoardViewActivityFragment fragment = (BoardViewActivityFragment)
                ((BoardViewActivity) board.get()).getSupportFragmentManager().findFragmentById(R.id.boardFragment);
        // Matches on the content field of the adapter's articles, where the list item carries the
        // title.
        assertTrue("the new post listed", waitFor(() -> fragment.articleAdapter.getArticles().stream().anyMatch(a -> "[問題] 編輯器發文".equals(a.content))));
    }

    /** Catches the ArticleRef the editor posts for the board list. */
    public static final class RefCatcher {
        /**
         * Every ArticleRef delivered while the catcher is registered is appended here, in order.
         */
        final List<ArticleRef> refs = new java.util.ArrayList<>();

        @org.greenrobot.eventbus.Subscribe
        public void onEvent(ArticleRef ref) {
            refs.add(ref);
        }
    }

    @Test
    public void replyToBoardQuotesAndIsPostedAndTheListLearnsOfIt() {
        RefCatcher catcher = new RefCatcher();
        // The catcher is registered before the editor starts, so no ArticleRef it posts is missed.
        org.greenrobot.eventbus.EventBus.getDefault().register(catcher);
        try {
            NewEditArticleActivity editor = reply(new ArticleIdentifier("Test", 30), "test", PttActions.ReplyType.REPLY_BOARD);
            EditText title = editor.findViewById(R.id.title);
            assertTrue("title fetched", waitFor(() -> title.getText().toString().startsWith("Re: ")));
            pickItem(0); // quote
            EditText content = editor.findViewById(R.id.content);
            assertTrue("quoted", waitFor(() -> content.getText().toString().contains("※ 引述")));
            content.append("回覆的內容");
            editor.findViewById(R.id.imgSend).performClick();
            click("確定");
            clickIfShown("請不要");
            click("強制寫入"); // the BBS warns of too much quote
            // The signature picker is shown once its random-pick button appears. Only then is its
            // fragment looked up by tag.
            assertNotNull("picker", button("隨機挑選", BbsTestSupport.TIMEOUT_MS));
            DialogFragment picker = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("signaturepicker");
            androidx.recyclerview.widget.RecyclerView rows = picker.getDialog().findViewById(R.id.recyclerview);
            // Both signatures must be in the adapter and laid out as two child rows. Otherwise
            // getChildAt(1) below could return null.
            assertTrue("two signatures", waitFor(() -> rows.getAdapter().getItemCount() == 2 && rows.getChildCount() == 2));
            assertNotNull("preview from the BBS screen", ((android.widget.ImageView) rows.getChildAt(1).findViewById(R.id.imgSignature)).getDrawable());
            // Picks the second signature. The stored article must then end with that signature's
            // text.
            rows.getChildAt(1).performClick();
            click("不要");
            assertTrue("finished", waitFor(editor::isFinishing));
            List<String> articles = StoreView.articles("Test");
            String last = articles.get(articles.size() - 1);
            assertTrue(last, last.startsWith("test|Re: [測試] 第 30 篇測試文章|"));
            assertTrue(last, last.contains("※ 引述《alice (愛麗絲)》之銘言：\n: 這是第 30 篇") && last.contains("回覆的內容"));
            assertTrue(last, last.endsWith("第二個簽名檔：只有一行。"));
            // Exactly one ArticleRef must arrive, and it must name board Test, so the board list
            // can learn of the reply.
            assertEquals(1, catcher.refs.size());
            assertEquals("Test", catcher.refs.get(0).article.getBoardName());
        } finally {
            // Unregistered in finally so the default EventBus does not keep the catcher for later
            // tests, even when an assertion fails.
            org.greenrobot.eventbus.EventBus.getDefault().unregister(catcher);
        }
    }

    /**
     * Builds the edit intent by hand with the board, article number, author and original title.
     * Content is only editable after the text has been fetched from the BBS.
     */
    @Test
    public void editOwnArticleSavesTheChangedText() {
        Intent intent = new Intent("com.velvelor.breezeptt.action.EDIT_ARTICLE"); // as the reader's edit menu builds it
        intent.putExtra("board", "Programming");
        intent.putExtra("articleID", 1);
        intent.putExtra("author", "test");
        intent.putExtra("originTitle", "[問題] Java 的字元編碼");
        NewEditArticleActivity editor = start(opened, NewEditArticleActivity.class, intent).get();
        EditText title = editor.findViewById(R.id.title);
        EditText content = editor.findViewById(R.id.content);
        // Waits for content to be enabled and non-empty, which marks the end of the fetch.
        assertTrue("fetched", waitFor(() -> content.isEnabled() && content.getText().length() > 0));
        assertEquals("[問題] Java 的字元編碼", title.getText().toString().trim());
        title.setText("[問題] Java 的字元編碼（已解決）");
        content.getText().insert(0, "補充：已經解決了\n");
        editor.findViewById(R.id.imgSend).performClick();
        click("確定");
        assertTrue("finished", waitFor(editor::isFinishing));
        // Article 1 of Programming is the one edited, so index 0 of its list is read.
        String saved = StoreView.articles("Programming").get(0);
        assertTrue(saved, saved.startsWith("test|[問題] Java 的字元編碼（已解決）|"));
        // The saved text must hold the inserted line and the BBS's edit mark for user test.
        assertTrue(saved, saved.contains("補充：已經解決了") && saved.contains("※ 編輯: test"));
    }

    /**
     * After the name is matched and the mail is sent with a random signature, the mail must end
     * with one of the user's two signatures. Which one is not fixed.
     */
    @Test
    public void randomSignaturePicksOneOfTheUsersSignatures() {
        NewEditArticleActivity editor = start(opened, NewEditArticleActivity.class,
                new Intent("com.velvelor.breezeptt.action.NEW_MAIL")).get();
        android.widget.AutoCompleteTextView receiver = editor.findViewById(R.id.edtInputReceiver);
        receiver.setText("ali");
        // Typing "ali" must produce exactly one suggestion before the full id is typed.
        assertTrue("suggested", waitFor(() -> receiver.getAdapter() != null && receiver.getAdapter().getCount() == 1));
        receiver.setText("ALICE");
        // The underline flag on the receiver field shows that the typed id matched a user.
        assertTrue("matched", waitFor(() -> (receiver.getPaintFlags() & android.graphics.Paint.UNDERLINE_TEXT_FLAG) != 0));
        ((EditText) editor.findViewById(R.id.title)).setText("隨機簽名檔");
        ((EditText) editor.findViewById(R.id.content)).setText("內容");
        editor.findViewById(R.id.imgSend).performClick();
        click("確定");
        click("隨機挑選");
        click("不要"); // no copy
        assertTrue("finished", waitFor(editor::isFinishing));
        List<String> box = StoreView.mails("alice");
        String mail = box.get(box.size() - 1);
        assertTrue(mail, mail.startsWith("test|隨機簽名檔|內容\n\n"));
        // The random pick is not fixed, so either signature ending is accepted.
        assertTrue(mail, mail.endsWith("  -- 本機測試站 --") || mail.endsWith("第二個簽名檔：只有一行。"));
    }

    /**
     * The typed "ALICE" is replaced with "alice" from the suggestion list. The sent mail must
     * match exactly, and a copy must be kept in the sender's own mailbox.
     */
    @Test
    public void newMailCompletesTheRecipientAndArrivesKeepingACopy() {
        NewEditArticleActivity editor = start(opened, NewEditArticleActivity.class,
                new Intent("com.velvelor.breezeptt.action.NEW_MAIL")).get(); // as the mailbox's compose button
        android.widget.AutoCompleteTextView receiver = editor.findViewById(R.id.edtInputReceiver);
        receiver.setText("ali");
        assertTrue("suggested", waitFor(() -> receiver.getAdapter() != null && receiver.getAdapter().getCount() == 1
                && "alice".equals(receiver.getAdapter().getItem(0))));
        receiver.setText("ALICE");
        assertTrue("matched, case taken from the list", waitFor(() -> "alice".equals(receiver.getText().toString())
                && (receiver.getPaintFlags() & android.graphics.Paint.UNDERLINE_TEXT_FLAG) != 0));
        ((EditText) editor.findViewById(R.id.title)).setText("給愛麗絲的信");
        ((EditText) editor.findViewById(R.id.content)).setText("信的內容\n第二行");
        editor.findViewById(R.id.imgSend).performClick();
        click("確定");
        click("不使用簽名檔");
        click("是的"); // keep a copy
        assertTrue("finished", waitFor(editor::isFinishing));
        List<String> box = StoreView.mails("alice");
        // With no signature, the mail is exactly sender|title|content, and the line break in the
        // content is kept.
        assertEquals("test|給愛麗絲的信|信的內容\n第二行", box.get(box.size() - 1));
        List<String> own = StoreView.mails("test");
        // The copy is only checked for the title, not for the full stored text.
        assertTrue(own.get(own.size() - 1), own.get(own.size() - 1).contains("給愛麗絲的信"));
    }

    @Test
    public void newMailToAnIdTypedInFullIsSent() {
        NewEditArticleActivity editor = start(opened, NewEditArticleActivity.class,
                new Intent("com.velvelor.breezeptt.action.NEW_MAIL")).get();
        android.widget.AutoCompleteTextView receiver = editor.findViewById(R.id.edtInputReceiver);
        // With the full id typed, no suggestion step is needed. The match underline alone is
        // waited for.
        receiver.setText("alice"); // nothing left to complete
        assertTrue("matched", waitFor(() -> (receiver.getPaintFlags() & android.graphics.Paint.UNDERLINE_TEXT_FLAG) != 0));
        ((EditText) editor.findViewById(R.id.title)).setText("全名寄信");
        ((EditText) editor.findViewById(R.id.content)).setText("內容");
        editor.findViewById(R.id.imgSend).performClick();
        click("確定");
        click("不使用簽名檔");
        click("不要");
        assertTrue("finished", waitFor(editor::isFinishing));
        List<String> box = StoreView.mails("alice");
        assertEquals("test|全名寄信|內容", box.get(box.size() - 1));
    }

    @Test
    public void replyMailQuotesTheMailAndSendsItToTheSender() {
        // the mail reader starts the reply with the terminal in the mailbox
        com.velvelor.breezeptt.command.MultiStateCommand toBox = new com.velvelor.breezeptt.command.MultiStateCommand(
                new com.velvelor.breezeptt.state.MailListState(false));
        // The terminal is moved to the mailbox through the command queue and processed before the
        // editor starts. The mail reply expects to begin from that screen.
        com.velvelor.breezeptt.command.CommandQueue.getInstance().enqueue(toBox);
        com.velvelor.breezeptt.command.CommandQueue.getInstance().process();
        // Waits until the terminal reports MailListState, so the reply does not start while the
        // terminal is still elsewhere.
        assertTrue("mailbox", waitFor(() -> Terminal.getInstance().getPttState() instanceof com.velvelor.breezeptt.state.MailListState));
        Intent intent = new Intent("com.velvelor.breezeptt.action.REPLY_MAIL"); // as the mail reader's reply builds it
        intent.putExtra("mailID", 1);
        intent.putExtra("mailReceiverID", "alice");
        intent.putExtra("originTitle", "哈囉");
        NewEditArticleActivity editor = start(opened, NewEditArticleActivity.class, intent).get();
        // The quote question comes right after start, because this intent has no title to fetch
        // first.
        pickItem(0); // quote
        EditText content = editor.findViewById(R.id.content);
        assertTrue("quoted", waitFor(() -> content.isEnabled() && content.getText().toString().contains("※ 引述")));
        // The receiver comes from the intent's mailReceiverID extra.
        assertEquals("alice", ((EditText) editor.findViewById(R.id.edtInputReceiver)).getText().toString());
        content.append("回信內容");
        editor.findViewById(R.id.imgSend).performClick();
        click("確定");
        click("不使用簽名檔");
        click("不要"); // no copy
        assertTrue("finished", waitFor(editor::isFinishing));
        List<String> box = StoreView.mails("alice");
        String last = box.get(box.size() - 1);
        assertTrue(last, last.startsWith("test|") && last.contains("※ 引述《alice") && last.endsWith("回信內容"));
    }

    @Test
    public void pickedImageIsUploadedAndItsLinkInsertedWithAPreview() throws Exception {
        imgurstandin.ImgurStandIn.start(0);
        try {
            // The editor is pointed at the local image host through the settings_imgurEndpoint
            // preference. commit() writes it at once, before the editor reads it.
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).edit()
                    .putString("settings_imgurEndpoint", imgurstandin.ImgurStandIn.endpoint()).commit();
            shadowOf(PTTApplication.getInstance()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
            java.io.File png = new java.io.File(PTTApplication.getInstance().getCacheDir(), "picked.png");
            // These bytes are written to the cache file that the picker returns. The test later
            // compares them byte for byte with what the host serves.
            byte[] bytes = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==", 0);
            java.nio.file.Files.write(png.toPath(), bytes);
            NewEditArticleActivity editor = start(opened, NewEditArticleActivity.class, new Intent("com.velvelor.breezeptt.action.NEW_MAIL")).get();
            EditText content = editor.findViewById(R.id.content);
            content.setText("看圖：");
            // The caret is put at the end, so the link is inserted after the existing text on a
            // new line.
            content.setSelection(content.length());
            editor.findViewById(R.id.imgInsertImage).performClick();
            org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            assertEquals("image/*", picker.intent.getType());
            // Handing back RESULT_OK with the file's Uri plays the part of the user picking the
            // image.
            shadowOf(editor).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
                    new Intent().setData(android.net.Uri.fromFile(png)));
            assertTrue("link inserted: " + content.getText(), waitFor(() -> content.getText().toString().contains("/img1.png")));
            String link = imgurstandin.ImgurStandIn.endpoint() + "/img1.png";
            // The inserted text is the old text, a line break, the link, and then a space.
            assertTrue(content.getText().toString(), content.getText().toString().startsWith("看圖：\n" + link + " "));
            java.net.HttpURLConnection served = (java.net.HttpURLConnection) new java.net.URL(link).openConnection();
            // Fetching the link must return the same bytes that were uploaded. Array string forms
            // are compared so a failure shows both sides.
            assertEquals(java.util.Arrays.toString(bytes), java.util.Arrays.toString(served.getInputStream().readAllBytes()));
            // The preview is a single ImageSpan over the content. It gets its own 5000 ms wait
            // because it is loaded after the link appears.
            assertTrue("preview", waitFor(() -> content.getText().getSpans(0, content.length(), android.text.style.ImageSpan.class).length == 1, 5000));
        } finally {
            // The host is stopped in finally so its endpoint does not outlive the test.
            imgurstandin.ImgurStandIn.stop();
        }
    }

    private static com.velvelor.breezeptt.model.Draft draft(String mode) {
        // The draft key is the PTT type, then "_test_" with the logged-in user, then the mode. For
        // mode NEWARTICLE_Test the key is the type followed by "_test_NEWARTICLE_Test".
        String key = com.velvelor.breezeptt.settings.AppPreferences.getInstance().getPttType() + "_test_" + mode;
        return io.realm.Realm.getDefaultInstance().where(com.velvelor.breezeptt.model.Draft.class).equalTo("ID", key).findFirst();
    }

    @Test
    public void draftIsSavedOnLeavingOfferedOnReturnAndDeletedWhenLeftForGood() {
        Intent intent = new Intent("com.velvelor.breezeptt.action.NEW_ARTICLE");
        intent.putExtra("board", "Test");
        ActivityController<NewEditArticleActivity> first = start(opened, NewEditArticleActivity.class, intent);
        assertTrue("categories", waitFor(() -> first.get().findViewById(R.id.imgSend).isEnabled()));
        ((EditText) first.get().findViewById(R.id.title)).setText("[閒聊] 草稿");
        ((EditText) first.get().findViewById(R.id.content)).setText("還沒寫完");
        // Pausing and stopping the editor is what saves the draft. Nothing is sent.
        first.pause().stop();
        com.velvelor.breezeptt.model.Draft saved = draft("NEWARTICLE_Test");
        assertNotNull("saved under its key", saved);
        assertEquals("還沒寫完", saved.realmGet$content());
        assertEquals("new_article", saved.realmGet$type());
        // The first editor is destroyed before a second one starts with the same intent, so only
        // the saved draft links the two.
        first.destroy();

        NewEditArticleActivity again = start(opened, NewEditArticleActivity.class, intent).get();
        // The second editor offers the draft first. Choosing to use it restores the title and
        // content.
        click("使用");
        EditText content = again.findViewById(R.id.content);
        assertEquals("[閒聊] 草稿", ((EditText) again.findViewById(R.id.title)).getText().toString());
        assertEquals("還沒寫完", content.getText().toString());
        content.append("，再加一句");
        // Leaving with back asks for confirmation. Choosing to leave finishes the editor and
        // deletes the draft, so the lookup below returns null.
        again.onBackPressed();
        click("離開");
        assertTrue(again.isFinishing());
        assertEquals(null, draft("NEWARTICLE_Test"));
    }

    @Test
    public void titleIsTrimmedToItsBig5ByteLimitAndAMailDraftIsKeyedByMode() {
        String forty = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        ActivityController<NewEditArticleActivity> mail = start(opened, NewEditArticleActivity.class, new Intent("com.velvelor.breezeptt.action.NEW_MAIL"));
        EditText title = mail.get().findViewById(R.id.title);
        title.setText("a" + forty);
        // A new mail title holds 59 Big5 bytes. "a" takes 1 byte and each Chinese character takes
        // 2, so 1 + 29 × 2 = 59 fits. A 30th character would make it 61.
        assertEquals("a" + forty.substring(0, 29), title.getText().toString()); // 59 bytes for a new mail
        ((EditText) mail.get().findViewById(R.id.edtInputReceiver)).setText("bob");
        // Stopping the mail editor saves a draft under the NEWMAIL mode, and the receiver field is
        // kept in it.
        mail.pause().stop();
        assertEquals("bob", draft("NEWMAIL").realmGet$receiver());

        Intent post = new Intent("com.velvelor.breezeptt.action.NEW_ARTICLE");
        post.putExtra("board", "Test");
        EditText postTitle = start(opened, NewEditArticleActivity.class, post).get().findViewById(R.id.title);
        postTitle.setText(forty);
        // A post title holds 45 bytes. 22 characters take 44 bytes. A 23rd would take 46, so the
        // title is cut after 22.
        assertEquals(forty.substring(0, 22), postTitle.getText().toString()); // 45 bytes for a post
    }

    @Test
    public void pickedColoursBecomeSpansSentAsSgrAndTheButtonFollowsTheCaret() throws Exception {
        NewEditArticleActivity editor = start(opened, NewEditArticleActivity.class, new Intent("com.velvelor.breezeptt.action.NEW_MAIL")).get();
        EditText content = editor.findViewById(R.id.content);
        content.setText("一般紅字一般");
        // Selects characters 2 and 3, the two middle characters, which the picked colours then
        // cover.
        content.setSelection(2, 4);
        editor.findViewById(R.id.imgTextColor).performClick();
        BbsTestSupport.idleMain();
        Dialog picker = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("colorpicker")).getDialog();
        // Bright red, given as 101, is sent as bold plus foreground 31. Blue background 4 is sent
        // as 44.
        picker.findViewById(R.id.lightcolorBtn2).performClick(); // bright red (101)
        picker.findViewById(R.id.bgcolorBtn5).performClick();    // blue background (4)
        click("OK");
        // Encoding wraps only the selected characters in ESC[1;31;44m … ESC[m. The text before and
        // after them stays plain.
        assertEquals("一般\u001b[1;31;44m紅字\u001b[m一般",
                new String(com.velvelor.breezeptt.ansi.AnsiTextUtils.encodeBig5(content.getText()), "Big5"));

        // A caret inside the coloured range sets the colour button's background to the span's
        // background colour, index 4. A caret outside it, at 1, clears the background to null.
        content.setSelection(3);
        content.performClick();
        android.widget.ImageView button = editor.findViewById(R.id.imgTextColor);
        assertEquals(com.velvelor.breezeptt.ansi.ColorUtils.getColorByIndex(4),
                ((android.graphics.drawable.ColorDrawable) button.getBackground()).getColor());
        content.setSelection(1);
        content.performClick();
        assertEquals(null, button.getBackground());

        android.text.SpannableStringBuilder quote = new android.text.SpannableStringBuilder(": 引言");
        // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. The TextColorSpan covers all four
        // characters of ": 引言".
        quote.setSpan(new com.velvelor.breezeptt.Edit.TextColorSpan(com.velvelor.breezeptt.ansi.ColorUtils.getColorByIndex(6)), 0, 4, 33);
        // A TextColorSpan is not turned into SGR codes, so the encoded text equals the plain
        // quote.
        assertEquals("quote tints are not sent", ": 引言", new String(com.velvelor.breezeptt.ansi.AnsiTextUtils.encodeBig5(quote), "Big5"));
    }

    @Test
    public void replyToTheAuthorsMailboxOnlyWithoutQuote() {
        NewEditArticleActivity editor = reply(new ArticleIdentifier("Test", 30), "alice", PttActions.ReplyType.REPLY_AUTHOR);
        EditText title = editor.findViewById(R.id.title);
        assertTrue("subject fetched", waitFor(() -> title.getText().toString().startsWith("Re: ")));
        assertEquals("alice", ((EditText) editor.findViewById(R.id.edtInputReceiver)).getText().toString());
        // Row 1 skips the quote, so content holds only the typed text.
        pickItem(1); // no quote
        ((EditText) editor.findViewById(R.id.content)).setText("私下回覆");
        editor.findViewById(R.id.imgSend).performClick();
        click("確定");
        clickIfShown("請不要");
        click("不使用簽名檔");
        click("不要"); // no copy
        assertTrue("finished", waitFor(editor::isFinishing));
        List<String> box = StoreView.mails("alice");
        assertTrue(box.get(box.size() - 1), box.get(box.size() - 1).startsWith("test|Re: [測試] 第 30 篇測試文章|私下回覆"));
        // Replying to the author's mailbox only must not post to the board. The newest Test
        // article is still the one by bob.
        assertTrue(StoreView.articles("Test").get(StoreView.articles("Test").size() - 1).startsWith("bob|"));
    }

    @Test
    public void repostToTheBoardAndTheAuthor() {
        NewEditArticleActivity editor = reply(new ArticleIdentifier("Test", 30), "alice", PttActions.ReplyType.REPLY_BOARD);
        EditText content = editor.findViewById(R.id.content);
        assertTrue("title fetched", waitFor(() -> ((EditText) editor.findViewById(R.id.title)).getText().length() > 0));
        // Row 2 reposts the whole article text. Checking send-to-author then sends the reply to
        // both the board and alice's mailbox.
        pickItem(2); // repost the whole text
        assertTrue("reposted", waitFor(() -> content.isEnabled() && content.getText().toString().contains("這是第 30 篇自動產生的文章。")));
        ((android.widget.CheckBox) editor.findViewById(R.id.checkSendToAuthor)).setChecked(true);
        editor.findViewById(R.id.imgSend).performClick();
        click("確定");
        clickIfShown("請不要");
        click("不使用簽名檔");
        click("不要");
        assertTrue("finished", waitFor(editor::isFinishing));
        List<String> articles = StoreView.articles("Test");
        assertTrue(articles.get(articles.size() - 1), articles.get(articles.size() - 1).startsWith("test|Re: [測試] 第 30 篇測試文章|")
                && articles.get(articles.size() - 1).contains("這是第 30 篇自動產生的文章。"));
        List<String> box = StoreView.mails("alice");
        // The mail copy only needs to carry the same sender and "Re: " title as the board article.
        assertTrue(box.get(box.size() - 1), box.get(box.size() - 1).startsWith("test|Re: [測試] 第 30 篇測試文章|"));
    }
}
