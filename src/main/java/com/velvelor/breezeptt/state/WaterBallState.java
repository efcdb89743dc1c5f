/*
 * Recognizes water ball screens by row 0: a line starting with the sent prefix, or one matching
 * the throw pattern. On each terminal change it follows the review header on row 1. Moving to any
 * next state sends Enter.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.regex.Pattern;

public class WaterBallState extends State {
    /**
     * Example: "丟 abc 水球:" matches with group 1 "abc"; the spaces around the name are optional.
     */
    static Pattern waterBallPattern = Pattern.compile("丟\\s*(\\S*)\\s*水球:");

    // true while the water ball review header is on screen
    boolean waterBallActive = false;

    // true when the review header shows the Ctrl-F Ctrl-G hint
    boolean hintShown = false;

    public static State recognize(Terminal t) {
        String firstLine = t.getLine(0);
        if(firstLine.startsWith("水球丟過去：")) {
            return new WaterBallState();
        }  else if(waterBallPattern.matcher(firstLine).find()){
            return new WaterBallState();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof WaterBallState);
    }

    @Override
    public void onTerminalChange() {
        String line = Terminal.getInstance().getLine(1);
        // When row 1 lacks the header, only waterBallActive is cleared; hintShown keeps its last
        // value.
        if(line.startsWith("\u2500\u2500\u2500\u2500\u2500\u2500\u2500水\u2500球\u2500回\u2500顧")) {
            waterBallActive = true;
            if(Terminal.getInstance().getLine(1).contains("Ctrl-F Ctrl-G")) {
                hintShown = true;
            } else {
                hintShown = false;
            }
        } else {
            waterBallActive = false;
        }
    }
    public boolean isHintShown() {
        return hintShown;
    }
    public boolean isWaterBallActive() {
        return waterBallActive;
    }

    @Override
    public void onNextState(State next) {
        PttActions.sendEnter();
    }
}
