/*
 * Drives LoginActivity and MainActivity under Robolectric through whole login scenarios against
 * the BBS that BbsTestSupport.setUp brings up. Each scenario checks the terminal's screen text,
 * started intents, toasts, dialogs and stored preferences. Activities are started through
 * start(opened, ...), and the opened list is later handed to BbsTestSupport.tearDown. Most tests
 * follow one path: startLoginAndWaitForWelcome, type, tapLogin, then waitForMainActivity. State is
 * shared through singletons such as Terminal, ConnectionSelector.active, both AppPreferences
 * classes and Remote Config, so tests that change a system property or Remote Config restore it in
 * a finally block.
 */
package com.velvelor.breezeptt;

import static com.velvelor.breezeptt.BbsTestSupport.start;
import static com.velvelor.breezeptt.BbsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal.connection.ConnectionSelector;
import com.velvelor.breezeptt.terminal.connection.SshConnection;
import com.velvelor.breezeptt.terminal.connection.TelnetConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** LoginActivity and MainActivity as a device starts them, against the stand-in BBS. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /** The stored id and password (storage.AppPreferences; settings.AppPreferences is imported). */
    private static final class StoredLogin {
        /**
         * Fully qualified so storage.AppPreferences does not clash with the imported
         * settings.AppPreferences. Saved credentials, the save-password flag and
         * lastUsageTimestamp are read through this one, while connection strategy, host type and
         * the delete-connection answer go through the imported one.
         */
        static com.velvelor.breezeptt.storage.AppPreferences getInstance() {
            return com.velvelor.breezeptt.storage.AppPreferences.getInstance();
        }
    }

    /**
     * Reassigned whenever a LoginActivity is started; type, tapLogin and the other helpers act on
     * whichever instance was started last.
     */
    LoginActivity login;
    /**
     * Handed to every start call and then to tearDown in down, so activities opened during a test
     * are closed with it.
     */
    private final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    @Before public void up() throws Exception {
        BbsTestSupport.setUp();
    }

    @After public void down() {
        BbsTestSupport.tearDown(opened);
    }

    /**
     * Starts LoginActivity with no intent and blocks until two things hold: the welcome ImageView
     * has a drawable and the terminal screen shows the id prompt. If either is missing when
     * waitFor gives up, the test fails here.
     */
    private void startLoginAndWaitForWelcome() {
        login = start(opened, LoginActivity.class, null).get();
        ImageView welcome = login.findViewById(R.id.welcomeScreen);
        assertTrue("welcome screen drawn", waitFor(() -> welcome.getDrawable() != null
                && Terminal.getInstance().getScreenText().contains("請輸入代號")));
    }

    /**
     * Only fills the two fields; nothing reaches the BBS until tapLogin.
     */
    private void type(String id, String password) {
        ((EditText) login.findViewById(R.id.editUsername)).setText(id);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
    }

    private void tapLogin() {
        View button = login.findViewById(R.id.btnLogin);
        // Unlike performClick, checkedPerformClick throws if the view is not visible or not
        // enabled, so a hidden or disabled login button fails the test instead of being silently
        // clicked.
        shadowOf(button).checkedPerformClick();
    }

    /**
     * Polls until the given LoginActivity has started something, then consumes that intent with
     * getNextStartedActivity so later peeks only see newer starts. It also requires that
     * LoginActivity to be finishing, and it returns the intent so MainActivity can be started with
     * its extras.
     */
    private Intent waitForMainActivity(LoginActivity activity) {
        assertTrue("MainActivity started",
                waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return started;
    }

    @Test
    public void logInReachesMainActivityAndBackTwiceLogsOut() {
        // Clearing the kept bitmap first means the non-null check below proves this run stored a
        // new one.
        Terminal.getInstance().setBitmapB(null);
        startLoginAndWaitForWelcome();
        // the welcome screen is kept for the home's banner card, not the screen after it
        assertTrue(waitFor(() -> Terminal.getInstance().getBitmapB() != null));
        android.graphics.Bitmap welcome = Terminal.getInstance().getBitmapB();
        type("test", "test1234");
        tapLogin();
        Intent started = waitForMainActivity(login);
        // assertSame compares identity, so logging in must not replace the bitmap taken from the
        // welcome screen.
        assertSame(welcome, Terminal.getInstance().getBitmapB());

        MainActivity main = start(opened, MainActivity.class, started).get();
        BbsTestSupport.idleMain();
        BottomNavigationBar tabs = main.findViewById(R.id.bottom_navigation_bar);
        LinearLayout tabRow = tabs.findViewById(com.ashokvarma.bottomnavigation.R.id.bottom_navigation_bar_item_container);
        // Four tab views: home at index 0 plus the three pages checked in the loop.
        assertEquals(4, tabRow.getChildCount());
        assertTrue(main.homeFragment.isAdded());
        assertTrue(main.findViewById(R.id.drawerLayout) instanceof androidx.drawerlayout.widget.DrawerLayout);
        assertEquals(main.toolbar, main.findViewById(R.id.toolbar));
        androidx.fragment.app.Fragment[] pages = {main.favoriteFragment, main.topBoardsFragment, main.exploreFragment};
        // Tab n maps to pages[n - 1]; for example, tab 2 checks topBoardsFragment, which must be
        // added and must have inflated its view.
        for (int tab = 1; tab <= 3; tab++) {
            tabs.selectTab(tab);
            BbsTestSupport.idleMain();
            assertTrue("tab " + tab, pages[tab - 1].isAdded() && pages[tab - 1].getView() != null);
        }

        // A single back press must not finish MainActivity; only the second one does, and the
        // connection is then expected to close.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(waitFor(() -> !Terminal.getInstance().isConnected()));
    }

    @Test
    public void wrongPasswordKeepsLoginWithTheBbsMessage() {
        startLoginAndWaitForWelcome();
        type("test", "wrong");
        tapLogin();
        // Both the app's toast and, on the next line, the BBS's own message on screen are
        // required.
        assertTrue(waitFor(() -> "登入失敗, 請重試".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Terminal.getInstance().getScreenText().contains("密碼不對或無此帳號"));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).peekNextStartedActivity());
        // The login button being visible again means the form was restored, which the retry below
        // depends on.
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());

        // and the user can try again
        type("test", "test1234");
        tapLogin();
        waitForMainActivity(login);
    }

    @Test
    public void emptyIdIsRefusedBeforeAnythingIsSent() {
        startLoginAndWaitForWelcome();
        type("", "test1234");
        View button = login.findViewById(R.id.btnLogin);
        // With an empty id the button is disabled, so tapLogin would throw here; instead the test
        // waits and checks that nothing happened.
        assertFalse(button.isEnabled());
        BbsTestSupport.pause(300);
        assertFalse(login.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE);
        assertTrue(Terminal.getInstance().getLine(20).trim().endsWith("註冊:"));
    }

    @Test
    public void savedIdAndPasswordLogInByThemselves() {
        // A saved password and the save flag are both set before the activity starts, so it logs
        // in without any typing or tapping.
        StoredLogin.getInstance().saveCredentials("test", "test1234");
        StoredLogin.getInstance().setShouldSavePassword(true);
        login = start(opened, LoginActivity.class, null).get();
        assertEquals("test", ((EditText) login.findViewById(R.id.editUsername)).getText().toString());
        waitForMainActivity(login);
    }

    @Test
    public void autoLoginOffWaitsForTheUser() {
        StoredLogin.getInstance().saveCredentials("test", "test1234");
        StoredLogin.getInstance().setShouldSavePassword(true);
        // commit writes synchronously, so the setting is in place before LoginActivity reads it.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(PTTApplication.getInstance())
                .edit().putBoolean("settings_autoLogin", false).commit();
        startLoginAndWaitForWelcome();
        // Gives an automatic login, had one begun, a full second to start MainActivity.
        BbsTestSupport.pause(1000);
        assertNull(shadowOf(login).peekNextStartedActivity());
        // The saved password is still filled in; only the automatic login is withheld.
        assertEquals("test1234", ((EditText) login.findViewById(R.id.editPassword)).getText().toString());
    }

    @Test
    public void savePasswordChoiceIsKept() {
        startLoginAndWaitForWelcome();
        type("test", "test1234");
        ((android.widget.CheckBox) login.findViewById(R.id.checkSavePassword)).setChecked(true);
        tapLogin();
        waitForMainActivity(login);
        assertTrue(StoredLogin.getInstance().shouldSavePassword());
        assertEquals("test", StoredLogin.getInstance().getUsername());
        assertEquals("test1234", StoredLogin.getInstance().getPassword());
    }

    @Test
    public void unsavedPasswordIsNotStored() {
        startLoginAndWaitForWelcome();
        type("test", "test1234");
        ((android.widget.CheckBox) login.findViewById(R.id.checkSavePassword)).setChecked(false);
        tapLogin();
        waitForMainActivity(login);
        assertFalse(StoredLogin.getInstance().shouldSavePassword());
        assertEquals("test", StoredLogin.getInstance().getUsername());
        // Without the save flag the id is still stored, but the stored password reads back as an
        // empty string.
        assertEquals("", StoredLogin.getInstance().getPassword());
    }

    /** Logs test in over a plain telnet connection, as another device would. */
    private Socket otherLogin() throws Exception {
        // Connects to the telnet port on loopback; the 5000 ms read timeout is what lets
        // closedByPeer tell silence from a closed connection.
        Socket other = new Socket("127.0.0.1", 23);
        other.setSoTimeout(5000);
        // The id and the password each end with a carriage return, as a terminal user would enter
        // them.
        other.getOutputStream().write("test\rtest1234\r".getBytes("US-ASCII"));
        // After a pause, drains the login output that has already arrived, so this socket is left
        // idle.
        Thread.sleep(800);
        while (other.getInputStream().available() > 0) other.getInputStream().read();
        return other;
    }

    /**
     * Reads until the stream ends or fails. A return of -1, or an IOException other than a
     * timeout, means the server closed the socket. A SocketTimeoutException, thrown after 5000 ms
     * of silence with the timeout set in otherLogin, means the socket is still open.
     */
    private static boolean closedByPeer(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            while (true) {
                int b = in.read();
                if (b < 0) return true;
            }
        } catch (IOException e) {
            return !(e instanceof SocketTimeoutException);
        }
    }

    @Test
    public void deleteOtherLoginsAskedAndRemembered() throws Exception {
        // A session for the same id already exists before this login, which is what leads to the
        // prompt about other logins.
        Socket other = otherLogin();
        startLoginAndWaitForWelcome();
        type("test", "test1234");
        tapLogin();
        assertTrue("prompt shown", waitFor(() -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing()));
        AlertDialog dialog =
                (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((android.widget.CheckBox) dialog.findViewById(R.id.checkSaveOption)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMainActivity(login);
        assertEquals("yes", AppPreferences.getInstance().getConfirmDeleteConnection());
        assertTrue("the other login was closed", closedByPeer(other));
        other.close();
    }

    @Test
    public void deleteOtherLoginsAnsweredNoBySetting() throws Exception {
        // With the answer preset to "no", no dialog may appear and the earlier session must
        // survive; proving that costs the 5000 ms timeout in closedByPeer.
        AppPreferences.getInstance().setConfirmDeleteConnection("no");
        Socket other = otherLogin();
        startLoginAndWaitForWelcome();
        type("test", "test1234");
        tapLogin();
        waitForMainActivity(login);
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertFalse("the other login stays", closedByPeer(other));
        other.close();
    }

    /**
     * Selects a spinner position and lets the main looper run the selection handler. It then
     * checks that the stored strategy equals the string at the same position in the values array,
     * and waits until ConnectionSelector.active is of the expected class and the prompt is on
     * screen.
     */
    private void connectOver(int strategyPosition, Class<?> connectionClass) {
        android.widget.Spinner spinner = login.findViewById(R.id.spinConnectionType);
        spinner.setSelection(strategyPosition);
        BbsTestSupport.idleMain();
        String value = login.getResources().getStringArray(R.array.list_preference_connection_strategy_values)[strategyPosition];
        assertEquals(value, AppPreferences.getInstance().getConnectionStrategy());
        assertTrue(value + " connected", waitFor(() -> connectionClass.isInstance(
                ConnectionSelector.active)
                && Terminal.getInstance().isConnected()
                && Terminal.getInstance().getScreenText().contains("請輸入代號")));
    }

    @Test
    public void refusedConnectionsAreGivenUpAtOnce() {
        BbsTestSupport.stopBbs(); // nothing listens on telnet 23 and 443: both attempts are refused
        AppPreferences.getInstance().setConnectionStrategy("Telnet");
        long start = System.currentTimeMillis();
        // With every attempt refused, selectConnection is expected to return null rather than
        // throw.
        assertNull(ConnectionSelector.selectConnection(""));
        long waited = System.currentTimeMillis() - start;
        // The whole failed selection, covering both refused attempts, must finish in under 8000
        // ms.
        assertTrue("gave up after " + waited + " ms", waited < 8000);
    }

    @Test
    public void connectionStrategySpinnerReconnects() {
        startLoginAndWaitForWelcome();
        // SSH is the connection active after a default start.
        assertTrue(ConnectionSelector.active
                instanceof SshConnection);
        // Position 2 of the strategy values yields a TelnetConnection and position 1 an
        // SshConnection; switching twice shows that each change reconnects.
        connectOver(2, TelnetConnection.class);
        connectOver(1, SshConnection.class);
        type("test", "test1234");
        tapLogin();
        waitForMainActivity(login);
    }

    @Test
    public void hostTypeSwitchReconnects() {
        startLoginAndWaitForWelcome();
        TextView switchText = login.findViewById(R.id.txtSwitchPTT);
        // The label names the other host and flips after each switch, while the stored type
        // becomes ptt2.
        assertEquals("切換至PTT2", switchText.getText().toString());
        switchText.performClick();
        assertEquals("ptt2", AppPreferences.getInstance().getPttType());
        assertEquals("切換至PTT", switchText.getText().toString());
        assertTrue(waitFor(() -> Terminal.getInstance().isConnected()
                && Terminal.getInstance().getScreenText().contains("請輸入代號")));
        type("test", "test1234");
        tapLogin();
        waitForMainActivity(login);
    }

    @Test
    public void cancelShowsTheFormAgain() {
        startLoginAndWaitForWelcome();
        type("test", "test1234");
        tapLogin();
        // Cancel is visible right after tapping login, while the attempt is in progress.
        View cancel = login.findViewById(R.id.btnCancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        shadowOf(cancel).checkedPerformClick();
        TextView text = login.findViewById(R.id.welcomeScreenText);
        assertEquals("連線已取消", text.getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.GONE, cancel.getVisibility());
        // Waits 1.5 s so a cancelled login that still completed would have started MainActivity by
        // now.
        BbsTestSupport.pause(1500);
        assertNull(shadowOf(login).peekNextStartedActivity());
        // The credentials typed earlier are still in the fields, so this second tap must succeed.
        tapLogin();
        waitForMainActivity(login);
    }

    private MainActivity logInToMain() {
        startLoginAndWaitForWelcome();
        type("test", "test1234");
        tapLogin();
        Intent started = waitForMainActivity(login);
        return start(opened, MainActivity.class, started).get();
    }

    /**
     * Requires FLAG_ACTIVITY_CLEAR_TASK and a manualLogin extra equal to manual. The default
     * passed is !manual, so a missing extra fails for either value.
     */
    private Intent assertLoginStarted(android.app.Activity from, boolean manual) {
        assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(manual, intent.getBooleanExtra("manualLogin", !manual));
        return intent;
    }

    @Test
    public void drawerLogoutReturnsToLogin() {
        MainActivity main = logInToMain();
        com.google.android.material.navigation.NavigationView drawer = main.findViewById(R.id.sideNavigation);
        // performIdentifierAction runs the menu item's handler as if the item were tapped.
        drawer.getMenu().performIdentifierAction(R.id.logout, 0);
        login = start(opened, LoginActivity.class, assertLoginStarted(main, true)).get();
        assertTrue("logged out to the welcome screen",
                waitFor(() -> Terminal.getInstance().getScreenText().contains("請輸入代號")));
    }

    /** The browser intent PrivacyPolicy.open starts from the application once the URL is read. */
    private static Intent browserIntent() {
        // The one-element array lets the lambda keep the intent it polled.
        Intent[] started = {null};
        assertTrue("browser intent", waitFor(() ->
                (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started[0];
    }

    @Test
    public void privacyPolicyOpensThePageServedOnLoopbackFromLoginAndDrawer() throws Exception {
        startLoginAndWaitForWelcome();
        login.findViewById(R.id.txtPrivacyPolicy).performClick();
        String url = browserIntent().getDataString();
        assertEquals("http://localhost:8080/privacy.html", url);
        // Fetches the page over HTTP from the loopback server to prove it exists and carries the
        // expected heading.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>隱私權政策</h1>"));
        }
        type("test", "test1234");
        tapLogin();
        MainActivity main = start(opened, MainActivity.class, waitForMainActivity(login)).get();
        NavigationView drawer = main.findViewById(R.id.sideNavigation);
        drawer.getMenu().performIdentifierAction(R.id.privacypolicy, 0);
        // The drawer item must open exactly the URL that the login screen's link opened.
        assertEquals(url, browserIntent().getDataString());
    }

    /** Sets Remote Config's active showAnnoucement, as if the console served that value. */
    @SuppressWarnings("unchecked")
    private static void announcementGate(boolean on) throws ReflectiveOperationException {
        // Reflection reaches the private active field. The cast assumes it holds a
        // String-to-String map, and the put makes later reads of showAnnoucement see "true" or
        // "false".
        java.lang.reflect.Field active = FirebaseRemoteConfig.class.getDeclaredField("active");
        active.setAccessible(true);
        ((java.util.Map<String, String>) active.get(FirebaseRemoteConfig.getInstance()))
                .put("showAnnoucement", String.valueOf(on));
    }

    @Test
    public void seededAnnouncementShowsWhileRemoteConfigTurnsItOn() throws Exception {
        // the stand-in console serves showAnnoucement = true, fetched and activated as the app starts
        startLoginAndWaitForWelcome();
        TextView announcement = login.findViewById(R.id.annoucement);
        assertTrue("shown", waitFor(() -> announcement.getVisibility() == View.VISIBLE));
        assertEquals("本站為測試用替身伺服器，資料每次啟動都會重置。", announcement.getText().toString());
        // Closing every open activity makes the next start create a fresh LoginActivity, which
        // reads the gate again.
        BbsTestSupport.closeAll(opened);
        announcementGate(false);
        try {
            startLoginAndWaitForWelcome();
            assertEquals(View.GONE, login.findViewById(R.id.annoucement).getVisibility());
        } finally {
            // Restored in finally because Remote Config is a singleton shared with later tests.
            announcementGate(true);
        }
    }

    @Test
    public void ratingDialogButtonsSayWhatTheyOpen() {
        MainActivity main = logInToMain();
        NavigationView drawer = main.findViewById(R.id.sideNavigation);
        drawer.getMenu().performIdentifierAction(R.id.rating, 0);
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        android.widget.Button store = dialog.findViewById(R.id.btnRatingInStore);
        android.widget.Button feedback = dialog.findViewById(R.id.btnFeedback);
        assertEquals("到商店評分", store.getText().toString());
        assertEquals("意見回饋", feedback.getText().toString());
        store.performClick();
        // The store button must open the market: URI for this package. Consuming that intent lets
        // the next check see only the feedback start.
        assertEquals(android.net.Uri.parse("market://details?id=" + main.getPackageName()),
                shadowOf(main).getNextStartedActivity().getData());
        feedback.performClick();
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void twelveHoursIdleReturnsToLogin() throws Exception {
        ActivityController<MainActivity> controller;
        startLoginAndWaitForWelcome();
        type("test", "test1234");
        tapLogin();
        controller = start(opened, MainActivity.class, waitForMainActivity(login));
        MainActivity main = controller.get();
        // Stopping first makes the later start and resume a return to the foreground.
        controller.pause().stop();
        // the connection has dropped while the app sat unused for over twelve hours
        Terminal.getInstance().disconnect();
        assertTrue(waitFor(() -> !Terminal.getInstance().isLoggedIn()));
        // Writes lastUsageTimestamp through the private prefs field: 13 * 3600 * 1000 ms is 13
        // hours ago, one hour past the twelve-hour mark.
        java.lang.reflect.Field prefs = com.velvelor.breezeptt.storage.AppPreferences.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        ((android.content.SharedPreferences) prefs.get(StoredLogin.getInstance()))
                .edit().putLong("lastUsageTimestamp", System.currentTimeMillis() - 13 * 3600 * 1000L).commit();
        controller.start().resume();
        // manual is false because this return to login comes from idling, not from the user.
        assertLoginStarted(main, false);
    }

    /**
     * Depth-first search of a view tree for any TextView containing the text; buttons count as
     * well, since Button extends TextView.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView
                && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (showsText(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Logs in as a user whose terms changed (the stand-in's bbs.termsUpdated) and waits for the terms. */
    private AlertDialog logInToUpdatedTerms() {
        // Must be set before connecting, and each caller clears it in finally so later tests log
        // in normally.
        System.setProperty("bbs.termsUpdated", "test");
        startLoginAndWaitForWelcome();
        type("test", "test1234");
        tapLogin();
        // Matches on text inside the dialog's decor view, since the terms dialog is only known by
        // its content.
        assertTrue("terms shown", waitFor(() -> {
            android.app.Dialog d = ShadowAlertDialog.getLatestDialog();
            return d != null && d.isShowing() && showsText(d.getWindow().getDecorView(), "本站使用者條款");
        }));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void acceptingUpdatedTermsLogsIn() {
        try {
            AlertDialog terms = logInToUpdatedTerms();
            terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForMainActivity(login);
        } finally {
            System.clearProperty("bbs.termsUpdated");
        }
    }

    @Test
    public void decliningUpdatedTermsReconnects() {
        try {
            AlertDialog terms = logInToUpdatedTerms();
            // Declining must drop the session and reconnect to the id prompt, show a dialog with
            // the required notice, and start nothing.
            terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(waitFor(() -> Terminal.getInstance().isConnected()
                    && Terminal.getInstance().getScreenText().contains("請輸入代號")));
            assertTrue(showsText(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(),
                    "您須要接受使用者條款"));
            assertNull(shadowOf(login).peekNextStartedActivity());
        } finally {
            System.clearProperty("bbs.termsUpdated");
        }
    }
}
