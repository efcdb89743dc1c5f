/*
 * Recognizes the repeated-login warning on the terminal's last row, found through getRows() minus
 * one, and dismisses it with pressAnyKey whenever a next state is reported.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class TooFrequentLoginState extends State {
	
	public static State recognize(Terminal term) {
		String line24 = term.getLine(term.getRows()-1);
		if(line24.contains("◆ 請勿頻繁登入以免造成系統過度負荷")){
			return new TooFrequentLoginState();
		}

		return null;
	}
	
	public TooFrequentLoginState(){
	}
	
	@Override
	public boolean equals(Object other) {
		if(other instanceof TooFrequentLoginState){
			return true;
		}
		return false;
	}
	
	@Override
	public void onNextState(State next){
		PttActions.pressAnyKey();
	}
	
	
}
