/*
 * Stand-in for the AT Internet (Xiti) analytics SDK, which no registry serves.
 * Only the members the app calls.
 */
package com.atinternet.tracker;

/**
 * A custom variable that rides along with the next hit of its tracker.
 */
public class CustomVar {

	public enum CustomVarType {
		App, Screen
	}

	final int id;
	final String value;
	final CustomVarType type;

	CustomVar(int id, String value, CustomVarType type) {
		this.id = id;
		this.value = value;
		this.type = type;
	}

	@Override
	public String toString() {
		return type.name() + id + "=" + value;
	}
}
