/*
 * Pairs a string key with an int count, built either empty or with both values at once.
 */
package com.talrovel.accuroam.core.dao.entity;

public class KeyCount extends BaseRecord {

	private String key;
	private int count;

	public KeyCount() {
		super();
	}

	public KeyCount(String key, int count) {
		super();
		this.key = key;
		this.count = count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getCount() {
		return count;
	}

	public String getKey() {
		return key;
	}

}
