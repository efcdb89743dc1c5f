/*
 * Reads the stored pager choice and sends it to the server as a SwitchGodMessageCommand followed
 * by an IdleCommand in the INDEPEDENT_1 command group, then reports the outcome with a toast. Both
 * applyGodMessagePager and GeneralSettingsFragment.onStop treat the stored default value as
 * nothing to send.
 */
package com.velvelor.breezeptt.settings;

import android.content.Context;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.velvelor.breezeptt.PTTApplication;
import com.velvelor.breezeptt.ansi.ToastUtil;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.IdleCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.PttCommand.CommandGroup;
import com.velvelor.breezeptt.command.SwitchGodMessageCommand;
import com.velvelor.breezeptt.terminal.Terminal;

public class GodMessageSettings {

    public static String getGodMessagePager(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("settings_godMessagePager", "不切換");
    }

    public static void applyGodMessagePager(Context context) {
        String pager = getGodMessagePager(context);
        if (!pager.equals("不切換")) {
            runGodMessagePager(pager);
        }
    }

    public static void runGodMessagePager(final String pager) {
        PttCommand pagerCommand = new SwitchGodMessageCommand(pager);
        IdleCommand idleCommand = new IdleCommand();

        CommandQueue.getInstance().enqueueInGroup(pagerCommand, CommandGroup.INDEPEDENT_1);
        // The listener is attached after the command is enqueued but before process() is called.
        pagerCommand.setListener(new PttCommand.CommandListener() {
            @Override
            public void onError(PttCommand.ErrorCode errorCode, String message) {
                // Every error code and message lead to the same toast; neither one is shown to the
                // user.
                ToastUtil.show(PTTApplication.getInstance(), "非小天使帳號", Toast.LENGTH_SHORT);
            }

            @Override
            public void onCompleted(Object o) {
                ToastUtil.show(PTTApplication.getInstance(), "神諭呼叫器已" + pager, Toast.LENGTH_SHORT);
            }
        });
        CommandQueue.getInstance().enqueueInGroup(idleCommand, CommandGroup.INDEPEDENT_1);

        CommandQueue.getInstance().process();
    }

    public static String getPagerCode() {
        // Returns A0 while the terminal is in waterball and A1 otherwise.
        return "A" + (Terminal.getInstance().isInWaterball() ? 0 : 1);
    }

}
