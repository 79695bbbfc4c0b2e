/*
 * Lays out a bookmark panel for the reader: a rounded header showing the current page, a text
 * field with an add button, and a list of saved bookmarks with page thumbnails. Sizes and
 * positions are computed by hand in onMeasure and onLayout as fractions of the width. After
 * inflation the view looks up its children and then creates a FavorisMenuViewController, which
 * registers itself as the callback and fills favorisViewAdaptersList from the stored bookmarks.
 * Add and delete clicks go to that callback, which updates the model and this list at the same
 * index. Tapping a row jumps the reader to the bookmarked page and closes the menu through the
 * weakly held FCReaderMenuView.
 */
package com.melvarex.widget.readerMenu;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.controllers.FCReadActivity;
import com.melvarex.marslhebdo.R;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FavorisMenuView extends ViewGroup {

	/**
	 * Assigned from outside and read when a row is tapped to close the menu, so it has to be set
	 * before then.
	 */
	public WeakReference<FCReaderMenuView> fCReaderMenuViewWeakReference;

	private View topBack;

	private TextView pageNumberTextView;

	private EditText favorisEditText;

	private ImageView addFavorisButton;

	private ListView favorisListView;

	/**
	 * Row data in display order. Positions here match indices in the bookmark manager's list,
	 * which is what lets a removal use one index for both.
	 */
	private List<FavorisViewAdapter> favorisViewAdaptersList;

	private FavorisMenuViewController favorisMenuViewController;

	private WeakReference<FavorisMenuViewCallback> favorisMenuViewCallbackWeakReference;

	/**
	 * Read from the hosting FCReadActivity's controller field, so the context must be that
	 * activity; it supplies the current page, page navigation and thumbnails.
	 */
	private MozzoReaderController mozzoReaderController;

	private FavorisListArrayAdapter favorisListArrayAdapter;

	public FavorisMenuView(Context context) {
		super(context);
	}

	public FavorisMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FavorisMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface FavorisMenuViewCallback {

		public void onAddBookmarkButtonClicked(String bookmarkLabel, int bookmarkPage);

		public void onRemoveBookmarkButtonClicked(int bookmarkPosition);

	}

	public void setFavorisMenuViewCallback(FavorisMenuViewCallback favorisMenuViewCallback) {
		this.favorisMenuViewCallbackWeakReference = new WeakReference<FavorisMenuView.FavorisMenuViewCallback>(favorisMenuViewCallback);
	}

	/**
	 * Children exist only once inflation has finished, so the widget lookup waits until here.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initializeWidgets();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void initializeWidgets() {

		mozzoReaderController = ((FCReadActivity) getContext()).controller;

		topBack = findViewById(R.id.favoris_menu_top_back);

		PaintDrawable roundedCornerBack = new PaintDrawable();
		roundedCornerBack.getPaint().setColor(Utils.getColorWrapper(getContext(), R.color.PanelsColor));
		roundedCornerBack.setCornerRadius(6);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			topBack.setBackground(roundedCornerBack);
		} else {
			topBack.setBackgroundDrawable(roundedCornerBack);
		}

		pageNumberTextView = (TextView) findViewById(R.id.page_number_text_view);

		favorisEditText = (EditText) findViewById(R.id.favoris_edit_text);
		PaintDrawable editTextRoundedCornerBack = new PaintDrawable();
		editTextRoundedCornerBack.getPaint().setColor(Utils.getColorWrapper(getContext(), android.R.color.white));
		editTextRoundedCornerBack.setCornerRadius(3);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			favorisEditText.setBackground(editTextRoundedCornerBack);
		} else {
			favorisEditText.setBackgroundDrawable(editTextRoundedCornerBack);
		}
		favorisEditText.setHintTextColor(Utils.getColorWrapper(getContext(), R.color.light_grey));

		addFavorisButton = (ImageView) findViewById(R.id.add_favoris_button);
		addFavorisButton.setOnClickListener(onClickListener);

		favorisListView = (ListView) findViewById(R.id.favoris_list_view);
		favorisListView.setOnItemClickListener(onItemClickListener);

		// The list must exist before the controller is created on the next step, because its
		// constructor immediately adds every stored bookmark to it.
		favorisViewAdaptersList = new ArrayList<FavorisMenuView.FavorisViewAdapter>();

		// Created last, because its constructor registers the callback and calls
		// fillListViewWithFavorisViewAdapter, which needs favorisListView to be found already.
		favorisMenuViewController = new FavorisMenuViewController(this);

	}

	/**
	 * Builds a fresh adapter over favorisViewAdaptersList. refreshListView depends on this having
	 * run, since the adapter field is null until then.
	 */
	public void fillListViewWithFavorisViewAdapter() {
		favorisListArrayAdapter = new FavorisListArrayAdapter();
		favorisListView.setAdapter(favorisListArrayAdapter);
	}

	/**
	 * Sends the typed text and the reader's current zero-based page. The field is cleared only
	 * when a callback is registered, and the controller replaces an empty label.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (favorisMenuViewCallbackWeakReference.get() != null) {
				favorisMenuViewCallbackWeakReference.get().onAddBookmarkButtonClicked(favorisEditText.getText().toString(), mozzoReaderController.getCurrentPage());
				favorisEditText.setText("");
			}
		}
	};

	View.OnClickListener deleteBookmarkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// The tag holds the row position, not a page. The callback removes by index.
			int position = Integer.parseInt(view.getTag(R.string.page_number_tag).toString());

			if (favorisMenuViewCallbackWeakReference.get() != null) {
				favorisMenuViewCallbackWeakReference.get().onRemoveBookmarkButtonClicked(position);
			}
		}
	};

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The row's tag holds the bookmark's zero-based page, set each time the row is bound.
			int pageNumber = Integer.parseInt(view.getTag(R.string.page_number_tag).toString());

			mozzoReaderController.goToPage(pageNumber, false);

			if (fCReaderMenuViewWeakReference.get() != null) {
				fCReaderMenuViewWeakReference.get().closeMenu();
			}

		}
	};

	/**
	 * One row's data; pageNumber is zero-based, and rows display it plus one.
	 */
	public static class FavorisViewAdapter {

		public int pageNumber;
		public String iconURL;
		public String label;

	}

	/**
	 * Every child gets an exact size derived from 95% of the available width. For 1000 px: width
	 * 950, header 950×332, page label 712×133, text field 665×133, add button 76×76, and the list
	 * gets the full height minus the 332 px header.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec) * 95 / 100;

		topBack.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(width * 35 / 100, MeasureSpec.EXACTLY));

		int pageNumberTextViewWidth = MeasureSpec.makeMeasureSpec(width * 75 / 100, MeasureSpec.EXACTLY);
		int pageNumberTextViewHeight = MeasureSpec.makeMeasureSpec(width * 14 / 100, MeasureSpec.EXACTLY);
		pageNumberTextView.measure(pageNumberTextViewWidth, pageNumberTextViewHeight);

		int favorisEditTextWidth = MeasureSpec.makeMeasureSpec(width * 70 / 100, MeasureSpec.EXACTLY);
		int favorisEditTextHeight = MeasureSpec.makeMeasureSpec(width * 14 / 100, MeasureSpec.EXACTLY);
		favorisEditText.measure(favorisEditTextWidth, favorisEditTextHeight);

		int addFavorisButtonWidth = MeasureSpec.makeMeasureSpec(width * 8 / 100, MeasureSpec.EXACTLY);
		int addFavorisButtonHeight = MeasureSpec.makeMeasureSpec(width * 8 / 100, MeasureSpec.EXACTLY);
		addFavorisButton.measure(addFavorisButtonWidth, addFavorisButtonHeight);

		int favorisListViewWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int favorisListViewHeight = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - (width * 35 / 100), MeasureSpec.EXACTLY);
		favorisListView.measure(favorisListViewWidth, favorisListViewHeight);

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * For a 1000 px wide view betweenPanel is 25, so the 950 px header spans 25 to 975 with equal
	 * margins. internLayoutSpace is 15% of the 332 px header height, 49, and serves as the inner
	 * padding.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// Refreshed on every layout pass, showing the zero-based current page plus one.
		pageNumberTextView.setText(String.format(getContext().getString(R.string.page_number), mozzoReaderController.getCurrentPage() + 1));

		int betweenPanel = (int) (getMeasuredWidth() * 2.5 / 100);

		topBack.layout(betweenPanel, betweenPanel, topBack.getMeasuredWidth() + betweenPanel, topBack.getMeasuredHeight() + betweenPanel);

		int internLayoutSpace = topBack.getMeasuredHeight() * 15 / 100;

		pageNumberTextView.layout(topBack.getLeft() + internLayoutSpace, topBack.getTop() + internLayoutSpace / 2, topBack.getLeft() + internLayoutSpace + pageNumberTextView.getMeasuredWidth(), topBack.getTop() + internLayoutSpace + pageNumberTextView.getMeasuredHeight());

		// The right edge is half the sum of the header's left edge, its right edge and the field
		// width: (25 + 975 + 665) / 2 = 832. Top and bottom are 2/5 and 3/7 of sums of the label
		// bottom, header bottom and field height, so with a label bottom of 207 and a header
		// bottom of 357 the field spans 172 to 298.
		favorisEditText.layout(topBack.getLeft() + internLayoutSpace, (pageNumberTextView.getBottom() + topBack.getBottom() - favorisEditText.getMeasuredHeight()) * 2 / 5, (topBack.getLeft() + topBack.getRight() + favorisEditText.getMeasuredWidth()) / 2, (pageNumberTextView.getBottom() + topBack.getBottom() + favorisEditText.getMeasuredHeight()) * 3 / 7);

		// Sits half the inner padding to the right of the text field and reuses the field's
		// vertical bounds.
		addFavorisButton.layout(favorisEditText.getRight() + internLayoutSpace / 2, (pageNumberTextView.getBottom() + topBack.getBottom() - favorisEditText.getMeasuredHeight()) * 2 / 5, favorisEditText.getRight() + internLayoutSpace / 2 + addFavorisButton.getMeasuredWidth(), (pageNumberTextView.getBottom() + topBack.getBottom() + favorisEditText.getMeasuredHeight()) * 3 / 7);

		favorisListView.layout(betweenPanel, topBack.getBottom() + betweenPanel, betweenPanel + favorisListView.getMeasuredWidth(), topBack.getBottom() + favorisListView.getMeasuredHeight() - 2 * betweenPanel);
	}

	/**
	 * Appends only to the row data; callers follow with refreshListView so the list shows it.
	 */
	public void addFavorisViewAdapterToList(String label, int pageNumber) {
		FavorisViewAdapter favorisViewAdapter = new FavorisViewAdapter();
		favorisViewAdapter.label = label;
		favorisViewAdapter.pageNumber = pageNumber;

		favorisViewAdaptersList.add(favorisViewAdapter);
	}

	/**
	 * The index must be inside the list; it is the same index the controller removes from the
	 * bookmark manager's list.
	 */
	public void removeFavorisViewAdapterAtIndex(int index) {
		favorisViewAdaptersList.remove(index);
	}

	public void refreshListView() {
		favorisListArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * getItem and getItemId return null and 0, so an item click reads the page from the row's tag
	 * instead.
	 */
	private class FavorisListArrayAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return favorisViewAdaptersList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			ViewHolder viewHolder = null;

			// A recycled row already carries its ViewHolder as its default tag. The keyed page tag
			// is stored separately, so the two coexist.
			if (row == null) {
				LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = layoutInflater.inflate(R.layout.favoris_item_layout, null);

				viewHolder = new ViewHolder();
				viewHolder.pageThumbImageView = (ImageView) row.findViewById(R.id.favori_page_image_view);
				viewHolder.favoriTitleTextView = (TextView) row.findViewById(R.id.favoris_title_text_view);
				viewHolder.pageNumberTextView = (TextView) row.findViewById(R.id.page_number_text_view);
				viewHolder.deleteFavoriImageView = (ImageView) row.findViewById(R.id.delete_favoris_image_view);

				row.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) row.getTag();
			}

			MozzoBitmap bmp;
			// If the thumbnail cannot be read, the stack trace is printed and the row still gets
			// its label and page number, keeping whatever image a recycled row held before.
			try {
				row.setTag(R.string.page_number_tag, favorisViewAdaptersList.get(position).pageNumber);

				bmp = mozzoReaderController.mzFile.getPage(favorisViewAdaptersList.get(position).pageNumber).getMiniThumb();

				viewHolder.pageThumbImageView.setImageBitmap(bmp.bmp);

			} catch (IOException e) {
				e.printStackTrace();
			}

			viewHolder.favoriTitleTextView.setText(favorisViewAdaptersList.get(position).label);
			viewHolder.pageNumberTextView.setText(String.format(getContext().getString(R.string.page_number), favorisViewAdaptersList.get(position).pageNumber + 1));

			// The row position changes as rows are recycled, so the tag is reset on each bind; one
			// listener instance serves every row.
			viewHolder.deleteFavoriImageView.setTag(R.string.page_number_tag, position);
			viewHolder.deleteFavoriImageView.setOnClickListener(deleteBookmarkClickListener);

			return row;
		}
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView pageThumbImageView;
		TextView pageNumberTextView;
		TextView favoriTitleTextView;
		ImageView deleteFavoriImageView;

	}

}
