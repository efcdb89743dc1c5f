/*
 * Checks the god-message pager setting from the settings list through to the BBS that up() starts:
 * log in through the command queue, change the list, then read the value back from the BBS. run()
 * puts one PttCommand in the DEFAULT group, processes the queue and waits for onCompleted, so
 * commands run one at a time in call order. login() must run before the settings screen opens,
 * because the pager row is enabled only once the BBS shows the pager. down() empties the queue,
 * disconnects the terminal and stops the BBS, in that order.
 */
package com.velvelor.breezeptt;

import static com.velvelor.breezeptt.BbsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.preference.ListPreference;

import com.velvelor.breezeptt.command.CallerReplyAction;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.LoginCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.ReplyWaitCommand;
import com.velvelor.breezeptt.settings.GeneralSettingsFragment;
import com.velvelor.breezeptt.settings.SettingsActivity;
import com.velvelor.breezeptt.terminal.Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The god-message pager setting in SettingsActivity, against the stand-in BBS. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagerTest {

    @Before public void up() throws Exception {
        BbsTestSupport.startBbs();
        // Records recent use so the settings screen is not held back by the idle-time login
        // prompt.
        com.velvelor.breezeptt.storage.AppPreferences.getInstance().updateLastUsageTimestamp();
    }

    @After public void down() {
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.ALL);
        Terminal.getInstance().disconnect();
        BbsTestSupport.stopBbs();
    }

    /** Runs command until it completes; returns its result. */
    private static Object run(PttCommand command, PttCommand.CommandListener partial) {
        final boolean[] done = {false};
        final Object[] result = {null};
        // Replaces any listener the command had; partial results are passed on to partial, which
        // may be null.
        command.setListener(new PttCommand.CommandListener() {
            @Override public void onPartial(Object data) {
                if (partial != null) partial.onPartial(data);
            }

            @Override public void onCompleted(Object completeResult) {
                result[0] = completeResult;
                done[0] = true;
            }
        });
        CommandQueue.getInstance().enqueueInGroup(command, PttCommand.CommandGroup.DEFAULT);
        CommandQueue.getInstance().process();
        // waitFor polls until the completion flag is set; if it returns false, the assertion fails
        // with the command's toString as the message.
        assertTrue(command + " completed", waitFor(() -> done[0]));
        return result[0];
    }

    /** Connects and logs in as test with the commands LoginActivity runs. */
    private static void login() {
        // Waits for the BBS's first reply so the connection is up before login info is set.
        run(new ReplyWaitCommand(), null);
        Terminal.getInstance().setLoginInfo("test", "test1234");
        LoginCommand loginCommand = new LoginCommand();
        run(loginCommand, new PttCommand.CommandListener() {
            @Override public void onPartial(Object result) {
                if (((LoginCommand.LoginStatusInfo) result).status
                        == LoginCommand.LoginStatus.LOGIN_STATUS_ASK_DELETE_EXISTING_LOGIN) {
                    // When the BBS asks whether to delete an existing login, answering yes lets
                    // the login go on instead of stopping at that question.
                    loginCommand.continueNavigation(true);
                }
            }
        });
        // The credentials are cleared from the terminal once the login command has completed.
        Terminal.getInstance().clearLoginInfo();
        assertTrue(Terminal.getInstance().isLoggedIn());
    }

    @Test
    public void pagerChoiceReachesTheBbsWhenSettingsClose() {
        login();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup();
        GeneralSettingsFragment fragment = (GeneralSettingsFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        ListPreference pager = fragment.findPreference("settings_godMessagePager");
        // The BBS shows the pager on the user list: the setting (in the "advanced" group) opens up.
        assertTrue("pager setting enabled", waitFor(pager::isEnabled));

        pager.setValue("停收");
        assertEquals("停收", pager.getSummary().toString());
        // Pausing and stopping the screen sends the chosen pager value to the BBS; the toast
        // confirms it.
        controller.pause().stop();
        assertTrue(waitFor(() -> "神諭呼叫器已停收".equals(ShadowToast.getTextOfLatestToast())));
        // The BBS now shows the new pager where the settings screen reads it.
        assertEquals("停收", run(new CallerReplyAction(), null));
    }
}
