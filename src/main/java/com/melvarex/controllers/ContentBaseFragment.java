/*
 * Base fragment for content screens. It adds a press-twice-to-leave back handler and a shared
 * action for sharing the app. Subclasses hand shareButtonCallback to their views, and callers of
 * onBackButtonPressedEventHandled act on its result.
 */
package com.melvarex.controllers;

import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.BackButtonCallback;
import com.melvarex.views.ShareButtonCallback;

public class ContentBaseFragment extends Fragment implements BackButtonCallback {
    private Handler handler;
    private Toast toast;
    boolean isToastShown = false;

    /**
     * The first press shows a toast and returns true, consuming the press. A second press within
     * 2000 ms returns false, so the caller handles it. For example, presses at 0 ms and 1500 ms
     * give true then false. Presses at 0 ms and 2500 ms give true twice, because the delayed task
     * has already reset the flag.
     */
    public boolean onBackButtonPressedEventHandled() {
        boolean backPressEventIsHandled = false;

        if (toast == null || !isToastShown) {
            String message = getResources().getString(R.string.back_toast_message);
            int duration = Toast.LENGTH_SHORT;
            toast = Toast.makeText(getActivity(), message, duration);
            toast.show();

            isToastShown = true;
            // One Handler is reused, created on the thread of the first press.
            if (handler == null) {
                handler = new Handler();
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isToastShown = false;
                }
            }, 2000);
            backPressEventIsHandled = true;
        }

        return backPressEventIsHandled;
    }

    ShareButtonCallback shareButtonCallback = new ShareButtonCallback() {
        public void onShareButtonPressed() {
            // A plain-text share whose subject and body are built from the app name and the share
            // URL in AppParameters. The chooser lets the user pick the target app each time.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                    String.format(getString(R.string.subject_share), getString(R.string.app_name)));
            sharingIntent.putExtra(Intent.EXTRA_TEXT,
                    String.format(getString(R.string.text_share),
                            getString(R.string.app_name),
                            AppParameters.SHARE_APP_URL));

            StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(
                    StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                    .flurryMessage("shareApplication")
                    .xityMessage("partage")
                    .xitiType(StatisticConstants.XitiType.action)
                    .xityLevel2(2)
                    .build());

            GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendSocialNetworkTag("Share");

            startActivity(Intent.createChooser(sharingIntent, getString(R.string.select_app_to_share)));
        }
    };
}
