/*
 * Displays one ad: a full-size background image, an optional full-size web view and a small close
 * button. The image view and close button are found by resource name after inflation.
 * setFCAdObject picks the background from the ad's portrait or landscape file and makes taps
 * forward an http or https click URL to the listener. displayCloseButton reveals the close button,
 * whose tap reports the end of the ad. onLayout stretches the background and web view over the
 * whole area and puts the close button in the top-right corner.
 */
package com.melvarex.fcad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;

public class FCAdView extends ViewGroup  {

	private FCAdObject fcAdObject = null; 

	private FCAdViewListener adViewListener = null;

	public static int CLOSE_RES_ID = -1;

	/**
	 * Static, so each constructor overwrites it for all instances with the application's package
	 * name.
	 */
	public static String appPackage = ""; 

	private ImageView background_ImageView; 
	private WebView webview = null;
	private ImageView closeButton = null;
	/**
	 * Set only by a close tap that found a listener; read through isCloseButtonPushed.
	 */
	private boolean buttoncloseIsPushed = false;

	private Context context;

	public FCAdView(Context context) {
		super(context);
		FCAdView.appPackage =  context.getApplicationContext().getPackageName();
		this.context = context;
	}

	public FCAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FCAdView.appPackage =  context.getApplicationContext().getPackageName();
		this.context = context;
	}

	public FCAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FCAdView.appPackage =  context.getApplicationContext().getPackageName();
		this.context = context;
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	/**
	 * Child ids are resolved by name at runtime; a layout lacking either id leaves that field
	 * null, which onLayout and displayCloseButton check for.
	 */
	private void initView() {
		background_ImageView = (ImageView)findViewById(ResourcesManager.getResourseIdByName(getContext().getPackageName(), "id", "image_background"));
		closeButton = (ImageView)findViewById(ResourcesManager.getResourseIdByName(getContext().getPackageName(), "id", "close_button"));
	}

	public void setFCAdObject(final FCAdObject fcAdObject) {
		this.fcAdObject = fcAdObject;
		// Banners always use the portrait file; when it is null, setImageBackground does nothing.
		if (fcAdObject.getType() == FCAdObject.FCAdType.BANNER) {
			setImageBackground(this.fcAdObject.getData().getFilePortrait());

		} else if (fcAdObject.getType() == FCAdObject.FCAdType.INTERSTITIAL) {
			// The view's context is cast to Activity here, so an interstitial must live in a view
			// created from an activity.
			final Activity context = ((Activity)getContext());
			// Only an explicitly requested portrait orientation prefers the portrait file; any
			// other value, including unspecified, prefers landscape, and each branch falls back to
			// the other file.
			if (context.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				if (this.fcAdObject.getData().getFilePortrait() != null) {
					setImageBackground(this.fcAdObject.getData().getFilePortrait());
				} else {
					if (this.fcAdObject.getData().getFileLandscape() != null) {
						setImageBackground(this.fcAdObject.getData().getFileLandscape());
					}
				}
			} else {
				if (this.fcAdObject.getData().getFileLandscape() != null) {
					setImageBackground(this.fcAdObject.getData().getFileLandscape());
				} else {
					if (this.fcAdObject.getData().getFilePortrait() != null) {
						setImageBackground(this.fcAdObject.getData().getFilePortrait());
					}
				}
			}
		}

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if(view == FCAdView.this ) {
					String clickurl = fcAdObject.getData().getCurrentEntrie() != null ? fcAdObject.getData().getCurrentEntrie().clickURL : null;
					if (fcAdObject.getData().getCurrentEntrie() != null && adViewListener != null && clickurl.equals("") == false) {
						if (clickurl.contains("http://") || clickurl.contains("https://")) {
							adViewListener.onFCAdClick(clickurl);
						} else {
							return;
						}
					} else {
						return;
					}
				} else  {
					return;
				}
			}
		});
	}


	public void setFCAdViewListener(FCAdViewListener fcadViewListener) {
		adViewListener = fcadViewListener;
	}

	public FCAdObject getFCAdObject() {
		return fcAdObject;
	}


	/**
	 * Makes the button visible and attaches its tap handler; the pushed flag is set only if a
	 * listener is registered at tap time.
	 */
	public void displayCloseButton() {
		if (closeButton != null) {
			closeButton.setVisibility(View.VISIBLE);
			closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (adViewListener != null) {
						adViewListener.onFCAdEnd();
						buttoncloseIsPushed = true;
					}
				}
			});
		} else {
			Log.e("FCAD Error", "Impossible to display close button => closeButton == null");
		}
	}

	public boolean isCloseButtonPushed() {
		return buttoncloseIsPushed;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int contentWidth = r - l;
		int contentHeight = b - t;
		int height_button;

		if(contentWidth > contentHeight) {
			// The button side is one twelfth of the shorter dimension: a 1080 by 1920 area gives
			// 90.
			height_button = contentHeight / 12; 
		} else {
			height_button = contentWidth /12; 
		}
		if (background_ImageView != null) {
			background_ImageView.measure(
					View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY));

			background_ImageView.layout(0, 0, contentWidth, contentHeight);
		}

		if (webview != null) {
			webview.measure(
					View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY));
			webview.layout(0, 0, contentWidth, contentHeight);
		}
		if (closeButton != null) {
			closeButton.measure(
					View.MeasureSpec.makeMeasureSpec(height_button, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height_button, View.MeasureSpec.EXACTLY));

			// Placed with a 20-pixel margin from the top and right edges; with width 1080 and side
			// 90 it spans x 970 to 1060 and y 20 to 110.
			closeButton.layout(getWidth() - height_button - 20, 20, getWidth() - 20, height_button + 20); 
		}
	}

	/**
	 * Caps decoded images at 1024 density-independent pixels converted to pixels; a density of 2.0
	 * gives 2048.
	 */
	public int getBitmaptSizeMax() {				 
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		float density  = outMetrics.density;
		return (int) (1024f * density);
	}

	public void setImageBackground(File file) {
		if(file != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The full image is decoded first; decodeFile fills options.outWidth and outHeight,
			// which drive the scaling check below.
			Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);		
			final int picWidth = options.outWidth;
			final int picHeight = options.outHeight;
			int sizemax = getBitmaptSizeMax();

			if(picWidth >sizemax || picHeight >sizemax) {
				// Scale down so the longest side equals sizemax, keeping the aspect ratio
				boolean isPortraitOrSquare = picWidth <= picHeight;

				if(isPortraitOrSquare) {
					// Integer arithmetic: a 3000 by 4000 image with sizemax 2048 gives width
					// 3000*2048/4000 = 1536, so the result is 1536 by 2048.
					int w = picWidth*sizemax/picHeight;
					myBitmap = Bitmap.createScaledBitmap(myBitmap, w, sizemax, true);
				}else {
					int h = picHeight*sizemax/picWidth;
					myBitmap = Bitmap.createScaledBitmap(myBitmap, sizemax, h, true);
				}

			}

			this.background_ImageView.setImageBitmap(myBitmap);
			this.background_ImageView.setVisibility(View.VISIBLE);
		}
	}




}
