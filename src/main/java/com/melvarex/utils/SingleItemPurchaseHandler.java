/*
 * Runs one single-issue purchase through the shared BillingManager and reacts to its outcome.
 * purchaseIssue stores the issue, installs the inner callback, starts the purchase and sends view
 * statistics. On success the callback records the issue in SecureDataHandler so later ownership
 * checks find it, sends purchase tags and notifies the registered
 * SingleItemPurchaseHandlerCallback; on failure it only sends a tag.
 */
package com.melvarex.utils;

import android.text.TextUtils;

import com.melvarex.billing.BillingManager;
import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;

public class SingleItemPurchaseHandler {

	private GenericMagDataHolder genericMagDataHolder;
	private BillingManager billingManager;
	/**
	 * Set by purchaseIssue and read by the callback, so a second purchaseIssue before the first
	 * ends makes the result apply to the newer issue.
	 */
	private Issue issue;
	private String categoryName;
	/**
	 * Optional; every use is null-checked.
	 */
	private SingleItemPurchaseHandlerCallback singleItemPurchaseHandlerCallback;
	private SecureDataHandler secureDataHandler;
	private StatisticManager statisticManager;

	public interface SingleItemPurchaseHandlerCallback {
		void onIssueConsumptionStarted();
		void onIssuePurchaseFinished(Issue purchasedIssue);
	}

	private BillingManager.BillingManagerPurchaseCallback billingManagerPurchaseCallback = new BillingManager.BillingManagerPurchaseCallback() {

		@Override
		public void onSingleItemPurchaseSucceded(String orderId) {
			statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY,StatisticConstants.StatisticType.XITI)
					.flurryMessage("purchaseContentSuccess")
					.xityMessage("contentPubName::achats::succes_achat_unitaire")
					.contentName(issue.contentName)
					.xitiType(StatisticConstants.XitiType.navigation)
					.xityLevel2(2)
					.build());

			//Google analytics buy item tag
			if (!TextUtils.isEmpty( orderId)) {
				// The buy tag needs an order id and the stored price; with an empty order id only
				// the event below is sent.
				genericMagDataHolder.getGoogleAnalyticsManager().sendBuyItemTag(issue.productId, issue.description, categoryName, orderId, secureDataHandler.getPriceForProductId(issue.productId));
			}
			genericMagDataHolder.getGoogleAnalyticsManager().sendEvent("Billing", "Purchase issue", issue.productId);

			// Consumables are recorded by contentId and managed items by productId, matching the
			// lookups in isIssueOwned; other item types are not recorded.
			if (issue.purchaseItemType == BillingManager.PurchaseItemType.CONSUMABLE) {
				secureDataHandler.addConsumableProductContentId(issue.contentId);
			} else if (issue.purchaseItemType == BillingManager.PurchaseItemType.MANAGED) {
				secureDataHandler.addManagedProductContentId(issue.productId);
			}
			
			if (singleItemPurchaseHandlerCallback != null) {
				singleItemPurchaseHandlerCallback.onIssuePurchaseFinished(issue);
			}
		}

		@Override
		public void onSubscribedForAPeriod(String productId, String orderId, String startDate, String endDate) {
			//do nothing
		}

		@Override
		public void onPurchaseFailed() {
			statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY,StatisticConstants.StatisticType.XITI)
					.flurryMessage("purchaseContentFailure")
					.xityMessage("contentPubName::achats::echec_achat_unitaire")
					.contentName(issue.contentName)
					.xitiType(StatisticConstants.XitiType.navigation)
					.xityLevel2(2)
					.build());
		}

		@Override
		public void onConsumptionStarted() {
			// Forwards the start of consumption so the caller can react before the purchase
			// finishes.
			if (singleItemPurchaseHandlerCallback != null) {
				singleItemPurchaseHandlerCallback.onIssueConsumptionStarted();
			}
		}
	};

	public void setSingleItemPurchaseHandlerCallback(SingleItemPurchaseHandlerCallback singleItemPurchaseHandlerCallback) {
		this.singleItemPurchaseHandlerCallback = singleItemPurchaseHandlerCallback;
	}

	public SingleItemPurchaseHandler() {
		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
		billingManager = genericMagDataHolder.getBillingManager();
		statisticManager = StatisticManager.getStatisticManagerSingelton();
	}

	public void purchaseIssue(Issue issue) {
		this.issue = issue;
		// Replaces whatever callback the shared BillingManager had, so results go to this handler.
		billingManager.setBillingManagerCallback(billingManagerPurchaseCallback);
		billingManager.purchaseItem(issue.productId, issue.purchaseItemType);

		// Taken from the menu selected when the purchase starts, so the view tag here and the buy
		// tag on success use the same category.
		categoryName = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction;
		statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY,StatisticConstants.StatisticType.XITI)
				.flurryMessage("purchaseContent")
				.xityMessage("contentPubName::fiche_parution::achat")
				.contentName(issue.contentName)
				.contentDate(issue.publicationDate)
				.xitiType(StatisticConstants.XitiType.navigation)
				.xityLevel2(2)
				.build());
		//Google analytics view item tag
		if (issue.supplement == null) {
			// Issues carrying a supplement are tagged together with it.
			genericMagDataHolder.getGoogleAnalyticsManager().sendIssueViewedTag(issue,categoryName);
		} else {
			genericMagDataHolder.getGoogleAnalyticsManager().sendIssueWithSupplmentViewedTag(issue,issue.supplement, categoryName);
		}
	}

}
