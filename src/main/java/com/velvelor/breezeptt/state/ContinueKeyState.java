/*
 * Recognizes a continue prompt on row 23 while the cursor sits at column 79 or beyond, and keeps
 * the text before the prompt as the title. On any transition it marks the requested board as not
 * found and presses a key.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContinueKeyState extends State {
    String title;

    public ContinueKeyState(String title) {
        listMode = false;
        pushable = false;
        articleMode = false;
        this.title = title;
    }

    /**
     * The prompt text and the cursor position must both hold. The regex then takes what lies
     * between the diamond marker and the prompt, trimmed. Without the marker the match fails and
     * null is returned, even though the prompt is on screen.
     */
    public static State recognize(Terminal terminal) {
        String lastLine = terminal.getLine(23);
        boolean atPostion = (terminal.getCursorRow() == 23 && terminal.getCursorCol() >= 79);
        boolean hasContinuePrompt = lastLine.contains("[按任意鍵繼續]");
        if (hasContinuePrompt && atPostion) {
            Pattern pattern = Pattern.compile("\\s*◆\\s(.*)\\[按任意鍵繼續\\]");
            Matcher matcher = pattern.matcher(lastLine);
            if (matcher.find()) {
                return new ContinueKeyState(matcher.group(1).trim());
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContinueKeyState)) {
            return false;
        }
        ContinueKeyState s = (ContinueKeyState) o;
        // Instances are equal only when their titles match, so a notice with different text counts
        // as a different state.
        return s.title.equals(this.title);
    }

    @Override
    public void onNextState(State nextState) {
        // A notice in answer to a board request: the board is not there, as the next request
        // reports (PttActions.selectBoard).
        PttActions.boardNotFound = PttActions.boardRequested;
        PttActions.pressAnyKey();
    }
}
