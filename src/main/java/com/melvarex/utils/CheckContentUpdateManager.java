/*
 * Checks with a web service whether an issue already on the device needs its document, enrichments
 * or Reflow part updated or deleted, and reports the outcome to a registered callback.
 * checkIfIssueIsUpToDate picks the issue object, snapshots its state, shows a spinner, sends the
 * local timestamps and arms a 3-second timeout that cancels the call and goes to onError. The
 * response handler reads one action code per part, records the parts to download, deletes the
 * parts marked for deletion and rewrites the issue description. It then shows a popup whose
 * buttons either queue a download or restore the snapshot. The issue field, the timer and the
 * dialogs are shared by all these steps.
 */
package com.melvarex.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.widget.MaterialDialogController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckContentUpdateManager {

    /**
     * Action codes read from documentUpdate, enrichmentUpdate and reflowUpdate in the response;
     * any other value matches neither UPDATE nor DELETE in the comparisons below, so that part is
     * left alone.
     */
    private static int NO_OP   = 0; //nothing to do with the part on the device
    private static int UPDATE = 1; //part on the device must be updated
    private static int DELETE = -1; //part on the device must be deleted

    /**
     * Chooses the popup's buttons: UPDATE gets yes and no-thanks, DELETION gets only yes.
     */
    enum PopupType {
        UPDATE,
        DELETION
    }

    private MaterialDialogController materialDialogController;
    private Context context;
    private ProgressDialog progressDialog;
    private WebserviceProxy webserviceProxy;
    private Timer timer;
    /**
     * Held weakly so this manager does not keep the caller alive; each use re-reads get() and
     * skips the call when it returns null. The reference itself stays null until
     * setIssueUpdateManagerCallback is called, so that call must come before any response or
     * timeout arrives.
     */
    private WeakReference<IssueUpdateManagerCallback> issueUpdateManagerCallbackWeakReference;
    private GenericMagDataHolder genericMagDataHolder;
    private IssueAccessFacade issueAccessFacade;
    private SecureDataHandler secureDataHandler;
    /**
     * Computed once per check; when false, the response handler may force the enrichments and
     * Reflow actions to NO_OP.
     */
    private boolean isIssueOwned;

    /**
     * The one issue object that the response handler, the deletion code and the button listeners
     * all read and change.
     */
    private Issue issue;

    /**
     * issueWillBeUpdated follows a yes on either popup; issueIsUpToDate follows no change, a
     * deletion-only result, a no-thanks, a failed call or a timeout.
     */
    public interface IssueUpdateManagerCallback {
        public void issueWillBeUpdated();
        public void issueIsUpToDate();
    }

    /**
     * Builds the progress dialog and a single Timer from the given context; the shared singletons
     * are fetched here once, not per check.
     */
    public CheckContentUpdateManager(Context context) {
        this.context = context;
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        progressDialog = new ProgressDialog(context);
        timer = new Timer();
    }

    public void setIssueUpdateManagerCallback(IssueUpdateManagerCallback issueUpdateManagerCallback) {
        issueUpdateManagerCallbackWeakReference = new WeakReference<>(issueUpdateManagerCallback);
    }

    /**
     * Returns at once; the result arrives through webserviceProxyCallback, either from the server
     * reply or from the timeout task.
     */
    public void checkIfIssueIsUpToDate(Issue issueFromLocalFile) {
        //Use Issue object from FetchContent if it has already been retrieved
        Issue issueDataFromFetchContent = genericMagDataHolder.getIssueByContentId(issueFromLocalFile.contentId);
        // The fetched issue has the server's data but not the on-device folder, so
        // localStoragePath is copied over from the local one.
        if (issueDataFromFetchContent != null) {
            issue = issueDataFromFetchContent;
            issue.localStoragePath = issueFromLocalFile.localStoragePath;
        } else {
            issue = issueFromLocalFile;
        }

        // Taken before any timestamp is zeroed or replaced, so a no-thanks can bring the issue
        // back to this exact state.
        issue.saveStateToInternalMemento();

        // Free issues count as owned without asking secureDataHandler.
        isIssueOwned = issue.isFree || secureDataHandler.isIssueOwned(genericMagDataHolder.currentlySelectedMenuAction, issue);

        //Setup progress dialog to give info to the user
        progressDialog.setTitle(context.getString(R.string.app_name));
        progressDialog.setMessage(context.getString(R.string.opening_issue));
        progressDialog.setIcon(R.drawable.ic_launcher);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        Map<String, String> parameters = new HashMap<>();
        parameters.put("contentDocumentTs", Long.toString(issue.documentTimestamp));
        //Send the enrichments timestamp only if they are downloaded, otherwise send 0
        if (!issueAccessFacade.areEnrichementsDownloadedForIssue(issueFromLocalFile)) {
            // A zero timestamp tells the server the part is absent, e.g. enrichments never
            // downloaded are sent as contentEnrichmentTs 0. The test reads issueFromLocalFile,
            // while the change goes to issue.
            issue.enrichmentsTimestamp =  0l;
        }
        parameters.put("contentEnrichmentTs", Long.toString(issue.enrichmentsTimestamp));

        //Send the Reflow timestamp only if it is downloaded, otherwise send 0
        if (!issueAccessFacade.isReflowDownloadedForIssue(issueFromLocalFile)) {
            issue.reflowTimestamp =  0l;
        }
        parameters.put("contentReflowTs", Long.toString(issue.reflowTimestamp));
        parameters.put("contentId", issue.contentId);

        // The builder ties the reply to webserviceProxyCallback, so the four parameters above are
        // all the server sees of the local state.
        webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://api.publisher.example/v1.1/checkContentUpdate")
                .withParameters(parameters)
                .responseCallback(webserviceProxyCallback)
                .build();
        // Armed before the call so a reply that never comes still ends in onError after 3000 ms; a
        // reply cancels the timer first.
        timer.schedule(timerTask, 3000L);
        webserviceProxy.callWebservice();
    }

    /**
     * Saves the issue's current state as JSON in a file named contentId plus .json in its storage
     * folder, so the stored record carries the new timestamps.
     */
    private void storeDownloadedIssueDescriptionFile(Issue updatedIssue) {
        //Store JSON file on the device
        FileProxy.saveEncyptedDataInLocalFileAsynchronously(
                updatedIssue.localStoragePath,
                updatedIssue.contentId + ".json",
                updatedIssue.parseToJSON().toString());
    }

    /**
     * The positive button is always present; only an UPDATE popup gets a negative one, so a
     * deletion can only be acknowledged. The controller is kept in a field so either listener can
     * dismiss it.
     */
    private void showUpdateDialog(final PopupType popupType, String title, String message) {
        MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder = new MaterialDialogController.MaterialDialogControllerBuilder(context)
                .withTitle(title)
                .withMessage(message);
        materialDialogControllerBuilder.setPositiveButton(R.string.yes, getPositiveButtonListener(popupType));
        if (popupType == PopupType.UPDATE) {
            materialDialogControllerBuilder.setNegativeButton(R.string.no_thanks, getNegativeButtonListener());
        }
        materialDialogController = materialDialogControllerBuilder.build();
        materialDialogController.showDialog();
    }

    private View.OnClickListener getPositiveButtonListener(final PopupType popupType) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes on an update queues the issue at high priority with the parts chosen in
                // determineIssuePartsToBeUpdated; for a deletion the files are already gone, so
                // only the callback is told.
                if (popupType == PopupType.UPDATE) { //queue the issue for download
                    issueAccessFacade.addIssueToDownloadQueue(issue, IssueAccessFacade.DownloadPriority.HIGH);
                    if (issueUpdateManagerCallbackWeakReference.get() != null) {
                        issueUpdateManagerCallbackWeakReference.get().issueWillBeUpdated();
                    }
                } else if (popupType == PopupType.DELETION) {
                    if (issueUpdateManagerCallbackWeakReference.get() != null) {
                        issueUpdateManagerCallbackWeakReference.get().issueWillBeUpdated();
                    }
                }
                materialDialogController.dismissPopup();
            }
        };
    }

    private View.OnClickListener getNegativeButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No-thanks puts back the snapshot taken at the start of the check, dropping the
                // new timestamps and sizes the response wrote into the issue.
                issue.restoreStateFromInternalMemento();
                if (issueUpdateManagerCallbackWeakReference.get() != null) {
                    issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                }
                materialDialogController.dismissPopup();
            }
        };
    }

    /**
     * Runs on the Timer's thread 3 seconds after the call starts unless cancelled, ending the call
     * and passing a null object and zero codes to onError as the timeout result.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            webserviceProxy.cancelWebserviceCall();
            webserviceProxyCallback.onError(null, 0, 0);
        }
    };

    private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback =
            new WebserviceProxy.WebserviceProxyCallback() {
                @Override
                public void onJSONObjectReturned(int taskCode, JSONObject responseJsonObject) {
                    timer.cancel();
                    progressDialog.dismiss();

                    try {
                        // A missing key throws JSONException into the catch below, which only
                        // prints it, so no popup and no callback follow.
                        int actionOnMZFile = responseJsonObject.getInt("documentUpdate");
                        int actionOnEnrichementsFolder = responseJsonObject.getInt("enrichmentUpdate");
                        int actionOnReflowFolder = responseJsonObject.getInt("reflowUpdate");

                        //For an issue that is not owned, enrichments and Reflow are left untouched
                        //when billing delivers enrichments or the issue has a preview
                        if (!isIssueOwned && (AppParameters.BILLING_DELIVERS_ENRICHEMENTS || issue.previewDurationInSeconds > 0)) {
                            actionOnEnrichementsFolder = NO_OP;
                            actionOnReflowFolder = NO_OP;
                        }

                        // Update bookkeeping runs before deletion, and both read the new
                        // timestamps from the same response.
                        determineIssuePartsToBeUpdated(responseJsonObject, actionOnMZFile, actionOnEnrichementsFolder, actionOnReflowFolder);

                        // Only when all three parts are marked -1 is the whole issue removed
                        // through deleteOnDeviceIssue; then no part-by-part deletion runs and no
                        // description is rewritten here.
                        if (actionOnMZFile == DELETE && actionOnEnrichementsFolder == DELETE && actionOnReflowFolder == DELETE) {
                            issueAccessFacade.deleteOnDeviceIssue(issue);
                        } else {
                            determineIssuePartsToBeDeleted(responseJsonObject, actionOnMZFile, actionOnEnrichementsFolder, actionOnReflowFolder);
                        }

                        // Also runs after a full deletion, which then shows the deletion popup.
                        showUpdateOrDeletePopup(actionOnMZFile, actionOnEnrichementsFolder, actionOnReflowFolder);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Rebuilds the download list from scratch, so only parts marked 1 in this response
                // get downloaded. Each such part takes its new timestamp and size from the
                // response; a missing key throws to the caller after the earlier parts were
                // already set.
                private void determineIssuePartsToBeUpdated(JSONObject responseJsonObject, int actionOnMZFile, int actionOnEnrichementsFolder, int actionOnReflowFolder) throws JSONException {
                    issue.clearToBeDownloadedParts();
                    if (actionOnMZFile == UPDATE) {
                        issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
                        issue.documentTimestamp = responseJsonObject.getLong("newDocumentTimestamp");
                        issue.documentSize = responseJsonObject.getLong("newDocumentSize");
                        // A new document makes the cached cover outdated.
                        removeIssueCoverFromCache();
                    }
                    if (actionOnEnrichementsFolder == UPDATE) {
                        issue.addPartToBeDownloaded(Issue.PartToDownload.ENRICHEMENT);
                        issue.enrichmentsTimestamp = responseJsonObject.getLong("newEnrichmentTimestamp");
                        issue.enrichmentsSize = responseJsonObject.getLong("newEnrichmentSize");
                        // Marks the issue as having enrichments even if it had none before this
                        // update.
                        issue.hasEnrichments = true;
                    }
                    if (actionOnReflowFolder == UPDATE) {
                        issue.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);
                        issue.reflowTimestamp = responseJsonObject.getLong("newReflowTimestamp");
                        issue.reflowSize = responseJsonObject.getLong("newReflowSize");
                        issue.hasReflow = true;
                    }
                }

                //Delete all that has to be deleted: MZ file, enrichments, Reflow
                private void determineIssuePartsToBeDeleted(JSONObject responseJsonObject, int actionOnMZFile, int actionOnEnrichementsFolder, int actionOnReflowFolder) {
                    // Each part has its own try, so a missing new timestamp for one part still
                    // lets the others be deleted; the file is removed before its timestamp is
                    // read.
                    if (actionOnMZFile == DELETE) {
                        try {
                            // The document is the file "<contentId>.mz", enrichments a folder named
                            // after contentId, Reflow after the file name without its extension.
                            FileProxy.deleteFileIfExists(issue.localStoragePath, issue.contentId + ".mz");
                            issue.documentTimestamp = responseJsonObject.getLong("newDocumentTimestamp");
                            removeIssueCoverFromCache();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (actionOnEnrichementsFolder == DELETE) {
                        try {
                            FileProxy.deleteFolderIfExists(issue.localStoragePath + File.separator + issue.contentId);
                            issue.enrichmentsTimestamp = responseJsonObject.getLong("newEnrichmentTimestamp");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (actionOnReflowFolder == DELETE) {
                        try {
                            // Example: a reflowFileName of book.zip gives the folder name book.
                            String reflowFolderName = issue.reflowFileName.substring(0, issue.reflowFileName.lastIndexOf('.'));
                            FileProxy.deleteFolderIfExists(issue.localStoragePath + File.separator + reflowFolderName);
                            issue.reflowTimestamp = responseJsonObject.getLong("newReflowTimestamp");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The description is rewritten only when a part was deleted, so the saved
                    // timestamps match what is left on disk.
                    if (actionOnMZFile == DELETE || actionOnEnrichementsFolder == DELETE || actionOnReflowFolder == DELETE) {
                        storeDownloadedIssueDescriptionFile(issue);
                    }
                }

                private void showUpdateOrDeletePopup(int actionOnMZFile, int actionOnEnrichementsFolder, int actionOnReflowFolder) {
                    // An update wins over deletions: document 1 with Reflow -1 shows the update
                    // popup after Reflow is already deleted. Otherwise a deletion popup may show,
                    // and issueIsUpToDate is sent at once without waiting for its button.
                    if (actionOnMZFile == UPDATE || actionOnEnrichementsFolder == UPDATE || actionOnReflowFolder == UPDATE) {
                        showUpdateDialog(PopupType.UPDATE, context.getString(R.string.update_issue_title), context.getString(R.string.update_issue_message));
                    } else {
                        if (actionOnMZFile == DELETE || actionOnEnrichementsFolder == DELETE || actionOnReflowFolder == DELETE) {
                            showUpdateDialog(PopupType.DELETION, context.getString(R.string.update_issue_title), context.getString(R.string.update_issue_message));
                        }
                        if (issueUpdateManagerCallbackWeakReference.get() != null) {
                            issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                        }
                    }
                }

                // Both names are tried because the cover may be stored in either format.
                private void removeIssueCoverFromCache() {
                    //Remove from cache the file with same name in .png and in .jpg
                    FileProxy.deleteFileIfExists(AppParameters.COVERS_FILES_PATH, issue.contentId + ".png");
                    FileProxy.deleteFileIfExists(AppParameters.COVERS_FILES_PATH, issue.contentId + ".jpg");
                }

                @Override
                public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {
                    timer.cancel();
                    progressDialog.dismiss();

                    if (issueUpdateManagerCallbackWeakReference.get() != null) {
                        issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                    }
                }
            };
}
