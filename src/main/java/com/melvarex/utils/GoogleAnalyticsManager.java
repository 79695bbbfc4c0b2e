/*
 * Wraps one Google Analytics Tracker for the app. A single shared instance holds the Context and
 * the tracker created by initialiseCurrentTracker. Each send method builds one hit, whether a
 * screen view, event, product detail, purchase or social action, and sends it through that
 * tracker. Until initialiseCurrentTracker has run, each send method does nothing, because each
 * first checks the tracker for null.
 */
package com.melvarex.utils;

import android.content.Context;
import android.provider.Settings;

import com.melvarex.model.Issue;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

public class GoogleAnalyticsManager {

	private static GoogleAnalyticsManager googleAnalyticsManagerSingelton;
	private Context context;
	private Tracker currentTracker;
	
	/**
	 * The instance is created on the first call with that call's Context. Later calls return it
	 * and ignore their argument.
	 */
	public static GoogleAnalyticsManager getGoogleAnalyticsManagerSingleton(Context c){
		if(googleAnalyticsManagerSingelton == null)
			googleAnalyticsManagerSingelton = new GoogleAnalyticsManager(c);
			
		return googleAnalyticsManagerSingelton;
	}
	
	private GoogleAnalyticsManager(Context c){
		this.context = c;
	}
	
	/**
	 * Replaces any earlier tracker, so every later hit goes to this property ID.
	 */
	public void initialiseCurrentTracker(String analyticId){
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		currentTracker = analytics.newTracker(analyticId);
	}
	
	/**
	 * This function send the screen visit by user to GoogleAnalytics servers
	 * 
	 * @param screen : the name of the screen send
	 */
	public void sendScreenNameTag(String screen){
		if(currentTracker!=null) {
			SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
			// The screen name stays set on the tracker, so later hits from it carry it too.
			currentTracker.setScreenName(screen);
			HitBuilders.AppViewBuilder appViewBuilder = new HitBuilders.AppViewBuilder();
			// Every screen hit carries the device's Android ID in custom dimension 0.
			appViewBuilder.setCustomDimension(0, Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID));
			if (secureDataHandler.isConnectedToEditorSubscription()) {
				appViewBuilder.setCustomDimension(1, "Editor Subscriber");
			}
			// This check runs second and writes the same index 1, so when both conditions hold the
			// store label is the one sent.
			if (secureDataHandler.isAStoreSubscriptionStillValid()) {
				appViewBuilder.setCustomDimension(1, "Store Subscriber");
			}
			currentTracker.send(appViewBuilder.build());
		}
	}
	
	/**
	 * This function send to Google Analytics servers the user's action
	 * 
	 * @param eventCategory : the event category
	 * @param eventAction : the event action
	 * @param eventLabel : the event label
	 */
	public void sendEvent(String eventCategory, String eventAction, String eventLabel){
		if(currentTracker!=null) {
			currentTracker.send(new HitBuilders.EventBuilder().setCategory(eventCategory).setAction(eventAction)
					.setLabel(eventLabel).build());
		}
	}

    /**
     * Same as sendEvent but attaches a numeric value to the event.
     */
    public void sendEventWithValue(String eventCategory, String eventAction, String eventLabel, long value){
        if(currentTracker!=null) {
            currentTracker.send(new HitBuilders.EventBuilder().setCategory(eventCategory).setAction(eventAction)
                    .setLabel(eventLabel).setValue(value).build());
        }
    }

	/**
	 * Sends a product detail view of the given issue to Google Analytics
	 * 
	 * @param issue : the viewed issue
	 * @param screenName : the category given to the product
	 */
	public void sendIssueViewedTag(Issue issue, String screenName){
		// Sends the issue as a product "detail" view. issue must not be null, since its fields are
		// read directly.
		if(currentTracker!=null) {
			Product product = new Product()
					.setId(issue.contentId)
					.setName(issue.description)
					.setCategory(screenName);

			ProductAction productAction = new ProductAction("detail");

			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
					.addProduct(product)
					.setProductAction(productAction);
			currentTracker.send(builder.build());
		}
	}
	
	/**
	 * The main issue is the detail product, and the supplement is sent as an impression in the
	 * "Supplement" list. Both issues must not be null.
	 */
	public void sendIssueWithSupplmentViewedTag(Issue issue, Issue supplement, String screenName){
		if(currentTracker!=null){
			Product product = new Product()
					.setId(issue.contentId)
					.setName(issue.description)
					.setCategory(screenName);

			Product supplementProduct = new Product()
					.setId(supplement.contentId)
					.setName(supplement.description)
					.setCategory(screenName);

			ProductAction productAction = new ProductAction("detail");

			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
					.addImpression(supplementProduct, "Supplement")
					.addProduct(product)
					.setProductAction(productAction);
			currentTracker.send(builder.build());
		}
	}
	
	/**
	 * Records a purchase of one unit, with its price taken from the amount string and tied to
	 * transactionId. The category is set only when one is given.
	 */
	public void sendBuyItemTag(String issueId, String issueName, String category, String transactionId, String amount){
		if(currentTracker!=null){
			Product product = new Product()
					.setId(issueId)
					.setName(issueName)
					.setPrice(Utils.extractFloatFromString(amount))
					.setQuantity(1);

			if(category!=null) {
				product.setCategory(category);
			}

			ProductAction productAction = new ProductAction("purchase")
					.setTransactionId(transactionId);

			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
					.addProduct(product)
					.setProductAction(productAction);
			currentTracker.send(builder.build());
		}
	}
	
	/**
	 * The network name is sent as the social action. No network or target is set on the hit.
	 */
	public void sendSocialNetworkTag(String socialNetworkName){
		if(currentTracker!=null){
			currentTracker.send(new HitBuilders.SocialBuilder().setAction(socialNetworkName).build());
		}
	}
}
