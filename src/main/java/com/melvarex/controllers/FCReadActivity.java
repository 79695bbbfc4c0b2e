/*
 * Runs a full-screen reader for one issue. onCreate reads the launch extras and sets the static
 * state shared with the Mozzo library: resource ids, file proxy directory and bitmap budget. It
 * then builds a MozzoReaderController, attaches an FCReaderMenuView as its listener and extra
 * component, and makes the controller the content view. The lifecycle methods keep that shared
 * state in step: onResume re-points the proxy, restarts autostart components and the preview
 * timer, onPause saves bookmarks and pauses the preview, and onStart/onStop switch interactive
 * components on and off. In preview mode, the end of the preview period shows a buy popup, and
 * each of its outcomes closes the reader through finish(ReaderCloseAction).
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoNativeInterface;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.utils.BookmarksManager;
import com.melvarex.utils.PreviewManager;
import com.melvarex.utils.ReaderEventsListener;
import com.melvarex.utils.StatisticManager;
import com.melvarex.widget.readerMenu.BuyIssuePopupHandler;
import com.melvarex.widget.readerMenu.FCReaderMenuView;

import java.lang.ref.WeakReference;

public class FCReadActivity extends Activity implements MozzoExternalRuleListener {

	/**
	 * Static handle to the most recently created reader, assigned as the very last step of
	 * onCreate.
	 */
	public static FCReadActivity readerInstance;
	public static String RSAKeyDir = null;

	public String issueContentId;
	public MozzoReaderController controller;
	public DisplayMetrics displayMetrics;
	public String documentRootDir;
	public MozzoIssue.ReadingDirection readingDirection;
	public String contentName;

	private String categoryName;
	private String contentDate;
	private boolean hasReflow;
	public ReadIssueCommand.IssuePlayMode issuePlayMode;
	private BookmarksManager bookmarksManager;
	private int previewDurationInSeconds;
	private String issuePrice;
	private PreviewManager previewManager;
	private BuyIssuePopupHandler buyIssuePopupHandler;

	/**
	 * Reported to the calling activity under READER_CLOSE_ACTION; PURCHASE is sent only from the
	 * buy button of the preview popup.
	 */
	public enum ReaderCloseAction {
		DEFAULT, PURCHASE
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Cached bitmaps are released synchronously before the new issue loads; a failure is
			// only printed so that startup continues.
			MozzoBitmapManager.instance.freeUpSomeBmpSync(-1, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These fields hand this app's drawable, layout and view ids to the Mozzo library, which
		// inflates its full-screen web and video views from them.
		MozzoConsts.RES_DRAW_CLOSE_BMP = R.drawable.close_fullscreen;
		MozzoConsts.RES_DRAW_CLOSE_SEL = R.drawable.close_fullscreen_selector;
		MozzoConsts.RES_RELATIVE_LAYOUT_FULLSCREEN_WEBVIEW = R.layout.fullscreen_web_layout;
		MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN = R.layout.full_screen_web_video;
		MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN_MAIN_CONTENT = R.id.main_content;
		MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN_CUSTOM_CONTENT = R.id.fullscreen_custom_content;
		MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW = R.id.fullscreen_web_view;
		MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW_CLOSE_BUTTON = R.id.close_fullscreen_web_view;
		MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW_LOADER = R.id.progressBar1;
		MozzoNativeInterface.NATIVE_AVAILABLE = true;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// FLAG_SECURE keeps screenshots and non-secure displays from capturing the pages; onResume
		// clears it again unless a preview timer is being started.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// The launching intent must carry these extras: getExtras() is used without a null check,
		// and valueOf throws if READING_DIRECTION or PLAY_MODE is missing or names no constant. A
		// missing PREVIEW_PERIOD reads as 0.
		Bundle extras = getIntent().getExtras();
		this.issueContentId = extras.getString("CONTENT_ID");
		String slideMode = extras.getString("SLIDEMODE");
		String scrollMode = extras.getString("SCROLLMODE");
		this.readingDirection = MozzoIssue.ReadingDirection.valueOf(extras.getString("READING_DIRECTION"));
		this.hasReflow = extras.getBoolean("HAS_REFLOW");
		this.issuePlayMode = ReadIssueCommand.IssuePlayMode.valueOf(extras.getString("PLAY_MODE"));
		this.documentRootDir = extras.getString("DOCROOTDIR");
		this.previewDurationInSeconds = extras.getInt("PREVIEW_PERIOD");
		this.issuePrice = extras.getString("ISSUE_PRICE");
		this.categoryName = extras.getString("CATEGORY_NAME");
		this.contentName = extras.getString("CONTENT_NAME");
		this.contentDate = extras.getString("CONTENT_DATE");

		// Both flags stay false unless SLIDEMODE is "1" or "2". Scroll mode also needs SCROLLMODE
		// to be present, whatever its value, so SLIDEMODE "2" with SCROLLMODE "0" still enables
		// scrolling.
		boolean bSlideMode = false;
		boolean bScrollMode = false;

		MozzoFileProxy.overloadedDir = this.documentRootDir;
		// The bitmap budget is the VM heap ceiling minus 8,000,000 bytes, and the available
		// counter starts full. For example, a 268,435,456-byte heap gives MAX_SIZE 260,435,456.
		MozzoBitmapManager.instance.MAX_SIZE = (int) (Runtime.getRuntime().maxMemory() - 8000000);
		MozzoBitmapManager.instance.available = MozzoBitmapManager.instance.MAX_SIZE;
		MozzoBitmapManager.instance.context = this;
		
		// utilisation du mode scroll uniquement si slideMode est vrai
		if (scrollMode != null && slideMode != null && (slideMode.equals("1") || slideMode.equals("2")))
			bScrollMode = true;

		if (slideMode != null && (slideMode.equals("1") || slideMode.equals("2"))) {
			bSlideMode = true;
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int deviceOrientation = display.getRotation();

			// "1" locks landscape and "2" locks portrait, and the current rotation picks the
			// reverse variant so the screen is not turned over. For example, slide mode "1" while
			// the display is at ROTATION_180 requests REVERSE_LANDSCAPE.
			if (slideMode.equals("1")) {
				// landscape
				if (deviceOrientation == Surface.ROTATION_180) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				} else {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			} else if (slideMode.equals("2")) {
				// portrait
				if (deviceOrientation == Surface.ROTATION_90) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		}

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		controller = new MozzoReaderController(this);

		this.previewManager = PreviewManager.getPreviewManager();
		previewManager.setPreviewManagerCallback(this.previewManagerCallback);

		// This needs documentRootDir and issueContentId, so it can only run after the extras have
		// been read.
		this.configureBookmarksManager();

		controller.init(issueContentId, null, null, null, this, true, bSlideMode, bScrollMode, readingDirection);
		// on instancie le manager des stats
		MozzoReaderController.statistic = new ReaderEventsListener(this.contentName, this.contentDate);

		// on affiche notre vue menu.
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		// The menu holds the controller only through a WeakReference. It is wired in as both
		// listener and extra component before the controller becomes the content view.
		FCReaderMenuView v = (FCReaderMenuView) inflater.inflate(R.layout.reader_menu_view, null);
		v.controller = new WeakReference<MozzoReaderController>(controller);
		v.slideMode = bSlideMode;

		// on va s'abonner au listener du controller.
		controller.listener = v;

		// on ajoute notre vue au controller.
		controller.addExtraComponent(v);
		this.setContentView(controller);
		
		// getPixelHeightForInch reads these metrics, so they are filled once here for the default
		// display.
		displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// define transitions for activity
		overridePendingTransition(R.anim.open_translate, R.anim.close_scale);

		// This first handler lets onResume and onBackPressed ask isPopupShowing before any preview
		// has ended; onPreviewPeriodHasFinished replaces it.
		this.buyIssuePopupHandler = new BuyIssuePopupHandler();
		
		//Send reader screen name with content name to GA
		GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager()
		.sendScreenNameTag(String.format("%s:%s", "Reader", this.contentName));

		FCReadActivity.readerInstance = this;
	}

	private void configureBookmarksManager() {
		this.bookmarksManager = BookmarksManager.getBookmarksManager();
		// The account node is whatever follows the word "files" in the root path, with its first
		// slash removed. For example, "/data/app/files/acc1" splits into "/data/app/" and "/acc1",
		// giving "acc1". A path with no "files", with more than one, or ending in "files" yields a
		// length other than 2 and falls back to PUBLIC.
		String[] accountDirectory = documentRootDir.split("files");
		String rootNodeForBookmarks;

		if (accountDirectory.length == 2) {
			rootNodeForBookmarks = accountDirectory[1].replaceFirst("/", "");
		} else {
			rootNodeForBookmarks = BookmarksManager.PUBLIC;
		}

		bookmarksManager.setAccountNodeName(rootNodeForBookmarks);
		bookmarksManager.setCurrentIssueContentId(this.issueContentId);
		// Loading must come last because it depends on the account node and content id set just
		// before.
		bookmarksManager.loadBookmarksFromStorage();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The proxy directory is a shared static field, so it is set again for this issue each
		// time the reader comes back to the foreground.
		MozzoFileProxy.overloadedDir = this.documentRootDir;
		try {
			MozzoBitmapManager.instance.freeUpSomeBmpSync(-1, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (controller != null && controller.magView != null) {
			if (controller.magView.mzFile != null)
				controller.magView.mzFile.resume();
			// Existing autostart views are removed before autostartComponent runs, so that
			// restarting them does not leave the earlier instances in the page view.
			this.cleanAutostartInteractivityView();
			controller.magView.autostartComponent();
		}

		// The preview timer restarts only in preview mode while no buy popup is up. In every other
		// case, including a preview whose popup is showing, FLAG_SECURE is cleared.
		if (this.issuePlayMode == ReadIssueCommand.IssuePlayMode.PREVIEW && (this.buyIssuePopupHandler == null || !this.buyIssuePopupHandler.isPopupShowing())) {
			this.previewManager.startPreviewForContentId(issueContentId, this.previewDurationInSeconds);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		((ReaderEventsListener)MozzoReaderController.statistic).restartLogSessionForCurrenPages();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// save current bookmarks at the issue level
		bookmarksManager.saveBookmarksData();
		// Pausing here and restarting in onResume means that time spent in the background does not
		// use up the preview period.
		if (this.issuePlayMode == ReadIssueCommand.IssuePlayMode.PREVIEW) {
			this.previewManager.pausePreview();
		}
		
		((ReaderEventsListener)MozzoReaderController.statistic).logOldPagesWithReadingDuration();
	}

	public boolean isReflowActivated() {
		return this.hasReflow;
	}

	/**
	 * This fixes the orientation currently shown, so a rotation cannot rebuild the activity under
	 * the buy popup. Any other configuration value leaves the requested orientation unchanged.
	 */
	private void lockScreenRotation() {
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}

	/**
	 * The page gesture filter sees every touch before normal dispatch, but it cannot consume it;
	 * the result still comes from the superclass.
	 */
	public boolean dispatchTouchEvent(MotionEvent me) {
		if (controller != null && controller.magView != null && controller.magView.gestureFilter != null) {
			controller.magView.gestureFilter.onTouchEvent(me);
		}
		return super.dispatchTouchEvent(me);
	}

	/**
	 * Interactive components are disabled and closed, and bitmaps are freed, before super.onStop.
	 * onStart switches activation back on.
	 */
	protected void onStop() {
		controller.IACanBeenActivated = false;
		controller.magView.closeAllActivated(true, false);
		try {
			MozzoBitmapManager.instance.freeUpSomeBmpSync(-1, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	protected void onStart() {
		super.onStart();
		controller.IACanBeenActivated = true;
	}

	/**
	 * The loop walks the children from last to first because removeView shifts the indexes of the
	 * children after the removed one.
	 */
	private void cleanAutostartInteractivityView() {
		if (controller != null && controller.magView != null) {
			for (int i = controller.magView.getChildCount() - 1; i >= 0; --i) {
				View v = controller.magView.getChildAt(i);
				if (v instanceof MozzoIACView && ((MozzoIACView) v).getComponent().autostart) {
					controller.magView.activatedComponent.remove(v);
					controller.magView.removeView(v);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		switch (id) {
		case 1021:
			b.setMessage(R.string.error_loading_mz).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setNeutralButton(R.string.error_loading_mz_ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					FCReadActivity.this.setResult(RESULT_OK);
					finish(ReaderCloseAction.DEFAULT);
				}
			});
			dialog = b.create();
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	public String getCategoryName() {
		return this.categoryName;
	}

	public String getContentName() {
		return this.contentName;
	}

	public String getContentDate() {
		return this.contentDate;
	}

	@Override
	public void evaluateRule(String rule) {
	}

	@Override
	public void onBackPressed() {
		// When the buy popup is showing, Back only hides it; a second Back closes the reader with
		// DEFAULT.
		if (this.buyIssuePopupHandler != null && this.buyIssuePopupHandler.isPopupShowing()) {
			this.buyIssuePopupHandler.hidePopup();
		} else {
			this.finish(ReaderCloseAction.DEFAULT);
		}
	}

	/**
	 * The caller receives the close action, content id and play mode. For example, a click on the
	 * buy button returns READER_CLOSE_ACTION "PURCHASE" together with PLAY_MODE "PREVIEW". An exit
	 * statistic is sent before the activity finishes.
	 */
	public void finish(ReaderCloseAction readerCloseAction) {
		Intent returnIntent = new Intent();
		Bundle b = new Bundle();
		b.putString("READER_CLOSE_ACTION", readerCloseAction.toString());
		b.putString("CONTENT_ID", this.issueContentId);
		b.putString("PLAY_MODE", this.issuePlayMode.toString());
		returnIntent.putExtras(b);
		this.setResult(RESULT_OK, returnIntent);

		StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("exitReader").xityMessage("contentPubName::lecture::fermeture_lecture").contentName(this.contentName).xitiType(StatisticConstants.XitiType.navigation).xityLevel2(2).build());

		this.finish();
	}
	
	/**
	 * Every close path ends here, so the reader's statistics data is destroyed before the activity
	 * finishes. The exit animation reverses the one chosen in onCreate.
	 */
	public void finish() {
		((ReaderEventsListener)MozzoReaderController.statistic).destroyData();
		super.finish();
		overridePendingTransition(R.anim.open_scale, R.anim.close_translate);
	}
	
	/**
	 * The vertical density is used and the result is truncated. For example, 0.5 inch at ydpi 320
	 * gives 160 pixels.
	 */
	public int getPixelHeightForInch(float inch) {
		return (int)(inch * this.displayMetrics.ydpi);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				// A result without LAST_SELECTED_PAGE passes -1 to goToPage.
				int lastSelectedPageIndex = data.getIntExtra("LAST_SELECTED_PAGE", -1);
				this.controller.goToPage(lastSelectedPageIndex, true);
			}
		}
	}

	/**
	 * Field initializers run before onCreate, so this callback already exists when it is
	 * registered with the PreviewManager.
	 */
	private PreviewManager.PreviewManagerCallback previewManagerCallback = new PreviewManager.PreviewManagerCallback() {

		@Override
		public void onPreviewPeriodHasFinished() {
			FCReadActivity.this.buyIssuePopupHandler = new BuyIssuePopupHandler();
			FCReadActivity.this.buyIssuePopupHandler.setBuyIssuePopupCallback(buyIssuePopupCallback);
			FCReadActivity.this.buyIssuePopupHandler.setIssuePrice(issuePrice);
			Handler handler = new Handler();
			// The popup is shown 500 ms later on the looper of the thread that called back.
			// Rotation is locked at the same moment.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					FCReadActivity.this.buyIssuePopupHandler.showBuyIssuePopup(FCReadActivity.this.findViewById(android.R.id.content));
					FCReadActivity.this.lockScreenRotation();
				}
			}, 500);
		}
	};

	/**
	 * Both outcomes of the popup close the reader; dismissing it without buying counts as DEFAULT.
	 */
	private BuyIssuePopupHandler.BuyIssuePopupCallback buyIssuePopupCallback = new BuyIssuePopupHandler.BuyIssuePopupCallback() {

		@Override
		public void onBuyIssueButtonClicked() {
			FCReadActivity.this.finish(ReaderCloseAction.PURCHASE);
		}

		@Override
		public void onDialogDismissed() {
			FCReadActivity.this.finish(ReaderCloseAction.DEFAULT);
		}
	};
}
