package com.velvelor.breezeptt;

public class ArticleInfo {
	public boolean isRead;
	public String title;
	public String author;
	public int index;
	public String content;
	public String board;

	public boolean isLocked;
	public boolean hasPush;
	public boolean hasArrow;
	public boolean isMarked;
	public boolean selected = false;

	static {
		new ArticleInfo();
	}

	public boolean isDeleted() {
		return "-".equals(author);
	}

	public boolean isEmptyContent() { return content.equals("###<<EMPTY>>###"); }

	public void markDeleted(){
		author = "-";
		content = "(本文已被刪除)";
	}
}
