/*
 * Builds the settings screen: it inflates SettingsView, titles it with the name of the menu entry
 * whose action is openSettings, and shows the app version, reader version and a device-type line.
 * It reports the screen to Flurry, XiTi and Google Analytics. When the view reports the
 * send-identifier button, settingsViewCallback tags that action and opens an email chooser with
 * the device identifier, manufacturer and model.
 */
package com.melvarex.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.Utils;
import com.melvarex.views.SettingsView;

public class SettingsScreenFragment extends ContentBaseFragment {

    private SettingsView settingsView;
    /**
     * Assigned in onCreateView; the send-identifier callback uses it, so that callback depends on
     * the view having been created.
     */
    private StatisticManager statisticManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingsView = (SettingsView) inflater.inflate(R.layout.settings_layout, container, false);
        // The lookup result is used without a null check, so the menu data must contain an entry
        // whose action is openSettings.
        MenuEntry menuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction("openSettings");
        settingsView.setViewTitle(menuEntry.entryName);
        settingsView.setSettingsViewCallback(settingsViewCallback);
        settingsView.setShareButtonCallback(shareButtonCallback);

        settingsView.setApplicationVersion(Utils.getAppVersionNameFromManifest(getActivity()));
        settingsView.setReaderVersion(MozzoConsts.VERSION);

        setUpMozzoDeviceInfo();

        statisticManager = StatisticManager.getStatisticManagerSingelton();
        statisticManager.sendTag(
                new StatisticTag.StatisticTagBuilder(
                        StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI
                )
                        .flurryMessage("settings")
                        .xityMessage("accueil_réglages")
                        .xitiType(StatisticConstants.XitiType.navigation)
                        .xityLevel2(6)
                        .build()
        );

        GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendScreenNameTag("Settings");

        return settingsView;
    }

    /**
     * Picks one text from the two flags: both give the combined string, either alone gives its own
     * string, and neither hides the line.
     */
    private void setUpMozzoDeviceInfo() {
        if (AppParameters.IS_FREE_DEVICE && AppParameters.IS_MOZZO_READER_DEVICE) {
            settingsView.setMozzoReaderDeviceText(getString(R.string.mozzo_and_free_reader_device));
        }
        else if  (AppParameters.IS_FREE_DEVICE){
            settingsView.setMozzoReaderDeviceText(getString(R.string.free_reader_device));
        }
        else if(AppParameters.IS_MOZZO_READER_DEVICE) {
            settingsView.setMozzoReaderDeviceText(getString(R.string.mozzo_reader_device));
        }
        else {
            settingsView.hideMozzoReaderDeviceInfo();
        }

    }

    SettingsView.SettingsViewCallback settingsViewCallback = new SettingsView.SettingsViewCallback() {

        @Override
        public void onSendUDIDButtonClicked() {

            statisticManager.sendTag(
                    new StatisticTag.StatisticTagBuilder(
                            StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI
                    )
                            .flurryMessage("sendUUID")
                            .xityMessage("envoi_identifiant")
                            .xitiType(StatisticConstants.XitiType.action)
                            .xityLevel2(6)
                            .build()
            );

            // The message/rfc822 type offers the intent to apps that handle email messages.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));

            // email_body is a format string filled in order with the ANDROID_ID, the manufacturer
            // and the model. The version_build text is then appended directly after it, with no
            // separator.
            String emailBody = String.format(getString(R.string.email_body), Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID), Build.MANUFACTURER, Build.MODEL);
            emailBody = String.format("%s%s", emailBody, getString(R.string.version_build));
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

            // If startActivity throws ActivityNotFoundException, a long toast with the
            // no_email_client text is shown instead.
            try {
                startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), getString(R.string.no_email_client), Toast.LENGTH_LONG).show();
            }
        }
    };

}
