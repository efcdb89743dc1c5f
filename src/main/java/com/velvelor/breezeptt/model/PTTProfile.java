/*
 * Realm-persisted account profile holding a string id, an age flag, a verification flag and a
 * PCoin balance kept as a long, each reached only through its getter and setter.
 */
package com.velvelor.breezeptt.model;

import io.realm.RealmObject;

public class PTTProfile extends RealmObject {

	private String id;
	private boolean is18YearsOld;
	private long PCoin;
	private boolean isAccountVerfied;

	/**
	 * Realm instantiates the record through this public no-argument constructor.
	 */
	public PTTProfile() {

	}

	public String getId() {
		return id;
	}

	public long getPCoin() {
		return PCoin;
	}

	public boolean is18YearsOld() {
		return is18YearsOld;
	}

	public boolean isAccountVerfied() {
		return isAccountVerfied;
	}

	public void setAccountVerfied(boolean isAccountVerfied) {
		this.isAccountVerfied = isAccountVerfied;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIs18YearsOld(boolean is18YearsOld) {
		this.is18YearsOld = is18YearsOld;
	}

	public void setPCoin(long pCoin) {
		PCoin = pCoin;
	}

}
