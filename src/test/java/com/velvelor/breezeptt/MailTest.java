/*
 * Robolectric tests drive the mail box screen from login through listing, paging, reading,
 * deleting and composing against a BBS seeded with mail records. Each test logs in first, then
 * opens the box and polls with waitFor until the BBS terminal and the views settle. Every activity
 * controller started through start is appended to opened, so down can close whatever a test leaves
 * open. Some tests restart the BBS with extra mail records, or flip a preference or feature flag,
 * before they log in.
 */
package com.velvelor.breezeptt;

import static com.velvelor.breezeptt.BbsTestSupport.start;
import static com.velvelor.breezeptt.BbsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.velvelor.breezeptt.Edit.NewEditArticleActivity;
import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.flags.FeatureFlags;
import com.velvelor.breezeptt.mail.MailListActivity;
import com.velvelor.breezeptt.state.MailListState;
import com.velvelor.breezeptt.terminal.Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** mail/MailListActivity as the app opens it, against the stand-in BBS's mail boxes. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /**
     * Activities started through start are appended here in start order, so
     * opened.get(opened.size() - 1) is the most recently opened screen and the teardown can close
     * them all.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before public void up() throws Exception {
        BbsTestSupport.setUp();
    }

    @After public void down() {
        BbsTestSupport.tearDown(opened);
    }

    /** Logs in through LoginActivity; returns the MainActivity it starts. */
    private MainActivity login(String id, String password) {
        // logIn yields the Intent that LoginActivity would start, and start runs MainActivity from
        // it, so a test has the main screen the app would show after login.
        return start(opened, MainActivity.class, BbsTestSupport.logIn(opened, id, password)).get();
    }

    /**
     * A plain explicit Intent with no extras, as the drawer and snackbar send it, so the box loads
     * its contents from the BBS on its own.
     */
    private MailListActivity openBox() {
        return start(opened, MailListActivity.class, new Intent(PTTApplication.getInstance(), MailListActivity.class)).get();
    }

    private static RecyclerView list(MailListActivity box) {
        return box.findViewById(R.id.recyclerView);
    }

    /** The row shown at position: its sender, subject and date as bound. */
    private static String row(MailListActivity box, int position) {
        RecyclerView.ViewHolder holder = holder(box, position);
        // The three fields are joined with | so an assertion can check a whole row in one string.
        return ((TextView) holder.itemView.findViewById(R.id.txtAuthor)).getText() + "|"
                + ((TextView) holder.itemView.findViewById(R.id.txtSubject)).getText() + "|"
                + ((TextView) holder.itemView.findViewById(R.id.txtDate)).getText();
    }

    private static int count(MailListActivity box) {
        return list(box).getAdapter().getItemCount();
    }

    /** Opens the box as the drawer does and waits until it has listed n mails. */
    private MailListActivity openBox(int n) {
        MailListActivity box = openBox();
        // A matching count is not enough on its own: the refresh spinner and loading icon must
        // also be gone, so a load still in progress does not pass.
        boolean listed = waitFor(() -> count(box) == n && !((SwipeRefreshLayout) box.findViewById(R.id.swipeContainer)).isRefreshing()
                && box.findViewById(R.id.loading_icon).getVisibility() == View.GONE);
        // On failure the message carries the count reached and the terminal screen, which shows
        // where the BBS session stopped.
        assertTrue("listed " + count(box) + "\n" + Terminal.getInstance().getScreenText(), listed);
        return box;
    }

    /** The holder of position, scrolled into view. */
    private static RecyclerView.ViewHolder holder(MailListActivity box, int position) {
        // A RecyclerView only binds holders for positions laid out on screen, so the list scrolls
        // there and the main looper is idled before the lookup; otherwise
        // findViewHolderForAdapterPosition returns null.
        list(box).scrollToPosition(position);
        BbsTestSupport.idleMain();
        RecyclerView.ViewHolder holder = list(box).findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " bound", holder);
        return holder;
    }

    @Test
    public void listsTheMailboxNewestFirst() {
        login("test", "test1234");
        MailListActivity box = openBox(2);
        // Newest first, so bob's later mail is at position 0 and the title reports 2 of a 100-mail
        // capacity.
        assertEquals("bob|Re: 測試信|11/27", row(box, 0));
        assertEquals("alice|哈囉|11/26", row(box, 1));
        assertEquals("PTT信箱 (2/100篇)", box.getSupportActionBar().getTitle().toString());
        // unread: white, read: grey
        TextView unread = holder(box, 1).itemView.findViewById(R.id.txtAuthor);
        assertEquals(0xFFFFFFFF, unread.getCurrentTextColor());
        TextView read = holder(box, 0).itemView.findViewById(R.id.txtAuthor);
        assertEquals(0xFFAAAAAA, read.getCurrentTextColor());
    }

    @Test
    public void reverseSettingShowsTheNewestLast() {
        // commit writes synchronously, so the setting is in place before login and before the box
        // reads it.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance()).edit()
                .putBoolean("settings_ReverseArticleList", true).commit();
        login("test", "test1234");
        MailListActivity box = openBox(2);
        assertEquals("alice|哈囉|11/26", row(box, 0));
        assertEquals("bob|Re: 測試信|11/27", row(box, 1));
    }

    @Test
    public void pagesInMoreNearTheEndAndSwipeReloads() throws Exception {
        // alice's box with 60 mails: a page is 40 (two screens of 20)
        StringBuilder mails = new StringBuilder();
        for (int i = 1; i <= 60; i++) {
            // The day is (i + 1) / 2, so mails 1 and 2 fall on the 1st and mail 60 on the 30th;
            // mail 21 gives 22 / 2 = 11, which the row check expects as 10/11.
            mails.append(String.format("mail alice 2026-10-%02d 08:00 bob 第%d封\n內容\n@end\n", (i + 1) / 2, i));
        }
        restartBbsWith(mails.toString());
        login("alice", "alice123");
        // The first page stops at 40 rows: with newest first, position 0 is mail 60 and position
        // 39 is mail 60 - 39 = 21.
        MailListActivity box = openBox(40);

        assertEquals("bob|第60封|10/30", row(box, 0));
        assertEquals("bob|第21封|10/11", row(box, 39));
        // Scrolling to position 39 in row brings the list near its end, which should page in the
        // last 20 mails, leaving mail 1 at position 59.
        assertTrue("more near the end", waitFor(() -> count(box) == 60));
        assertEquals("bob|第1封|10/01", row(box, 59));

        SwipeRefreshLayout swipe = box.findViewById(R.id.swipeContainer);
        swipe.setRefreshing(true);
        // setRefreshing(true) only shows the spinner and does not notify the listener, so the
        // listener is called directly to act as a user swipe.
        refreshListener(swipe).onRefresh();
        // A reload drops back to the first 40-mail page, with mail 60 on top again.
        assertTrue("reloaded", waitFor(() -> !swipe.isRefreshing() && count(box) == 40));
        assertEquals("bob|第60封|10/30", row(box, 0));
    }

    /** Restarts the stand-in BBS with its seed plus extra records. */
    private static void restartBbsWith(String extra) throws Exception {
        // The base seed is read by a path relative to the working directory, and the extra records
        // are appended after a newline so they start on their own line.
        String seed = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/bbs/data/seed.txt")),
                java.nio.charset.StandardCharsets.UTF_8) + "\n" + extra;
        java.io.File file = java.io.File.createTempFile("seed", ".txt");
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), seed.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The property points startBbs at the temporary seed; clearing it in finally makes later
        // starts use the default seed again, even if startBbs throws.
        System.setProperty("bbs.seed", file.getPath());
        try {
            BbsTestSupport.startBbs();
        } finally {
            System.clearProperty("bbs.seed");
        }
    }

    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout swipe) throws Exception {
        // SwipeRefreshLayout has no getter for its listener, so the private field is read by
        // reflection.
        java.lang.reflect.Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) field.get(swipe);
    }

    @Test
    public void tappingAMailReadsItAndMarksItRead() {
        login("test", "test1234");
        MailListActivity box = openBox(2);
        // The box was the last controller opened, so this is its controller, kept to pause and
        // resume it around the reader.
        ActivityController<?> controller = opened.get(opened.size() - 1);
        holder(box, 1).itemView.performClick();
        // Position 1 is alice's older, still unread mail; the intent marks the mail box with the
        // board value and carries the mail's number, title and sender.
        Intent read = shadowOf(box).getNextStartedActivity();
        assertEquals(ArticleViewActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("#MAIL#", read.getStringExtra("board"));
        assertEquals(1, read.getIntExtra("articleID", 0));
        assertEquals("哈囉", read.getStringExtra("title"));
        assertEquals("alice", read.getStringExtra("author"));

        // The box is paused before the reader starts, as it would be when one activity covers
        // another.
        controller.pause();
        ActivityController<ArticleViewActivity> reading = start(opened, ArticleViewActivity.class, read);
        assertTrue("mail body shown", waitFor(() -> shows(reading.get().getWindow().getDecorView(), "你好，這是一封測試信。")));
        // The box's row for that mail turns from white to the grey used for read mail once the
        // reader has opened it.
        assertTrue("marked read\n" + Terminal.getInstance().getScreenText(),
                waitFor(() -> holder(box, 1).itemView.<TextView>findViewById(R.id.txtAuthor).getCurrentTextColor() == 0xFFAAAAAA));

        // back in the box, the BBS is back on the list, the mail read there too
        reading.pause().stop().destroy();
        // The reader is already destroyed here, so it leaves opened and the teardown does not act
        // on it again.
        opened.remove(reading);
        controller.resume();
        // After resuming, the terminal should be back in the mail list state, and the new-mail
        // notice should be gone from the screen now that the only unread mail was read.
        assertTrue("back on the list", waitFor(() -> Terminal.getInstance().getPttState() instanceof MailListState
                && !Terminal.getInstance().getScreenText().contains("你有新信件")));
    }

    @Test
    public void deletingInTheReaderDropsTheMailFromTheList() {
        login("test", "test1234");
        MailListActivity box = openBox(2);
        ActivityController<?> controller = opened.get(opened.size() - 1);
        holder(box, 1).itemView.performClick();
        controller.pause();
        ActivityController<ArticleViewActivity> reading = start(opened, ArticleViewActivity.class, shadowOf(box).getNextStartedActivity());
        RecyclerView rows = reading.get().findViewById(R.id.listView);
        // A one-slot array, because the lambda cannot assign a local variable but can fill an
        // array element.
        View[] delete = new View[1];
        assertTrue("delete button", waitFor(() -> {
            // Each reader row is scrolled into view and bound in turn until the one held by an
            // ActionBarViewHolder shows its delete button; the loop stops as soon as the button is
            // found.
            for (int i = 0; i < rows.getAdapter().getItemCount() && delete[0] == null; i++) {
                rows.scrollToPosition(i);
                BbsTestSupport.idleMain();
                RecyclerView.ViewHolder h = rows.findViewHolderForAdapterPosition(i);
                if (h instanceof com.velvelor.breezeptt.articleView.pushInput.ActionBarViewHolder) delete[0] = h.itemView.findViewById(R.id.btnDelete);
            }
            return delete[0] != null;
        }));
        delete[0].performClick();
        BbsTestSupport.idleMain();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // A finished delete closes the reader, so isFinishing signals that the BBS accepted it.
        assertTrue("deleted", waitFor(() -> reading.get().isFinishing()));

        reading.pause().stop().destroy();
        opened.remove(reading);
        controller.resume();
        // On resume the box reloads and shows the one remaining mail.
        assertTrue("list without it", waitFor(() -> count(box) == 1 && !((SwipeRefreshLayout) box.findViewById(R.id.swipeContainer)).isRefreshing()));
        assertEquals("bob|Re: 測試信|11/27", row(box, 0));
    }

    private static boolean shows(View view, String text) {
        // Depth-first search of the view tree: true as soon as any TextView's text contains the
        // given string.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (shows(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void longPressDeletesOnTheBbs() {
        login("test", "test1234");
        MailListActivity box = openBox(2);
        holder(box, 0).itemView.performLongClick();
        // Item id 0 is the delete entry; the box reports the delete with a toast and then reloads.
        assertTrue(box.onContextItemSelected(new RoboMenuItem(0)));
        assertTrue("deleted", waitFor(() -> "信件已刪除".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue("reloaded", waitFor(() -> count(box) == 1 && !((SwipeRefreshLayout) box.findViewById(R.id.swipeContainer)).isRefreshing()));
        assertEquals("alice|哈囉|11/26", row(box, 0));
        assertTrue(Terminal.getInstance().getLine(0).contains("(1/100)"));
    }

    /** The entries a long-press on position offers (onCreateContextMenu as the menu opens). */
    private static List<String> contextMenu(MailListActivity box, int position) {
        View row = holder(box, position).itemView;
        row.performLongClick();
        List<String> titles = new ArrayList<>();
        // A dynamic proxy stands in for the menu: each add call records its last argument, the
        // title, and every call returns null.
        android.view.ContextMenu menu = (android.view.ContextMenu) java.lang.reflect.Proxy.newProxyInstance(
                MailTest.class.getClassLoader(), new Class<?>[]{android.view.ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add")) titles.add(String.valueOf(args[args.length - 1]));
                    return null;
                });
        // Calling onCreateContextMenu directly with the proxy collects the entries the box offers
        // for that row.
        box.onCreateContextMenu(menu, row, null);
        return titles;
    }

    @Test
    public void longPressSenderInfoOpensTheSendersProfile() throws Exception {
        restartBbsWith("mail alice 2026-11-01 08:00 [備.忘.錄] 備忘\n提醒\n@end\n"
                + "mail alice 2026-11-02 08:00 bob 你好\n嗨\n@end\n");
        login("alice", "alice123");
        MailListActivity box = openBox(2);
        // Position 1 is the older memo, whose sender field is the bracketed name, and it gets no
        // sender-info entry; bob's mail at position 0 gets both entries.
        assertEquals("no sender info for the memo", java.util.Arrays.asList("刪除信件"), contextMenu(box, 1));
        assertEquals(java.util.Arrays.asList("寄件者資訊", "刪除信件"), contextMenu(box, 0));
        // Item id 1 is the sender-info entry, which starts UserInfoActivity for bob.
        assertTrue(box.onContextItemSelected(new RoboMenuItem(1)));
        Intent info = shadowOf(box).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("bob", info.getStringExtra("userId"));
    }

    @Test
    public void newMailButtonAndMenuOpenTheEditor() {
        login("test", "test1234");
        MailListActivity box = openBox(2);
        box.findViewById(R.id.fab).performClick();
        Intent fromButton = shadowOf(box).getNextStartedActivity();
        // The new-mail action is an implicit intent, so the package manager resolves it to the
        // editor activity.
        assertEquals("com.velvelor.breezeptt.action.NEW_MAIL", fromButton.getAction());
        assertEquals(NewEditArticleActivity.class.getName(), PTTApplication.getInstance().getPackageManager()
                .resolveActivity(fromButton, 0).activityInfo.name);
        shadowOf(box).clickMenuItem(R.id.newMail);
        assertEquals("com.velvelor.breezeptt.action.NEW_MAIL", shadowOf(box).getNextStartedActivity().getAction());

        // With the flag off, the button shows the not-verified toast instead of starting the
        // editor; reset in finally keeps the flag from leaking into other tests.
        FeatureFlags.setEnabled(false);
        try {
            box.findViewById(R.id.fab).performClick();
            assertEquals("帳號尚未認證通過，無法發信", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(box).getNextStartedActivity());
        } finally {
            FeatureFlags.reset();
        }
    }

    @Test
    public void newMailSnackbarAndDrawerMarkOpenTheBox() {
        MainActivity main = login("test", "test1234");
        // The test account has unread mail after login, so the main screen shows a snackbar whose
        // action opens the box.
        assertTrue(Terminal.getInstance().hasNewMail());
        View action = main.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull("snackbar", action);
        TextView text = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("你有新郵件", text.getText().toString());
        action.performClick();
        assertEquals(MailListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        androidx.drawerlayout.widget.DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        // Opening the drawer without animation and idling the looper lets the menu title update
        // with the new-mail marker before it is read.
        drawer.openDrawer(androidx.core.view.GravityCompat.START, false);
        BbsTestSupport.idleMain();
        NavigationView nav = main.findViewById(R.id.sideNavigation);
        assertEquals("PTT信箱 (有新信件)", nav.getMenu().findItem(R.id.mail).getTitle().toString());
        nav.getMenu().performIdentifierAction(R.id.mail, 0);
        assertEquals(MailListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyBoxShowsItsText() {
        login("alice", "alice123");
        MailListActivity box = openBox();
        // An empty box shows its empty text once loading ends, and the adapter holds no rows.
        assertTrue("empty text", waitFor(() -> box.findViewById(R.id.emptyText).getVisibility() == View.VISIBLE));
        assertEquals(0, count(box));
    }

    @Test
    public void fullBoxNoticeIsAnswered() {
        login("bob", "bob12345");
        MailListActivity box = openBox(3);
        assertEquals("alice|第三封|11/22", row(box, 0));
        assertTrue(Terminal.getInstance().getLine(0).contains("(3/2)"));
    }
}
