/*
 * Shows version strings and a device label, and turns taps on its menu, share and send-identifier
 * buttons into actions. onFinishInflate looks up the children and wires the buttons. The setters
 * then fill the texts, so they must run after inflation. Share and send taps go to optional
 * callbacks set by the owner, while the menu button toggles the sliding menu obtained from
 * MainFragment.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.marslhebdo.R;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Settings screen: application and reader versions, the reader device kind and a button that
 * sends the device identifier.
 */
public class SettingsView extends LinearLayout {

	public interface SettingsViewCallback {
		void onSendUDIDButtonClicked();
	}

	private SettingsViewCallback settingsViewCallback;
	private ShareButtonCallback shareButtonCallback;
	private TextView titleTextView;
	private TextView applicationVersionTextView;
	private TextView readerVersionTextView;
	private TextView readerDeviceTextView;

	public SettingsView(Context context) {
		super(context);
	}

	public SettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		titleTextView = (TextView) findViewById(R.id.title_text_view);
		applicationVersionTextView = (TextView) findViewById(R.id.application_version_text_view);
		readerVersionTextView = (TextView) findViewById(R.id.reader_version_text_view);
		readerDeviceTextView = (TextView) findViewById(R.id.reader_device_text_view);

		View openMenuButton = findViewById(R.id.open_menu_button);
		// In landscape the menu button is hidden and gets no listener; in other orientations it
		// toggles the menu. The orientation is read once, at inflation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			openMenuButton.setVisibility(GONE);
		} else {
			openMenuButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
					// Toggles the menu: an open menu is closed back to the content, and a closed
					// one is opened.
					if (slidingMenu.isMenuShowing()) {
						slidingMenu.showContent();
					} else {
						slidingMenu.showMenu();
					}
				}
			});
		}
		// Looked up without being kept in a field, since only its listener is needed.
		findViewById(R.id.share_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shareButtonCallback != null) {
					shareButtonCallback.onShareButtonPressed();
				}
			}
		});
		findViewById(R.id.send_udid_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (settingsViewCallback != null) {
					settingsViewCallback.onSendUDIDButtonClicked();
				}
			}
		});
	}

	public void setViewTitle(String title) {
		titleTextView.setText(title);
	}

	public void setSettingsViewCallback(SettingsViewCallback settingsViewCallback) {
		this.settingsViewCallback = settingsViewCallback;
	}

	public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
		this.shareButtonCallback = shareButtonCallback;
	}

	public void setApplicationVersion(String version) {
		// The version is formatted into the shell_application_version string resource as its
		// argument.
		applicationVersionTextView.setText(getContext().getString(R.string.shell_application_version, version));
	}

	public void setReaderVersion(String version) {
		readerVersionTextView.setText(getContext().getString(R.string.shell_reader_version, version));
	}

	public void setMozzoReaderDeviceText(String text) {
		readerDeviceTextView.setText(text);
	}

	public void hideMozzoReaderDeviceInfo() {
		// GONE rather than INVISIBLE, so the row takes no space.
		readerDeviceTextView.setVisibility(GONE);
	}
}
