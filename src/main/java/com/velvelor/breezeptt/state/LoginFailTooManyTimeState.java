/*
 * Recognizes a failed-login screen, only while the current state is WelcomeState. When a next
 * state is reported with no action pending, it disconnects and marks the terminal logged out.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class LoginFailTooManyTimeState extends State {
	
	public static State recognize(Terminal term) {
		if (term.getScreenText()
				.contains("請仔細回憶您的密碼")
			&&term.getPttState() instanceof WelcomeState){
			return State.canonicalize(new LoginFailTooManyTimeState());
		}

		return null;
	}
	
	public LoginFailTooManyTimeState(){
		pushable = false;
	}
	
	@Override
	public boolean equals(Object other) {
		if(other instanceof LoginFailTooManyTimeState){
			return true;
		}
		return false;
	}
	
	@Override
	public void onNextState(State next){
		if(next==null) return;
		// pending is inherited from State; when it is set, the disconnect and logout are skipped.
		if(pending ) {
			Logger.logVerbose("CON", "already done action");
			return;
		}
		PttActions.disconnectPtt();
		Terminal.getInstance().setLoggedIn(false);
	}
	
	@Override
	public String toString(){
		return "LoginFailTooManyTimeState";
	}
}
