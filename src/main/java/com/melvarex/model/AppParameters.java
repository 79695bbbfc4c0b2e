/*
 * Holds app-wide configuration as public static, mutable fields shared by all code in the process.
 * No initializer sets them, so every field reads as null, false or 0 until assigned. Strings,
 * flags and ids sit side by side with no grouping beyond their names.
 */
package com.melvarex.model;

import java.util.List;

public class AppParameters {
    //region Prod debug commons parameters
    public static String APP_ID;
	public static String OJD_URL_Android;
	public static String OJD_URL_Amazon;
	public static String MOZZO_DIR;

    public static String COVERS_FILES_PATH;

    public static String AD_INTERSTITIAL_SYSTEM_ANDROID;

    public static String FCAD_ID_BANNER;
    public static String FCAD_ID_INTERSTITIEL;

    /**
     * Null until assigned, so iterating it before then throws a NullPointerException.
     */
    public static List<String> SPARE_APPLIANCE_CODES;

    public static boolean IS_DEVELOPER_IDENTITY_HIDDEN;
    public static boolean IS_FREE_DEVICE;
    public static boolean IS_MOZZO_READER_DEVICE;

    public static String FLURRY_KEY_ANDROID;
    public static String PRIMARY_COLOR;

    public static String ATI_LOG;
    public static String ATI_LOG_SSL;

    public static String BASE_64_ENCODED_PUBLIC_KEY;

    public static String PUSH_ID;

    public static boolean BILLING_DELIVERS_ENRICHEMENTS;

    public static String SHARE_APP_URL;

    /**
     * Three modes; NONE, EDITOR and WEBVIEW are the only values SUBSCRIPTION_TYPE can hold once
     * set.
     */
    public static enum SubscriptionType {
        NONE,
        EDITOR,
        WEBVIEW;
    }

    /**
     * Starts as null, so a switch on it before assignment throws rather than falling to a default
     * branch.
     */
    public static SubscriptionType SUBSCRIPTION_TYPE;

    public static String DEFAULT_MENU_ON_KIOSQUE_CONNECTION;
    public static String DEFAULT_MENU_ON_STARTUP;
    public static boolean HAS_PRIVATE_KIOSQUE;

    /**
     * Numeric, unlike the other site ids, which are kept as strings.
     */
    public static int ATI_SITE_ID;

    public static String SPARE_URL;

    public static String EDITOR_SUBSCRIPTION_URL;

    public static String SAS_SITE_ID_ANDROID;
    public static String SAS_PAGE_ID_ANDROID;
    public static String SAS_FORMAT_ID_ANDROID;



    public static String KEWEGO_KEY;

    public static boolean ACCEPT_CLEAR_TEXT_FROM_LOCAL_STORAGE;

    public static String HTTP_DOMAIN;

    public static String CORPORATE_WEB_LOGIN_URL;
    public static boolean HIDE_ISSUES_PRICES;

    /**
     * A long, so chunk sizes past the int range fit.
     */
    public static long CONTENT_CHUNK_SIZE;
    public static String CHECK_DOWNLOAD_AUTHORIZATION_URL;
    public static String JSON_FILES_PATH;
    public static String ISSUE_FILES_PATH;
    public static String V3_OLD_FILE_PATH;

    public static String PASSWORD_CHANGE_URL;

    public static String GOOGLE_ANALYTICS_TRACKING_ID;
    //endregion
}
