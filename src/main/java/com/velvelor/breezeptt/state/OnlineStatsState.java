/*
 * Recognizes the hourly login statistics screen by its top and bottom rows and leaves it. The
 * first onNextState call goes back once and schedules a check two seconds later that goes back
 * again if this state is still current. onStateStop cancels that check.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class OnlineStatsState extends State {
	
	public static State recognize(Terminal term) {
		String line1 = term.getLine(0);
		String line24 = term.getLine(23);
		if( line1.contains("每小時上站人次統計")
				&& line24.startsWith("  瀏覽")){
			// The top row is kept as message, and equality compares it, so two screens with
			// different titles are different states.
			return new OnlineStatsState(term.getLine(0));
		}
		return null;
	}
	
	public OnlineStatsState(String message){
		pushable = false;
		listMode = false;
		articleMode = false;
		this.message=message;
	}

	@Override
	public boolean equals(Object other) {
		if(other instanceof OnlineStatsState){
			OnlineStatsState another = (OnlineStatsState)other;
			return another.message.equals(message);
		}
		return false;
	}

	/**
	 * Guards onNextState so the back key and the delayed check are issued only once per instance.
	 */
	boolean pressedOnce = false;
	String message;
	
	@Override
	public void onStateStop(){
		super.onStateStop();
		Terminal.getInstance().mainHandler.removeCallbacks(recheckTask);
	}
	
	
	Runnable recheckTask = new Runnable(){

		@Override
		public void run() {
			State nowState = Terminal.getInstance().getPttState();
			if( nowState instanceof OnlineStatsState){
				Logger.logVerbose("Login", "runnableCheckIfNeedPressTwice");
				PttActions.goBack();
			}
		}
		
	};
	
	@Override
	public void onNextState(State next){
		if( !pressedOnce){
			PttActions.goBack();
			pressedOnce = true;
			// 2000 ms delay on the Terminal's main handler; the removal in onStateStop keeps the
			// check from running after this state has ended.
			Terminal.getInstance().mainHandler.postDelayed(recheckTask, 2000);
		}
	}
	
}
