/*
 * Runs the app's startup screen: it locks the orientation, then loads remote data through a strict
 * chain of three webservice calls (app parameters, then menu, then content list), where each
 * response is parsed before the next call starts. After the content list, an online device checks
 * its store purchases, records any owned subscription and requests subscription and issue prices,
 * then chooses an interstitial ad. The move to the main screen waits for two flags, splash
 * animation finished and remote data loaded, and whichever is set last triggers it. Any failed
 * call shows a blocking dialog that restarts the whole chain or exits.
 */
package com.melvarex.controllers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.JSONParsers.AppParametersJSONParser;
import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.JSONParsers.MenuJSONParser;
import com.melvarex.billing.BillingManager;
import com.melvarex.billing.IabHelper;
import com.melvarex.billing.IabResult;
import com.melvarex.billing.Inventory;
import com.melvarex.billing.Purchase;
import com.melvarex.fcad.FCAdObject;
import com.melvarex.fcad.FCAdObjectListener;
import com.melvarex.fcad.FCDeliverContentListener;
import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.ConnectionChecker;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.V3MigrationManager;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.SplashScreenView;
import com.melvarex.widget.MaterialDialogController;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the FCAd listeners so that, on the FCAd path of checkInterstitial, ad data, display
 * readiness and the delivery period all come back to this fragment.
 */
public class SplashScreenFragment extends ContentBaseFragment implements FCAdObjectListener, FCDeliverContentListener {

    /**
     * These codes tell the single shared webserviceProxyCallback which of the three chained calls
     * a response belongs to.
     */
    private static final int APP_PARAMS_TASK_CODE = 1;
    private static final int MENU_TASK_CODE = 2;
    private static final int CONTENTS_LIST_TASK_CODE = 3;

    /**
     * Shared singleton set in onCreateView; it supplies the application context, the billing
     * manager, subscriptionsList and menuEntries used throughout the chain.
     */
    private GenericMagDataHolder genericMagDataHolder;
    /**
     * Created only on the FCAd branch of checkInterstitial, then handed to the
     * InterstitialFragment once the ad is ready.
     */
    private FCAdObject fcAdObject;
    /**
     * Set in onFCADJSONReceived when an ad exists and read for "campaignName" when the FCAd
     * interstitial is built, so it must be filled before onFCAdReadyToDisplay runs.
     */
    Map<String, String> fcadParameters;
    /**
     * This flag and allRemoteDataAreLoaded form a two-sided gate: each side sets its own flag,
     * then proceeds only if the other is already set, so the switch happens once both are done.
     */
    private boolean splashScreenAnimationHasFinished;
    private boolean allRemoteDataAreLoaded;
    private SecureDataHandler secureDataHandler;

    private MaterialDialogController materialDialogController;
    private BillingManager billingManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before inflation so the splash is laid out in the locked orientation.
        lockScreenRotation();

        // The layout root must be a SplashScreenView, or this cast throws.
        SplashScreenView splashScreenView = (SplashScreenView) inflater.inflate(R.layout.splash_screen_layout, container, false);
        if (AppParameters.IS_DEVELOPER_IDENTITY_HIDDEN) {
            splashScreenView.hideDeveloperIdentityInformation();
        }
        splashScreenView.setSplashScreenCallBack(splashScreenViewCallBack);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();

        // Starts the asynchronous chain; the billing callback registered below is first needed
        // only after all three webservice responses have arrived.
        launchWebservicesCalls();

        billingManager = genericMagDataHolder.getBillingManager();
        billingManager.setBillingManagerCallback(billingManagerPurchaseCallback);

        return splashScreenView;
    }

    /**
     * Portrait always stays portrait. Landscape is kept only when R.bool.isTablet is true, and
     * phones are forced to portrait. For any other orientation value, phones are forced to
     * portrait and tablets are left unlocked.
     */
    private void lockScreenRotation() {

        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (getResources().getBoolean(R.bool.isTablet)) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            default:
                if (!getResources().getBoolean(R.bool.isTablet))
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * Both connectivity outcomes start the app parameters call. The disconnected case only delays
     * it by 1000 ms, and any call that then fails ends in onError. The retry button calls this
     * method again.
     */
    private void launchWebservicesCalls() {

        ConnectionChecker connectionChecker = new ConnectionChecker(genericMagDataHolder.getApplicationContext());
        connectionChecker.setConnectionCheckerCallback(new ConnectionChecker.ConnectionCheckerCallback() {
            @Override
            public void deviceIsDisconnected() {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAppAPrametersJSON();
                    }
                }, 1000);
            }

            @Override
            public void deviceIsConnected() {
                getAppAPrametersJSON();
            }
        });
        connectionChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The animation side of the gate: if the data finished first, flipToContentView already set
     * allRemoteDataAreLoaded and this call completes the switch.
     */
    private SplashScreenView.SplashScreenViewCallBack splashScreenViewCallBack = new SplashScreenView.SplashScreenViewCallBack() {
        @Override
        public void splashAnimationFinished() {
            splashScreenAnimationHasFinished = true;
            if (allRemoteDataAreLoaded) flipToContentView();
        }
    };

    /**
     * First link of the chain: its response arrives with APP_PARAMS_TASK_CODE and, once parsed,
     * triggers getMenuJSON.
     */
    private void getAppAPrametersJSON() {

        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://api.kiosk.example/v1.1/fetchAppInfos")
                .responseCallback(webserviceProxyCallback)
                .responseIsToBeSavedLocally(true)
                .withTaskCode(APP_PARAMS_TASK_CODE)
                .build();
        webserviceProxy.callWebservice();
    }

    /**
     * Second link: its response arrives with MENU_TASK_CODE and triggers getContentsListJSON.
     */
    private void getMenuJSON() {

        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://api.kiosk.example/v1.1/evolutiveMenu")
                .responseIsToBeSavedLocally(true)
                .responseCallback(webserviceProxyCallback)
                .withTaskCode(MENU_TASK_CODE)
                .build();
        webserviceProxy.callWebservice();
    }

    /**
     * Reached only after issue prices return. SAS is used only when all three SAS ids are
     * non-null; an empty string still counts as set. Otherwise an FCAd request is launched, and
     * its results return through onFCADJSONReceived and onFCAdReadyToDisplay.
     */
    private void checkInterstitial() {

        if (AppParameters.SAS_FORMAT_ID_ANDROID != null && AppParameters.SAS_PAGE_ID_ANDROID != null
                && AppParameters.SAS_SITE_ID_ANDROID != null) {
            changeSplashScreenFragmentByInterstitialFragment(true);
        } else {
            final String AdId = AppParameters.FCAD_ID_INTERSTITIEL;
            fcAdObject = new FCAdObject(AdId, "http://media.ads.example/FCAdsV2/", FCAdObject.FCAdType.INTERSTITIAL);
            fcAdObject.setFCAdObjectListener(this);
            fcAdObject.setFCDeliverContentListener(this);
            fcAdObject.launchFCAdRequest();
        }
    }

    /**
     * Each branch starts the next call only after parsing the current response, so the three
     * requests never overlap and each parser sees the state left by the previous one.
     */
    private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {

        // Kept as a field so the nested startSession callback can reach the same manager that
        // started the session.
        private StatisticManager statisticManager;

        @Override
        public void onJSONObjectReturned(int taskCode, JSONObject responseJsonObject) {

            if (taskCode == APP_PARAMS_TASK_CODE) {

                AppParametersJSONParser.parseJson(responseJsonObject);

                if (!TextUtils.isEmpty(AppParameters.GOOGLE_ANALYTICS_TRACKING_ID)) {
                    GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager()
                            .initialiseCurrentTracker(AppParameters.GOOGLE_ANALYTICS_TRACKING_ID);
                }

                // Slots are fixed by provider: 0 for Flurry, 1 for OJD, 2 for XITI. Unconfigured
                // providers leave their slot null; with only a Flurry key set, the array is
                // [FLURRY, null, null].
                StatisticConstants.StatisticType[] statisticTypes = new StatisticConstants.StatisticType[3];
                statisticManager = StatisticManager.getStatisticManagerSingelton();
                if (!TextUtils.isEmpty(AppParameters.FLURRY_KEY_ANDROID))
                    statisticTypes[0] = StatisticConstants.StatisticType.FLURRY;
                if (!TextUtils.isEmpty(AppParameters.OJD_URL_Android) || !TextUtils.isEmpty(AppParameters.OJD_URL_Amazon))
                    statisticTypes[1] = StatisticConstants.StatisticType.OJD;
                // XITI needs a site id and one of the two log hosts.
                if (AppParameters.ATI_SITE_ID != -1 && (!TextUtils.isEmpty(AppParameters.ATI_LOG_SSL) || !TextUtils.isEmpty(AppParameters.ATI_LOG)))
                    statisticTypes[2] = StatisticConstants.StatisticType.XITI;
                // The launch event is sent only after the statistic session reports that
                // initialisation is complete.
                statisticManager.startSession(genericMagDataHolder, statisticTypes, new StatisticManager.StatisticManagerCallback() {

                    @Override
                    public void onInitialisationComplete() {

                        statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY,
                                StatisticConstants.StatisticType.XITI)
                                .flurryMessage("applicationLaunching")
                                .xityMessage("lancement_application")
                                .xitiType(StatisticConstants.XitiType.navigation)
                                .xityLevel2(1).build());
                    }
                });

                // Reconnects with the stored login and password only for editor-type subscriptions
                // the user had already connected. This call does not wait for the result before
                // the menu request.
                if (AppParameters.SUBSCRIPTION_TYPE == AppParameters.SubscriptionType.EDITOR
                        && secureDataHandler.isConnectedToEditorSubscription()) {
                    EditorSubscriptionManager editorSubscriptionManager = new EditorSubscriptionManager(getActivity());
                    editorSubscriptionManager.connectToEditor(secureDataHandler.getEditorSubscriptionLogin(),
                            secureDataHandler.getEditorSubscriptionPassword());
                }
                // The issues of the content list take their URLs from these parameters (HTTPDomain).
                getMenuJSON();
            } else if (taskCode == MENU_TASK_CODE) {
                // Parsed before the content list is requested.
                MenuJSONParser.parseJson(responseJsonObject);
                getContentsListJSON();
            } else if (taskCode == CONTENTS_LIST_TASK_CODE) {
                // The content list is the last webservice link; what follows depends on
                // connectivity, checked a second time.
                FetchContentJSONParser.parseJson(responseJsonObject);

                ConnectionChecker connectionChecker = new ConnectionChecker(genericMagDataHolder.getApplicationContext());
                connectionChecker.setConnectionCheckerCallback(new ConnectionChecker.ConnectionCheckerCallback() {
                    // Offline: billing and the interstitial are both skipped, and the data side of
                    // the gate is marked done directly.
                    @Override
                    public void deviceIsDisconnected() {
                        flipToContentView();
                    }

                    @Override
                    public void deviceIsConnected() {
                        // Online: the inventory result continues in
                        // queryInventoryFinishedListener. If the billing manager throws
                        // IllegalStateException, startup falls back to the main screen instead of
                        // stalling.
                        try {
                            billingManager.getAllPurchasesFromInventory(queryInventoryFinishedListener);
                        } catch (IllegalStateException illegalStateException) {
                            illegalStateException.printStackTrace();
                            flipToContentView();
                        }
                    }
                });
                connectionChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {

            // A failed call (none stored to fall back on) blocks startup with the retry dialog,
            // whichever of the app parameters, menu and content list it was: the chain cannot go
            // on without it.
            showNoInternetDialog();
        }
    };

    /**
     * Third link: its response arrives with CONTENTS_LIST_TASK_CODE.
     */
    private void getContentsListJSON() {

        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://api.kiosk.example/v1.1/fetchContent")
                .responseIsToBeSavedLocally(true)
                .responseCallback(webserviceProxyCallback)
                .withTaskCode(CONTENTS_LIST_TASK_CODE)
                .build();
        webserviceProxy.callWebservice();
    }

    /**
     * On a failed query, prices are requested anyway. On success, every owned SKU is stored first.
     * A matching owned subscription is then logged to the server, and its outcome arrives through
     * billingManagerPurchaseCallback, whose two shown handlers for that case also continue to
     * prices.
     */
    private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (result.isFailure()) {
                getPricesOfIssuesAndSubscriptions();
            } else {

                Purchase ownedSubscription = getOwnedSubscription(inventory);
                secureDataHandler.setAllOwnedProductIds(inventory.getAllOwnedSkus());

                if (ownedSubscription != null) {
                    billingManager.logSubscriptionToServerAndGetDates(ownedSubscription);
                } else {
                    getPricesOfIssuesAndSubscriptions();
                }
            }
        }

        // Returns the first purchase, in inventory order, whose item type is "subs" and whose SKU
        // equals the productId of a known subscription. It returns null when there is none or when
        // subscriptionsList is empty.
        private Purchase getOwnedSubscription(Inventory inventory) {
            for (Purchase purchase : inventory.getAllPurchases()) {
                if (!TextUtils.equals(purchase.getItemType(), "subs")) {
                    continue;
                }
                for (StoreSubscription subscription : genericMagDataHolder.subscriptionsList) {
                    if (TextUtils.equals(purchase.getSku(), subscription.productId)) {
                        return purchase;
                    }
                }
            }
            return null;
        }
    };

    /**
     * Only the subscription and failure handlers move startup forward; the single-item and
     * consumption handlers do nothing on this screen.
     */
    private BillingManager.BillingManagerPurchaseCallback billingManagerPurchaseCallback = new BillingManager.BillingManagerPurchaseCallback() {


        @Override
        public void onSingleItemPurchaseSucceded(String newIssueName) {
        }


        @Override
        public void onSubscribedForAPeriod(String storeSubscriptionProductId, String storeSubscriptionOrderId, String storeSubscriptionStartDate, String storeSubscriptionEndDate) {
            // Every list entry with the matching productId gets the server's start and end dates
            // and is saved in the secure store. Prices are requested afterwards whether or not an
            // entry matched.
            for (StoreSubscription subscription : genericMagDataHolder.subscriptionsList) {
                if (TextUtils.equals(subscription.productId, storeSubscriptionProductId)) {
                    subscription.startDate = storeSubscriptionStartDate;
                    subscription.endDate = storeSubscriptionEndDate;

                    secureDataHandler.addStoreSubscription(subscription);
                }
            }

            getPricesOfIssuesAndSubscriptions();
        }

        @Override
        public void onPurchaseFailed() {
            getPricesOfIssuesAndSubscriptions();
        }

        @Override
        public void onConsumptionStarted() {
        }
    };

    private void getPricesOfIssuesAndSubscriptions() {
        // Subscription ids are requested with a null callback, so startup continues only from the
        // issue price request below.
        ArrayList<String> subscriptionsProductIds = new ArrayList<String>();
        for (StoreSubscription subscription : genericMagDataHolder.subscriptionsList) {
            subscriptionsProductIds.add(subscription.productId);
        }

        billingManager.requestPricesFromGooglePlayByProductIds(subscriptionsProductIds, "subs", null);

        // Flattens every issue of every menu entry into one request, without removing duplicates.
        // For example, 3 entries with 4 issues each give 12 "inapp" ids.
        ArrayList<String> issuesProductIds = new ArrayList<String>();
        for (MenuEntry menuEntry : genericMagDataHolder.menuEntries) {
            for (Issue issue : menuEntry.getIssuesArrayList()) {
                issuesProductIds.add(issue.productId);
            }
        }

        billingManager.requestPricesFromGooglePlayByProductIds(issuesProductIds, "inapp", billingManagerRequestPricesCallback);
    }

    /**
     * Saves the returned prices, then moves on to choosing the interstitial.
     */
    private BillingManager.BillingManagerRequestPricesCallback billingManagerRequestPricesCallback = new BillingManager.BillingManagerRequestPricesCallback() {
        @Override
        public void onPricesQueryFinished(Map<String, String> pricesMap) {
            secureDataHandler.addPricesToMap(pricesMap);
            checkInterstitial();
        }
    };

    /**
     * Shown only while the fragment is attached. The dialog cannot be cancelled, so the user must
     * either retry, which restarts the chain from the app parameters call, or quit, which ends the
     * whole process with System.exit(0).
     */
    public void showNoInternetDialog() {

        if (isAdded()) {

            MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder = new MaterialDialogController.MaterialDialogControllerBuilder(
                    getActivity())
                    .withTitle(getString(R.string.app_name))
                    .withMessage(getString(R.string.internet_first_launch))
                    .setDialogCancelable(false);

            // materialDialogController is assigned by build() below before any button can be
            // clicked, so both listeners find it set.
            materialDialogControllerBuilder.setPositiveButton(R.string.retry, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchWebservicesCalls();
                    materialDialogController.dismissPopup();
                }
            });

            materialDialogControllerBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    materialDialogController.dismissPopup();
                    System.exit(0);
                }
            });

            materialDialogController = materialDialogControllerBuilder.build();
            materialDialogController.showDialog();
        }
    }

    /**
     * Marks the data side done before checking the animation, so a later splashAnimationFinished
     * still completes the switch. Without a private kiosk, leftover old issue files are migrated
     * first, and the switch then continues in v3MigrationCallback.
     */
    private void flipToContentView() {
        allRemoteDataAreLoaded = true;
        if (splashScreenAnimationHasFinished) {
            if (!AppParameters.HAS_PRIVATE_KIOSQUE) {
                V3MigrationManager v3MigrationManager = new V3MigrationManager();
                v3MigrationManager.setV3MigrationCallback(v3MigrationCallback);
                if (v3MigrationManager.areV3IssuesFilesStillInStorage()) {
                    v3MigrationManager.moveV3IssuesToLocalStorage();
                } else {
                    changeSplashScreenFragmentByMainFragment();
                }
            } else {
                changeSplashScreenFragmentByMainFragment();
            }
        }
    }

    /**
     * Rebuilds the map of issues on the device off the main thread; onPostExecute then performs
     * the switch on the main thread.
     */
    private V3MigrationManager.V3MigrationCallback v3MigrationCallback = new V3MigrationManager.V3MigrationCallback() {
        @Override
        public void onMigratingFilesFinished() {

            AsyncTask<Void, Void, Void> refreshingIssuesContentsTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    IssueAccessFacade.getIssueAccessFacade().refreshIssuesOnDeviceMap();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    changeSplashScreenFragmentByMainFragment();
                }
            };

            refreshingIssuesContentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * The "main_screen_fragment" tag check makes repeated calls add the main screen only once,
     * because several paths can reach this method. commitAllowingStateLoss lets the switch commit
     * from async callbacks even after the activity state was saved.
     */
    private void changeSplashScreenFragmentByMainFragment() {

        if (isAdded()) {
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            if (fragmentManager.findFragmentByTag("main_screen_fragment") == null) {
                MainFragment mainFragment = new MainFragment();
                fragmentManager.beginTransaction().replace(R.id.main_frame, mainFragment, "main_screen_fragment").commitAllowingStateLoss();

                // Looks the splash up by its own tag and removes it if it is still registered.
                Fragment splashScreenFragment = fragmentManager.findFragmentByTag(getTag());
                if (splashScreenFragment != null)
                    fragmentManager.beginTransaction().remove(splashScreenFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * The SAS variant needs no ad object. The FCAd variant reuses fcAdObject and reads the
     * campaign name from fcadParameters. Both variants replace the content of main_frame and then
     * remove the splash.
     */
    private void changeSplashScreenFragmentByInterstitialFragment(boolean useSAS) {

        if (isAdded()) {
            FragmentManager fragmentManager = getActivity().getFragmentManager();

            InterstitialFragment interstielFragment;
            if (useSAS) {
                interstielFragment = new InterstitialFragment();
                interstielFragment.useSAS();
                fragmentManager.beginTransaction().replace(R.id.main_frame, interstielFragment, "interstitiel_fragment").commitAllowingStateLoss();
            } else {
                interstielFragment = new InterstitialFragment(fcAdObject);
                interstielFragment.setInterstitialName(fcadParameters.get("campaignName"));
                fragmentManager.beginTransaction().replace(R.id.main_frame, interstielFragment, "interstitiel_fragment").commitAllowingStateLoss();

            }

            Fragment splatchScreenFragment = fragmentManager.findFragmentByTag(getTag());
            if (splatchScreenFragment != null)
                fragmentManager.beginTransaction().remove(splatchScreenFragment).commitAllowingStateLoss();
        }
    }


    /**
     * Without an ad, startup goes straight to the main screen path. With an ad, only its
     * parameters are kept, and display waits for onFCAdReadyToDisplay.
     */
    @Override
    public void onFCADJSONReceived(boolean hasAd, Map<String, String> adParameters) {

        if (!hasAd) {
            flipToContentView();
        } else {
            fcadParameters = adParameters;
        }
    }

    @Override
    public void onFCAdReadyToDisplay() {
        changeSplashScreenFragmentByInterstitialFragment(false);
    }

    /**
     * Records the ad's content-delivery period in the secure store.
     */
    @Override
    public void onFCADisDeliveringContentOnPeriod(Date startDeliverDate, Date endDeliverDate) {

        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        secureDataHandler.setInterstitielDelivryContentPeriod(startDeliverDate, endDeliverDate);
    }
}
