/*
 * Hosts the main screen: it clears fullscreen mode, inflates the layout and, in portrait only,
 * wraps the activity in a left sliding drawer kept in a static field that getSlidingMenu and the
 * back handler read. It adds a MenuDrawerFragment to the menu frame unless one is already tagged,
 * and holds phones in portrait while tablets rotate freely. On each drawer frame a canvas
 * transformer toggles hardware layers, sets a saturation filter from the open fraction and pushes
 * that paint to the menu view by an API-dependent path. Back presses close an open drawer first
 * and otherwise go to the content fragment.
 */
package com.melvarex.controllers;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.melvarex.marslhebdo.GCMHandler;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.BackButtonCallback;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainFragment extends Fragment implements BackButtonCallback {

	/**
	 * Static, so it outlives this fragment instance and is replaced each time configureSlidingMenu
	 * runs. It is null until a view is first created in portrait and again once one is created in
	 * landscape, which is why callers must check for null.
	 */
	private static SlidingMenu slidingMenu;

    /**
     * Shared by updateColorFilter and updatePaint: each frame sets the matrix saturation, wraps it
     * as the paint's filter, then hands the paint to the menu view's layer.
     */
    private final Paint paint = new Paint();
    private final ColorMatrix matrix = new ColorMatrix();
    /**
     * Reflection handles filled by prepareLayerHack on API 16 only; sHackReady records that the
     * lookup has run, and sHackAvailable that both members were found.
     */
    private static Field sRecreateDisplayList = null;
    private static Method sGetDisplayList = null;
    private static boolean sHackReady = false;
    private static boolean sHackAvailable = false;
    /**
     * Starts true, is set false at the end of onCreateView and back to true by the next onResume.
     * The resume right after a view is created therefore sends no revival tag, while later resumes
     * do.
     */
    private boolean onResume = true;


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		View view = inflater.inflate(R.layout.main_fragment_layout, container,
				false);
		
		// The sliding menu is only built in portrait. In landscape there is none, so the static
		// field lets go of any menu an earlier portrait view built.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			configureSlidingMenu();
		} else {
			slidingMenu = null;
		}

		// The shared GCMHandler instance is requested only when a push id is configured; the
		// returned instance is not kept here.
		if(!TextUtils.isEmpty(AppParameters.PUSH_ID)){
			GCMHandler.getGCMHandlerSharedInstance(getActivity());
		}

		final String fragmentTag = "menu_screen_fragment";

        // Looking the menu fragment up by tag keeps a recreated view from adding a second
        // MenuDrawerFragment. The commit allows state loss, so it still runs if state was already
        // saved.
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentByTag(fragmentTag);
        if(currentFragment == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.menu_frame, new MenuDrawerFragment(), fragmentTag).commitAllowingStateLoss();
        }
		// Tablets, per the isTablet resource, may rotate. Everything else is held in portrait,
		// which is the only orientation that builds the drawer.
		if (getResources().getBoolean(R.bool.isTablet)) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        onResume = false;
		return view;
	}

   @Override
    public void onResume() {
        super.onResume();
        if(onResume){
            StatisticManager.getStatisticManagerSingelton().sendTag(
                 		new StatisticTag.StatisticTagBuilder(
                             StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                              .flurryMessage("applicationRevival")
                              .xityMessage("reveil_application")
                              .xitiType(StatisticConstants.XitiType.navigation)
                              .xityLevel2(1)
                              .build());
        }
        else{
            onResume = true;
        }

    }

	/**
	 * Needs an attached activity, since SLIDING_CONTENT wraps that activity's content in a new
	 * SlidingMenu. The menu side inflates menu_frame, the container onCreateView fills with
	 * MenuDrawerFragment.
	 */
	private void configureSlidingMenu() {
		slidingMenu = new SlidingMenu(getActivity());
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setShadowWidthRes(R.dimen.sliding_drawer_shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu
				.setBehindWidthRes(R.dimen.sliding_drawer_menu_width);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.attachToActivity(getActivity(), SlidingMenu.SLIDING_CONTENT);

		slidingMenu.setMenu(R.layout.menu_frame);

		// Desaturate the menu behind the content while the drawer is opening
		slidingMenu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {

            @Override public void transformCanvas(Canvas canvas, float percentOpen) {
                // API_17 covers 17 and above, while API_16 is exactly 16. API 15 and below get
                // neither flag and reach only the postInvalidate path in updatePaint.
                final boolean API_17 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
                final boolean API_16 = Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN;
                if (API_16) {
                    prepareLayerHack();
                }
                manageLayers(percentOpen);
                updateColorFilter(percentOpen);
                updatePaint(API_17, API_16);
            }
        });
    }
    /**
     * percentOpen becomes the saturation directly: 0 when closed gives grayscale, 0.5 halfway
     * gives half colour, and 1 fully open gives normal colour. A new filter object is built on
     * every frame.
     */
    private void updateColorFilter(float percentOpen) {
        matrix.setSaturation(percentOpen);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        paint.setColorFilter(filter);
    }

    /**
     * Layers are on only strictly between closed and open, so at exactly 0 or 1 both views drop to
     * no layer. Comparing against the content's current type calls setLayerType only on a change,
     * e.g. once just past 0 and once on reaching 1. On API 16 and below the paint goes with the
     * menu layer; newer versions get it via setLayerPaint.
     */
    private void manageLayers(float percentOpen) {
        boolean enableLayers = (percentOpen > 0.f && percentOpen < 1.f);
        int layerType = enableLayers ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;

        if (layerType != slidingMenu.getContent().getLayerType()) {
            slidingMenu.getContent().setLayerType(layerType, null);
            slidingMenu.getMenu().setLayerType(
              layerType,
              Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ?  paint : null
            );
        }
    }

    /**
     * Runs the lookup at most once per process, because sHackReady is set whether or not the
     * members exist. sHackAvailable is set only when both are found, and a missing field skips the
     * method lookup.
     */
    private static void prepareLayerHack() {
        if (!sHackReady) {
            try {
                sRecreateDisplayList = View.class.getDeclaredField("mRecreateDisplayList");
                sRecreateDisplayList.setAccessible(true);

                sGetDisplayList = View.class.getDeclaredMethod("getDisplayList");
                sGetDisplayList.setAccessible(true);
                sHackAvailable = true;
            } catch (NoSuchFieldException e) {

            } catch (NoSuchMethodException e) {

            }
            sHackReady = true;
        }
    }

    /**
     * On 17+ the paint is applied with setLayerPaint. On 16 the menu's display list is rebuilt
     * through the reflected members when available, or the menu is invalidated otherwise, and
     * reflection errors are printed while the frame continues. On 16 and below the parent then
     * redraws the menu's area.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void updatePaint(boolean API_17, boolean API_16) {
        View backView = slidingMenu.getMenu();
        if (API_17) {
            backView.setLayerPaint(paint);
        } else {
            if (API_16) {
                try {
                    if (sHackAvailable) {
                        sRecreateDisplayList.setBoolean(backView, true);
                        sGetDisplayList.invoke(backView);
                    } else {
                        slidingMenu.getMenu().invalidate();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            // The menu's bounds are in the parent's coordinates, so a 300-px-wide menu at left 0
            // redraws x 0 to 300 over its full height.
            View parent = (View) backView.getParent();
            parent.postInvalidate(
                    backView.getLeft(),
                    backView.getTop(),
                    backView.getRight(),
                    backView.getBottom()
            );
        }
    }



	/**
	 * Returns null if the last view was created in landscape or none has been created yet.
	 */
	public static SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/**
	 * Returns true when the press is consumed. An open drawer is closed and counts as handled;
	 * otherwise the fragment in contents_frame decides, and an empty frame reports the press as
	 * unhandled. The cast expects that frame to hold a ContentBaseFragment.
	 */
	@Override
	public boolean onBackButtonPressedEventHandled() {
		boolean inView = true;

		if (slidingMenu != null && slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
		}
		else {
			ContentBaseFragment contentFragment = (ContentBaseFragment) getFragmentManager().findFragmentById(R.id.contents_frame);
			if (contentFragment != null) {
				inView = contentFragment.onBackButtonPressedEventHandled();
			} else {
				inView = false;
			}
		}

		return inView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
