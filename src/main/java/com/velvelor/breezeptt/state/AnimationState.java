/*
 * Recognizes the screen where an animation is playing, by the stop hint at the start of row 23,
 * but only while PttActions.replyPending is set; all instances compare equal.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class AnimationState extends State {
	public static State recognize(Terminal term) {
		String statusline23 = term.getLine(23);

		if (statusline23.startsWith(" >>> 動畫播放中... 可按 q, Ctrl-C 或其它任意鍵停止") && PttActions.replyPending) {
			return new AnimationState();
		}
		return null;
	}

	public AnimationState() {
	}

    @Override
    public boolean equals(Object o) {
        return o instanceof AnimationState;
    }
}
