/*
 * Drives the general settings screen built from pref_general. Between onResume and onPause it
 * listens for SharedPreferences changes, updates summaries and dependent enabled states, and logs
 * most changes to Firebase analytics; toggling the BBS menu icon enables or disables a launcher
 * component. On each resume it queues a CallerReplyAction in the SETTINGS command group and
 * enables the pager and advanced items only if that command completes with a result. Pager changes
 * wait until onStop, which sends at most one command through GodMessageSettings.
 */
package com.velvelor.breezeptt.settings;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.ansi.ToastUtil;
import com.velvelor.breezeptt.command.CallerReplyAction;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.IdleCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.PttCommand.CommandGroup;
import com.velvelor.breezeptt.settings.items.TextSizeDialog;
import com.velvelor.breezeptt.settings.items.TextSizePreference;
import com.velvelor.breezeptt.terminal_mode.TerminalModeStandaloneActivity;

/**
 * Settings screen. A pager choice is held in pendingPagerValue and sent only from onStop(); the other
 * keys are logged or applied as soon as they change.
 */
public class GeneralSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * currentPagerValue is the value loaded in onResume(), and pendingPagerValue is the latest choice.
     * They differ only after the user changes the pager.
     */
    String currentPagerValue = "";
    String pendingPagerValue = "";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_general);
    }

    /**
     * Both keys must be present in the loaded screen, because the result of findPreference is used
     * without a check.
     */
    private void setAdvancedPrefsEnabled(boolean enabled) {
        getPreferenceScreen().findPreference("settings_godMessagePager").setEnabled(enabled);
        getPreferenceScreen().findPreference("advanced").setEnabled(enabled);
    }

    /**
     * The items are disabled first, so they stay off while the check runs and remain off if it
     * never completes, for example after onPause aborts the group.
     */
    public void refreshAngleSetting() {
        setAdvancedPrefsEnabled(false);

        PttCommand angleAvailableCommand = new CallerReplyAction();
        angleAvailableCommand.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object o) {
                // Any non-null result counts as available; a null result leaves the items
                // disabled.
                boolean angleAvailable = o != null;

                Logger.logVerbose("SETTINGS", "angle = " + angleAvailable);

                setAdvancedPrefsEnabled(angleAvailable);
            }
        });
        IdleCommand idleCommand = new IdleCommand();

        // Aborting the group first drops any earlier check still queued before the new one is
        // added.
        CommandQueue.getInstance().abortGroup(CommandGroup.SETTINGS);
        CommandQueue.getInstance().enqueueInGroup(angleAvailableCommand, CommandGroup.SETTINGS);
        CommandQueue.getInstance().enqueueInGroup(idleCommand, CommandGroup.SETTINGS);
        // The IdleCommand follows the check in the same group, and process() is called only after
        // both are enqueued.
        CommandQueue.getInstance().process();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // A TextSizePreference gets its own dialog; every other preference type falls through to
        // the library's default dialogs.
        if (preference instanceof TextSizePreference) {
            TextSizeDialog dialogFragment = new TextSizeDialog();
            Bundle args = new Bundle(1);
            // The key tells the dialog which preference to edit, and the target fragment gives it
            // a way back to this screen.
            args.putString("key", preference.getKey());
            dialogFragment.setArguments(args);
            dialogFragment.setTargetFragment(this, 0);
            // This is the same tag string the library uses for its own preference dialogs.
            dialogFragment.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if ("settings_AdOption".equals(preference.getKey())) {
            // Sets the flag that AppPreferences.getAdOption checks before logging the real ad
            // option; the click is then handled as usual.
            com.velvelor.breezeptt.storage.AppPreferences.getInstance().markAdOptionsOpened();
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Pairs with onResume(): the listener is removed and pending SETTINGS commands are aborted.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        CommandQueue.getInstance().abortGroup(CommandGroup.SETTINGS);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause(), so changes are handled only between the two.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        refreshAngleSetting();

        // Reloaded on every resume, so currentPagerValue reflects any pager sent by an earlier
        // onStop.
        currentPagerValue = GodMessageSettings.getGodMessagePager(getActivity());
        // Both start equal, so onStop() sends nothing unless the pager changes meanwhile.
        pendingPagerValue = currentPagerValue;

        Preference pagerPreference = getPreferenceScreen().findPreference("settings_godMessagePager");
        pagerPreference.setSummary(currentPagerValue);

        ListPreference confirmPreference = (ListPreference) getPreferenceScreen().findPreference("settings_confirmDeleteConnection");
        if (confirmPreference != null) {
            // getEntry is the visible label for the stored value, not the value itself.
            confirmPreference.setSummary(confirmPreference.getEntry());
        }

        ListPreference autoFollowOnPostArticlePreference = (ListPreference) getPreferenceScreen().findPreference("settings_autoFollowOnPostArticle");
        if (autoFollowOnPostArticlePreference != null) {
            autoFollowOnPostArticlePreference.setSummary(autoFollowOnPostArticlePreference.getEntry());
        }

        ListPreference adOptionPreference = (ListPreference) getPreferenceScreen().findPreference("settings_AdOption");
        if (adOptionPreference != null) {
            adOptionPreference.setSummary(adOptionPreference.getEntry());

            Preference bannerAdShowInTop = findPreference("settings_BannerAdShowInTop");
            // The banner-position item is disabled while ads are disabled;
            // onSharedPreferenceChanged applies the same rule when the option changes.
            boolean disabled = adOptionPreference.getValue().equals("disabled");

            if (disabled) {
                bannerAdShowInTop.setEnabled(false);
            } else {
                bannerAdShowInTop.setEnabled(true);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Sends only when the choice differs from the loaded value and is not the default that
        // GodMessageSettings also skips. Example: loaded value P, user picks Q. Q differs from P
        // and is not the default, so Q is sent and pendingPagerValue goes back to P, and a second
        // onStop sends nothing; the next onResume then reloads Q. Picking the default sends
        // nothing and leaves both values as they are.
        if (!pendingPagerValue.equals(currentPagerValue)) {
            if (!pendingPagerValue.equals("不切換")) {
                GodMessageSettings.runGodMessagePager(pendingPagerValue);
                pendingPagerValue = currentPagerValue;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A changed key that has no branch below changes nothing.
        Preference preference = findPreference(key);
        if (preference.getKey().equals("settings_autoDisplayPhoto")) {
            // autoDisplayModeChanged holds the new autoDisplayPhoto value, read with the same true
            // default that AppPreferences uses; the wifi-only item is enabled only while that
            // value is true.
            boolean autoDisplayModeChanged = sharedPreferences.getBoolean(key, true);
            Preference autoDisplayWifiPreference = findPreference("settings_autoDisplayPhotoWifiOnly");
            autoDisplayWifiPreference.setEnabled(autoDisplayModeChanged);
            // Both photo keys log the combined mode from AppPreferences.getPhotoDisplayMode, not
            // the single flag that changed.
            FirebaseEvents.logModifyAutoShowPhoto(AppPreferences.getInstance().getPhotoDisplayMode());
        } else if (preference.getKey().equals("settings_autoDisplayPhotoWifiOnly")) {
            FirebaseEvents.logModifyAutoShowPhoto(AppPreferences.getInstance().getPhotoDisplayMode());
        } else if (preference.getKey().equals("settings_godMessagePager")) {
            ListPreference listPreference = (ListPreference) preference;
            // Only records the choice here; the command goes out from onStop().
            pendingPagerValue = GodMessageSettings.getGodMessagePager(getActivity());
            listPreference.setSummary(pendingPagerValue);
            // Logs the stored value read again from preferences, which equals pendingPagerValue.
            FirebaseEvents.logModifyAngelPagerMode(GodMessageSettings.getGodMessagePager(getActivity()));

        } else if (preference.getKey().equals("settings_ReverseArticleList")) {
            FirebaseEvents.logModifyReverseList(AppPreferences.getInstance().isReverseArticleList());
        } else if (preference.getKey().equals("settings_autoLogin")) {
            FirebaseEvents.logModifyAutoLogin(AppPreferences.getInstance().isAutoLogin());
        } else if (preference.getKey().equals("settings_confirmDeleteConnection")) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(listPreference.getEntry());
            // Logs the stored value, while the summary shows its entry label.
            FirebaseEvents.logModifyConfirmDeleteConnection(listPreference.getValue());
        } else if (preference.getKey().equals("settings_autoFollowOnPostArticle")) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(listPreference.getEntry());
        } else if (preference.getKey().equals("settings_AdOption")) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(listPreference.getEntry());

            Preference bannerAdShowInTop = findPreference("settings_BannerAdShowInTop");
            boolean disabled = listPreference.getValue().equals("disabled");
            if (disabled) {
                bannerAdShowInTop.setEnabled(false);
            } else {
                bannerAdShowInTop.setEnabled(true);
            }

            FirebaseEvents.logSetAdOption(listPreference.getValue());
        } else if (preference.getKey().equals("settings_showBBSIconInAppMenu")) {

            // Enables or disables TerminalModeStandaloneActivity as a component; DONT_KILL_APP
            // keeps the app's process running through the change.
            if (AppPreferences.getInstance().isShowBbsIconInAppMenu()) {
                getContext().getPackageManager()
                        .setComponentEnabledSetting(
                                new ComponentName(getContext(), TerminalModeStandaloneActivity.class),
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
            } else {
                getContext().getPackageManager()
                        .setComponentEnabledSetting(
                                new ComponentName(getContext(), TerminalModeStandaloneActivity.class),
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
            }

            ToastUtil.show(getContext(), "生效中, 請稍待片刻", Toast.LENGTH_SHORT);
        }
    }
}
