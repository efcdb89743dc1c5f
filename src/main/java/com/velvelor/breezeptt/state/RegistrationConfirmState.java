/*
 * Recognizes the registration prompt from rows 0 and 22 of the singleton Terminal rather than the
 * passed term, and declines the prompt with sendNoEnter each time a next state is reported.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class RegistrationConfirmState extends State {
	
	public static State recognize(Terminal term) {
		if(Terminal.getInstance().getLine(0).startsWith(" 未完成註冊認證  您的帳號尚未完成認證")
		&&Terminal.getInstance().getLine(22).startsWith("您確定要填寫註冊單嗎(Y/N)？")
			){
			return new RegistrationConfirmState();
		}

		return null;
	}
	
	public RegistrationConfirmState(){
		pushable = false;
	}
	
	@Override
	public boolean equals(Object other) {
		if(other instanceof RegistrationConfirmState){
			return true;
		}
		return false;
	}
	
	@Override
	public void onNextState(State next){
		PttActions.sendNoEnter();
	}
	
	
}
