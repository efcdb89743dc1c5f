package com.velvelor.breezeptt;

public class ArticleInfo {
	public boolean isRead;
	public String title;
	public String author;
	public int index;
	public String content;
	public String board;

	public boolean isPinned;
	public boolean hasPush;
	public boolean hasArrow;
	public boolean isMarked;
	public boolean selected = false;

	// Board-row values the list parser fills and the board screens show: the push count text
	// ("爆", "X1", digits), the "轉" (forwarded) mark, and whether the row showed a new-push mark
	// before the article was opened. A board row keeps its date in title and its title in content.
	public String pushCount;
	public boolean isForwarded;
	public boolean previousHasNewPush;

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
