package com.melvarex.controllers;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.GoogleAnalyticsManager;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.IssueViewXL;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is used to fill the IssueViewXL with data. Also contains the logic to
 * determine the state of the buttons, that launch the reading and/or
 * downloading and/or purchasing of the current issue/edition.
 */
public class IssueViewXLController {

    IssueViewXL issueViewXL;
    private Issue issue;

    private boolean isIssueOwned;
    private boolean issueIsASupplement;

    private String categoryName;

    private String googleAnalyticsDownloadLabel;

    private StatisticManager statisticManager;
    private IssueAccessFacade issueAccessFacade;
    private GoogleAnalyticsManager googleAnalyticsManager;
    private SecureDataHandler secureDataHandler;

    private IssueDetailsViewController.PurchaseIssueActionCallback purchaseIssueActionCallback;

    private ButtonState topButtonState;
    private ButtonState bottomButtonState;

    private ProgressDialog progressDialog;

    private IssueViewXL.IssueViewXLCallback issueViewXLCallback = new IssueViewXL.IssueViewXLCallback() {

        // When button is clicked, trigger an action (download, read, etc.)

        @Override
        public void onImageViewClicked() {
            // The image tap mirrors the top button but has no Cancel case, so tapping the cover
            // during a download does nothing.
            switch (topButtonState) {
                case BUY:
                    purchaseIssueActionCallback.onPurchaseIssue(issue);
                    break;
                case DOWNLOAD:
                    // On free devices, register the consumable content id
                    if (AppParameters.IS_FREE_DEVICE) {
                        secureDataHandler.addConsumableProductContentId(issue.contentId);
                    }
                    // The label set here is sent later by onIssueStartDownloading, so it must be
                    // assigned before the download starts.
                    if (issueIsASupplement) googleAnalyticsDownloadLabel = "Supplement";
                    else googleAnalyticsDownloadLabel = "Full Issue";
                    downloadCompleteIssue();
                    break;
                case READ:
                    launchIssue(ReadIssueCommand.IssuePlayMode.STANDARD);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTopButtonClicked() {
            switch (topButtonState) {
                case BUY:
                    purchaseIssueActionCallback.onPurchaseIssue(issue);
                    break;
                case DOWNLOAD:
                    // On free devices, register the consumable content id
                    if (AppParameters.IS_FREE_DEVICE) {
                        secureDataHandler.addConsumableProductContentId(issue.contentId);
                    }
                    if (issueIsASupplement) googleAnalyticsDownloadLabel = "Supplement";
                    else googleAnalyticsDownloadLabel = "Full Issue";
                    downloadCompleteIssue();
                    break;
                case READ:
                    launchIssue(ReadIssueCommand.IssuePlayMode.STANDARD);
                    break;
                case CANCEL:
                    cancelIssueDownload();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onBottomButtonClicked() {
            switch (bottomButtonState) {
                case DOWNLOAD:
                    // Meaning we have enrichments, only download the content
                    if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS)
                        googleAnalyticsDownloadLabel = "Basic Edition";
                        // Meaning we have preview extract, only download extract
                    else
                        googleAnalyticsDownloadLabel = "Issue Preview";

                    // Make the issue download only the document
                    issue.clearToBeDownloadedParts();
                    issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);

                    launchIssueDownload();
                    break;
                case READ:
                    // The preview opens directly only when the purchase callback does not show its
                    // own dialog first.
                    if (!purchaseIssueActionCallback.showDialogBeforeLaunchingIssue())
                        launchIssue(ReadIssueCommand.IssuePlayMode.PREVIEW);
                    break;
                case CANCEL:
                    cancelIssueDownload();
                    break;
                default:
                    break;
            }
        }
    };

    private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {

        /**
         * Called in case of success.
         */
        @Override
        public void onJSONObjectReturned(int taskCode, JSONObject responseJsonObject) {

            if (progressDialog != null)
                progressDialog.dismiss();

            // The download is queued only after the authorization webservice answers successfully.
            // An error response dismisses the dialog without queuing anything.
            issueAccessFacade.addIssueToDownloadQueue(issue, IssueAccessFacade.DownloadPriority.NORMAL);
            showProgressBarsAndSetButtonState();

        }

        /**
         * Triggered in case of error.
         */
        @Override
        public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {

            if (progressDialog != null)
                progressDialog.dismiss();

            // An error code of -1 is handled as having no network. Any other code expects an
            // errorMessage field in the error JSON. If that field is missing, only a stack trace
            // is printed and no toast appears.
            if (errorCode == -1) {
                Toast.makeText(issueViewXL.getContext().getApplicationContext(), issueViewXL.getContext().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
            } else {
                try {
                    String errorMessage = errorJsonObject.getString("errorMessage");
                    Toast.makeText(issueViewXL.getContext(), errorMessage, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    };

    // Kept while it runs: the update check holds its callback weakly.
    private ReadIssueCommand readIssueCommand;

    // Refreshes the progress bars and buttons when the issue is about to be updated
    private ReadIssueCommand.ReadIssueCommandCallback readIssueCommandCallback = new ReadIssueCommand.ReadIssueCommandCallback() {
        @Override
        public void issueWillBeUpdated() {
            // The progress bars and button states are refreshed when ReadIssueCommand reports that
            // the issue is about to be updated.
            showProgressBarsAndSetButtonState();
        }
    };


    public IssueViewXLController(IssueViewXL issueViewXL) {
        this.issueViewXL = issueViewXL;
        // The constructor registers the click callback on the view, so clicks reach this
        // controller from then on.
        this.issueViewXL.setIssueViewXLCallback(issueViewXLCallback);
        this.issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
        this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
        this.googleAnalyticsManager = GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager();
        this.statisticManager = StatisticManager.getStatisticManagerSingelton();
    }

    /**
     * This must be set before any Buy or preview-Read click, because those paths call it without a
     * null check.
     */
    public void setPurchaseIssueActionCallback(IssueDetailsViewController.PurchaseIssueActionCallback purchaseIssueActionCallback) {
        this.purchaseIssueActionCallback = purchaseIssueActionCallback;
    }

    /**
     * Will setup the IssueViewXL.
     */
    void fillViewAdapterWithData(Issue issue, boolean issueIsASupplement, boolean isIssueOwned) {

        // We get the current category so that the download authorization check can be made if needed
        this.categoryName = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction;

        // The adapter is an inner class of IssueViewXL and is created from this view instance.
        IssueViewXL.IssueViewXLAdapter issueViewAdapter = issueViewXL.new IssueViewXLAdapter();

        this.issue = issue;
        this.isIssueOwned = isIssueOwned;
        this.issueIsASupplement = issueIsASupplement;
        issueViewAdapter.isXLCoverASupplement = issueIsASupplement;

        // For the XL cover description
        issueViewAdapter.issueDescription = issue.description;

        // We set the HD path of the cover if possible.
        if (issue.coverURLHD == null || issue.coverURLHD.equals(""))
            issueViewAdapter.issueCoverURL = issue.coverURL;
        else
            issueViewAdapter.issueCoverURL = issue.coverURLHD;

        // Set timestamp
        issueViewAdapter.issueCoverTimestamp = issue.coverTimestamp;

        // We fill the view
        issueViewXL.fillViewWithDataFromAdapter(issueViewAdapter);

        // Button states are computed before the progress bars are updated. These calls read the
        // issue field set above, so the assignments must come first.
        showProgressBarsAndSetButtonState();

        updateProgressBars();

    }

    /**
     * Downloads a complete issue.
     */
    void downloadCompleteIssue() {

        // The part list is rebuilt from scratch: the document always, then enrichments and reflow
        // only when the issue has them.
        issue.clearToBeDownloadedParts();

        issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);

        if (issue.hasEnrichments)
            issue.addPartToBeDownloaded(Issue.PartToDownload.ENRICHEMENT);

        if (issue.hasReflow)
            issue.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);

        launchIssueDownload();

    }

    /**
     * Will launch the download of the issue through the IssueAccessFacade, or
     * if the download authorization check is needed, will call its webservice and wait for
     * results before launching the download.
     */
    private void launchIssueDownload() {

        // If the download authorization url was provided, we must check if this
        // issue is flagged as downloadable
        if (!TextUtils.isEmpty(AppParameters.CHECK_DOWNLOAD_AUTHORIZATION_URL)) {

            // We call the webservice.
            Map<String, String> parameters = new HashMap<String, String>();

            // The kiosk id comes from the category captured in fillViewAdapterWithData. If that
            // method has not run, it is null.
            parameters.put("kiosqueId", categoryName);
            parameters.put("contentId", issue.contentId);

            WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(AppParameters.CHECK_DOWNLOAD_AUTHORIZATION_URL)
                    .withParameters(parameters).responseCallback(webserviceProxyCallback).build();

            // The dialog is created after the call is started. The callbacks guard against a null
            // dialog so they can still run if no dialog exists.
            webserviceProxy.callWebservice();

            // Display progress dialog while waiting for the webservice response
            progressDialog = new ProgressDialog(issueViewXL.getContext());
            progressDialog.setTitle(issueViewXL.getContext().getString(R.string.app_name));
            progressDialog.setMessage(issueViewXL.getContext().getString(R.string.verification_in_progress));
            progressDialog.setIcon(R.drawable.ic_launcher);
            progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

        }

        // Or if no url was provided, we add the issue to the download queue and we do not wait for answer.
        else {

            issueAccessFacade.addIssueToDownloadQueue(issue, IssueAccessFacade.DownloadPriority.NORMAL);
            showProgressBarsAndSetButtonState();

        }

    }

    /**
     * Cancels the issue download.
     */
    private void cancelIssueDownload() {
        // Cancelling refreshes the buttons right away, so they reflect the facade's new state.
        issueAccessFacade.cancelOneDownload(issue);
        showProgressBarsAndSetButtonState();
    }

    /**
     * Launches the issue.
     */
    void launchIssue(ReadIssueCommand.IssuePlayMode issuePlayMode) {

        // Flurry and Xiti tracking
        StatisticTag tag = new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                .flurryMessage("readContent")
                .xityMessage("contentPubName::fiche_parution::lancement_lecture")
                .contentName(issue.contentName)
                .contentDate(issue.publicationDate)
                .xitiType(StatisticConstants.XitiType.navigation)
                .xityLevel2(2)
                .build();
        statisticManager.sendTag(tag);

        readIssueCommand = new ReadIssueCommand(
                issueViewXL.getContext());
        // The callback lets the reader refresh this view if it updates the issue.
        readIssueCommand.execute(issue, issuePlayMode, readIssueCommandCallback);

    }

    /**
     * Updates the progress bars depending on the state of the issue download.
     */
    void updateProgressBars() {

        // First, determine which issue is downloaded
        if (issueAccessFacade.isIssueDownloading(issue)) {
            // This replaces the controller's issue with the instance held by the download facade,
            // so later part checks and button logic read that object's download parts.
            issue = issueAccessFacade.getCurrentlyDownloadedIssue();
            issueViewXL.setIssuePrimaryProgressBarProgress(issueAccessFacade.getCurrentlyDownloadedIssueProgress());

            // We check first if Mz is currently downloading via checking the
            // downloaded data
            if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT) && issueAccessFacade.getDownloadedDataOfMz() < issue.documentSize) {
                // We get the current progress of the Mz download for the
                // secondary progress bar
                int dataDownloadedInAChunk = (int) ((issueAccessFacade
                        .getDownloadedDataOfMz() % AppParameters.CONTENT_CHUNK_SIZE));

                // The product dataDownloadedInAChunk * 100 is int arithmetic. It fits only while
                // the chunk size stays below about 21 million bytes.
                int dataDownloadedPercentage = (int) ((dataDownloadedInAChunk * 100) / AppParameters.CONTENT_CHUNK_SIZE);

                // Integer division by 1024 * 1024 happens before the float conversion, so the
                // value is whole megabytes rounded down. For example, 1,500,000 bytes left gives
                // 1, and 900,000 bytes gives 0.
                float remainingData = (issue.documentSize - issueAccessFacade.getDownloadedDataOfMz()) / (1024 * 1024);

                // Anything under a full megabyte comes out as 0 here, so the label shows 1 MB
                // until that part finishes rather than reading zero.
                if (remainingData == 0)
                    remainingData = 1;

                // This is also whole megabytes rounded down, so a document under 1 MB shows a
                // total of 0.
                float totalSize = issue.documentSize / (1024 * 1024);

                issueViewXL
                        .setIssueSecondaryProgressBarProgress(dataDownloadedPercentage, String.format(issueViewXL.getContext().getString(R.string.remaining_data), remainingData, totalSize));
            }

            // If we get here, enrichments are downloading
            else if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHEMENT)
                    && issueAccessFacade.getDownloadedDataOfEnrichments() < issue.enrichmentsSize) {

                // The 100L forces long arithmetic so the product cannot overflow on large parts.
                // The condition above keeps the result under 100.
                int dataDownloadedPercentage = (int) ((issueAccessFacade
                        .getDownloadedDataOfEnrichments() * 100L) / issue.enrichmentsSize);

                issueViewXL.setIssueSecondaryProgressBarProgress(dataDownloadedPercentage, String.format(issueViewXL.getContext().getString(R.string.loading_enrichments), dataDownloadedPercentage));

            }

            // If we get here, reflow is downloading
            else if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)
                    && issueAccessFacade.getDownloadedDataOfReflow() < issue.reflowSize) {

                int dataDownloadedPercentage = (int) ((issueAccessFacade
                        .getDownloadedDataOfReflow() * 100L) / issue.reflowSize);

                issueViewXL.setIssueSecondaryProgressBarProgress(dataDownloadedPercentage, String.format(issueViewXL.getContext().getString(R.string.loading_reflow), dataDownloadedPercentage));

            }

        }

    }

    /**
     * As the name suggest, is called when issue starts to download. It tracks
     * the download start and refreshes the progress bars and buttons.
     */
    void onIssueStartDownloading() {
        // Google analytics download tracking
        googleAnalyticsManager.sendEvent("Download", "Start", googleAnalyticsDownloadLabel);

        // The start event uses whatever label the last Download click set. It is null if no click
        // has set one yet.
        showProgressBarsAndSetButtonState();

    }

    /**
     * Shows progress bars (primary and secondary) and sets the state of the
     * two buttons (top and bottom).
     */
    void showProgressBarsAndSetButtonState() {
        showProgressBars();
        determineTopButtonState();
        determineBottomButtonState();
    }

    /**
     * Determines the state of the top button (is it Download, Read, etc?)
     */
    private void determineTopButtonState() {

        // The colour is reset first, so only the Cancel branch leaves the button grey.
        issueViewXL.setTopButtonColor(IssueViewXL.ButtonColor.DEFAULT);

        // If issue is owned
        if (isIssueOwned) {

            // If issue is being downloaded, top button becomes Cancel
            if (issueAccessFacade.isIssueDownloading(issue) || issueAccessFacade.isIssueInPendingQueue(issue)) {
                topButtonState = ButtonState.CANCEL;
                issueViewXL.setTopButtonColor(IssueViewXL.ButtonColor.GREY);
            }

            // Else, it becomes either Download or Read, depending on whether
            // or not issue is on the device.
            else {
                if (issueAccessFacade.isIssueOnDevice(issue)) // Issue is on the
                    // device, we can
                    // read it.
                    topButtonState = ButtonState.READ;
                else  // Issue is not on the device, we can download it.
                    topButtonState = ButtonState.DOWNLOAD;
            }

            issueViewXL.setTopButtonText(getTextForTopButtonFromState(topButtonState));

        } else {
            // If the issue is on the device, and if we don't have enrichments,
            // and if there is not extract duration, the only possible action is to read
            // the version on device
            if (issueAccessFacade.isIssueOnDevice(issue) && !AppParameters.BILLING_DELIVERS_ENRICHEMENTS && issue.previewDurationInSeconds <= 0) {
                topButtonState = ButtonState.READ;
                issueViewXL.setTopButtonText(getTextForTopButtonFromState(topButtonState));
            }
            // Else the version on device is a sample and purchase of digital premium version becomes
            // possible
            else {
                topButtonState = ButtonState.BUY;
                // The label is the action text followed by the price from SecureDataHandler for
                // this product id, separated by a space.
                String buttonText = String.format("%s %s", getTextForTopButtonFromState(topButtonState), secureDataHandler.getPriceForProductId(issue.productId));
                issueViewXL.setTopButtonText(buttonText);
            }

        }

    }

    /**
     * Determines the state of the bottom button and shows it if needed.
     */
    private void determineBottomButtonState() {
        // Is the bottom button visible ?

        // Not for supplements nor owned issues
        // Extract must exist OR enrichments must be allowed
        boolean showBottomButton = false;
        // The bottom button is shown only for a non-supplement that is not owned and has either
        // enrichments through billing or a preview extract. Nothing here hides it when these
        // conditions fail, so it stays as the view last left it.
        if (!issueIsASupplement && !isIssueOwned && (AppParameters.BILLING_DELIVERS_ENRICHEMENTS || issue.previewDurationInSeconds > 0))
            showBottomButton = true;
        if (showBottomButton) {

            issueViewXL.showBottomButton();

            // If issue is being downloaded, bottom button becomes Cancel
            if (issueAccessFacade.isIssueDownloading(issue) || issueAccessFacade.isIssueInPendingQueue(issue))
                bottomButtonState = ButtonState.CANCEL;

                // Else, it becomes either Download or Read, depending
                // on whether or not issue is on the device.
            else {
                if (issueAccessFacade.isIssueOnDevice(issue)) // Issue is on the
                    // device, we can
                    // read it.
                    bottomButtonState = ButtonState.READ;
                else  // Issue is not on the device, we can download it.
                    bottomButtonState = ButtonState.DOWNLOAD;
            }

            issueViewXL.setBottomButtonText(getTextForBottomButtonFromState(bottomButtonState));

        }

    }

    /**
     * Returns the text to use for the top button (Buy,Download, Read, Cancel), depending on the state.
     *
     * @param state The state of the top button.
     * @return The text to use for the button.
     */
    private String getTextForTopButtonFromState(ButtonState state) {

        // These switches have no default branch, so any state not listed returns null.
        String text = null;

        switch (state) {
            case BUY:
                // For a supplement the Buy state is labelled Download, and with billing
                // enrichments it is labelled interactive edition.
                if (issueIsASupplement)
                    text = issueViewXL.getResources().getString(R.string.download);
                else if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS)
                    text = issueViewXL.getResources().getString(R.string.interactive_edition);
                else
                    text = issueViewXL.getResources().getString(R.string.buy);
                break;
            case DOWNLOAD:
                text = issueViewXL.getResources().getString(R.string.download);
                break;
            case READ:
                text = issueViewXL.getResources().getString(R.string.read);
                break;
            case CANCEL:
                text = issueViewXL.getResources().getString(R.string.cancel);
                break;
        }

        return text;

    }

    /**
     * Returns the text to use for the bottom button (Download, Preview, Read, Cancel), depending on the state.
     *
     * @param state The state of the bottom button.
     * @return The text to use for the bottom button.
     */
    private String getTextForBottomButtonFromState(ButtonState state) {

        String text = null;

        switch (state) {
            case DOWNLOAD:
                // Meaning we have enrichments, only download the content
                if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS)
                    text = issueViewXL.getResources().getString(R.string.basic_edition);
                    // Meaning we have preview extract, only download extract
                else if (issue.previewDurationInSeconds > 0)
                    text = issueViewXL.getResources().getString(R.string.free_extract);
                else
                    text = issueViewXL.getResources().getString(R.string.download);
                break;
            case READ:
                // Meaning we have preview extract, only read extract
                if (!AppParameters.BILLING_DELIVERS_ENRICHEMENTS && issue.previewDurationInSeconds > 0)
                    text = issueViewXL.getResources().getString(R.string.read_extract);
                else
                    text = issueViewXL.getResources().getString(R.string.read);
                break;
            case CANCEL:
                text = issueViewXL.getResources().getString(R.string.cancel);
                break;
        }

        return text;

    }

    /**
     * Updates the progress bars and the waiting to download overlay.
     */
    private void showProgressBars() {

        // show/hide ProgressBar
        if (issueAccessFacade.isIssueDownloading(issue)) {
            issueViewXL.showIssuePrimaryProgressBar(true);
            issueViewXL.showIssueSecondaryProgressBar(true);
        } else {
            issueViewXL.showIssuePrimaryProgressBar(false);
            issueViewXL.showIssueSecondaryProgressBar(false);
            // The waiting overlay is set only when the issue is not actively downloading. While it
            // downloads, the overlay is left unchanged.
            if (issueAccessFacade.isIssueInPendingQueue(issue)) // If download queue is pending
                issueViewXL.setWaitingToDownloadOverlay(true);
            else
                issueViewXL.setWaitingToDownloadOverlay(false);
        }

    }

    /**
     * An enum used for defining the possible states of a button.
     */
    public enum ButtonState {
        DOWNLOAD, // If the issue can be downloaded
        CANCEL, // If the issue is downloading (or pending for download), it
        // can be canceled
        READ, // If the issue is downloaded on the device, we can read it
        /**
         * Buy is used only for the top button, for issues that are not owned.
         */
        BUY
    }

}
