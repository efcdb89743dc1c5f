/*
 * Fetches a user's profile by navigating to an OnlineUser state for the given ID. Once the
 * terminal shows that state, parseProfileLines reads label/value pairs from screen rows 1 to 5
 * into a UserProfile, copies rows 7 to 22 as styled text, and finishes with the profile. Parsing
 * starts either right after a true navigation result or on a PTTSTATE_CHANGE whose state equals
 * the target. An unknown ID fails with NO_ITEMS.
 */
package com.velvelor.breezeptt.command;

import android.text.SpannableStringBuilder;

import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.state.OnlineUser;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

/**
 * Get user info.
 *
 */

public final class UserInfoCommand extends PttCommand {

    /**
     * Holder for the parsed fields. Each text field starts as an empty string, so a label missing
     * from the screen leaves "" rather than null. The styled content stays null until parsing sets
     * it.
     */
    public static final class UserProfile {
        private String currentStatus = "";
        private String economyStatus = "";
        private String chessRecord = "";
        private String validArticles = "";
        private String gomokuScore = "";
        private String privateMailbox = "";
        private String nickname = "";
        private String lastFailure = "";
        private String lastLogin = "";
        private String loginCount = "";

        private SpannableStringBuilder styledContent;

        public final String getNickname() {
            return nickname;
        }
        public final String getEconomyStatus() {
            return economyStatus;
        }
        public final String getLoginCount() {
            return loginCount;
        }
        public final String getValidArticles() {
            return validArticles;
        }
        public final String getCurrentStatus() {
            return currentStatus;
        }
        public final String getPrivateMailbox() {
            return privateMailbox;
        }
        public final String getLastLogin() {
            return lastFailure;
        }
        public final String getLastFailure() {
            return lastLogin;
        }
        public final String getGomokuScore() {
            return gomokuScore;
        }
        public final String getChessRecord() {
            return chessRecord;
        }
        public final SpannableStringBuilder getStyledContent() { return styledContent; }

        public final void setNickname(final String value) {
            nickname = value;
        }

        public final void setEconomyStatus(final String value) {
            economyStatus = value;
        }

        public final void setLoginCount(final String value) {
            loginCount = value;
        }

        public final void setValidArticles(final String value) {
            validArticles = value;
        }

        public final void setCurrentStatus(final String value) {
            currentStatus = value;
        }

        public final void setPrivateMailbox(final String value) {
            privateMailbox = value;
        }

        public final void setLastLogin(final String value) {
            lastFailure = value;
        }

        public final void setLastFailure(final String value) {
            lastLogin = value;
        }

        public final void setGomokuScore(final String value) {
            gomokuScore = value;
        }

        public final void setChessRecord(final String value) {
            chessRecord = value;
        }

        public void setStyledContent(SpannableStringBuilder value) {
            styledContent = value;
        }
    }

    private final String userId;
    /**
     * Built once per command and used both as the navigation target and, via equals, to recognise
     * when the terminal has reached it.
     */
    private final OnlineUser userState;
    private final Pattern linePattern;
    private final UserProfile profile;

    public UserInfoCommand(String userid) {
        super();

        this.userId = userid;
        userState = new OnlineUser(userId);
        // Each matching line carries two pairs: for "《A》x《B》y", group 1 is "A", group 2 is "x",
        // group 3 is "B" and group 4 is "y". Group 1 may include surrounding spaces, which
        // setProfileItem trims, while values are kept as captured.
        linePattern = Pattern.compile("《(\\s*\\S+\\s*)》(.*)《(\\S+)》(.*)");
        profile = new UserProfile();
    }

    @Override
    public void execute(Object data) {
        if (startNavigateToState(userState)) {
            parseProfileLines();
        }
    }

    public final void setProfileItem(String key, String value) {
        // Keys are trimmed with Kotlin's trim and then matched exactly, full-width letters
        // included. An unknown label is ignored, and a repeated label overwrites the earlier
        // value.
        switch (StringsKt.trim(key).toString()) {
            case "ＩＤ暱稱":
                profile.setNickname(value);
                break;
            case "上次上站":
                profile.setLastLogin(value);
                break;
            case "上次故鄉":
                profile.setLastFailure(value);
                break;
            case "經濟狀況":
                profile.setEconomyStatus(value);
                break;
            case "目前動態":
                profile.setCurrentStatus(value);
                break;
            case "登入次數":
                profile.setLoginCount(value);
                break;
            case "有效文章":
                profile.setValidArticles(value);
                break;
            case "私人信箱":
                profile.setPrivateMailbox(value);
                break;
            case "五子棋":
                profile.setGomokuScore(value);
                break;
            case "象棋戰績":
                profile.setChessRecord(value);
                break;
        }
    }

    public final void parseProfileLines() {
        // Skips parsing until the terminal's current state equals this command's target.
        if (!Terminal.getInstance().getPttState().equals(userState)) return;

        String line1 = Terminal.getInstance().getLine(1);

        String line2 = Terminal.getInstance().getLine(2);

        String line3 = Terminal.getInstance().getLine(3);

        String line4 = Terminal.getInstance().getLine(4);

        String line5 = Terminal.getInstance().getLine(5);

        // Rows that do not match the pattern are skipped, leaving their fields empty.
        for (String line : Arrays.asList(line1, line2, line3, line4, line5)) {
            Matcher matcher = linePattern.matcher(line);
            String key;
            String value;
            if (matcher.find()) {
                key = matcher.group(1);
                value = matcher.group(2);
                setProfileItem(key, value);
                key = matcher.group(3);
                value = matcher.group(4);
                setProfileItem(key, value);
            }
        }

        // Rows 7 and 22 are passed as given to buildSpannedRange. The profile is finished even if
        // no row matched.
        profile.setStyledContent(AnsiTextUtils.buildSpannedRange(Terminal.getInstance(), 7, 22));
        finish(profile);
        return;
    }

    @Override
    public void onEvent(EventType eventType, Object obj) {
        if (eventType == EventType.PTTSTATE_CHANGE) {
            // The event object is compared with userState, so only a change into this command's
            // target triggers parsing; every event is still passed on to super.
            if (obj.equals(userState)) {
                parseProfileLines();
            }
        } else if (eventType == EventType.USERLIST_NOSUCH_USERID) {
            fail(ErrorCode.NO_ITEMS, null);
        }
        super.onEvent(eventType, obj);
    }
}
