/*
 * Recognizes the screen shown while a registration form awaits processing, using the title and
 * bottom row; on start it searches the full screen text for the queue position.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.Terminal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterQueueState extends State {

    public static State recognize(Terminal terminal)
    {
        String title = terminal.getLine(0);
        boolean isTitleMatched = title.startsWith("【 註冊單尚在處理中 】");
        String bottomLine = terminal.getLine(terminal.getRows()-1);
        boolean isPageMatched = bottomLine.contains("您的註冊申請單尚在處理中");
        if (isTitleMatched && isPageMatched)
            return new RegisterQueueState();
        else
            return null; // null means the screen does not match
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RegisterQueueState;
    }

    @Override
    public void onStateStart()
    {
        super.onStateStart();
        // Captures the digits after the position label, up to a closing parenthesis.
        Pattern pattern = Pattern.compile("處理順位: (\\d*)\\)");
        String fullScreenText = Terminal.getInstance().getScreenText();
        final Matcher matcher = pattern.matcher(fullScreenText);
        if (matcher.find()) {
            final int queuePosition = Integer.parseInt(matcher.group(1));
        }

    }
}
