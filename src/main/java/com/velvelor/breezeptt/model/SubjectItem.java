package com.velvelor.breezeptt.model;

// The subject item that contains the article number and subject and article ID,
public class SubjectItem {

	/**
	 * Plain mutable holder with no checks. Counts and IDs default to zero, strings to null and
	 * flags to false until filled.
	 */
	public String subject;
	public int articleCount;
	public int latestArticleID;
	public String firstAuthor;
	public String firstDate;
	public String latestAuthor;
	public String latestDate;
	public int totalPushCount;
	public int maxPushCount; // The highest push score in the thread
	public boolean isAllRead;
	public boolean isPushUncertain = false;
	public boolean isUncertain = false; // Indicates when the subject item is retrieved not by parsing the article list
										// but by filling up with some basic values.
										// when this is true, we need to obtain the detail value by sending request
	// to parse the article list page for detailed info

	public boolean isTopFixed = false; // Indicates the article is still on the top (M.xxx.A) even though the date changed
	public int topFixedItemID = 0;
	public int firstArticleID = 0; // The first article ID if the top is fixed

	public boolean previousHasNewPush = false;
	public int hasNewPushItemCount = 0;

	public int unReadArticleNumberInThread = 0; // The current unread article number (count from the first article in
												// this thread
	public int unReadArticleID = 0; // The ID of the first unread article in a thread
	public boolean includeFirstArticle;

	/**
	 * The two flags are separate, so a thread can be marked queried while its count is still not
	 * retrieved.
	 */
	public boolean articleCountQueried = false; // Indicates whether we have queried this thread info already
	public boolean articleCountRetrieved = false; // Indicates whether the thread item count has been retrieved or not

}
