/*
 * Detects a pushed message on row 0 by the pattern "丟 name:" and answers it with
 * PttActions.sendNoEnter, whatever state comes next. Every instance equals every other.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushNotifyState extends State {
    /**
     * Group 1 captures the non-space text before the colon, which may be empty.
     */
    static Pattern pushPattern = Pattern.compile("丟\\s+(\\S*):");


    public static State recognize(Terminal t) {
        String lineStatus = t.getLine(0);
        Matcher matcher = pushPattern.matcher(lineStatus);

        if (matcher.find()) {
            return new PushNotifyState();
        }
        return null;
    }


    @Override
    public boolean equals(Object o) {
        return (o instanceof PushNotifyState);
    }

    @Override
    public void onNextState(State next) {
        PttActions.sendNoEnter();
    }
}
