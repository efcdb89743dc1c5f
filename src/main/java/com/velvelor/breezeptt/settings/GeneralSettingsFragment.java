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
 * Settings screen. A pager choice is held in pendingPagerValue and sent only from f0(); the other
 * keys are logged or applied as soon as they change.
 */
public class GeneralSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * currentPagerValue is the value loaded in d0(), and pendingPagerValue is the latest choice.
     * They differ only after the user changes the pager.
     */
    String currentPagerValue = "";
    String pendingPagerValue = "";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        c(R.xml.pref_general);
        refreshAngleSetting();
    }

    private void setAdvancedPrefsEnabled(boolean enabled) {
        y0().c("settings_godMessagePager").f(enabled);
        y0().c("advanced").f(enabled);
    }

    /**
     * Keeps the pager and advanced preferences disabled until CallerReplyAction completes with a
     * non-null result. A null result leaves them disabled.
     */
    public void refreshAngleSetting() {
        setAdvancedPrefsEnabled(false);

        PttCommand angleAvailableCommand = new CallerReplyAction();
        angleAvailableCommand.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object o) {
                boolean angleAvailable = o != null;

                Logger.logVerbose("SETTINGS", "angle = " + angleAvailable);

                setAdvancedPrefsEnabled(angleAvailable);
            }
        });
        IdleCommand idleCommand = new IdleCommand();

        // Aborting first drops a check still queued from an earlier call, so at most one check is
        // pending in SETTINGS.
        CommandQueue.getInstance().abortGroup(CommandGroup.SETTINGS);
        CommandQueue.getInstance().enqueueInGroup(angleAvailableCommand, CommandGroup.SETTINGS);
        CommandQueue.getInstance().enqueueInGroup(idleCommand, CommandGroup.SETTINGS);
        CommandQueue.getInstance().process();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof TextSizePreference) {
            TextSizeDialog dialogFragment = new TextSizeDialog();
            Bundle args = new Bundle(1);
            args.putString("key", preference.n());
            dialogFragment.m(args);
            // The dialog gets this fragment as its target and the preference key under "key".
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.a(s(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // getAdOption logs "not_open_dialog" until isAdOptionsOpened is true.
        if ("settings_AdOption".equals(preference.n())) {
            com.velvelor.breezeptt.storage.AppPreferences.getInstance().markAdOptionsOpened();
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }


    @Override
    public void c0() {
        super.c0();

        // Pairs with d0(): the listener is removed and pending SETTINGS commands are aborted.
        y0().t().unregisterOnSharedPreferenceChangeListener(this);

        CommandQueue.getInstance().abortGroup(CommandGroup.SETTINGS);
    }

    @Override
    public void d0() {
        super.d0();

        // Registered here and removed in c0(), so changes are handled only between the two.
        y0().t().registerOnSharedPreferenceChangeListener(this);

        currentPagerValue = GodMessageSettings.getGodMessagePager(g());
        // Both start equal, so f0() sends nothing unless the pager changes meanwhile.
        pendingPagerValue = currentPagerValue;

        Preference pagerPreference = y0().c("settings_godMessagePager");
        pagerPreference.a(currentPagerValue);

        ListPreference confirmPreference = (ListPreference) y0().c("settings_confirmDeleteConnection");
        // The null checks let a layout without these keys skip them.
        if (confirmPreference != null) {
            confirmPreference.a(confirmPreference.f0());
        }

        ListPreference autoFollowOnPostArticlePreference = (ListPreference) y0().c("settings_autoFollowOnPostArticle");
        if (autoFollowOnPostArticlePreference != null) {
            autoFollowOnPostArticlePreference.a(autoFollowOnPostArticlePreference.f0());
        }

        ListPreference adOptionPreference = (ListPreference) y0().c("settings_AdOption");
        if (adOptionPreference != null) {
            adOptionPreference.a(adOptionPreference.f0());

            Preference bannerAdShowInTop = findPreference("settings_BannerAdShowInTop");
            // The top-banner preference is enabled only while the ad option is not "disabled". The
            // same rule is applied in onSharedPreferenceChanged.
            boolean disabled = adOptionPreference.h0().equals("disabled");

            if (disabled) {
                bannerAdShowInTop.e(false);
            } else {
                bannerAdShowInTop.e(true);
            }
        }
    }

    @Override
    public void f0() {
        super.f0();

        // Sends only a real change, and choosing "不切換" never issues a command.
        if (!pendingPagerValue.equals(currentPagerValue)) {
            if (!pendingPagerValue.equals("不切換")) {
                GodMessageSettings.runGodMessagePager(pendingPagerValue);
                pendingPagerValue = currentPagerValue;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        // The wifi-only preference is enabled only while auto display is on. The default true
        // matches AppPreferences.isAutoDisplayPhoto.
        if (preference.n().equals("settings_autoDisplayPhoto")) {
            boolean autoDisplayModeChanged = sharedPreferences.getBoolean(key, true);
            Preference autoDisplayWifiPreference = findPreference("settings_autoDisplayPhotoWifiOnly");
            autoDisplayWifiPreference.e(autoDisplayModeChanged);
            // Logs the combined mode, e.g. auto display on and wifi-only on gives "wifi_only".
            FirebaseEvents.logModifyAutoShowPhoto(AppPreferences.getInstance().getPhotoDisplayMode());
        } else if (preference.n().equals("settings_autoDisplayPhotoWifiOnly")) {
            FirebaseEvents.logModifyAutoShowPhoto(AppPreferences.getInstance().getPhotoDisplayMode());
        } else if (preference.n().equals("settings_godMessagePager")) {
            ListPreference listPreference = (ListPreference) preference;
            // Only records the choice here; the command goes out from f0().
            pendingPagerValue = GodMessageSettings.getGodMessagePager(g());
            listPreference.a(pendingPagerValue);
            FirebaseEvents.logModifyAngelPagerMode(GodMessageSettings.getGodMessagePager(g()));

        } else if (preference.n().equals("settings_ReverseArticleList")) {
            FirebaseEvents.logModifyReverseList(AppPreferences.getInstance().isReverseArticleList());
        } else if (preference.n().equals("settings_autoLogin")) {
            FirebaseEvents.logModifyAutoLogin(AppPreferences.getInstance().isAutoLogin());
        } else if (preference.n().equals("settings_confirmDeleteConnection")) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.a(listPreference.f0());
            FirebaseEvents.logModifyConfirmDeleteConnection(listPreference.h0());
        } else if (preference.n().equals("settings_autoFollowOnPostArticle")) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.a(listPreference.f0());
        } else if (preference.n().equals("settings_AdOption")) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.a(listPreference.f0());

            Preference bannerAdShowInTop = findPreference("settings_BannerAdShowInTop");
            boolean disabled = listPreference.h0().equals("disabled");
            if (disabled) {
                bannerAdShowInTop.e(false);
            } else {
                bannerAdShowInTop.e(true);
            }

            FirebaseEvents.logSetAdOption(listPreference.h0());
        } else if (preference.n().equals("settings_showBBSIconInAppMenu")) {

            // Enables or disables the TerminalModeStandaloneActivity component. DONT_KILL_APP
            // keeps the process running, and the change may take a moment to appear, so a toast
            // follows.
            if (AppPreferences.getInstance().isShowBbsIconInAppMenu()) {
                n().getPackageManager()
                        .setComponentEnabledSetting(
                                new ComponentName(n(), TerminalModeStandaloneActivity.class),
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
            } else {
                n().getPackageManager()
                        .setComponentEnabledSetting(
                                new ComponentName(n(), TerminalModeStandaloneActivity.class),
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
            }

            ToastUtil.show(n(), "生效中, 請稍待片刻", Toast.LENGTH_SHORT);
        }
    }
}
