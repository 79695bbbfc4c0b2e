/*
 * Connects the bookmark panel to the shared BookmarksManager. On construction it registers itself
 * as the view's callback, copies each stored bookmark into the view's rows in order, and then
 * attaches the list adapter. Adding appends the same bookmark to the manager's list and to the
 * rows; removing deletes the same index from both, so the two lists must stay in step.
 */
package com.melvarex.widget.readerMenu;

import android.text.TextUtils;

import com.melvarex.marslhebdo.R;
import com.melvarex.model.Bookmark;
import com.melvarex.utils.BookmarksManager;

import java.lang.ref.WeakReference;

public class FavorisMenuViewController {

	private WeakReference<FavorisMenuView> favorisMenuViewWeakReference;

	/**
	 * Strong reference used by the callbacks; the weak one is read only when filling from the
	 * model.
	 */
	private FavorisMenuView favorisMenuView;

	private BookmarksManager bookmarksManager;

	public FavorisMenuViewController(FavorisMenuView favorisMenuView) {

		this.favorisMenuView = favorisMenuView;
		favorisMenuViewWeakReference = new WeakReference<FavorisMenuView>(favorisMenuView);

		bookmarksManager = BookmarksManager.getBookmarksManager();

		favorisMenuView.setFavorisMenuViewCallback(favorisMenuViewCallback);

		fillFavoriViewAdaptersFromModel();
	}

	FavorisMenuView.FavorisMenuViewCallback favorisMenuViewCallback = new FavorisMenuView.FavorisMenuViewCallback() {

		@Override
		public void onAddBookmarkButtonClicked(String bookmarkLabel, int bookmarkPage) {
			// An empty or null label falls back to the new_bookmark string.
			if (TextUtils.isEmpty(bookmarkLabel)) {
				bookmarkLabel = favorisMenuView.getContext().getString(R.string.new_bookmark);
			}

			// The bookmark is tied to the issue the manager reports as current.
			Bookmark bookmark = new Bookmark(bookmarksManager.getCurrentIssueContentId(), bookmarkLabel, bookmarkPage);
			bookmarksManager.bookmarksList.add(bookmark);

			favorisMenuView.addFavorisViewAdapterToList(bookmarkLabel, bookmarkPage);
			favorisMenuView.refreshListView();
		}

		@Override
		public void onRemoveBookmarkButtonClicked(int bookmarkPosition) {
			// bookmarkPosition is the row position. It matches the manager's index because both
			// lists were filled and appended in the same order.
			bookmarksManager.bookmarksList.remove(bookmarkPosition);

			favorisMenuView.removeFavorisViewAdapterAtIndex(bookmarkPosition);
			favorisMenuView.refreshListView();
		}

	};

	protected void fillFavoriViewAdaptersFromModel() {
		if (favorisMenuViewWeakReference.get() != null) {
			for (Bookmark bookmark : bookmarksManager.bookmarksList) {
				favorisMenuViewWeakReference.get().addFavorisViewAdapterToList(bookmark.label, bookmark.pageNumber);
			}

			favorisMenuViewWeakReference.get().fillListViewWithFavorisViewAdapter();
		}
	}

}
