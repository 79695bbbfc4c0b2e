/*
 * Sets up a full-screen window, locks phones to portrait while leaving tablets free to rotate, and
 * makes sure the shared data holder has a billing manager. It shows a splash fragment unless a
 * fragment tagged as the main screen already exists, as after a recreation. Back presses go to the
 * main fragment first. Activity results go to whichever delegate was last registered, held only
 * weakly.
 */
package com.melvarex.marslhebdo;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.billing.BillingManager;
import com.melvarex.controllers.MainFragment;
import com.melvarex.controllers.SplashScreenFragment;
import com.melvarex.model.GenericConst;

import java.lang.ref.WeakReference;

public class MainActivity extends Activity {
    /**
     * Weak, so this activity does not keep the delegate alive; once the delegate is collected,
     * activity results are dropped.
     */
    private WeakReference<HandleActivityResultDelegate> handleActivityResultDelegateWeakReference;
    private SplashScreenFragment splashScreenFragment;
    private MainFragment mainFragment;
    /**
     * Static and rewritten on every onCreate, so any class can read the current form factor
     * without a Context.
     */
    public static boolean DEVICE_IS_A_TABLET;
    private BillingManager billingManager;
    private FragmentManager fragmentManager;
    private GenericMagDataHolder genericMagDataHolder;

    public interface HandleActivityResultDelegate {
        public void handleActivityResult(int requestCode, int resultCode, Intent data);
    }

    public void setHandleActivityResultDelegate(HandleActivityResultDelegate handleActivityResultDelegate){
        handleActivityResultDelegateWeakReference = new WeakReference<HandleActivityResultDelegate>(handleActivityResultDelegate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // The isTablet resource can differ per configuration qualifier, which is how tablets are
        // told apart here.
        if (getResources().getBoolean(R.bool.isTablet)){
            DEVICE_IS_A_TABLET = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            DEVICE_IS_A_TABLET = false;
        }

        setContentView(R.layout.activity_main);

        // Turns off HTTP keep-alive for every connection made through the platform URL stack in
        // this process.
        System.setProperty("http.keepAlive", "false");
        getWindow().setFormat(PixelFormat.RGBA_8888);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        // Only the first activity instance creates the manager; later instances reuse the shared
        // one and leave their own billingManager field null.
        if(genericMagDataHolder.getBillingManager() == null) {
            billingManager = new BillingManager(this);

            genericMagDataHolder.setBillingManager(billingManager);
        }

        fragmentManager = getFragmentManager();

        // After recreation the FragmentManager restores fragments by tag, so finding the main
        // fragment means the splash is no longer needed.
        mainFragment = (MainFragment) fragmentManager.findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG);

        //splashscreen
        if (mainFragment == null){
            splashScreenFragment = new SplashScreenFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // Allowing state loss lets the commit go through even after state was saved; the
            // transaction is then simply not kept.
            fragmentTransaction.add(R.id.main_frame, splashScreenFragment, GenericConst.SPLASH_SCREEN_FRAGMENT_TAG).commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // The field is still null if the main fragment was added after onCreate, so it is looked
        // up by tag here.
        if(mainFragment == null) {
            mainFragment = (MainFragment)fragmentManager.findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG);
        }

        // The fragment returns true when it consumed the press; otherwise, or with no main
        // fragment, the default behavior finishes the activity.
        if (mainFragment == null || !mainFragment.onBackButtonPressedEventHandled()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dropped when no delegate was registered or it has been collected.
        if (handleActivityResultDelegateWeakReference != null && handleActivityResultDelegateWeakReference.get() != null){
            handleActivityResultDelegateWeakReference.get().handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
