/*
 * Stand-in for the AT Internet (Xiti) analytics SDK, which no registry serves.
 * Only the members the app calls.
 */
package com.atinternet.tracker;

/**
 * Told when a configuration given to {@link Tracker#setConfig} is in force.
 */
public interface SetConfigCallback {
	void setConfigEnd();
}
