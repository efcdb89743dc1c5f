/*
 * Recognizes the new-post screen in which row 19 names the board and row 21 lists numbered title
 * categories. Row 23 must be blank, and row 21 must not start with the reuse-original-title
 * prompt. recognize collects the categories into titleOptions. onTerminalChange watches row 22 to
 * report rejected category text and, once per instance, the start of title entry. Two instances
 * are equal when their board names match ignoring case.
 */
package com.velvelor.breezeptt.state;

import android.text.TextUtils;

import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StartNewArticleState extends State {
    /**
     * Group 1 is the run of non-space characters inside the brackets, which is the board name.
     * Group 2 is the rest of the text up to the final word, trimmed of surrounding spaces.
     */
    static Pattern patternStartString = Pattern.compile("發表文章於【\\s*(\\S+)\\s* 】\\s*(.*\\S)\\s*看板");
    /**
     * Each match is one or two digits, a dot, and an optional space followed by non-space text.
     * For example, "1.AA 12. BB" yields "AA" and " BB", keeping the space.
     */
    static Pattern titleSelectPattern = Pattern.compile("\\d{1,2}\\.(\\s?\\S+)");
    String boardName = "";
    boolean titleEditStarted=false;

    public StartNewArticleState(String boardName) {
        this.boardName = boardName;
        pushable = false;
        articleMode = false;
        listMode = false;
    }

    public static State recognize(Terminal t) {
        String boardName="";
        String lastline = t.getLine(19);
        String choose_line = t.getLine(21);
        String finalline = t.getLine(23);
        Matcher matcher = patternStartString.matcher(lastline);
        StartNewArticleState state = null;

        if (matcher.find()) {
            // Skips the reuse-original-title variant and screens with text on row 23. Both of
            // these leave state null.
            if (!choose_line.startsWith("採用原標題") && TextUtils.isEmpty(finalline.trim())) {
                // not title editing
                boardName = matcher.group(1);
                state = new StartNewArticleState(boardName);
                matcher.group(2);
                // titleOptions is assigned only here, so an instance built directly by the
                // constructor returns null from getTitleOptions.
                state.titleOptions = new ArrayList<>();
                Matcher selectMatcher = titleSelectPattern.matcher(choose_line);
                while (selectMatcher.find()) {
                    String selection = selectMatcher.group(1);
                    state.titleOptions.add(selection);
                }
            }
        }
        return state;
    }

    public void onStateResume() {
        super.onStateResume();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StartNewArticleState) {
            return ((StartNewArticleState) obj).boardName.equalsIgnoreCase(boardName);
        }
        return false;
    }

    @Override
    public void onTerminalChange() {
        String line = Terminal.getInstance().getLine(22);
        // Row 22 text of three or more trimmed characters that is neither the title prompt nor a
        // six-space indent is reported as an unusable category. This fires on every change while
        // such text is shown.
        if (line.trim().length() >= 3 &&
                !line.startsWith("標題：")  &&
                !line.startsWith("      "))  {
            // category cannot be used
            Terminal.getInstance().notifyPttEvent(EventType.EDIT_CATEGORY_CANNOT_USE, line.trim());
        } else if (line.startsWith("標題：") && !titleEditStarted)  {
            // The flag makes START_EDIT_WAIT_TITLE fire only once per instance.
            titleEditStarted = true;
            Terminal.getInstance().notifyPttEvent(EventType.START_EDIT_WAIT_TITLE, line.trim());
        }
    }

    public String getBoardName() {
        return boardName;
    }

    public List<String> getTitleOptions() {
        return titleOptions;
    }

    public boolean isTitleEditStarted() {
        return titleEditStarted;
    }

    @Override
    public String toString() {
        return "StartNewArticleState board=" + boardName;
    }

    List<String> titleOptions;

    @Override
    public void onNextState(State nextState) {
        // On the title prompt, one Enter is sent. Otherwise two Enters are sent.
        if (Terminal.getInstance().getLine(22).startsWith("標題")) {
            // title editing
            PttActions.sendEnter();
        } else {
            PttActions.sendEnter();
            PttActions.sendEnter();
        }
    }
}
