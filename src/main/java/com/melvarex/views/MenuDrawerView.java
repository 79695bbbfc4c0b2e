/*
 * Builds the drawer rows from a list of name and icon pairs and reports taps through
 * MenuViewCallback. Entries are added with addMenuViewEntry and only turned into rows when
 * fillViewWithData runs, which replaces every existing row. Clearing the list does not remove rows
 * already built. Child views are looked up in onFinishInflate, so the view must come from a layout
 * containing the entries layout and the kiosque button.
 */
package com.melvarex.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.marslhebdo.R;
import com.melvarex.utils.Utils;
import com.melvarex.widget.OpenSansTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer menu: one row (icon and name) per entry, in the order they were added, the selected row
 * highlighted, and a kiosque login/logout button at the bottom.
 */
public class MenuDrawerView extends LinearLayout {

	public interface MenuViewCallback {
		void onMenuItemClicked(int index);

		void onCorporateLoginButtonClicked();
	}

	/** Name and icon of each entry, in insertion order; names may repeat. */
	private final List<Pair<String, Integer>> menuViewEntries = new ArrayList<Pair<String, Integer>>();
	private MenuViewCallback menuViewCallback;
	private LinearLayout entriesLayout;
	private Button kiosqueLoginButton;

	public MenuDrawerView(Context context) {
		super(context);
	}

	public MenuDrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		entriesLayout = (LinearLayout) findViewById(R.id.menu_entries_layout);
		kiosqueLoginButton = (Button) findViewById(R.id.kiosque_login_button);
		kiosqueLoginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no callback set, the tap is ignored.
				if (menuViewCallback != null) {
					menuViewCallback.onCorporateLoginButtonClicked();
				}
			}
		});
	}

	public void setMenuViewCallback(MenuViewCallback menuViewCallback) {
		this.menuViewCallback = menuViewCallback;
	}

	public void clearMenuViewEntriesMap() {
		menuViewEntries.clear();
	}

	public void addMenuViewEntry(String name, int iconResId) {
		menuViewEntries.add(new Pair<String, Integer>(name, iconResId));
	}

	/**
	 * Rebuilds the rows from the entries added since the last clear. A tap selects the row and
	 * reports its index.
	 */
	public void fillViewWithData() {
		// Old rows are removed first so that repeated calls do not stack duplicates.
		entriesLayout.removeAllViews();
		// 12 dp is converted once per rebuild and used both as the row padding and as the gap
		// between icon and text.
		int padding = Utils.convertDpIntoItsEquivalentPx(getContext(), 12);
		for (int i = 0; i < menuViewEntries.size(); i++) {
			// A final copy for the anonymous listener; each row reports its own position, which
			// equals its entry's index in the list.
			final int index = i;
			TextView row = new OpenSansTextView(getContext());
			row.setText(menuViewEntries.get(i).first);
			// The icon goes on the left at its intrinsic size; zero for the other sides means no
			// drawable there.
			row.setCompoundDrawablesWithIntrinsicBounds(menuViewEntries.get(i).second, 0, 0, 0);
			row.setCompoundDrawablePadding(padding);
			row.setPadding(padding, padding, padding, padding);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setTextColor(Color.WHITE);
			// 18 is in scaled pixels, the default unit of setTextSize(float).
			row.setTextSize(18);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row is highlighted before the callback runs, so the callback already
					// sees it selected.
					setMenuItemSelectedAtIndex(index);
					if (menuViewCallback != null) {
						menuViewCallback.onMenuItemClicked(index);
					}
				}
			});
			entriesLayout.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	public void setMenuItemSelectedAtIndex(int index) {
		// Works on the current child rows, so an index outside 0 to count - 1 simply clears every
		// highlight.
		for (int i = 0; i < entriesLayout.getChildCount(); i++) {
			View row = entriesLayout.getChildAt(i);
			row.setSelected(i == index);
			// A resource id of 0 removes the background from rows that are not selected.
			row.setBackgroundResource(i == index ? R.color.primary : 0);
		}
	}

	public void showLoginKiosque() {
		// Differs from showLogoutKiosque only in its text; showKiosqueLoginButton keeps whatever
		// text is already there.
		kiosqueLoginButton.setText(R.string.connect);
		kiosqueLoginButton.setVisibility(VISIBLE);
	}

	public void showLogoutKiosque() {
		kiosqueLoginButton.setText(R.string.disconnect);
		kiosqueLoginButton.setVisibility(VISIBLE);
	}

	public void showKiosqueLoginButton() {
		kiosqueLoginButton.setVisibility(VISIBLE);
	}
}
