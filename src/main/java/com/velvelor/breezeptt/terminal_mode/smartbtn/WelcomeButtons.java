/*
 * Provides login buttons for the welcome screen in English input mode. The constructor first tries
 * to add an auto-login button for saved credentials, then adds a plain login button. On each
 * terminal update the last 20 lines are searched for text after a colon and a space. A non-blank
 * capture clears all buttons, and an empty one tries to re-add the auto-login button. The
 * controller is notified only when the button count changes.
 */
package com.velvelor.breezeptt.terminal_mode.smartbtn;

import com.google.common.collect.Lists;
import com.velvelor.breezeptt.state.WelcomeState;
import com.velvelor.breezeptt.storage.AppPreferences;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.terminal_mode.InputType;
import com.velvelor.breezeptt.terminal_mode.TerminalModeController;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

public final class WelcomeButtons extends ShortcutHandlerBase {
    private ArrayList<ShortcutButton> buttons = Lists.newArrayList();

    public WelcomeButtons(WelcomeState welcomeState, TerminalModeController tmodeManager) {
        super(welcomeState, tmodeManager);
        // Called before the plain login button is added, so an auto-login button, when there is
        // one, comes first.
        refreshLoginButton();
        buttons.add(
            new ShortcutButton(
                "登入",
                "登入",
                "login:"
            )
        );
    }

    @Override
    public boolean isReplyMode() {
        return true;
    }

    @Override
    public boolean hasTarget() {
        return false;
    }

    @Override
    public List<ShortcutButton> getButtons() {
        return buttons;
    }

    @Override
    public InputType getInputMode() {
        return InputType.ENGLISH;
    }

    @Override
    public void onTerminalUpdate(Terminal terminal) {
        // a typed user name hides the login buttons, an empty one restores the auto login button
        String lastLines = terminal.getLastLines(20);
        // The capture may be empty because of \S*. For example, "ID: guest" captures "guest" and
        // clears the list, while "ID: " captures "" and triggers a refresh.
        Pattern userNamePattern = Pattern.compile(".*:\\s(\\S*)");
        Matcher userNameMatcher = userNamePattern.matcher(lastLines);
        // Comparing sizes means that clearing an already empty list, or a refresh that adds
        // nothing, sends no notification.
        int oldSize = buttons.size();
        if (userNameMatcher.find()) {
            String userName = userNameMatcher.group(1);
            if (!StringsKt.isBlank(userName)) {
                buttons.clear();
            } else {
                refreshLoginButton();
            }
        }
        if (buttons.size() != oldSize) {
            getTmodeManager().notifySmartButtons(buttons);
        }
    }

    /**
     * Adds a button only when the user name and password are both non-empty and password saving is
     * on. A button whose "login:"+name action is already present stops it from adding a second
     * one.
     */
    public final void refreshLoginButton() {
        String userName = AppPreferences.getInstance().getUsername();
        CharSequence password = AppPreferences.getInstance().getPassword();
        ShortcutButton loginUserButton = new ShortcutButton(
            "自動登入" + userName, userName, "login:" + userName
        );
        if (userName.length() > 0 && password.length() > 0 && AppPreferences.getInstance()
                .shouldSavePassword()
        ) {
            // don't add duplicate login button
            for (ShortcutButton loginButton : buttons) {
                if (loginButton.getAction().equals(loginUserButton.getAction())) {
                    return;
                }
            }
            buttons.add(loginUserButton);
        }
    }

    @Override
    public boolean isTmodeSwitchable() {
        return false;
    }
}
