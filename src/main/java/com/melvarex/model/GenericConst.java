/*
 * Gathers compile-time constants shared across the app: fragment tags, REST endpoint URLs built on
 * one server name, request and response field keys, menu item action names, page ratios, purchase
 * type codes and a date pattern. All fields are static final, so they are inlined where used and
 * need no setup.
 */
package com.melvarex.model;

public class GenericConst {
    //region FRAGMENTS TAG
	public static final String CORPORATE_SCREEN_FRAGMENT_TAG = "mag_screen_fragment_tag";
	/**
	 * MainActivity adds the splash fragment under this tag.
	 */
	public static final String SPLASH_SCREEN_FRAGMENT_TAG = "splash_screen_fragment";

	public static final String MAG_SCREEN_FRAGMENT_TAG = "mag_screen_fragment_tag";
	public static final String INTERSTITIEL_FRAGMENT_TAG = "interstitiel_fragment";

    public static final String MENU_SCREEN_FRAGMENT_TAG = "menu_screen_fragment";
    /**
     * MainActivity looks this tag up to tell whether the main screen already exists and the splash
     * should be skipped.
     */
    public static final String MAIN_SCREEN_FRAGMENT_TAG = "main_screen_fragment";

    //region REST REQUESTS PATH
    public static final String SERVER_NAME = "api.publisher.example";
	/**
	 * Each endpoint joins the same server name and version path, so changing SERVER_NAME moves
	 * every endpoint at once; the joined strings are still compile-time constants.
	 */
	public static final String APP_PARAMS_URL = "https://" + SERVER_NAME + "/v1.1/fetchAppInfos";
    public static final String ASSOCIATED_APPLICATIONS_URL = "https://" + SERVER_NAME + "/v1.1/getAssociatedApplications";
    public static final String LOGIN_TO_KIOSQUE_URL = "https://" + SERVER_NAME + "/v1.1/loginToKiosk";
	public static final String LOGIN_TO_KIOSQUE_BY_PROFILE_URL = "https://" + SERVER_NAME + "/v1.1/loginToKioskByProfile";
    public static final String REGISTER_TO_PUSH_URL = "https://" + SERVER_NAME + "/v1.1/registerAndroid";
    public static final String UNREGISTER_FROM_PUSH_URL = "https://" + SERVER_NAME + "/v1.1/unregisterAndroid";
	public static final String FETCH_CONTENTS_URL = "https://" + SERVER_NAME + "/v1.1/fetchContent";
    public static final String MAIN_MENU_URL = "https://" + SERVER_NAME + "/v1.1/evolutiveMenu";
    public static final String CHECK_CONTENT_UPDATE_URL = "https://" + SERVER_NAME + "/v1.1/checkContentUpdate";
	public static final String GOOGLE_BILLING_URL = "https://" + SERVER_NAME + "/v1.1/purchaseProductAndroid";
    public static final String NOTIFY_SPARE_ACTIVATION_URL = "https://" + SERVER_NAME + "/v1.1/notifySpareActivation";
	public static final String LOGIN_TO_EDITOR_URL = "https://" + SERVER_NAME + "/v1.1/loginToEditor";
    //endregion

    //region REST VALUES VARS
    public static final String CORPORATE_PROFILE = "profile";
    public static final String CURRENT_ISSUE_DOWNLOAD_PREFS = "current_issue_download";
    public static final String DOWNLOADED_ISSUE_DESCRIPTION = "downloaded_issue_description";
    public static final String RANDOM = "random";

    public static final String DEVICE_TYPE = "deviceType";
    public static final String FILE_URL = "fileUrl";
    public static final String KIOSQUE_ID = "kiosqueId";

    public static final String EDITOR_LOGIN = "login";
    public static final String EDITOR_PASSWORD = "password";

    public static final String KIOSQUE_LOGIN = "kiosqueLogin";
    public static final String KIOSQUE_PASSWORD_NO_MD5 = "kiosquePasswordNoMD5";
    public static final String APP_ID_PARAM = "appId";
    public static final String REGISTRATION_ID_PARAM = "regId";
    public static final String CONTENT_ID = "contentId";
    public static final String ISSUES = "issues";
    public static final String UUID = "uuId";
    public static final String PERIODICITY = "periodicity";
    public static final String ASSOCIATED_MENUS = "associatedMenus";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String CURRENT_TIMESTAMP = "currentTs";
    public static final String TIMESTAMP = "timestamp";
    public static final String ERROR_CODE = "errorCode";
    public static final String ALERT_MESSAGE = "alertMsg";
    public static final String ALERT_TITLE = "alertTitle";
    /**
     * Each periodicity code is a unit letter plus a count: m3 is three months, y1 one year, d7
     * seven days.
     */
    public static final String PERIODICITY_ONE_MONTH = "m1";
    public static final String PERIODICITY_THREE_MONTHS = "m3";
    public static final String PERIODICITY_SIX_MONTHS = "m6";
    public static final String PERIODICITY_ONE_YEAR = "y1";
    public static final String PERIODICITY_ONE_WEEK = "d7";
    public static final String PURCHASE_TOKEN = "purchaseToken";
    //endregion

    //region INTENT EXTRAS KEYS
    public static final String EXTRA_MESSAGE = "message";
    //endregion

    public static final String PRICES_LIST_FILE_NAME = "pricesList";

	//region ITEM ACTIONS
	public static final String OPEN_CONTENT_ACTION = "openContentByCategory";
	public static final String OPEN_WEBVIEW_OUTSIDE_ACTION = "openWebViewOutside";
	public static final String OPEN_WEBVIEW_INSIDE_ACTION = "openWebViewInside";
    public static final String OPEN_ASSOCIATED_APPS_ACTION = "openAssociatedApps";
	public static final String OPEN_CREDITS_ACTION = "openCredits";
	public static final String OPEN_SETTINGS_ACTION = "openSettings";
	public static final String OPEN_LIBRARY_ACTION = "openLibrary";
	public static final String OPEN_KIOSK_ACTION = "openKioskByName";
	public static final String OPEN_SUBSCRIPTION_ACTION = "openEditorSubscription";
	//endregion

	public static final double GOLDEN_RATIO = 1.6180339887d;
	/**
	 * About the square root of 2, so halving the long side of a page keeps the same proportions.
	 */
	public static final double ISO_A4_RATIO = 1.4142d; //A4, A3, A2, A1, A0

	public static final String REFLOW_GALLEY_URL = "http://launchgallery.example";

    public static final String SPECIAL_ISSUES = "specialIssues";

	/**
	 * Plain int codes, so 1 and 2 are the only defined purchase types.
	 */
	public static final int PURCHASE_TYPE_INAPP = 1;
	public static final int PURCHASE_TYPE_SUBSCRIBTION = 2;

	public static final String TOKEN = "token";

    public static final String VERSION = "version";
    public static final String OS = "os";
    public static final String LOCALE = "locale";
    public static final String STATUS = "status";
    public static final String ITEM_TYPE = "itemType";

    /**
     * SimpleDateFormat pattern: four-digit year, two-digit month and two-digit day; MM is the
     * month, whereas mm would be minutes.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Ends with a slash, so request paths can be appended directly.
     */
    public static final String FCAD_SERVER_URL = "http://media.adserver.example/FCAdsV2/";

    //In App purchases
    public static final String PRODUCT_ID = "productId";
    public static final String ORDER_ID = "orderId";
    //endregion
}
