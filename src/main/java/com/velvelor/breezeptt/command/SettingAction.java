/*
 * Sets one user setting to a wanted value by checking its line on the user settings screen. The
 * setting type chooses the key that starts that line. If the line lacks expectedText, the setting
 * is chosen again, and each USERSETTING_RESPONSE re-checks it. The command completes once the text
 * is present or the line cannot be found. execute navigates to the settings screen, and any state
 * change re-runs the check.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.state.UserSettingState;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

public class SettingAction extends PttCommand {
    public enum SettingType {
        SHOW_ADBANNER,
        SHOW_ADBANNER_USER_REQUEST_SONG,
        REJECT_OUTSIDE_MAIL,
        ANGEL_MODE
    }

    /**
     * Stays empty if no setting type matches, for example when it is null.
     */
    String settingKey = "";
    String expectedText;

    public SettingAction(SettingType settingType, String expectedText) {
        this.expectedText = expectedText;

        // Maps each type to the key that starts its line: "a", "b", "c" or "2".
        if (settingType == SettingType.SHOW_ADBANNER) {
            settingKey = "a";
        } else if (settingType == SettingType.SHOW_ADBANNER_USER_REQUEST_SONG) {
            settingKey = "b";
        } else if (settingType == SettingType.REJECT_OUTSIDE_MAIL) {
            settingKey = "c";
        } else if (settingType == SettingType.ANGEL_MODE) {
            settingKey = "2";
        }

    }

    private void applySetting() {
        State s = Terminal.getInstance().getPttState();

        // Outside the settings state nothing happens, and the command waits for a later state
        // change.
        if (s instanceof UserSettingState) {
            UserSettingState usersettingState = ((UserSettingState) s);

            String line = usersettingState.findLineStartingWith(settingKey);

            // A missing line completes without any change.
            if (line == null) {
                complete();
                return;
            }

            if (!line.contains(expectedText)) {
                // Returns without completing; the resulting response event checks the line again.
                usersettingState.chooseSetting(settingKey);
                return;
            }

            complete();
            return;
        }
    }

    @Override
    public void onEvent(EventType event, Object payload) {
        if (event == EventType.PTTSTATE_CHANGE) {
            // Every state change re-runs the check, not just the change to the settings screen.
            applySetting();
        } else if (event == EventType.USERSETTING_RESPONSE && Terminal.getInstance().getPttState() instanceof UserSettingState) {
            UserSettingState usersettingState = ((UserSettingState) Terminal.getInstance().getPttState());
            String line = usersettingState.findLineStartingWith(settingKey);

            // Chooses the setting again until the line contains expectedText; a missing line
            // completes.
            if (line != null && !line.contains(expectedText)) {
                usersettingState.chooseSetting(settingKey);
                return;
            }

            complete();
        }

        super.onEvent(event, payload);
    }

    @Override
    public void execute(Object data) {
        // When navigation reports true, the check runs at once instead of waiting for a state
        // change.
        if (startNavigateToState(new UserSettingState())) {
            applySetting();
        }
    }

}
