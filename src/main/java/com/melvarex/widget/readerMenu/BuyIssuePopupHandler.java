/*
 * Shows a purchase popup over a blurred copy of a given view. showBuyIssuePopup inflates the popup
 * layout and starts a task that snapshots the view's drawing cache on the UI thread, blurs a copy
 * on a worker thread, and hands the result back on the UI thread to bitmapBlurCallback. That
 * callback sets the blurred bitmap as the popup background, fills in the buy label and opens a
 * centered PopupWindow. Clicks on the buy button and dismissal of the window go to a weakly held
 * BuyIssuePopupCallback. The price is read when the blur ends, and the listeners read the callback
 * reference, so both setters belong before the popup is shown.
 */
package com.melvarex.widget.readerMenu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.melvarex.marslhebdo.R;
import com.melvarex.widget.FastBlur;

import java.lang.ref.WeakReference;

public class BuyIssuePopupHandler {

	/**
	 * Optional; when null the button shows the bare buy string.
	 */
	private String issuePrice;

	private PopupWindow popupWindow;

	private LinearLayout buyIssuePopupView;

	private TextView buyIssueButton;

	/**
	 * The view passed to showBuyIssuePopup. Its resources and context are used when the blur ends,
	 * and its context is cast to Activity for the finishing check.
	 */
	private View parentView;

	/**
	 * Weak so the popup does not keep the callback's owner alive; once it has been collected,
	 * clicks and dismissals are dropped silently.
	 */
	private WeakReference<BuyIssuePopupCallback> buyIssuePopupCallbackWeakReference;

	public interface BuyIssuePopupCallback {

		public void onBuyIssueButtonClicked();

		public void onDialogDismissed();

	}

	public void setBuyIssuePopupCallback(BuyIssuePopupCallback buyIssuePopupCallback) {
		this.buyIssuePopupCallbackWeakReference = new WeakReference<>(buyIssuePopupCallback);
	}

	public void setIssuePrice(String issuePrice) {
		this.issuePrice = issuePrice;
	}

	/**
	 * Only inflates and starts the blur; the window itself is created once the blurred bitmap is
	 * back, so isPopupShowing stays false until then.
	 */
	public void showBuyIssuePopup(View view) {
		parentView = view;
		LayoutInflater layoutInflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		buyIssuePopupView = (LinearLayout) layoutInflater.inflate(R.layout.buy_issue_popup_layout, null);

		blurBackgroundAsynchronously(view, bitmapBlurCallback);
	}

	/**
	 * False before the blur has finished, when no window exists yet, and also after a dismissal,
	 * when the old window object remains but is no longer showing.
	 */
	public boolean isPopupShowing() {
		return (popupWindow != null && popupWindow.isShowing());
	}

	/**
	 * Before the blur has finished the popup does not exist yet: dropping its view keeps it from
	 * being shown when the blur ends.
	 */
	public void hidePopup() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		buyIssuePopupView = null;
	}

	private interface BitmapBlurCallback {

		public void onBlurredBitmapReady(Bitmap bitmap);

	}

	/**
	 * Runs on the UI thread from onPostExecute, and only while the inflated popup view is still
	 * present.
	 */
	private BitmapBlurCallback bitmapBlurCallback = new BitmapBlurCallback() {

		@SuppressLint("NewApi")
		@Override
		public void onBlurredBitmapReady(Bitmap bitmap) {
			// setBackground exists only from API 16, so older versions fall back to
			// setBackgroundDrawable, which is why the NewApi lint warning is suppressed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				buyIssuePopupView.setBackground(new BitmapDrawable(parentView.getResources(), bitmap));
			} else {
				buyIssuePopupView.setBackgroundDrawable(new BitmapDrawable(parentView.getResources(), bitmap));
			}

			if (buyIssuePopupView != null) {
				buyIssueButton = (TextView) buyIssuePopupView.findViewById(R.id.buy_issue_button);
				String buyString = parentView.getContext().getString(R.string.buy);
				// With a price the label becomes the buy string, a space and the price: for
				// example "Buy" and "3.50" give "Buy 3.50".
				if (issuePrice != null) {
					buyString = String.format("%s %s", buyString, issuePrice);
				}
				buyIssueButton.setText(buyString);
				buyIssueButton.setOnClickListener(onClickListener);

				// A new window is built on every show; passing true makes it focusable so it takes
				// key and touch input.
				popupWindow = new PopupWindow(buyIssuePopupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
				// A transparent background drawable together with outside-touchable lets a touch
				// outside the popup dismiss it, which then reaches onDismissListener.
				popupWindow.setBackgroundDrawable(new ColorDrawable());
				popupWindow.setOutsideTouchable(true);
				popupWindow.setAnimationStyle(R.style.BlurDialogAnimation);
				popupWindow.setOnDismissListener(onDismissListener);
				popupWindow.showAtLocation(buyIssuePopupView, Gravity.CENTER, 0, 0);
			}
		}
	};

	private OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (buyIssuePopupCallbackWeakReference.get() != null) {
				buyIssuePopupCallbackWeakReference.get().onBuyIssueButtonClicked();
			}
		}
	};

	private OnDismissListener onDismissListener = new OnDismissListener() {

		@Override
		public void onDismiss() {
			if (buyIssuePopupCallbackWeakReference.get() != null) {
				buyIssuePopupCallbackWeakReference.get().onDialogDismissed();
			}
		}
	};

	/**
	 * Blur the background view asynchronously.
	 * 
	 * @param view
	 *            the parent view
	 * @param bitmapBlurCallback
	 *            the callback to detect when the blur is finished
	 */
	private void blurBackgroundAsynchronously(final View view, final BitmapBlurCallback bitmapBlurCallback) {
		// onPreExecute and onPostExecute run on the UI thread, so the drawing cache is built and
		// released there, while only the copy and the blur run on the worker thread.
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

			private Bitmap bkg;

			// Blur radius handed to FastBlur.doBlur as an int.
			private float radius = 20;

			@Override
			protected void onPreExecute() {
				view.setDrawingCacheEnabled(true);
				view.buildDrawingCache();

				// The snapshot has to be taken here on the UI thread. The cached bitmap belongs to
				// the view and is released again in onPostExecute.
				bkg = view.getDrawingCache();
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				// The overlay has the view's measured size. The snapshot is the view's own drawing,
				// so it is copied unshifted.
				Bitmap overlay = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(overlay);
				canvas.drawBitmap(bkg, 0, 0, null);

				return FastBlur.doBlur(overlay, (int) radius, true);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// The snapshot has been copied, so the view's drawing cache is released.
				view.destroyDrawingCache();
				view.setDrawingCacheEnabled(false);
				// Skips showing the popup when it was hidden meanwhile, or when the activity is
				// finishing, since showing a window for a finishing activity can fail.
				if (bitmapBlurCallback != null && buyIssuePopupView != null && !((Activity) parentView.getContext()).isFinishing()) {
					bitmapBlurCallback.onBlurredBitmapReady(bitmap);
				}
			}
		};

		// THREAD_POOL_EXECUTOR lets the blur run in parallel instead of queueing behind other
		// AsyncTasks on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
