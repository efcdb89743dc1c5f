/*
 * Holds article-list filters as an ordered list of (kind, value) pairs, plus a separate
 * thread-search mode carrying a date and author. make and addSearch append pairs, setThreadSearch
 * replaces them with one title, and lookups scan the list front to back. Equality compares only
 * list size and membership, and getDiffCriteria uses the same membership test. Instances cross
 * Android components as Parcels, with each CriteriaItem written by its own Creator.
 */
package com.velvelor.breezeptt.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

// The search criteria to filter the results in the article list
public class SearchCriteria implements Parcelable {

	public enum SearchItem {
		TITLE, PUSHCOUNT, AUTHOR
	}

	public static class CriteriaItem implements Parcelable {
		@Override
		public boolean equals(Object otherObject) {
			if (!(otherObject instanceof CriteriaItem)) {
				return false;
			}
			CriteriaItem otherItem = (CriteriaItem) otherObject;
			// Null-safe value test: two items of the same kind with both values null are equal.
			// List.contains relies on this in equals and getDiffCriteria.
			return (searchItem == otherItem.searchItem)
					&& (value == null ? otherItem.value == null : value.equals(otherItem.value));
		}

		public SearchItem searchItem;
		public String value;

		public CriteriaItem() {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Stores the enum ordinal, with -1 for null, and the Parcel constructor maps it back
			// through values(), so reordering SearchItem constants changes what existing parcels
			// decode to.
			dest.writeInt(this.searchItem == null ? -1 : this.searchItem.ordinal());
			dest.writeString(this.value);
		}

		protected CriteriaItem(Parcel in) {
			int tmpSearchItem = in.readInt();
			this.searchItem = tmpSearchItem == -1 ? null : SearchItem.values()[tmpSearchItem];
			this.value = in.readString();
		}

		public static final Creator<CriteriaItem> CREATOR = new Creator<CriteriaItem>() {
			@Override
			public CriteriaItem createFromParcel(Parcel source) {
				return new CriteriaItem(source);
			}

			@Override
			public CriteriaItem[] newArray(int size) {
				return new CriteriaItem[size];
			}
		};
	}

	/**
	 * Ordered filter entries; one kind can appear more than once, and get returns the first match.
	 */
	List<CriteriaItem> criteriaItems;

	boolean isThreadSearch;
	String threadSearchDate;
	String threadSearchAuthor;

	public SearchCriteria(SearchItem item, String value) {
		criteriaItems = new ArrayList<>(3);
		isThreadSearch = false;
		threadSearchAuthor = "";
		threadSearchDate = "";

		addItem(item, value);
	}

	private void addItem(SearchItem item, String value) {
		CriteriaItem criteriaItem = new CriteriaItem();
		criteriaItem.searchItem = item;
		criteriaItem.value = value;
		criteriaItems.add(criteriaItem);
	}

	public static SearchCriteria make(SearchItem item, String value) {
		return new SearchCriteria(item, value);
	}

	/**
	 * Returns this so calls chain, e.g. make(TITLE, "x").addSearch(AUTHOR, "y") yields two items
	 * in that order.
	 */
	public SearchCriteria addSearch(SearchItem item, String value) {
		addItem(item, value);
		return this;
	}

	public void clear() {
		criteriaItems.clear();
	}

	/**
	 * Calls author.equals(item.value), so the argument must be non-null, while a null stored value
	 * simply fails to match.
	 */
	public boolean containsAuthorSearch(String author) {
		for (CriteriaItem item : criteriaItems) {
			if (item.searchItem == SearchItem.AUTHOR && author.equals(item.value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object otherObject) {
		if (!(otherObject instanceof SearchCriteria)) {
			return false;
		}

		SearchCriteria criteria = (SearchCriteria) otherObject;
		// The thread-search flag, date and author play no part in equality.
		if (criteriaItems.size() != criteria.criteriaItems.size()) {
			return false;
		} else {
			// Return true if all the items in this Criteria are contained in the other criteria
			for (CriteriaItem item : criteriaItems) {
				if (!criteria.criteriaItems.contains(item)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Returns null both when no item of this kind exists and when the first one holds a null
	 * value.
	 */
	public String get(SearchItem item) {
		for (CriteriaItem criteriaItem : criteriaItems) {
			if (criteriaItem.searchItem == item) {
				return criteriaItem.value;
			}
		}
		return null;
	}

	// Return a new SearchCriteria containing search parameters that are not in (@otherCriteria)
	public SearchCriteria getDiffCriteria(SearchCriteria otherCriteria) {
		SearchCriteria newCriteria = new SearchCriteria();

		// The other criteria contains items that are not in this criteria,
		// so an empty criteria is returned

		for (CriteriaItem item : otherCriteria.criteriaItems) {
			if (!criteriaItems.contains(item)) {
				return newCriteria;
			}
		}

		// Example: this = {TITLE:a, AUTHOR:b} and other = {TITLE:a} pass the first loop, so only
		// AUTHOR:b is copied into the result.
		for (CriteriaItem item : criteriaItems) {
			if (!otherCriteria.criteriaItems.contains(item)) {
				newCriteria.addSearch(item.searchItem, item.value);
			}
		}
		return newCriteria;

	}

	/**
	 * Returns the live list, so changes made by callers alter this criteria.
	 */
	public List<CriteriaItem> getItems() {
		return criteriaItems;
	}

	public String getThreadSearchAuthor() {
		return threadSearchAuthor;
	}

	public String getThreadSearchDate() {
		return threadSearchDate;
	}

	public boolean hasPushItem() {
		for (CriteriaItem item : criteriaItems) {
			if (item.searchItem == SearchItem.PUSHCOUNT) {
				return true;
			}
		}
		return false;
	}

	public boolean hasPushOrAuthorItem() {
		for (CriteriaItem item : criteriaItems) {
			if (item.searchItem == SearchItem.AUTHOR || item.searchItem == SearchItem.PUSHCOUNT) {
				return true;
			}
		}
		return false;
	}

	public boolean isEmpty() {
		return criteriaItems.isEmpty();
	}

	public boolean isThreadSearch() {
		return isThreadSearch;
	}

	public void remove(CriteriaItem item) {
		if (item == null) {
			return;
		}

		for (CriteriaItem criteriaItem : criteriaItems) {
			// Matches by kind and value, not identity, and removes only the first match; the break
			// stops the for-each right after the list is modified.
			if (criteriaItem.searchItem == item.searchItem && criteriaItem.value.equals(item.value)) {
				criteriaItems.remove(criteriaItem);
				break;
			}
		}

	}

	/**
	 * Drops every existing filter, keeps the subject as the only TITLE item, and stores author and
	 * date in the separate thread fields.
	 */
	public void setThreadSearch(String subject, String author, String date) {
		criteriaItems.clear();
		CriteriaItem item = new CriteriaItem();
		item.searchItem = SearchItem.TITLE;
		item.value = subject;
		criteriaItems.add(item);
		isThreadSearch = true;
		threadSearchAuthor = author;
		threadSearchDate = date;
	}

	@Override
	public String toString() {
		String s = "SearchCriteria:";
		if (isThreadSearch) {
			s += "thread:";
		}
		for (CriteriaItem item : criteriaItems) {
			s += item.searchItem + " : " + item.value + ",";
		}
		return s;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order (list, flag byte, date, then author) must match the read order in the
		// Parcel constructor.
		dest.writeTypedList(this.criteriaItems);
		dest.writeByte(this.isThreadSearch ? (byte) 1 : (byte) 0);
		dest.writeString(this.threadSearchDate);
		dest.writeString(this.threadSearchAuthor);
	}

	@Override
	public SearchCriteria clone() {
		// Fresh CriteriaItem objects are built, so the clone's list can change without touching
		// this one.
		SearchCriteria clonedCriteria = new SearchCriteria();
		for (CriteriaItem item : criteriaItems) {
			clonedCriteria.addSearch(item.searchItem, item.value);
			clonedCriteria.threadSearchAuthor = threadSearchAuthor;
			clonedCriteria.threadSearchDate = threadSearchDate;
			clonedCriteria.isThreadSearch = isThreadSearch;
		}
		return clonedCriteria;
	}

	public SearchCriteria() {
		criteriaItems = new ArrayList<>(3);
		isThreadSearch = false;
		threadSearchAuthor = "";
		threadSearchDate = "";
	}

	protected SearchCriteria(Parcel in) {
		this.criteriaItems = in.createTypedArrayList(CriteriaItem.CREATOR);
		this.isThreadSearch = in.readByte() != 0;
		this.threadSearchDate = in.readString();
		this.threadSearchAuthor = in.readString();
	}

	public static final Creator<SearchCriteria> CREATOR = new Creator<SearchCriteria>() {
		@Override
		public SearchCriteria createFromParcel(Parcel source) {
			return new SearchCriteria(source);
		}

		@Override
		public SearchCriteria[] newArray(int size) {
			return new SearchCriteria[size];
		}
	};
}
