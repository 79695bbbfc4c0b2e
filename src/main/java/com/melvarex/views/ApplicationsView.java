/*
 * Inflated screen listing associated applications in a grid, with a title, a menu toggle and a
 * share button. Callers add entries with addApplicationViewAdapterToList, then call
 * fillGridWithApplicationViewAdapters to attach the adapter that renders them. Grid taps report
 * the tapped position through a weakly held ApplicationsViewCallback, and share taps go to a
 * weakly held ShareButtonCallback.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.marslhebdo.MainActivity;
import com.melvarex.marslhebdo.R;
import com.melvarex.utils.LazyImageLoader;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ApplicationsView extends LinearLayout {
	public interface ApplicationsViewCallback {
		public void onAssociatedApplicationClicked(int position);
	}

	static class ViewHolder {
		ImageView applicationImageView;
		TextView applicationLabelTextView;
		TextView applicationDescriptionTextView;
	}

	/**
	 * Plain data for one grid cell: label, description and the URL of its icon.
	 */
	public static class ApplicationViewAdapter {
		public String label;
		public String description;
		public String iconURL;
	}

	/**
	 * Reads applicationViewAdaptersList directly, so entries added after the adapter is attached
	 * are not shown until the grid is told to refresh.
	 */
	private class ApplicationGridArrayAdapter extends BaseAdapter {
		private LazyImageLoader lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(getContext());

		@Override
		public int getCount() {
			return applicationViewAdaptersList.size();
		}

		/**
		 * Items are not exposed through getItem or getItemId; clicks are identified by position
		 * alone.
		 */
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
			ViewHolder viewHolder;
			// Recycled cells keep their ViewHolder in the tag, so findViewById runs only when a
			// cell is first inflated.
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.application_grid_item_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.applicationImageView = (ImageView) convertView.findViewById(R.id.application_image_view);
				viewHolder.applicationLabelTextView = (TextView) convertView.findViewById(R.id.application_label_text_view);
				viewHolder.applicationDescriptionTextView = (TextView) convertView.findViewById(R.id.application_description_text_view);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.applicationLabelTextView.setText(applicationViewAdaptersList.get(position).label);
			viewHolder.applicationDescriptionTextView.setText(applicationViewAdaptersList.get(position).description);
			// The icon is loaded by the shared image loader, with assoc_app_cover as the
			// placeholder image.
			lazyImageLoader.DisplayImage(applicationViewAdaptersList.get(position).iconURL, Long.MIN_VALUE, viewHolder.applicationImageView, R.drawable.assoc_app_cover);
			return convertView;
		}

	}

	View.OnClickListener shareButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (shareButtonCallbackWeakReference.get() != null) {
				shareButtonCallbackWeakReference.get().onShareButtonPressed();
			}
		}
	};

	/**
	 * The position given to the callback is the index in applicationViewAdaptersList, in the order
	 * entries were added.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (applicationsViewCallbackWeakReference.get() != null) {
				applicationsViewCallbackWeakReference.get().onAssociatedApplicationClicked(position);
			}

		}
	};
	private WeakReference<ShareButtonCallback> shareButtonCallbackWeakReference;

	private TextView viewTitleTextView;

	private GridView appliactionGridView;

	/**
	 * Created empty in initView, so entries can only be added after inflation.
	 */
	private List<ApplicationViewAdapter> applicationViewAdaptersList;

	private WeakReference<ApplicationsViewCallback> applicationsViewCallbackWeakReference;

	public ApplicationsView(Context context) {
		super(context);
	}

	public ApplicationsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ApplicationsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	private void initView() {
		// Get the title text view
		viewTitleTextView = (TextView) findViewById(R.id.title_text_view);
		// Instantiate the list that will contain ApplicationViewAdapter objects
		// for each data provided
		applicationViewAdaptersList = new ArrayList<ApplicationsView.ApplicationViewAdapter>();
		// Instantiate GridView which displays list of available applications
		appliactionGridView = (GridView) findViewById(R.id.applications_grid_view);
		// Set callback for click on the proper application image
		appliactionGridView.setOnItemClickListener(onItemClickListener);
		// Get the instance of open menu button and get an action to perform
		// when this button is pressed
		ImageView openMenuButton = (ImageView) findViewById(R.id.open_menu_button);
		if (openMenuButton != null) {
			openMenuButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
					// In landscape the menu stays beside the contents: there is none to slide.
					if (slidingMenu == null) {
						return;
					}
					if (slidingMenu.isMenuShowing()) {
						slidingMenu.showContent();
					} else {
						slidingMenu.showMenu();
					}
				}
			});
		}
		// Set callback to the share button
		if (MainActivity.DEVICE_IS_A_TABLET) {
			// The share_button id names a LinearLayout on tablets and an ImageView on phones, so
			// the cast has to match the device type.
			final LinearLayout shareButtonLinearLayout = (LinearLayout) findViewById(R.id.share_button);
			shareButtonLinearLayout.setOnClickListener(shareButtonClickListener);
		} else {
			final ImageView shareButtonImageView = (ImageView) findViewById(R.id.share_button);
			shareButtonImageView.setOnClickListener(shareButtonClickListener);
		}
	}

	public void setApplicationsViewCallback(ApplicationsViewCallback applicationsViewCallback) {
		applicationsViewCallbackWeakReference = new WeakReference<ApplicationsView.ApplicationsViewCallback>(applicationsViewCallback);
	}

	public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
		shareButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(shareButtonCallback);
	}

	public void setViewTitle(String title) {
		viewTitleTextView.setText(title);
	}

	/**
	 * Entries are appended in call order, and that order sets their grid position.
	 */
	public void addApplicationViewAdapterToList(String label, String description, String iconURL) {
		final ApplicationViewAdapter applicationViewAdapter = new ApplicationViewAdapter();
		applicationViewAdapter.label = label;
		applicationViewAdapter.description = description;
		applicationViewAdapter.iconURL = iconURL;
		applicationViewAdaptersList.add(applicationViewAdapter);
	}

	/**
	 * Call after all entries are added; every call attaches a new adapter over the same list.
	 */
	public void fillGridWithApplicationViewAdapters() {
		appliactionGridView.setAdapter(new ApplicationGridArrayAdapter());
	}
}
