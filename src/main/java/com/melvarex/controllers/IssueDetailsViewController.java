package com.melvarex.controllers;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;

import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.commands.SubscriptionCommand;
import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.MainActivity;
import com.melvarex.marslhebdo.OnActivityResultDelegate;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.SingleItemPurchaseHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.IssueDetailsView;
import com.melvarex.widget.MaterialDialogController;

/**
 * This is the controller class coordinating access to views in tne IssueDetailsView
 */
public class IssueDetailsViewController {
    private GenericMagDataHolder genericMagDataHolder;

    /** The issue which has been selected by the user and which is being displayed */
    private Issue selectedIssue;

    /** Does the user own the issue ? */
    private boolean isIssueOwned;

    /** Controller for the issue view */
    IssueViewXLController issueViewController;

    /** Controller for the supplement view */
    IssueViewXLController supplementViewController;

    /** Handler for secure stored data */
    private SecureDataHandler secureDataHandler;

    /** The main IssueDetails view containing all the info */
    private IssueDetailsView issueDetailsView;

    /** Handler for single issue purchases */
    private SingleItemPurchaseHandler singleItemPurchaseHandler;

    /** Callback received when the user presses a button on the IssueDetailsView */
    private IssueDetailsView.IssueDetailsViewCallback issueDetailsViewCallback = new IssueDetailsView.IssueDetailsViewCallback() {
        @Override
        public void onSubscriptionButtonClicked() {
            // The store section is opened for regular subscriptions.
            new SubscriptionCommand(issueDetailsView.getContext(), SubscriptionCommand.SubscriptionSection.STORE).executeAfterMenuClosed(false);
        }

        @Override
        public void onAlreadyMemeberButtonClicked() {
            // Existing members are sent to the editor subscription section.
            new SubscriptionCommand(issueDetailsView.getContext(), SubscriptionCommand.SubscriptionSection.EDITOR).executeAfterMenuClosed(false);
        }
    };

    /** Callback receided whenever the issueViewController wants to purchase an issue */
    private PurchaseIssueActionCallback purchaseIssueActionCallback = new PurchaseIssueActionCallback() {
        /**
         * Method called whenever the issueViewController wants to buy the issue
         * Buys the selected issue, or asks to buy it first when the supplement is requested
         */
        @Override
        public void onPurchaseIssue(Issue issue) {
            // A request with the selected issue's content id buys it directly; any other issue, in
            // practice the supplement, leads to a prompt to buy the main issue first.
            if (TextUtils.equals(selectedIssue.contentId, issue.contentId)) {
                singleItemPurchaseHandler.purchaseIssue(selectedIssue);
            } else {
                showBuyIssueBeforeDownloadingSupplementPopup();
            }
        }

        /**
         * Purchase callback asking if we need to display a popup before laucnhing the issue
         * @return true if we need to show a popup before launching the issue
         */
        @Override
        public boolean showDialogBeforeLaunchingIssue() {
            // if the user already owns the issue, there will be no popup displayed
            boolean result = false;
            // The premium popup is shown only when billing delivers enrichments and the issue is
            // not owned; returning true tells the caller the popup now decides how the issue
            // opens.
            if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS &&
                    !isIssueOwned) {
                showBuyPremiumVersionPopup();
                result = true;
            }
            return result;
        }
    };

    /** Popup asking the user to confirm an issue purchase */
    private MaterialDialogController materialDialogController;

    /** Callback fired when the user cancels or activates a purchase */
    private OnActivityResultDelegate.OnActivityResultDelegateCallback onActivityResultDelegateCallback = new OnActivityResultDelegate.OnActivityResultDelegateCallback() {
        /**
         * Callback fired whenever the user cancels a purchase
         * It sends a tracking tag
         */
        @Override
        public void onPurchaseCancelled() {
            // tracking tags
            StatisticManager.getStatisticManagerSingelton().sendTag(
                    new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.XITI)
                            .xityMessage("contentPubName::fiche_parution::annulation_achat")
                            .contentName(selectedIssue.contentName)
                            .xitiType(StatisticConstants.XitiType.navigation)
                            .xityLevel2(2)
                            .build());
        }

        @Override
        public void onPurchaseActivated(String issueContentId) {
            // The activated content id is not used; the purchase always targets the issue
            // displayed.
            singleItemPurchaseHandler.purchaseIssue(selectedIssue);
        }
    };

    /** The handle activity result delegate transferring in-app purchase results */
    private OnActivityResultDelegate onActivityResultDelegate;

    /** Callback after successful purchase of an IAP Issue product to add the issue to the downloader queue */
    private SingleItemPurchaseHandler.SingleItemPurchaseHandlerCallback singleItemPurchaseHandlerCallback = new SingleItemPurchaseHandler.SingleItemPurchaseHandlerCallback() {
        // Kept between the two callbacks so the finished step can close the dialog opened when
        // consumption started.
        ProgressDialog progressDialog;

        @Override
        public void onIssueConsumptionStarted() {
            progressDialog = new ProgressDialog(issueDetailsView.getContext());
            progressDialog.setMessage(issueDetailsView.getContext().getString(R.string.finalising_paiement));
            // Not cancelable, so the user cannot dismiss it while payment is being finalised.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         Called when an Issue has been successfully purchased on a store.
         add it to download queue (take care of documents already in device, eg. supplements)
         */
        @Override
        public void onIssuePurchaseFinished(Issue issue) {
            // The null check covers a purchase finishing without a consumption start.
            if (progressDialog != null) {
                progressDialog.cancel();
            }

            // Pending parts are cleared first so a former download plan does not add parts twice
            // or keep parts no longer wanted.
            issue.clearToBeDownloadedParts();

            // add doc, enrichments and reflow to background download if needed
            if (!IssueAccessFacade.getIssueAccessFacade().isIssueOnDevice(issue)) {
                // The document is queued only when absent, so an issue already on the device, such
                // as one obtained with a supplement, is not downloaded again.
                issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
            }
            if (issue.hasEnrichments) {
                issue.addPartToBeDownloaded(Issue.PartToDownload.ENRICHEMENT);
            }
            if (issue.hasReflow) {
                issue.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);
            }

            //add issue to background download queue
            if (issue.issueHasPartsToBeDownloaded()) {
                // An issue with no parts to download is not queued at all.
                IssueAccessFacade.getIssueAccessFacade().addIssueToDownloadQueue(issue, IssueAccessFacade.DownloadPriority.NORMAL);
            }

            // Refilling with the selected issue rereads ownership, which hides the buy button now
            // that the purchase is done.
            fillIssueDetailsViewWithData(selectedIssue);
        }
    };

    public IssueDetailsViewController(IssueDetailsView issueDetailsView) {
        this.issueDetailsView = issueDetailsView;
        // The view's buttons route here; registering in the constructor means clicks work before
        // any issue is filled in.
        this.issueDetailsView.setIssueDetailsViewCallback(issueDetailsViewCallback);
        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        this.secureDataHandler = SecureDataHandler.getSecureDataHandler();

        // we need 2 controllers for the 2 issue views
        this.issueViewController = new IssueViewXLController(this.issueDetailsView.issueLayout);
        // Both controllers are created once and reused for every issue shown, so stale data stays
        // until fillIssueDetailsViewWithData overwrites it.
        this.supplementViewController = new IssueViewXLController(this.issueDetailsView.supplementLayout);

        this.singleItemPurchaseHandler = new SingleItemPurchaseHandler();
    }

    /** The Issue Details popup is displayed. We fill it with the data related to the issue. */
    public void fillIssueDetailsViewWithData(Issue issue) {
        this.selectedIssue = issue;
        // Free issues count as owned without asking the secure store; ownership is checked against
        // the currently selected menu action.
        this.isIssueOwned = issue.isFree || secureDataHandler.isIssueOwned(genericMagDataHolder.currentlySelectedMenuAction, issue);

        // filling the main issue details popup view
        IssueDetailsView.IssueDetailsViewAdapter adapter = issueDetailsView.new IssueDetailsViewAdapter();
        // The supplement section is shown only when the issue has one; a null supplement also
        // skips filling the supplement controller below.
        adapter.showSupplement = (selectedIssue.supplement != null);
        adapter.showAlreadyMemberButton = AppParameters.SUBSCRIPTION_TYPE == AppParameters.SubscriptionType.EDITOR;
        // The subscription button appears only when at least one subscription is listed.
        adapter.showSubscriptionButton = !genericMagDataHolder.subscriptionsList.isEmpty();
        issueDetailsView.fillIssueDetailsViewWithDataFromAdapter(adapter);

        // Setting the information for the issue view
        issueViewController.fillViewAdapterWithData(issue, false, isIssueOwned);
        issueViewController.setPurchaseIssueActionCallback(purchaseIssueActionCallback);
        // Owned issues lose the buy label and button; nothing here shows them again, so this
        // relies on the issue view refilling its adapter.
        if (isIssueOwned) {
            // hidding the buy issue label and the buy button
            issueViewController.issueViewXL.hideBottomButton();
        }

        // Setting the information for the supplement view
        if (selectedIssue.supplement != null) {
            // The supplement is filled with the parent's ownership flag, since owning the issue
            // gives access to its supplement.
            supplementViewController.fillViewAdapterWithData(issue.supplement, true, isIssueOwned);
            supplementViewController.setPurchaseIssueActionCallback(purchaseIssueActionCallback);
        }

        // A new delegate is installed on every fill so purchase results reach the issue now
        // displayed; this requires the view's context to be the MainActivity.
        onActivityResultDelegate = new OnActivityResultDelegate();
        ((MainActivity) issueDetailsView.getContext()).setHandleActivityResultDelegate(onActivityResultDelegate);
        onActivityResultDelegate.setOnActivityResultDelegateCallback(onActivityResultDelegateCallback);
        // The purchase callback is set again on each fill, after the delegate is installed.
        singleItemPurchaseHandler.setSingleItemPurchaseHandlerCallback(singleItemPurchaseHandlerCallback);
        issueDetailsView.animateIssueDetailsView();

        // Stats
        genericMagDataHolder.getGoogleAnalyticsManager().sendScreenNameTag(String.format("%s:%s", genericMagDataHolder.currentlySelectedMenuAction, issue.contentName));
    }

    /** Gets the issue currently displayed by the controller */
    public Issue getSelectedIssue() {
        return selectedIssue;
    }

    /**
        Show popup asking the user to buy the premium version of the issue
     */
    private void showBuyPremiumVersionPopup() {
        // we need to warn the user that he will be asked to pay
        MaterialDialogController.MaterialDialogControllerBuilder builder = new MaterialDialogController.MaterialDialogControllerBuilder(issueDetailsView.getContext()).withTitle(issueDetailsView.getContext().getString(R.string.app_name)).withMessage(issueDetailsView.getContext().getString(R.string.opening_free_version_message));
        builder.setPositiveButton(R.string.I_benefit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // launching the purchase
                singleItemPurchaseHandler.purchaseIssue(selectedIssue);
                materialDialogController.dismissPopup();
            }
        });
        builder.setNegativeButton(R.string.no_thanks, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining the premium version still opens the issue, without enrichments.
                issueViewController.launchIssue(ReadIssueCommand.IssuePlayMode.NO_ENRICHEMENTS);
                materialDialogController.dismissPopup();
            }
        });
        // The field is assigned before the dialog is shown; the button listeners read it when
        // clicked, so it must point to this dialog.
        materialDialogController = builder.build();
        materialDialogController.showDialog();
    }

    /**
     * Dialog asking to buy the main issue before buying the supplement.
     * Nothing more, just one button
     */
    private void showBuyIssueBeforeDownloadingSupplementPopup() {
        MaterialDialogController.MaterialDialogControllerBuilder builder = new MaterialDialogController.MaterialDialogControllerBuilder(issueDetailsView.getContext()).withTitle(issueDetailsView.getContext().getString(R.string.app_name)).withMessage(issueDetailsView.getContext().getString(R.string.buy_issue_to_access_supplement));
        builder.setPositiveButton(R.string.I_benefit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // launching the purchase of the issue
                singleItemPurchaseHandler.purchaseIssue(selectedIssue);
                materialDialogController.dismissPopup();
            }
        });

        // Replaces any earlier dialog in the shared field, so only the latest popup can be
        // dismissed from its buttons.
        materialDialogController = builder.build();
        materialDialogController.showDialog();
    }

    /**
     * If the magazine being currently displayed doesn't have any supplement
     * We need to call this method to hide the supplement part of the popup
     */
    public void hideSupplementView() {
        // GONE removes the supplement area from the layout, not just hides it.
        issueDetailsView.supplementLayout.setVisibility(View.GONE);
    }

    /** Interface defining callback when a user asks to buy an Issue */
    public interface PurchaseIssueActionCallback {
        void onPurchaseIssue(Issue issue);
        boolean showDialogBeforeLaunchingIssue();
    }

    /**
        Called to update the progress bars of the issue and of its supplement
     */
    public void updateProgressBars() {
        issueViewController.updateProgressBars();
        // With no supplement, its controller has no data, so its progress bar is not updated.
        if (selectedIssue.supplement != null) {
            supplementViewController.updateProgressBars();
        }
    }
}
