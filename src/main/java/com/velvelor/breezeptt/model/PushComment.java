package com.velvelor.breezeptt.model;

import android.text.SpannableStringBuilder;

public class PushComment {
	public enum PushType {
		PUSHTYPE_PUSH, PUSHTYPE_BOO, PUSHTYPE_ARROW, PUSHTYPE_UNKNOWN;

		@Override
		public String toString() {
			// These are the symbols shown beside a comment. PUSHTYPE_UNKNOWN and any other value
			// render as a single space.
			switch (this) {
				case PUSHTYPE_PUSH:
					return "推";
				case PUSHTYPE_BOO:
					return "噓";
				case PUSHTYPE_ARROW:
					return "→";
				default:
					return " ";
			}
		}
	}

	/**
	 * Compares author, date, type and content only; image, spannables, IP and origin-author flag
	 * are ignored. The other comment's author, date and content must be non-null.
	 */
	@Override
	public boolean equals(Object otherObj) {
		if (!(otherObj instanceof PushComment)) {
			return false;
		}
		PushComment other = (PushComment) otherObj;
		return other.author.equals(author) && other.date.equals(date) && other.pushType == pushType
				&& other.pushContent.equals(pushContent);
	}

	@Override
	public String toString() {
		return pushType + " author=" + author + " date= " + date + " content=" + pushContent;
	}

	public PushType pushType;
	public String author;
	public String date; // The date string, already converted to local date format
	public String pushContent;
	public String imageURL;
	public SpannableStringBuilder rawSpannable;
	public SpannableStringBuilder pushContentSpannable;

	public int imageStartPos; // The image position in the raw content, kept for recalculating the image position in the formatted text
	public boolean setImageSpan; // Indicates whether the image started to be inserted into the spannable

	public boolean isOriginAuthor;

	public String ipAddress;

	public PushComment() {
		// Author and date are left null here and must be set before equals is used.
		pushType = PushType.PUSHTYPE_UNKNOWN;
		pushContent = "";
		imageURL = null;
		imageStartPos = 0;
		setImageSpan = false;
		isOriginAuthor = false;

		ipAddress = null;
	}
}
