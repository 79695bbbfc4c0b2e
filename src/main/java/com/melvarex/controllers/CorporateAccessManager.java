/*
 * Signs the user into and out of a corporate kiosk account. connectToCorporateAccount opens either
 * a web login form (when CORPORATE_WEB_LOGIN_URL is set) or a native login popup, and both paths
 * end in a webservice call whose response goes to webserviceProxyCallback. That handler checks
 * connectivity, then stores credentials, marks the account connected, fills the menu from the
 * response and notifies the registered callback. disconnectFromCorporateAccount may first ask
 * before cancelling downloads, then clears the connected flag and refreshes the on-device issues
 * map in the background. The login and password fields are set by the credentials path and read by
 * the response handlers.
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.melvarex.JSONParsers.MenuJSONParser;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.ConnectionChecker;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.CorporateLoginPopup;
import com.melvarex.widget.MaterialDialogController;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CorporateAccessManager {

    /**
     * Must be an Activity, because both login paths cast it to find the content view that anchors
     * the popups; it also resolves strings for dialogs and errors.
     */
    private Context context;

    /**
     * The three singletons are fetched once here and reused by every later call.
     */
    private SecureDataHandler secureDataHandler;
    private StatisticManager statisticManager;
    private IssueAccessFacade issueAccessFacade;

    /**
     * Optional listener; every use is null-checked, so no callback is needed for the flow to run.
     */
    private CorporateAccessManagerCallback corporateAccessManagerCallback;

    /**
     * Kept as a field because the yes/no listeners are built before the dialog exists; it is
     * assigned before showDialog, so a click always finds it set.
     */
    private MaterialDialogController materialDialogController;

    public CorporateAccessManager(Context context) {
        this.context = context;

        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        statisticManager = StatisticManager.getStatisticManagerSingelton();
        issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
    }

    public void setCorporateAccessManagerCallback(CorporateAccessManagerCallback corporateAccessManagerCallback) {
        this.corporateAccessManagerCallback = corporateAccessManagerCallback;
    }

    /**
     * The web form takes priority: the native popup is used only when CORPORATE_WEB_LOGIN_URL is
     * empty.
     */
    public void connectToCorporateAccount() {
        if(!TextUtils.isEmpty(AppParameters.CORPORATE_WEB_LOGIN_URL)) {
            CorporateWebLoginHandler corporateWebLoginHandler = new CorporateWebLoginHandler();
            corporateWebLoginHandler.setCorporateWebLoginHandlerCallback(corporateWebLoginHandlerCallback);

            corporateWebLoginHandler.showFormPopup(((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content), AppParameters.CORPORATE_WEB_LOGIN_URL);
        } else {
            // Stored in a field so the response handlers can hide its loader and dismiss it later;
            // on the web path it stays unset unless an earlier native login set it.
            corporateLoginPopup = new CorporateLoginPopup();
            corporateLoginPopup.setCorporateLoginPopupCallback(corporateLoginPopupCallback);

            corporateLoginPopup.showCorporateLoginPopup(((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content));

            // Prefills the login box with the login saved by the last successful online sign-in.
            corporateLoginPopup.setLoginText(secureDataHandler.getCorporateLogin());

            // We send the statistics tag
            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY).flurryMessage("openCorporateSection").build());
        }
    }

    public void disconnectFromCorporateAccount() {
        // Downloads count as running if the pending list is non-empty or an issue is being
        // downloaded right now.
        boolean someIssuesAreStillDownloading = !issueAccessFacade.getPendingIssuesList().isEmpty() || issueAccessFacade.getCurrentlyDownloadedIssue() != null;

        if(someIssuesAreStillDownloading) {

            MaterialDialogController.MaterialDialogControllerBuilder alertButtonBuilder = new MaterialDialogController.MaterialDialogControllerBuilder(context).withTitle(context.getString(R.string.app_name)).withMessage(context.getString(R.string.logout_message));
            alertButtonBuilder.setPositiveButton(R.string.yes, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Downloads are cancelled before the account data is cleared, and the dialog
                    // closes only after both steps.
                    issueAccessFacade.cancelAllDownloads();
                    cleanCorporateAccountData();
                    materialDialogController.dismissPopup();
                }
            });
            alertButtonBuilder.setNegativeButton(R.string.no, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    materialDialogController.dismissPopup();
                }
            });

            materialDialogController = alertButtonBuilder.build();
            materialDialogController.showDialog();

        } else {
            // With nothing downloading, the account is cleared at once with no confirmation.
            cleanCorporateAccountData();
        }
    }
    // privates

    private void loginToCorporateAccountWithCredentials(String login, String password) {
        // The field keeps a lowercased copy, for example "ABC" becomes "abc". This copy is what
        // gets compared with, and saved to, the secure store later.
        this.login = login.toLowerCase(Locale.getDefault());
        this.password = password;

        Map<String, String> params = new HashMap<>();
        params.put("kiosqueLogin", login);
        params.put("kiosquePasswordNoMD5", password);

        // The response is saved locally and delivered to webserviceProxyCallback, which handles
        // the web-profile login as well.
        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://api.kiosk-platform.example/v1.1/loginToKiosk").withParameters(params).responseIsToBeSavedLocally(true).responseCallback(webserviceProxyCallback).build();
        webserviceProxy.callWebservice();

        // We send the statistics tags
        statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("corporateLogin").xityMessage("connexion_kiosque").xitiType(StatisticConstants.XitiType.navigation).xityLevel2(10).build());

    }

    /**
     * Clears the connected flag, starts an issues refresh off the UI thread, sends the logout tag
     * and notifies the callback. The callback does not wait for the refresh to finish.
     */
    private void cleanCorporateAccountData() {
        // Disconnected first, so the refresh below leaves the kiosk's issues out.
        secureDataHandler.setConnectedToKiosque(false);

        AsyncTask<Void, Void, Void> refreshIssuesOnDeviceMapAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                IssueAccessFacade.getIssueAccessFacade().refreshIssuesOnDeviceMap();

                return null;
            }
        };
        refreshIssuesOnDeviceMapAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // We send the statistics tags
        statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("coporateDeconnexion").xityMessage("deconnexion_kiosque").xitiType(StatisticConstants.XitiType.navigation).xityLevel2(10).build());

        if (corporateAccessManagerCallback != null) {
            corporateAccessManagerCallback.onDisconnecetedFromCorporateAccount();
        }
    }

    /**
     * Matches only when both the login and the password held in memory equal the values saved in
     * the secure store.
     */
    private boolean areCredentialsTheSameAsStoredLocally() {
        return TextUtils.equals(login, secureDataHandler.getCorporateLogin()) && TextUtils.equals(password, secureDataHandler.getCorporatePassword());
    }

    // decl

    private CorporateWebLoginHandler.CorporateWebLoginHandlerCallback corporateWebLoginHandlerCallback = new CorporateWebLoginHandler.CorporateWebLoginHandlerCallback() {


        // Web-form path: only the profile name is sent. The login and password fields are left as
        // they were, which affects the offline check below.
        @Override
        public void onProfileNameReturned(String profileName) {

            Map<String, String> params = new HashMap<>();
            params.put("profile", profileName);

            WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://api.kiosk-platform.example/v1.1/loginToKioskByProfile").withParameters(params).responseIsToBeSavedLocally(true).responseCallback(webserviceProxyCallback).build();

            webserviceProxy.callWebservice();
        }
    };

    private CorporateLoginPopup corporateLoginPopup;

    private CorporateLoginPopup.CorporateLoginPopupCallback corporateLoginPopupCallback = new CorporateLoginPopup.CorporateLoginPopupCallback() {
        @Override
        public void onValidateButtonClicked(String login, String password) {
            // Shows the loader before starting the request. The response handlers hide it again,
            // except when a system error is accepted as connected.
            corporateLoginPopup.setLoaderVisibility(true);
            loginToCorporateAccountWithCredentials(login, password);
        }
    };

    /**
     * Handles the responses of both login requests. Its results depend on the login and password
     * fields being current.
     */
    private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {

        @Override
        public void onJSONObjectReturned(int taskCode, final JSONObject responseJsonObject) {

            // The response is parsed only after a connectivity check, and the check's outcome
            // decides whether credentials are saved.
            ConnectionChecker connectionChecker = new ConnectionChecker(context);
            connectionChecker.setConnectionCheckerCallback(new ConnectionChecker.ConnectionCheckerCallback() {
                @Override
                public void deviceIsDisconnected() {
                    // Offline case: the response is accepted only if credentials were entered in
                    // this manager and match the stored ones. A web-profile login with no typed
                    // credentials ends in the no-network error.
                    if (TextUtils.isEmpty(login) == false && TextUtils.isEmpty(password) == false && areCredentialsTheSameAsStoredLocally()) {
                        secureDataHandler.setConnectedToKiosque(true);

                        fillMenuWithCorporateEntries(responseJsonObject);
                    } else {
                        if (corporateAccessManagerCallback != null) {
                            corporateAccessManagerCallback.failedToConnectWithMessage(context.getResources().getString(R.string.error_no_network));
                        }
                    }
                }

                @Override
                public void deviceIsConnected() {

                    //save the credentials in the securestore
                    if (!TextUtils.isEmpty(login)) {
                        secureDataHandler.setCorporateLogin(login);
                    }

                    if (!TextUtils.isEmpty(password)) {
                        secureDataHandler.setCorporatePassword(password);
                    }

                    secureDataHandler.setConnectedToKiosque(true);

                    fillMenuWithCorporateEntries(responseJsonObject);
                }
            });
            // Runs on the thread pool, so the result arrives later through one of the two
            // callbacks above.
            connectionChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Fill the menu (wire into the menu) with the corporate menu entries
         *
         * @param responseJsonObject
         */
        private void fillMenuWithCorporateEntries(JSONObject responseJsonObject) {
            // Parses the response into the menu before the success tag is sent and listeners are
            // told, so the new entries already exist when onConnectedToCorporateAccount runs.
            MenuJSONParser.parseJson(responseJsonObject);

            // We send the statistics tags
            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("corporateLoginSuccess").xityMessage("succes_connexion_kiosque").xitiType(StatisticConstants.XitiType.navigation).xityLevel2(10).build());

            // On the web path this popup is usually null; the web dialog closes itself.
            if (corporateLoginPopup != null) {
                corporateLoginPopup.setLoaderVisibility(false);
                corporateLoginPopup.dismissPopup();
            }

            if (corporateAccessManagerCallback != null)
                corporateAccessManagerCallback.onConnectedToCorporateAccount();
        }

        @Override
        public void onError(JSONObject errorJsonObject, int taskCode, int statusCode) {
            // Stays empty for status codes not listed below, so the callback then receives an
            // empty message.
            String errorMessage = "";

            if(statusCode == WebserviceProxy.BAD_CREDENTIALS) errorMessage = context.getResources().getString(R.string.login_failed);
            else if(statusCode == WebserviceProxy.DEVICE_NOT_ALLOWED) errorMessage = context.getResources().getString(R.string.device_is_not_allowed);
            else if(statusCode == WebserviceProxy.SYSTEM_ERROR) {
                // A system error with matching stored credentials counts as success. The early
                // return skips the failure tag and leaves the popup loader shown.
                if (areCredentialsTheSameAsStoredLocally()) {
                    if (corporateAccessManagerCallback != null)
                        corporateAccessManagerCallback.onConnectedToCorporateAccount();

                    return;
                } else
                    errorMessage = context.getResources().getString(R.string.error_no_network);
            }

            // We send the statistics tags
            statisticManager.sendTag(new StatisticTag
                   .StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                    .flurryMessage("corporateLoginFailure"
                   ).xityMessage("echec_connexion_kiosque"
                    ).xitiType(StatisticConstants.XitiType.navigation
                    ).xityLevel2(10
                    ).build());

            if (corporateLoginPopup != null)
                corporateLoginPopup.setLoaderVisibility(false);

            if (corporateAccessManagerCallback != null)
                corporateAccessManagerCallback.failedToConnectWithMessage(errorMessage);
        }
    };

    /**
     * Set only by loginToCorporateAccountWithCredentials and kept between attempts; the login is
     * held lowercased.
     */
    private String login;
    private String password;

    // ifaces

    public interface CorporateAccessManagerCallback {
        /**
         * Called after the menu has been filled, or after a system error when the entered
         * credentials match the stored ones.
         */
        void onConnectedToCorporateAccount();

        /**
         * Called right after logout starts, possibly before the background issues refresh has
         * finished.
         */
        void onDisconnecetedFromCorporateAccount();

        /**
         * The message may be empty when the error status is not one of the handled codes.
         */
        void failedToConnectWithMessage(String errorMessage);
    }
}
