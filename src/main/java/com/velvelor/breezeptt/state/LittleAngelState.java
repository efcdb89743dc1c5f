/*
 * Recognizes the chat menu that holds the angel pager setting. It turns a setting label into the
 * digit key the menu expects.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class LittleAngelState extends State {

    public LittleAngelState() {
        listMode = false;
        pushable = false;
        articleMode = false;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LittleAngelState;
    }

    public static State recognize(Terminal t) {
        final String firstline = t.getLine(0);

        if (firstline.startsWith("【休閒聊天") &&
                t.getScreenText().contains("設定小天使神諭呼叫器(可直接按數字選取,方便設定熱鍵也避免誤按)")) {
            return new LittleAngelState();
        }
        return null;
    }

    /**
     * The three labels map to keys 1, 2 and 3. Any other label sends nothing, and a null option
     * throws NullPointerException at equals.
     */
    public void handleBellOption(String option) {
        if (option.equals("開放")) {
            PttActions.sendInput("1");
        } else if (option.equals("停收")) {
            PttActions.sendInput("2");
        } else if (option.equals("關閉")) {
            PttActions.sendInput("3");
        }
    }

    /**
     * Screen changes are deliberately ignored while on this menu.
     */
    @Override
    public void onTerminalChange() {
    }
}
