/*
 * In-memory description of one entry in a board list, which may be a real board, a folder, a
 * category, a separator line or a back item, plus display data such as popularity text and its
 * colour, favourite state and a new-articles flag. Kind flags start false with the entry enabled
 * and are raised by setters, while setName also detects the separator.
 */
package com.velvelor.breezeptt.model;

public class PTTBoard {

	private String name;
	private String description;

	private String popularity;
	private int popularityColor;

	private int id; // board id
	private boolean isFavorite;

	// The data is a folder that contains more info
	private boolean isFolder;
	private boolean isCategory;
	private boolean isSeparator;
	private boolean isBackItem;
	private boolean isEnabled;

	private boolean hasNewArticles;

	/**
	 * Defaults describe an ordinary enabled board with no new articles; favourite and id keep
	 * Java's false and zero.
	 */
	public PTTBoard() {
		isFolder = false;
		isCategory = false;
		isSeparator = false;
		isBackItem = false;
		isEnabled = true;

		hasNewArticles = false;
	}

	public String getDescription() {
		return description;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPopularity() {
		return popularity;
	}

	public int getPopularityColor() {
		return popularityColor;
	}

	public void setPopularityColor(int popularityColor) {
		this.popularityColor = popularityColor;
	}

	public boolean isBackItem() {
		return isBackItem;
	}

	public boolean isCategory() {
		return isCategory;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public boolean isFolder() {
		return isFolder;
	}

	public boolean isHasNewArticles() {
		return hasNewArticles;
	}

	public boolean isSeparator() {
		return isSeparator;
	}

	public void setCategory(boolean isCategory) {
		this.isCategory = isCategory;
	}

	public void setDescription(String s) {
		description = s;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public void setFavorite(boolean isFalvorite) {
		isFavorite = isFalvorite;
	}

	public void setHasNewArticles(boolean hasNewArticles) {
		this.hasNewArticles = hasNewArticles;
	}

	public void setId(int _i) {
		id = _i;
	}

	/**
	 * One-way setter: nothing here clears the back-item flag once set, and setIsFolder works the
	 * same way.
	 */
	public void setIsBackItem() {
		isBackItem = true;
	}

	public void setIsFolder() {
		isFolder = true;
	}

	public void setName(String _s) {
		name = _s;

		// A name of exactly twelve hyphens marks the entry as a separator; any other name leaves
		// the flag as it was, so a later rename never clears it.
		if (name.equals("------------")) { // add separator line
			isSeparator = true;
		}
	}

	public void setPopularity(String s) {
		popularity = s;
	}

	// Sync the other board object, from other properties that may be more accurate
	public void syncFromOther(PTTBoard other) {
		// Name, id and the folder, category, separator, back-item and enabled flags are left as
		// they are on this object.
		description = other.description;
		hasNewArticles = other.hasNewArticles;
		popularity = other.popularity;
		popularityColor = other.popularityColor;
		isFavorite = other.isFavorite;
	}
}
