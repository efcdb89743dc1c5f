/*
 * Notification tagged NEW_MAIL or DRAFT, with an optional attached draft.
 */
package com.velvelor.breezeptt.model;

public class PTTopiaNotification {
	public Type type;
	public Draft draft;

	public PTTopiaNotification(Type _type) {
		type = _type;
	}

	public enum Type {
		NEW_MAIL, DRAFT;

	}

}
