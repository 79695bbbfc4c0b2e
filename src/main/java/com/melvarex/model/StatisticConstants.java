package com.melvarex.model;

/**
 * Shared label strings for the statistics layer. Values are compared and sent as-is, so changing
 * any literal changes the label the backend receives.
 */
public class StatisticConstants {

	/** The Constant SUBSCRIPTION. */
	public static final String SUBSCRIPTION = "Subscription";

	/** The Constant PURCHASE_SUBSCRIPTION. */
	public static final String PURCHASE_SUBSCRIPTION = "Purchase subscription";

	/** The Constant BILLING. */
	public static final String BILLING = "Billing";

	/** The Constant START. */
	public static final String START = "Start";

	/** The Constant NAVIGATION. */
	public static final String NAVIGATION = "Navigation";

	/** The Constant ISSUE_PREVIEW. */
	public static final String ISSUE_PREVIEW = "Issue Preview";

	/** The Constant READ_PAGE. */
	public static final String READ_PAGE = "Read Page";

	/** The Constant INTERSTITIAL_CLICK. */
	public static final String INTERSTITIAL_CLICK = "Interstitial Click";

	/** The Constant PAGE. */
	public static final String PAGE = "Page";
	
	/** The Constant SHARE. */
	public static final String SHARE = "Share";

	/** The Constant FULL_ISSUE. */
	public static final String FULL_ISSUE = "Full Issue";

	/** The Constant SUPPLEMENT. */
	public static final String SUPPLEMENT	 = "Supplement";
	
	/** The Constant READER. */
	public static final String READER = "Reader";

	/** The Constant STORE_SUBSCRIBER. */
	public static final String STORE_SUBSCRIBER = "Store Subscriber";
	
	/** The Constant EDITOR_SUBSCRIBER. */
	public static final String EDITOR_SUBSCRIBER = "Editor Subscriber";
	
	
	/**
	 * Display label for a banner click, kept alongside the other human-readable labels above.
	 */
	public static final String BANNER_CLICK = "Banner Click";
	
	/** The Constant EXTERNAL_WEB_MENU. */
	public static final String EXTERNAL_WEB_MENU = "External Web Menu";
	
	/** The Constant INTERNAL_WEB_MENU. */
	public static final String INTERNAL_WEB_MENU = "Internal Web Menu";
	
	
	
	/** The Constant CLICK. */
	public static final  String CLICK = "Click"; 
	
	/**
	 * Label for buying a single issue, distinct from PURCHASE_SUBSCRIPTION.
	 */
	public static final String PURCHASE_ISSUE = "Purchase issue";
	
	/**
	 * Generic download label, separate from the edition-specific FLURRY and XITI download labels.
	 */
	public static final String DOWNLOAD = "Download";
	
	/**
	 * Label for the credits screen; FLURRY_CREDITS is the Flurry-side counterpart.
	 */
	public static final String CREDITS = "Credits";
	
	/**
	 * Label for the settings screen; FLURRY_SETTINGS is the Flurry-side counterpart.
	 */
	public static final String SETTINGS = "Settings";
	
	/**
	 * Label for the basic edition, sent like the other display labels.
	 */
	public static final String BASIC_EDITION = "Basic Edition";
	
	/**
	 * Subscription label with an Android-specific value.
	 */
	public static final String ANDROID_SUBSCRIPTION = "Android Subscription";
	
	/**
	 * Label for the associated-applications screen; FLURRY_ASSOCIATE_APPLICATIONS is the
	 * Flurry-side counterpart.
	 */
	public static final String ASSOCIATE_APPLICATIONS = "Associate Applications";
	
	
	
	/** The Enum XitiType. */
	public enum XitiType {
		/**
		 * Lower-case constant names, so name() and toString() give "action", "navigation" and
		 * "exitPage". Renaming a constant changes that text.
		 */
		action, navigation, exitPage
	}

	/** The Enum StatisticType. */
	public enum StatisticType {
		/**
		 * Services a tag can target. StatisticTagBuilder takes several of these at once, so one
		 * tag can feed more than one service.
		 */
		FLURRY, XITI,OJD
	}
	
	// FLURRY labels
		public static final String FLURRY_SEND_UUID = "sendUUID";
		
		/**
		 * Flurry event names start here. They are camelCase, unlike the "::"-separated XITI labels
		 * below.
		 */
		public static final String FLURRY_LIBRARY = "library";
		
		/** The Constant FLURRY_CATEGORY. */
		public static final String FLURRY_CATEGORY = "category";
		

		/**
		 * Paired with FLURRY_LIBRARY_DELETE_CANCEL and FLURRY_LIBRARY_DELETE_SUCCESS as start,
		 * cancel and success of one deletion flow.
		 */
		public static final String FLURRY_LIBRARY_DELETE = "deleteLibrary";

		/**
		 * Flurry counterpart of XITI_CLICK_ON_BANNER.
		 */
		public static final String FLURRY_CLICK_BANNER = "clickBanner";
		
		/** The Constant FLURRY_LIBRARY_DELETE_CANCEL. */
		public static final String FLURRY_LIBRARY_DELETE_CANCEL = "libraryCancelRemoval";

		/**
		 * The success label reads "deleteLibraryActionSuccess", not "deleteLibrarySuccess". Match
		 * the literal, not the constant name.
		 */
		public static final String FLURRY_LIBRARY_DELETE_SUCCESS = "deleteLibraryActionSuccess";

		/** The Constant FLURRY_LIBRARY_READ. */
		public static final String FLURRY_LIBRARY_READ = "readLibrary";

		/** The Constant FLURRY_PURCHASE_EDITION. */
		public static final String FLURRY_PURCHASE_EDITION = "purchaseContent";

		/**
		 * Success outcome of FLURRY_PURCHASE_EDITION. FLURRY_PURCHASE_EDITION_FAILURE is the
		 * failure outcome.
		 */
		public static final String FLURRY_PURCHASE_EDITION_SUCCESS = "purchaseContentSuccess";

		/**
		 * Failure outcome of FLURRY_PURCHASE_EDITION.
		 */
		public static final String FLURRY_PURCHASE_EDITION_FAILURE = "purchaseContentFailure";

		/** The Constant FLURRY_DOWNLOAD_EDITION. */
		public static final String FLURRY_DOWNLOAD_EDITION = "downloadContent";

		/** The Constant FLURRY_DOWNLOAD_EDITION_SUCCESS. */
		public static final String FLURRY_DOWNLOAD_EDITION_SUCCESS = "editionDownloadSuccess";

		/** The Constant FLURRY_DOWNLOAD_EDITION_FAILURE. */
		public static final String FLURRY_DOWNLOAD_EDITION_FAILURE = "editionDownloadFailure";

		/**
		 * Cancel outcome of the edition download, next to success and failure.
		 */
		public static final String FLURRY_DOWNLOAD_EDITION_CANCEL = "editionDownloadCancel";

		/** The Constant FLURRY_SUBSCRIPTION. */
		public static final String FLURRY_SUBSCRIPTION = "subscription";
		/**
		 * The store and editor subscription paths have separate event families, each with its own
		 * prefix.
		 */
		public static final String FLURRY_SUBSCRIPTION_STORE = "storeSubscription";
		/**
		 * Editor path, followed by login, information, password and logout events below.
		 */
		public static final String FLURRY_SUBSCRIPTION_EDITOR = "editorSubscription";

		/**
		 * Start of a store subscription purchase. The next two constants are its outcomes.
		 */
		public static final String FLURRY_SUBSCRIPTION_STORE_PURCHASE = "storeSubscriptionPurchase";

		/**
		 * The constant name is spelled SUCESS while its value is spelled "Success". Reference the
		 * name exactly as written.
		 */
		public static final String FLURRY_SUBSCRIPTION_STORE_PURCHASE_SUCESS = "storeSubscriptionPurchaseSuccess";

		/**
		 * Failure outcome of FLURRY_SUBSCRIPTION_STORE_PURCHASE.
		 */
		public static final String FLURRY_SUBSCRIPTION_STORE_PURCHASE_FAILURE = "storeSubscriptionPurchaseFailure";

		/**
		 * Start of an editor login. The next two constants are its outcomes.
		 */
		public static final String FLURRY_SUBSCRIPTION_EDITOR_LOGIN = "editorSubscriptionLogin";

		/**
		 * Success outcome of FLURRY_SUBSCRIPTION_EDITOR_LOGIN.
		 */
		public static final String FLURRY_SUBSCRIPTION_EDITOR_LOGIN_SUCCESS = "editorSubscriptionLoginSuccess";

		/**
		 * Failure outcome of FLURRY_SUBSCRIPTION_EDITOR_LOGIN.
		 */
		public static final String FLURRY_SUBSCRIPTION_EDITOR_LOGIN_FAILURE = "editorSubscriptionLoginFailure";

		/**
		 * The value ends in "Informations", plural. Keep that spelling when matching.
		 */
		public static final String FLURRY_SUBSCRIPTION_EDITOR_INFORMATION = "editorSubscriptionInformations";

		/**
		 * Forgotten-password action on the editor subscription path.
		 */
		public static final String FLURRY_SUBSCRIPTION_EDITOR_FORGOTTEN_PASSWORD = "editorSubscriptionForgottenPassword";

		/**
		 * Logout on the editor subscription path. Value and name use "Deconnexion".
		 */
		public static final String FLURRY_SUBSCRIPTION_EDITOR_DECONNEXION = "editorSubscriptionDeconnexion";

		/** The Constant FLURRY_CREDITS. */
		public static final String FLURRY_CREDITS = "credits";

		/** The Constant FLURRY_SETTINGS. */
		public static final String FLURRY_SETTINGS = "settings";

		/** The Constant FLURRY_ASSOCIATE_APPLICATIONS. */
		public static final String FLURRY_ASSOCIATE_APPLICATIONS = "associateApplications";

		/** The Constant FLURRY_WEB_MENU. */
		public static final String FLURRY_WEB_MENU = "menuWeb";

		/** The Constant FLURRY_EDITION. */
		public static final String FLURRY_EDITION = "edition";

		/**
		 * Edition-reader events from here onward, all grouped under FLURRY_EDITION.
		 */
		public static final String FLURRY_EDITION_INTERACTIVITY_DISPLAYED = "interactivityDisplayed";

		/**
		 * Opening an edition for reading. XITI_EDITION_READ_CONTENT is the XITI-side counterpart.
		 */
		public static final String FLURRY_EDITION_READ_CONTENT = "readContent";

		/**
		 * Pages-read event. XITI_EDITION_READ_PAGE_NUMBER is the per-page XITI label.
		 */
		public static final String FLURRY_EDITION_READ_PAGES = "readPages";

		/** The Constant FLURRY_DISPLAY_INTERSTITIEL. */
		public static final String FLURRY_DISPLAY_INTERSTITIEL = "displayInterstitiel";

		/** The Constant FLURRY_CLICK_INTERSTITIEL. */
		public static final String FLURRY_CLICK_INTERSTITIEL = "clickInterstitiel";


		/** The Constant FLURRY_EDITION_MENU_OPENED. */
		public static final String FLURRY_EDITION_MENU_OPENED = "openMenuEdition";

		/** The Constant FLURRY_EDITION_MENU_REFLOW_OPENED. */
		public static final String FLURRY_EDITION_MENU_REFLOW_OPENED = "openMenuReflow";

		/** The Constant FLURRY_EDITION_MENU_LUMINOSITY_MODIFICATION. */
		public static final String FLURRY_EDITION_MENU_LUMINOSITY_MODIFICATION = "menuLuminosityModification";

		/** The Constant FLURRY_EDITION_MENU_NAVIGATION. */
		public static final String FLURRY_EDITION_MENU_NAVIGATION = "navigationMenu";

		/** The Constant FLURRY_EDITION_READER_EXIT. */
		public static final String FLURRY_EDITION_READER_EXIT = "exitReader";

		/** The Constant FLURRY_CORPORATE_LOGIN. */
		public static final String FLURRY_CORPORATE_LOGIN = "corporateLogin";

		/** The Constant FLURRY_CORPORATE_LOGIN_SUCCESS. */
		public static final String FLURRY_CORPORATE_LOGIN_SUCCESS = "corporateLoginSuccess";

		/** The Constant FLURRY_CORPORATE_LOGIN_FAILURE. */
		public static final String FLURRY_CORPORATE_LOGIN_FAILURE = "corporateLoginFailure";

		/**
		 * Corporate-section events. FLURRY_CORPORATE_DECONNEXION below has the value
		 * "coporateDeconnexion", so search by constant, not by value.
		 */
		public static final String FLURRY_CORPORATE_OPEN_SECTION = "openCorporateSection";

		/**
		 * Filter by name. XITI_CORPORATE_FILTER_BYNAME is the XITI-side counterpart.
		 */
		public static final String FLURRY_CORPORATE_FILTER_BYNAME = "corporateFilterByName";

		/**
		 * Filter by date. XITI_CORPORATE_FILTER_BYDATE is the XITI-side counterpart.
		 */
		public static final String FLURRY_CORPORATE_FILTER_BYDATE = "corporateFilterByDate";


		/** The Constant FLURRY_CORPORATE_DECONNEXION. */
		public static final String FLURRY_CORPORATE_DECONNEXION = "coporateDeconnexion";

		/** The Constant FLURRY_CORPORATE_SEARCH. */
		public static final String FLURRY_CORPORATE_SEARCH = "corporateSearch";

		/**
		 * Cancel outcome of FLURRY_CORPORATE_SEARCH.
		 */
		public static final String FLURRY_CORPORATE_SEARCH_CANCEL = "corporateSearchCancel";

		/**
		 * The value is "associateApplication", singular. FLURRY_ASSOCIATE_APPLICATIONS uses the
		 * plural "associateApplications"; keep them distinct.
		 */
		public static final String FLURRY_ASSOCIATE_APPLICATION_LAUNCHING = "associateApplication";

		/** The Constant FLURRY_ASSOCIATE_APPLICATION_DOWNLOAD. */
		public static final String FLURRY_ASSOCIATE_APPLICATION_DOWNLOAD = "downloadApplication";

		/** The Constant FLURRY_APPLICATION_LAUCHING. */
		public static final String FLURRY_APPLICATION_LAUCHING = "applicationLaunching";

		/** The Constant FLURRY_APPLICATION_REVIVAL. */
		public static final String FLURRY_APPLICATION_REVIVAL = "applicationRevival";
		
		/**
		 * Flurry counterpart of XITI_SHARE_APPLICATION.
		 */
		public static final String FLURRY_SHARE_APPLICATION = "shareApplication";

		// XITI labels

		/** The Constant XITI_DEVICE_ID_SENT. */
		public static final String XITI_DEVICE_ID_SENT = "envoi_identifiant";
		/** The Constant XITI_LIBRARY_OPENED. */
		public static final String XITI_LIBRARY_OPENED = "accueil_bibliothèque";

		/** The Constant XITI_SUBSCRIPTION_OPENED. */
		public static final String XITI_SUBSCRIPTION_OPENED = "accueil_abonnements";

		/** The Constant XITI_SETTINGS_OPENED. */
		public static final String XITI_SETTINGS_OPENED = "accueil_réglages";

		/** The Constant XITI_ABOUT_OPENED. */
		public static final String XITI_ABOUT_OPENED = "accueil_apropos";

		/** The Constant XITI_ASSOCIATE_APPLICATIONS_OPENED. */
		public static final String XITI_ASSOCIATE_APPLICATIONS_OPENED = "accueil_applications";

		/** The Constant XITI_ASSOCIATE_APPLICATIONS_LAUNCHED. */
		public static final String XITI_ASSOCIATE_APPLICATIONS_LAUNCHED = "application::appName::ouverture_application";

		/** The Constant XITI_ASSOCIATE_APPLICATIONS_DOWNLOAD. */
		public static final String XITI_ASSOCIATE_APPLICATIONS_DOWNLOAD = "application::appName::lancement_application";

		/** The Constant XITI_CATEGORY_OPENED. */
		public static final String XITI_CATEGORY_OPENED = "accueil_categorie";

		/** The Constant XITI_WEB_MENU. */
		public static final String XITI_WEB_MENU = "lancement_site::url";

		/** The Constant XITI_ISSUE_REFLOW_OPENED. */
		public static final String XITI_ISSUE_REFLOW_OPENED = "contentPubName::reflow::ouverture_reflow";

		/** The Constant XITI_DOWNLOAD_EDITION_LAUNCH. */
		public static final String XITI_DOWNLOAD_EDITION_LAUNCH = "contentPubName::fiche_parution::telechargement";

		/** The Constant XITI_DOWNLOAD_EDITION_SUCCESS. */
		public static final String XITI_DOWNLOAD_EDITION_SUCCESS = "contentPubName::fiche_parution::succes_telechargement";

		/** The Constant XITI_DOWNLOAD_EDITION_FAILURE. */
		public static final String XITI_DOWNLOAD_EDITION_FAILURE = "contentPubName::fiche_parution::echec_telechargement";

		/** The Constant XITI_DOWNLOAD_EDITION_CANCEL. */
		public static final String XITI_DOWNLOAD_EDITION_CANCEL = "contentPubName::fiche_parution::annulation_telechargement";



		/** The Constant XITI_EDITION_PURCHASE. */
		public static final String XITI_EDITION_PURCHASE = "contentPubName::fiche_parution::achat";

		/** The Constant XITI_EDITION_PURCHASE_SUCCESS. */
		public static final String XITI_EDITION_PURCHASE_SUCCESS = "contentPubName::achats::succes_achat_unitaire";

		/** The Constant XITI_EDITION_PURCHASE_FAILURE. */
		public static final String XITI_EDITION_PURCHASE_FAILURE = "contentPubName::achats::echec_achat_unitaire";
		
		/**
		 * Cancel step of the single-edition purchase. It sits under "fiche_parution", while the
		 * success and failure outcomes above sit under "achats".
		 */
		public static final String XITI_CANCEL_EDITION_PURCHASE = "contentPubName::fiche_parution::annulation_achat";

		/** The Constant XITI_ISSUE_DETAILS_SHOWN. */
		public static final String XITI_ISSUE_DETAILS_SHOWN = "contentPubName::fiche_parution::accueil_parution";

		/** The Constant XITI_EDITION_READ_PAGE_NUMBER. */
		public static final String XITI_EDITION_READ_PAGE_NUMBER = "contentPubName::lecture::pageNumber";

		/** The Constant XITI_EDITION_READ_CONTENT. */
		public static final String XITI_EDITION_READ_CONTENT = "contentPubName::fiche_parution::lancement_lecture";

		/** The Constant XITI_CLICK_ON_ENRICHMENT. */
		public static final String XITI_CLICK_ON_ENRICHMENT = "contentPubName::interactivityType::interactivityPubName";

		/** The Constant XITI_DISPLAY_BANNER. */
		public static final String XITI_DISPLAY_BANNER = "banniere::bannerName::affichage_banniere";

		// for banner
		public static final String XITI_CLICK_ON_BANNER = "banniere::bannerName::clic_banniere";

		/** The Constant XITI_DISPLAY_INTERSTITIEL. */
		public static final String XITI_DISPLAY_INTERSTITIEL = "interstitiel::campainName::affichage_interstitiel";

		/** The Constant XITI_CLICK_ON_INTERSTITIEL. */
		public static final String XITI_CLICK_ON_INTERSTITIEL = "interstitiel::campainName::clic_interstitiel";

		/** The Constant XITI_MENU_OPENED. */
		public static final String XITI_MENU_OPENED = "menu::ouverture_menu";

		/**
		 * Three-segment label under "menu::". XITI_MENU_OPENED and XITI_MENU_CLOSED use two
		 * segments.
		 */
		public static final String XITI_ISSUE_MENU_NAVIGATION = "menu::navigation::ouverture_navigation";

		/**
		 * Page click inside the navigation menu. It shares the "menu::navigation" prefix with
		 * XITI_ISSUE_MENU_NAVIGATION.
		 */
		public static final String XITI_ISSUE_PAGE_OPENED = "menu::navigation::clic_page";

		/**
		 * Closing counterpart of XITI_MENU_OPENED.
		 */
		public static final String XITI_MENU_CLOSED = "menu::fermeture_menu";

		/**
		 * Menu entry returning to the last page read.
		 */
		public static final String XITI_MENU_PREVIOUS_PAGE = "menu::derniere_page_lue";

		/**
		 * The segments "contentPubName" and "lecture" match XITI_EDITION_READ_PAGE_NUMBER. Keep
		 * these prefixes aligned if one changes.
		 */
		public static final String XITI_EDITION_EXIT_READER = "contentPubName::lecture::fermeture_lecture";

		/** The Constant XITI_CORPORATE_LOGIN. */
		public static final String XITI_CORPORATE_LOGIN = "connexion_kiosque";

		/** The Constant XITI_CORPORATE_LOGIN_SUCCESS. */
		public static final String XITI_CORPORATE_LOGIN_SUCCESS = "succes_connexion_kiosque";

		/** The Constant XITI_CORPORATE_LOGIN_FAILURE. */
		public static final String XITI_CORPORATE_LOGIN_FAILURE = "echec_connexion_kiosque";

		/** The Constant XITI_CORPORATE_LOGOUT. */
		public static final String XITI_CORPORATE_LOGOUT = "deconnexion_kiosque";

		/** The Constant XITI_CORPORATE_SEARCH. */
		public static final String XITI_CORPORATE_SEARCH = "moteur_recherche";

		/** The Constant XITI_CORPORATE_SEARCH_CANCELLED. */
		public static final String XITI_CORPORATE_SEARCH_CANCELLED = "moteur_recherche_annulation";

		/**
		 * Flat label without "::", like the other corporate XITI labels above.
		 */
		public static final String XITI_CORPORATE_FILTER_BYNAME = "filtrage_nom";

		/**
		 * Flat label, date counterpart of XITI_CORPORATE_FILTER_BYNAME.
		 */
		public static final String XITI_CORPORATE_FILTER_BYDATE = "filtrage_date";


		/** Define regular Purchaser Id */
		public static final String XITI_REGULAR_USER = "1";

		/** Define store Purchaser Id */
		public static final String XITI_STORE_SUBSCRIBER = "2";

		/** Define editor Purchaser Id */
		public static final String XITI_EDITOR_SUBSCRIBER = "3";

		/** Define subscription editor Opened */
		public static final String XITI_SUBSCRIPTION_EDITOR_OPENED = "abonnement_editeur::accueil_abonnement_editeur";

		/** Define subscription editor Connexion Success */
		public static final String XITI_SUBSCRIPTION_EDITOR_LOGIN_SUCCESS = "abonnement_editeur::succes_abonnement_editeur";

		/** Define subscription editor Connexion Failure */
		public static final String XITI_SUBSCRIPTION_EDITOR_LOGIN_FAILURE = "abonnement_editeur::echec_abonnement_editeur";

		/** Define subscription editor Forgotten Password */
		public static final String XITI_SUBSCRIPTION_EDITOR_FORGOTTEN_PASSWORD = "abonnement_editeur::abonnement_oublimotdepasse";

		/** Define subscription editor Account Management */
		public static final String XITI_SUBSCRIPTION_EDITOR_ACCOUNT_MANAGEMENT = "abonnement_editeur::abonnement_gestionducompte";

		/** Define subscription editor Logout */
		public static final String XITI_SUBSCRIPTION_EDITOR_LOGOUT = "abonnement_editeur::abonnement_deconnexion";


		/** The Constant XITI_ISSUE_DELETION_CLICKED. */
		public static final String XITI_ISSUE_DELETION_CLICKED = "suppression_contenu";

		/** The Constant XITI_SINGLE_ISSUE_DELETION. */
		public static final String XITI_SINGLE_ISSUE_DELETION = "suppression_contenu_unitaire";

		/** The Constant XITI_MULTIPLE_ISSUE_DELETION. */
		public static final String XITI_MULTIPLE_ISSUE_DELETION = "suppression_contenu_multiples";

		/** The Constant XITI_ISSUE_DELETION_CANCELLED. */
		public static final String XITI_ISSUE_DELETION_CANCELLED = "suppression_contenu_annulation";

		/** The Constant XITI_SHARE_APPLICATION. */
		public static final String XITI_SHARE_APPLICATION = "partage";

		/** The Constant XITI_APPLICATION_LAUCHING. */
		public static final String XITI_APPLICATION_LAUCHING = "lancement_application";

		/** The Constant XITI_APPLICATION_REVIVAL. */
		public static final String XITI_APPLICATION_REVIVAL = "reveil_application";

		/** Define subscription Store Opened */
		public static final String XITI_SUBSCRIPTION_STORE_OPENED = "abonnement_store::accueil_abonnement_store";

		/** Define subscription Store Purchased */
		public static final String XITI_SUBSCRIPTION_STORE_PURCHASE = "abonnement_store::productId::achat_abonnement_store";

		/** Define subscription Store Purchased Success */
		public static final String XITI_SUBSCRIPTION_STORE_PURCHASE_SUCCESS = "abonnement_store::productId::succes_achat_abonnement_store";

		/** Define subscription Store Purchased Failure */
		public static final String XITI_SUBSCRIPTION_STORE_PURCHASE_FAILURE = "abonnement_store::productId::echec_achat_abonnement_store";

		/** Define subscription Store Purchased Cancelled */
		public static final String XITI_SUBSCRIPTION_STORE_PURCHASE_CANCELED = "abonnement_store::productId::annulation_achat_abonnement_store";

}
