/*
 * Recognizes the reply-mail prompt by its rows 0 and 4 and keys it by the current article number,
 * which equality compares. onStateStart keeps the original subject from row 3. onNextState answers
 * whichever prompt is showing at that moment.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class StartReplyMailState extends State {
	
	public static State recognize(Terminal term) {
		String line1 = term.getLine(0);
		String line5 = term.getLine(4);
		if(line1.startsWith("【 回  信 】")
				&&line5.startsWith("採用原標題[Y/n]?")){
			return new StartReplyMailState(term.getArticleNumber());
		}
		return null;
	}
	
	public StartReplyMailState(int articleNumber){
		mailId = articleNumber;
		pushable = false;
		articleMode = false;
		listMode = false;
	}
	
	@Override
	public boolean equals(Object other) {
		
		if(other instanceof StartReplyMailState){
			StartReplyMailState another = (StartReplyMailState)other;
			if( another.mailId == mailId){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onStateStart(){
		String line4 = Terminal.getInstance().getLine(3);
		// The prefix is five characters long, so substring(5) keeps the text after it. Without the
		// prefix, subject stays null.
		if(line4.startsWith("原標題: "))
			subject = line4.substring(5).trim();
	}
	
	String subject;
	int mailId;
	
	public String getSubject(){
		return subject;
	}
	
	@Override
	public String toString(){
		return "StartReplyMailState mailid="+mailId;
	}
	
	@Override
	public void onNextState(State next){
		// The quote question on row 22 gets one CRLF, a continue prompt on row 23 gets Enter, and
		// anything else gets two CRLFs.
		if(Terminal.getInstance().getLine(22).startsWith("請問要引用原文嗎")){
			PttActions.sendInput("\r\n");
		}
		else if(Terminal.getInstance().getLine(23).contains("[按任意鍵繼續]")){
			PttActions.sendEnter();
		}
		else
			PttActions.sendInput("\r\n\r\n");
	}
}
