/*
 * Persistent Realm record for one monitored article thread: where the thread lives (host, board,
 * starting AID), its user id, subject, author and date text, when monitoring began, and the
 * thread's article counters with an update flag. Each field is private and read or written only
 * through its paired getter and setter.
 */
package com.velvelor.breezeptt.model;

import io.realm.RealmObject;

public class MonitorArticleItem extends RealmObject {
	/**
	 * Realm builds instances through this public no-argument constructor, so it has to stay even
	 * though it does nothing.
	 */
	public MonitorArticleItem() {

	}

	public String getAID() {
		return AID;
	}

	public String getAuthor() {
		return author;
	}

	public String getBoardName() {
		return boardName;
	}

	public String getDateTime() {
		return DateTime;
	}

	public String getPttHost() {
		return pttHost;
	}

	public long getStartMonitorTime() {
		return startMonitorTime;
	}

	public String getSubject() {
		return subject;
	}

	public int getTotalThreadArticleCount() {
		return totalThreadArticleCount;
	}

	public int getUnreadThreadArticleCount() {
		return unreadThreadArticleCount;
	}

	public String getUserid() {
		return userid;
	}

	/**
	 * The getter for the update flag is named hasUpdate rather than isHasUpdate; setHasUpdate is
	 * its paired setter.
	 */
	public boolean hasUpdate() {
		return hasUpdate;
	}

	public void setAID(String AID) {
		this.AID = AID;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setBoardName(String boardName) {
		this.boardName = boardName;
	}

	/**
	 * This writes the capitalised DateTime field, which holds the article date as plain text, not
	 * a parsed time.
	 */
	public void setDateTime(String dateTime) {
		DateTime = dateTime;
	}

	public void setHasUpdate(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
	}

	public void setPttHost(String pttHost) {
		this.pttHost = pttHost;
	}

	public void setStartMonitorTime(long startMonitorTime) {
		this.startMonitorTime = startMonitorTime;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTotalThreadArticleCount(int totalThreadArticleCount) {
		this.totalThreadArticleCount = totalThreadArticleCount;
	}

	public void setUnreadThreadArticleCount(int unreadThreadArticleCount) {
		this.unreadThreadArticleCount = unreadThreadArticleCount;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	// The host for this specific article request. Ex. ptt.cc, ptt2.cc, ptt3.cc
	private String pttHost;

	// The board name where the article browsing was started
	private String boardName;

	private String AID; // The AID of the first article the monitor started with
	private String userid;
	private String subject;
	private String author;
	private long startMonitorTime;
	private String DateTime;

	/**
	 * Total and unread article counts for the thread are set independently, and nothing here keeps
	 * unread at or below total, so callers update both together.
	 */
	private int totalThreadArticleCount;
	private int unreadThreadArticleCount;
	private boolean hasUpdate;

}
