package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * One entry of the drawer menu, read from the menu JSON, with the issues of its category. Two
 * entries are equal when they have the same name and action, so parsing the menu again does not
 * add an entry twice.
 */
public class MenuEntry {

	public String entryName;
	public String entryAction;
	public String entryIcon;
	public String urlToOpen;
	public boolean isALaUneMenu;
	public boolean isACategory;
	public boolean isAKiosque;

	/** Drawable of the entry's icon; 0 when the icon name was not recognised. */
	private int iconResId;

	private final ArrayList<Issue> issuesArrayList = new ArrayList<Issue>();

	public int getIconResId() {
		return iconResId;
	}

	public void setIconResourceId(int iconResId) {
		this.iconResId = iconResId;
	}

	public ArrayList<Issue> getIssuesArrayList() {
		return issuesArrayList;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof MenuEntry)) {
			return false;
		}
		MenuEntry other = (MenuEntry) object;
		return TextUtils.equals(entryName, other.entryName) && TextUtils.equals(entryAction, other.entryAction);
	}

	@Override
	public int hashCode() {
		return (entryName + "|" + entryAction).hashCode();
	}
}
