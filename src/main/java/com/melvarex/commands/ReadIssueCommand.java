/*
 * Opens an issue in the reader activity after a content-update check, with an extra notice step
 * for previews. execute stores the issue, play mode and callback in fields, then either shows the
 * preview notice or goes straight to CheckContentUpdateManager. The manager answers through
 * issueUpdateManagerCallback, which starts the reader when the issue is current or passes the
 * pending update on to the caller. The dialog listener and the manager callback both read these
 * fields, so execute must run before either fires. A second execute on the same instance replaces
 * the issue that a pending check will launch.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melvarex.controllers.FCReadActivity;
import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.Issue;
import com.melvarex.utils.CheckContentUpdateManager;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.PreviewManager;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.widget.MaterialDialogController;

import java.util.Map;

public class ReadIssueCommand {
    private Issue issue;
    private Context context;
    private ReadIssueCommandCallback readIssueCommandCallback;
    private IssuePlayMode issuePlayMode;
    private CheckContentUpdateManager issueUpdateManager;
    private MaterialDialogController materialDialogController;
    private PreviewManager previewManager;

    /**
     * Registered with the update manager in the constructor. issueIsUpToDate launches the issue
     * held in the field, not the object the manager checked, so in STANDARD mode the reader gets
     * the caller's issue rather than the downloaded copy.
     */
    private CheckContentUpdateManager.IssueUpdateManagerCallback issueUpdateManagerCallback
            = new CheckContentUpdateManager.IssueUpdateManagerCallback() {
        @Override
        public void issueIsUpToDate() {
            lauchIssue(issue);
        }

        @Override
        public void issueWillBeUpdated() {
            // The callback is optional; with none set, the update notice is dropped.
            if (readIssueCommandCallback != null) {
                readIssueCommandCallback.issueWillBeUpdated();
            }
        }
    };

    public enum IssuePlayMode {
        STANDARD,
        PREVIEW,
        NO_ENRICHEMENTS
    }

    public ReadIssueCommand(Context context) {
        this.context = context;
        issueUpdateManager = new CheckContentUpdateManager(context);
        issueUpdateManager.setIssueUpdateManagerCallback(issueUpdateManagerCallback);

        previewManager = PreviewManager.getPreviewManager();
    }

    public void execute(Issue issue, IssuePlayMode issuePlayMode, ReadIssueCommandCallback readIssueCommandCallback) {
        this.issue = issue;
        this.issuePlayMode = issuePlayMode;
        this.readIssueCommandCallback = readIssueCommandCallback;

        // PREVIEW shows the notice only when no preview session has started yet for this content
        // id; later previews go straight to the update check.
        if (issuePlayMode == IssuePlayMode.PREVIEW) {
            if (previewManager.previewSessionNotStartedYetForContentId(issue.contentId)) {
                showPreviewIsActivatedPopup();
            } else {
                issueUpdateManager.checkIfIssueIsUpToDate(issue);
            }
        } else if (issuePlayMode == IssuePlayMode.STANDARD || issuePlayMode == IssuePlayMode.NO_ENRICHEMENTS) {
            // Full reads check the downloaded copy looked up by content id, and first clear the
            // preview record kept for that id.
            Map<String, Issue> issuesOnDevice = IssueAccessFacade.getIssueAccessFacade().getDownloadedIssuesMap();
            previewManager.removePreviewForContentId(issuesOnDevice.get(issue.contentId).contentId);
            issueUpdateManager.checkIfIssueIsUpToDate(issuesOnDevice.get(issue.contentId));
        }
    }

    private void showPreviewIsActivatedPopup() {
        int [] durationValues = previewManager.getDurationInMinutesAndSeconds(issue.previewDurationInSeconds);

        // The plural resource picks the word form from the count, and the count itself is then
        // formatted into it.
        String minutes = String.format(context.getResources().getQuantityString(R.plurals.minutes, durationValues[0]),
                durationValues[0]);
        String seconds = String.format(context.getResources().getQuantityString(R.plurals.seconds, durationValues[1]),
                durationValues[1]);

        // With durationValues {2, 5} both parts are joined with a space, {2, 0} keeps only the
        // minutes, and {0, 0} leaves the duration empty in the message.
        String duration = "";
        if (durationValues[0] > 0 && durationValues[1] > 0) {
            duration = String.format("%s %s", minutes, seconds);
        } else if (durationValues[0] > 0){
            duration = String.format("%s", minutes);
        } else if (durationValues[1] > 0) {
            duration = String.format("%s", seconds);
        }

        MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder =
                new MaterialDialogController.MaterialDialogControllerBuilder(context)
                        .withTitle(context.getString(R.string.free_extract))
                        .withMessage(String.format(context.getString(R.string.preview_popup_message), duration));

        // Confirming runs the same update check as a repeat preview, then dismisses. The dialog
        // field is assigned below, before any click can arrive.
        materialDialogControllerBuilder.setPositiveButton(R.string.validate_delition, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                issueUpdateManager.checkIfIssueIsUpToDate(issue);
                materialDialogController.dismissPopup();
            }
        });

        materialDialogController = materialDialogControllerBuilder.build();
        materialDialogController.showDialog();
    }

    /**
     * Packs the issue's reading settings into extras for FCReadActivity and starts it for a result
     * with request code 103.
     */
    private void lauchIssue(Issue issue) {
        Intent intent = new Intent(context, FCReadActivity.class);

        Bundle extra = new Bundle();
        String categoryName = GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction;
        extra.putString("CONTENT_ID", issue.contentId);

        // Only previews carry a time limit and the product price; the other modes send a period of
        // zero.
        if(issuePlayMode == IssuePlayMode.PREVIEW) {
            extra.putInt("PREVIEW_PERIOD", issue.previewDurationInSeconds);
            extra.putString("ISSUE_PRICE", SecureDataHandler.getSecureDataHandler().getPriceForProductId(issue.productId));
        } else {
            extra.putInt("PREVIEW_PERIOD", 0);
        }

        extra.putString("PLAY_MODE", issuePlayMode.toString());
        extra.putString("SLIDEMODE", issue.onePageMode);
        extra.putString("SCROLLMODE", issue.flipPageMode);
        extra.putString("CATEGORY_NAME", categoryName);
        extra.putString("CONTENT_NAME", issue.contentName);
        extra.putString("CONTENT_DATE", issue.publicationDate);
        
        extra.putString("READING_DIRECTION", issue.readingDirection.toString());
        extra.putBoolean("HAS_REFLOW", issue.hasReflow);
        // Keeps the path from the first "/Android" onward:
        // "/storage/emulated/0/Android/data/app/files" becomes "/Android/data/app/files".
        String[] source = issue.localStoragePath.split("/Android");
        String docRootRefactored = "/Android" + source[1];
        extra.putString("DOCROOTDIR", docRootRefactored);
        // context must be an Activity, because the launch below casts it in order to start for a
        // result.
        intent.putExtras(extra);
        ((Activity) context).startActivityForResult(intent, 103);
    }

    /**
     * Implemented by callers that react when the checked issue needs an update instead of being
     * opened.
     */
    public interface ReadIssueCommandCallback {
        void issueWillBeUpdated();
    }
}
