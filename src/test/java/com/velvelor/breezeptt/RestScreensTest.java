/*
 * Drives the app's screens that need no BBS connection under Robolectric, and checks what each one
 * stores, shows or starts. The settings tests build SettingsActivity, take GeneralSettingsFragment
 * from android.R.id.content and compare its rows with what AppPreferences reads. Helpers click
 * rows by key and lay out the list to read the summaries shown. Database tests clear a node, act
 * through the UI, then read the node back with readNode, a single-value listener drained by
 * idleMain. Push tests send a RemoteMessage through the messaging service to the dialog activity
 * and tap its OK.
 */
package com.velvelor.breezeptt;

import static com.velvelor.breezeptt.BbsTestSupport.idleMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.debug.DebugActivity;
import com.velvelor.breezeptt.debug.DebugLogActivity;
import com.velvelor.breezeptt.model.CollectedArticle;
import com.velvelor.breezeptt.serverside.ArticleCollector;
import com.velvelor.breezeptt.serverside.MyFirebaseMessagingService;
import com.velvelor.breezeptt.serverside.NotificationMessageDialogActivity;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.settings.GeneralSettingsFragment;
import com.velvelor.breezeptt.settings.SettingsActivity;
import com.velvelor.breezeptt.settings.items.TextSizeDialog;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.TerminalModeStandaloneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The screens that work without the BBS, each opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class RestScreensTest {

    @Before public void up() {
        // Used a moment ago, as PttBaseActivity.onPause records it: no 12-hour login prompt.
        com.velvelor.breezeptt.storage.AppPreferences.getInstance().updateLastUsageTimestamp();
    }

    @After public void down() {
        // Stores empty credentials after each test, replacing the id the collection test saves, so
        // later tests do not start with it.
        com.velvelor.breezeptt.storage.AppPreferences.getInstance().saveCredentials("", "");
    }

    private static android.content.SharedPreferences prefs() {
        // The application's default shared preferences, which the settings screen writes and which
        // the first settings test expects to be empty before it opens.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void click(PreferenceFragmentCompat fragment, String key) {
        // Looks the row up by key and fails with the key as the message if the fragment has none.
        // It then clicks the row and drains the main looper, so writes and listeners have run
        // before the caller asserts.
        Preference preference = fragment.findPreference(key);
        assertNotNull(key, preference);
        preference.performClick();
        idleMain();
    }

    /** The summary the settings list shows on the row titled title. */
    private static String shownSummary(PreferenceFragmentCompat fragment, String title) {
        RecyclerView list = fragment.getListView();
        // A RecyclerView creates row views only during layout, so the list is measured and laid
        // out at 480 by 4000 pixels first. The tall height lets every settings row be bound at
        // once.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Only rows that have been laid out are searched. A row with no android.R.id.title view is
        // skipped, and the first row whose title text equals title gives its summary view's text.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView rowTitle = row.findViewById(android.R.id.title);
            if (rowTitle != null && title.equals(rowTitle.getText().toString())) {
                return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
            }
        }
        // Reached when no laid-out row has that title.
        throw new AssertionError("no row " + title);
    }

    /**
     * Reads each switch and list value through AppPreferences before the screen exists. It then
     * checks that the screen shows those same values and that taps and choices are written back
     * where the code reads them.
     */
    @Test
    public void settingsHoldEveryKeyWithItsDefaultAndSaveChanges() {
        // What the code reads while nothing is stored (the screen stores its defaults when it opens).
        assertTrue(prefs().getAll().isEmpty());
        // This AppPreferences is the settings package's class; up() and down() use the storage
        // package's class of the same name.
        AppPreferences settings = AppPreferences.getInstance();

        // switches[i] pairs with read[i] by index, so the two arrays must keep the same order and
        // length; lists and listRead pair the same way.
        String[] switches = {"settings_autoLogin", "settings_autoRotateScreen", "settings_reverseGesture",
                "settings_showBoardAnnoucement", "settings_autoDisplayPhoto", "settings_autoDisplayPhotoWifiOnly",
                "settings_ReverseArticleList", "settings_useSSH", "settings_addPTTopiaSignature",
                "settings_autoFollowOnPushCommentArticle", "settings_showBBSIconInAppMenu", "settings_BannerAdShowInTop"};
        // These values are read while the preferences are empty, so each one is the code's own
        // default.
        boolean[] read = {settings.isAutoLogin(), settings.isAutoRotateScreen(), settings.isReverseGesture(),
                settings.isShowBoardAnnouncement(), settings.isAutoDisplayPhoto(), settings.isAutoDisplayPhotoWifiOnly(),
                settings.isReverseArticleList(), settings.isUseSsh(), settings.isPttopiaSignatureEnabled(),
                settings.isAutoFollowOnPushCommentArticle(), settings.isShowBbsIconInAppMenu(), settings.isBannerAdShowInTop()};
        String[] lists = {"settings_confirmDeleteConnection", "settings_autoFollowOnPostArticle", "settings_AdOption",
                "settings_connectionStrategy", "settings_godMessagePager"};
        // The pager value is read through GodMessageSettings with the application context, not
        // through AppPreferences.
        String[] listRead = {settings.getConfirmDeleteConnection(), settings.getAutoFollowOnPostArticle(),
                settings.getAdOption(), settings.getConnectionStrategy(),
                com.velvelor.breezeptt.settings.GodMessageSettings.getGodMessagePager(RuntimeEnvironment.getApplication())};

        // setup() runs create, start, resume and the first layout; idleMain then lets the fragment
        // transaction and any posted work finish.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        idleMain();
        GeneralSettingsFragment fragment = (GeneralSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // Each switch and list shows the value the code reads.
        for (int i = 0; i < switches.length; i++) {
            TwoStatePreference preference = fragment.findPreference(switches[i]);
            assertNotNull(switches[i], preference);
            assertEquals(switches[i], read[i], preference.isChecked());
        }
        for (int i = 0; i < lists.length; i++) {
            ListPreference preference = fragment.findPreference(lists[i]);
            assertNotNull(lists[i], preference);
            assertEquals(lists[i], listRead[i], preference.getValue());
        }
        assertNotNull(fragment.findPreference("advanced"));
        // The summary is taken from the laid-out row, so this checks the text the user sees, not
        // only getSummary().
        assertEquals("每次詢問", shownSummary(fragment, "刪除重複連線"));

        // A tapped switch is saved where the code reads it.
        click(fragment, "settings_autoLogin");
        // The switch started checked, since its checked state equalled the default read above, so
        // one tap turns the stored value off.
        assertFalse(settings.isAutoLogin());
        click(fragment, "settings_autoDisplayPhoto");
        assertFalse(settings.isAutoDisplayPhoto());
        // Turning photo display off also disables the Wi-Fi-only switch.
        assertFalse(fragment.findPreference("settings_autoDisplayPhotoWifiOnly").isEnabled());

        // A list choice is saved and shown as the summary.
        ListPreference confirm = fragment.findPreference("settings_confirmDeleteConnection");
        // setValue stores the entry directly, in place of a choice in the list dialog; idleMain
        // lets posted updates run before the reads below.
        confirm.setValue("no");
        idleMain();
        assertEquals("no", settings.getConfirmDeleteConnection());
        // The row is bound again and shows the new entry's label.
        assertEquals("否", shownSummary(fragment, "刪除重複連線"));
        ListPreference adOption = fragment.findPreference("settings_AdOption");
        adOption.setValue("disabled");
        idleMain();
        assertEquals("關閉", adOption.getSummary().toString());
        // Setting the ad option to disabled also disables the banner-position switch.
        assertFalse(fragment.findPreference("settings_BannerAdShowInTop").isEnabled());
    }

    /**
     * Checks the text-size preference dialog: the slider starts at the default size, moving it
     * writes the new size at once, and OK refreshes the row summary.
     */
    @Test
    public void textSizeDialogSavesTheSizeAndTheSummaryShowsIt() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        idleMain();
        GeneralSettingsFragment fragment = (GeneralSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // With nothing stored, the summary shows the default size with one decimal; after OK it
        // shows a whole number of sp.
        assertEquals("預設:17.0 sp", shownSummary(fragment, "文章文字大小"));

        click(fragment, "settings_contentTextSize");
        // The preference fragment shows its dialogs under the androidx preference dialog tag, so
        // the dialog is looked up by that tag and cast to TextSizeDialog.
        TextSizeDialog dialog = (TextSizeDialog) fragment.getFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        assertNotNull(dialog);
        SeekBar seekBar = dialog.getDialog().findViewById(R.id.seekTextSize);
        // 27 matches the default 17 sp on the slider's scale: (17 - 12) * 100 / 18 is about 27.8,
        // cut to 27.
        assertEquals(27, seekBar.getProgress());
        // The user drags the slider to the middle: 12 + 50 * 18 / 100 = 21 sp.
        seekBar.setProgress(50);
        // The registered listener is called directly with fromUser true, the form a drag reports.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
        // The size is already saved when the slider moves, before OK is pressed.
        assertEquals(21f, AppPreferences.getInstance().getContentTextSize(), 0.001f);
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // OK closes the dialog; after idling, the row is bound again with the new summary.
        idleMain();
        assertEquals("21 sp", shownSummary(fragment, "文章文字大小"));
    }

    /**
     * Checks that the BBS-icon switch turns the standalone terminal activity's component on and
     * off in the package manager.
     */
    @Test
    public void bbsIconSwitchEnablesAndDisablesTheStandaloneTerminal() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        idleMain();
        GeneralSettingsFragment fragment = (GeneralSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        PackageManager pm = activity.getPackageManager();
        ComponentName standalone = new ComponentName(activity, TerminalModeStandaloneActivity.class);

        // The first tap turns the switch on, so its default is off, and the component becomes
        // ENABLED in the same step.
        click(fragment, "settings_showBBSIconInAppMenu");
        assertTrue(prefs().getBoolean("settings_showBBSIconInAppMenu", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(standalone));
        click(fragment, "settings_showBBSIconInAppMenu");
        // A second tap sets the component to DISABLED, not back to DEFAULT.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(standalone));
    }

    /** The node at path in the Database stand-in, as its plain value (Map for a node with children). */
    private static Object readNode(String path) {
        // One-element arrays let the anonymous listener write results that the method then reads.
        final Object[] value = {null};
        final boolean[] read = {false};
        // The single-value callback is delivered through the main looper here, so idleMain must
        // run before the flags are checked.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) {
                // getValue gives a Map for a node with children, a plain value for a leaf, and
                // null for an absent node, which the feedback test relies on.
                value[0] = snapshot.getValue();
                read[0] = true;
            }

            // A cancelled read leaves read[0] false, so the assertion below fails instead of
            // returning null.
            @Override public void onCancelled(DatabaseError error) {
            }
        });
        idleMain();
        assertTrue(read[0]);
        return value[0];
    }

    private static Intent nextStarted() {
        // Drains the main looper first, so a start posted by a service or a callback is recorded.
        // It then takes the start from the application's shadow, where starts from a non-activity
        // context are recorded.
        idleMain();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Registers a handler for ACTION_SENDTO with the mailto scheme so that the about screen's mail
     * intent resolves, then checks the intent the screen starts.
     */
    @Test
    public void aboutMailButtonSendsTheMailtoIntent() {
        // A mail app that answers mailto:.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The activity must be known to the package manager before an intent filter can be added
        // to it.
        shadowOf(pm).addActivityIfNotPresent(mailApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(pm).addIntentFilterForActivity(mailApp, filter);

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class)).setup().get();
        about.findViewById(R.id.btnMailToAuthor).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The first EXTRA_EMAIL entry must be the same address as the mailto URI's scheme-specific
        // part.
        assertEquals(mail.getData().getSchemeSpecificPart(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void feedbackIsStoredUnderFeedbacksAndAnEmptyCommentIsRefused() {
        // Clears the node so the size check below counts only this test's write.
        FirebaseDatabase.getInstance().getReference("feedbacks").removeValue();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)).setup().get();
        View send = feedback.findViewById(R.id.fab);

        ((EditText) feedback.findViewById(R.id.editText)).setText("   ");
        // A comment made only of spaces is refused with a toast, and nothing is written, so the
        // cleared node reads back as null.
        send.performClick();
        idleMain();
        assertEquals("請輸入意見", ShadowToast.getTextOfLatestToast());
        assertEquals(null, readNode("feedbacks"));

        ((EditText) feedback.findViewById(R.id.editUsername)).setText("someone");
        ((EditText) feedback.findViewById(R.id.editText)).setText("字太小");
        send.performClick();
        // readNode drains the looper, so the write made by the send has landed before the node is
        // read.
        Map<?, ?> feedbacks = (Map<?, ?>) readNode("feedbacks");
        assertEquals(1, feedbacks.size());
        // The test does not know the child key, so the only stored entry is taken by iterating.
        Map<?, ?> stored = (Map<?, ?>) feedbacks.values().iterator().next();
        assertEquals("someone", stored.get("name"));
        assertEquals("字太小", stored.get("comment"));
        // Numbers come back from the database as Long, so the unset rating is compared as -1L.
        assertEquals(-1L, stored.get("rate"));
        assertEquals("2.1.07", stored.get("version"));
        // Only the date's shape is checked (four-digit year, then two-digit fields joined by
        // slashes, a space and colons), since the clock value varies.
        assertTrue(String.valueOf(stored.get("date")).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The send button stays disabled after a send that succeeded.
        assertFalse(send.isEnabled());
    }

    /**
     * Saves two collected articles under a logged-in id, opens the collection screen through its
     * action, and checks the rows and the article a tap opens.
     */
    @Test
    public void collectionListsTheUsersCollectedArticlesAndATapOpensOne() {
        // The logged-in id as the app stores it; ArticleCollector writes under it.
        com.velvelor.breezeptt.storage.AppPreferences.getInstance().saveCredentials("Tester", "");
        // Clears earlier collections so the list holds exactly the two rows saved here.
        FirebaseDatabase.getInstance().getReference("CollectedArticles").removeValue();
        String[][] rows = {{"#1AAAAAAA", "Gossiping", "[問卦] 第一篇"}, {"#1BBBBBBB", "Test", "[測試] 第二篇"}};
        for (String[] row : rows) {
            CollectedArticle article = new CollectedArticle();
            article.AID = row[0];
            article.board = row[1];
            article.title = row[2];
            // The articles are written in row order, and the list shows them in that order, so the
            // second child is the Test article.
            ArticleCollector.getInstance().saveArticle(article);
        }
        // The id was saved as Tester but the node is found under tester, so the collector's path
        // uses the lower-case id.
        assertTrue(readNode("CollectedArticles/tester") instanceof Map);

        // The drawer's intent names the action alone.
        Intent intent = new Intent();
        intent.setAction("com.velvelor.breezeptt.action.VIEW_COLLECTION");
        // Resolving the action alone must pick CollectionActivity, so the manifest routes that
        // action to it.
        assertEquals(CollectionActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        // The component is then set, so buildActivity receives an explicit intent that still
        // carries the action.
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), CollectionActivity.class));
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        idleMain();
        RecyclerView list = collection.findViewById(R.id.recyclerView);
        // Rows exist only after measure and layout; 800 pixels is tall enough for both.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals("Test", ((TextView) second.findViewById(R.id.article_board)).getText().toString());
        assertEquals("[測試] 第二篇", ((TextView) second.findViewById(R.id.article_title)).getText().toString());

        // Tapping the second row starts ArticleViewActivity with that article's board, AID and
        // title as extras.
        second.performClick();
        Intent open = shadowOf(collection).getNextStartedActivity();
        assertEquals(ArticleViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Test", open.getStringExtra("board"));
        assertEquals("#1BBBBBBB", open.getStringExtra("AID"));
        assertEquals("[測試] 第二篇", open.getStringExtra("title"));
    }

    /** A push message through the service, its dialog, and the dialog's OK; returns what OK started. */
    private Intent pushAndTapOk(String action) {
        // setupService creates the service, and onMessageReceived is then called directly with a
        // data-only message whose action decides what OK starts.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "公告")
                .addData("message", "新版本").addData("action", action).build());
        // The service starts the dialog activity from a non-activity context, so nextStarted reads
        // it from the application.
        Intent dialogIntent = nextStarted();
        assertEquals(NotificationMessageDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        // The dialog activity is built from the started intent, so it receives the pushed title
        // and message as extras.
        NotificationMessageDialogActivity activity = Robolectric.buildActivity(NotificationMessageDialogActivity.class,
                dialogIntent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("新版本", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMain();
        // OK finishes the dialog activity and starts the screen for the action; that start is read
        // from this activity's shadow.
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    @Test
    public void pushMessageDialogOkOpensFeedback() {
        Intent started = pushAndTapOk("feedback");
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void pushMessageDialogOkOpensTheStorePageForUpdateApp() {
        // The action updateapp opens, with ACTION_VIEW, a market details URI that names this app's
        // package.
        Intent started = pushAndTapOk("updateapp");
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://details?id=" + RuntimeEnvironment.getApplication().getPackageName()),
                started.getData());
    }

    /** LoginActivity started from a tapped notification, with the push's data as its extras. */
    private static Intent launchLoginWith(String... keyValues) {
        // keyValues must come in key/value pairs; an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        for (int i = 0; i < keyValues.length; i += 2) launch.putExtra(keyValues[i], keyValues[i + 1]);
        // Only create() runs, because the activity finishes during onCreate when its extras route
        // elsewhere.
        org.robolectric.android.controller.ActivityController<LoginActivity> controller =
                Robolectric.buildActivity(LoginActivity.class, launch).create();
        // Routed elsewhere: it finishes at once (the system then destroys it without showing it).
        assertTrue(controller.get().isFinishing());
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        // The controller is destroyed so the finished activity does not stay open for later tests.
        controller.destroy();
        return started;
    }

    /**
     * Checks that a launch carrying push data is routed as a push is: without an action to the
     * message dialog, with an action straight to that action's screen.
     */
    @Test
    public void loginRoutesLaunchExtrasAsThePushPathDoes() {
        // A message without an action: the same dialog a push message opens, with its extras.
        Intent dialog = launchLoginWith("title", "公告", "message", "維護通知");
        assertEquals(NotificationMessageDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("維護通知", dialog.getStringExtra("message"));
        assertEquals("公告", dialog.getStringExtra("title"));
        // An action: what the dialog's OK runs, straight away.
        Intent feedback = launchLoginWith("title", "公告", "message", "請給意見", "action", "feedback");
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
    }

    /**
     * Each click flips the stored host type between ptt2 and ptt, and the application's isPtt2Host
     * follows the stored value at once.
     */
    @Test
    public void debugSwitchTogglesTheHostType() {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DebugActivity.class)).setup().get();
        View button = debug.findViewById(R.id.btnSwithPTT);
        button.performClick();
        assertEquals("ptt2", prefs().getString("settings_PTT_type", null));
        assertTrue(PTTApplication.getInstance().isPtt2Host());
        button.performClick();
        assertEquals("ptt", prefs().getString("settings_PTT_type", null));
        assertFalse(PTTApplication.getInstance().isPtt2Host());
    }

    @Test
    public void debugLogShowsTheTerminalRows() {
        // Standard ANSI sequences: reset attributes, cursor home, clear screen, move to row 3
        // column 5 (both counted from one), bold yellow foreground, the text, then reset.
        Terminal.getInstance().handleInputText("\u001b[0m\u001b[H\u001b[2J\u001b[3;5H\u001b[1;33mrow three\u001b[0m");
        DebugLogActivity log = Robolectric.buildActivity(DebugLogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DebugLogActivity.class)).setup().get();
        CharSequence text = ((TextView) log.findViewById(R.id.debug_text)).getText();
        // The limit -1 keeps trailing empty strings, so each index matches a terminal row;
        // lines[2] is row 3.
        String[] lines = text.toString().split("\n", -1);
        // Column 5 gives four spaces before the text; the row's trailing padding is stripped
        // before comparing.
        assertEquals("    row three", lines[2].replaceAll("\\s+$", ""));
        Spanned spanned = (Spanned) text;
        int at = text.toString().indexOf("row three");
        // At least one foreground color span must cover the first character of the text, where the
        // color from 33 applies.
        assertTrue(spanned.getSpans(at, at + 1, ForegroundColorSpan.class).length > 0);
    }
}
