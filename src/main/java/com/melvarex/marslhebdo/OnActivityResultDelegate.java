/*
 * Receives activity results forwarded by MainActivity and offers each one to the shared billing
 * manager first. If the billing manager does not take it, a RESULT_OK from a preview or
 * no-enrichments read that closed with the PURCHASE action leads, 400 ms later, to a purchase
 * callback carrying the issue's content id. The callback must be set before any result arrives,
 * since it is called without a null check.
 */
package com.melvarex.marslhebdo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.melvarex.billing.BillingManager;
import com.melvarex.commands.ReadIssueCommand.IssuePlayMode;
import com.melvarex.controllers.FCReadActivity;

public class OnActivityResultDelegate implements MainActivity.HandleActivityResultDelegate {

    public interface OnActivityResultDelegateCallback {
        public void onPurchaseCancelled();
        public void onPurchaseActivated(String issueContentIdUnlocked);
    }

    private OnActivityResultDelegateCallback onActivityResultDelegateCallback;

    public void setOnActivityResultDelegateCallback(OnActivityResultDelegateCallback onActivityResultDelegateCallback) {
        this.onActivityResultDelegateCallback = onActivityResultDelegateCallback;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        BillingManager billingManager = GenericMagDataHolder.getSharedInstance().getBillingManager();

        // When the billing manager reports that it handled the result, the callback is told the
        // purchase was cancelled.
        if(billingManager.handleActivityResult(requestCode, resultCode, data)) {
            onActivityResultDelegateCallback.onPurchaseCancelled();
        }
        else if(resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();

            // Enum.valueOf throws if PLAY_MODE is missing or names no constant, so callers must
            // always put it in the extras.
            IssuePlayMode issuePlayMode = IssuePlayMode.valueOf(extras.getString("PLAY_MODE"));

            if(issuePlayMode == IssuePlayMode.PREVIEW || issuePlayMode == IssuePlayMode.NO_ENRICHEMENTS) {
                FCReadActivity.ReaderCloseAction readerCloseAction = FCReadActivity.ReaderCloseAction.valueOf(extras.getString("READER_CLOSE_ACTION"));
                // Final so the delayed Runnable can capture it.
                final String issueContentId = extras.getString("CONTENT_ID");

                if(readerCloseAction == FCReadActivity.ReaderCloseAction.PURCHASE) {
                    // The Handler is bound to the calling thread's looper, so the callback runs on
                    // that thread 400 ms later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onActivityResultDelegateCallback.onPurchaseActivated(issueContentId);
                        }
                    }, 400);
                }
            }
        }
    }
}
