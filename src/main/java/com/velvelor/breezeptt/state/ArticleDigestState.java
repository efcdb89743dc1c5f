/*
 * Recognizes the digest screen by a marker in the top terminal row and backs out of it with goBack
 * whenever onNextState is called; every instance equals every other, so any two digest screens
 * count as the same state.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class ArticleDigestState extends State {
	
	public static ArticleDigestState recognize(Terminal term) {
		String line1 = term.getLine(0);
		if(line1.contains("文摘《")){
			return new ArticleDigestState();
		}
		return null;
	}
	
	public ArticleDigestState(){
		pushable = false;
		listMode = false;
		articleMode = false;
	}
	
	@Override
	public boolean equals(Object other) {
		if(other instanceof ArticleDigestState){
			return true;
		}
		return false;
	}
	
	@Override
	public void onNextState(State next){
		PttActions.goBack();
	}
	

}
