package com.velvelor.breezeptt.model;

/**
 * Plain result holder; both flags stay false until set.
 */
public class MonitorArticleResult {
	public boolean isArticleExisted; // false if the article is no longer on the server
	public boolean hasNewUpdate;

}
