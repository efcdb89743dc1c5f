/*
 * Detects a board's announcement screen, either waiting for a keypress or still animating, and
 * streams its content to listeners. recognize requires a changed bottom row and rules out screens
 * that match the cover or post-notification checks. onStateResume and onTerminalChange render rows
 * 0 to 22 as styled text and send either BOARDCOVER_ANIMATION_UPDATE or, once the continue prompt
 * appears, BOARDCOVER_GET_COMPLETED. Leaving for another kind of state sends down.
 */
package com.velvelor.breezeptt.state;

import android.text.SpannableStringBuilder;

import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.HashSet;

public class BoardAnnouncementState extends State {

	boolean animating = false;

	public static State recognize(Terminal term) {
		String lastLine = term.getLine(23);
		String screenText = term.getScreenText();


			// isCover is true only when the screen holds both fixed escape-coded strings and the
			// AID label; such screens are not taken as announcements.
			boolean isCover = screenText.contains("\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510")
				&& screenText.contains("\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518")
				&& screenText.contains("文章代碼(AID)");
		boolean notification = term.getScreenText().contains("順利貼出佈告");
		// Requiring row 23 to have changed stops a prompt that is still on screen from being
		// recognized again.
		boolean updated = term.getLineUpdatedCols(23)>0;
		String announcementProgessLine = ">>> 動畫播放中... 可按 q, Ctrl-C 或其它任意鍵停止";
		boolean isAnimatorPlaying = lastLine.contains(announcementProgessLine);
		// The board name is taken from PttActions' current board, and instances with the same name
		// (case ignored) are equal.
		String lastBoardViewed = PttActions.getCurrentBoard();

		if (((lastLine.contains("請按任意鍵繼續")
				&& term.getCursorRow()==23)
				|| isAnimatorPlaying)
				&&

					 !isCover
					&& !notification
					&& updated
			) {
			return new BoardAnnouncementState(lastBoardViewed, isAnimatorPlaying);
		}
		return null;
	}

	private SpannableStringBuilder annotation;


	@Override
	public void onStateResume(){
		super.onStateResume();
		// Rows 0 to 22 are rendered with their terminal attributes; the prompt on row 23 decides
		// whether the content is final or still animating.
		annotation = AnsiTextUtils.buildSpannedRange(Terminal.getInstance(), 0, 22);
		if(Terminal.getInstance().getLine(23).contains("請按任意鍵繼續")) {
			animating = false;
			Terminal.getInstance().notifyPttEvent(EventType.BOARDCOVER_GET_COMPLETED, annotation);
		} else {
			Terminal.getInstance().notifyPttEvent(EventType.BOARDCOVER_ANIMATION_UPDATE, annotation);
		}

	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof BoardAnnouncementState) {
			BoardAnnouncementState another = (BoardAnnouncementState) other;
			if( another.boardName.equalsIgnoreCase(this.boardName)) {
				return true;
			}
		}
		return false;
	}

	public BoardAnnouncementState(String boardName){
		this(boardName, false);
	}

	String boardName;

	public BoardAnnouncementState(String boardName, boolean isAnimatorPlaying) {
		pushable = false;
		this.boardName = boardName;

		animating = isAnimatorPlaying;
		if (isAnimatorPlaying) {
			registerAnnouncement(boardName);
		}
	}

	@Override
	public void onTerminalChange(){
		// Updates are sent only while animating; after BOARDCOVER_GET_COMPLETED, further screen
		// changes are ignored.
		if(isAnimating()) {
			annotation = AnsiTextUtils.buildSpannedRange(Terminal.getInstance(), 0, 22);
			if (Terminal.getInstance().getLine(23).contains("請按任意鍵繼續")) {
				animating = false;
				Terminal.getInstance().notifyPttEvent(EventType.BOARDCOVER_GET_COMPLETED, annotation);
			} else {
				Terminal.getInstance().notifyPttEvent(EventType.BOARDCOVER_ANIMATION_UPDATE, annotation);
			}
		}
	}

	public SpannableStringBuilder getAnnotation(){
		return annotation;
	}

	public boolean isAnimating(){
		return animating;
	}

	@Override
	public String toString() {
		return "BoardAnnoucementState:"+boardName;
	}

	/**
	 * Static and shared by all instances; boards are added when an animating announcement is
	 * recognized, and nothing here removes them.
	 */
	static HashSet<String> shownAnnouncements=new HashSet<String>();

	public static void registerAnnouncement(String boardName){
		shownAnnouncements.add(boardName);
	}

	@Override
	public void onNextState(State next){
		if(next==null) return;
		// Exact class comparison, so another announcement screen sends no key.
		if( next.getClass() == BoardAnnouncementState.class){
			return;
		}
		PttActions.sendDown();
	}
}
