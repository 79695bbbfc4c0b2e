/*
 * Shows the issue covers of one menu entry, chosen by its action name, and runs an advertising
 * banner above them. The action name comes from the constructor or from saved instance state, and
 * it selects the entry that supplies the title, the header flag and the issue list. Creating the
 * view starts an ad request. This class is the ad's listener: when campaign data arrives the
 * banner is made visible, and when the ad is ready it is attached and animated in. Clicks on the
 * banner open a menu item or an external URL. Every step sends an analytics tag.
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.fcad.FCAdObject;
import com.melvarex.fcad.FCAdObjectListener;
import com.melvarex.fcad.FCAdViewListener;
import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.BannerManager;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.ContentsTemplateView;
import com.melvarex.views.MagContentsView;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class is responsible for dealing with the Contents view which shows the list of covers
 * for all the issues.
 *
 */
public class MagContentsScreenFragment extends ContentsScreenFragmentTemplate implements FCAdViewListener, FCAdObjectListener {

    // Views
    private MagContentsView contentsView;

    // Fields
    private StatisticManager statisticManager;
    /**
     * Created in onCreateContentView and handed to the banner view when the ad is ready.
     */
    private FCAdObject fcadObjet;
    /**
     * Stays null until campaign data with a "campaignName" arrives; the banner display and click
     * tags use it.
     */
    private String bannerName;
    /**
     * Key of the menu entry to show; it survives recreation through the "menuAction" bundle entry.
     */
    private String menuAction;

    public MagContentsScreenFragment() {

    }

    /**
     * Sets the action to show; the no-argument constructor leaves it null until saved state
     * restores it.
     */
    public MagContentsScreenFragment(String menuAction) {
        this.menuAction = menuAction;
    }


    @Override
    public ContentsTemplateView onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        contentsView = (MagContentsView) inflater.inflate(R.layout.mag_contents_list_layout, container, false);
        contentsView.setContentsViewCallback(this);

        // Activity lifecycle events
        if (savedInstanceState != null) {
            // A saved action overrides the one given to the constructor.
            menuAction = savedInstanceState.getString("menuAction");
        }

        // Get the menu entry from the data holder
        menuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction(menuAction);

        // Update the view with entry data from model
        if (menuEntry != null) {
            // Title, header flag and issue list are taken from the entry only when an entry exists
            // for menuAction; without one the list is empty.
            contentsView.showALaUneHeader = menuEntry.isALaUneMenu;
            contentsView.setViewTitle(menuEntry.entryName);
            this.issuesArrayList = menuEntry.getIssuesArrayList();
            contentsView.setTotalNumberOfIssuesToShow(this.issuesArrayList.size());
        } else {
            this.issuesArrayList = new ArrayList<Issue>();
        }

        contentsView.setShareButtonCallback(shareButtonCallback);

        // Setting advertisement
        String adId = AppParameters.FCAD_ID_BANNER;
        // The request runs asynchronously and reports back through the listener methods below.
        fcadObjet = new FCAdObject(adId, "http://media.ads.example/FCAdsV2/", FCAdObject.FCAdType.BANNER);
        fcadObjet.setFCAdObjectListener(this);
        fcadObjet.launchFCAdRequest();
        // end of setting ad

        statisticManager = StatisticManager.getStatisticManagerSingelton();
        statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI) //
                .flurryMessage("category") //
                .xityMessage("accueil_categorie") //
                .categoryName(menuAction) //
                .xitiType(StatisticConstants.XitiType.navigation) //
                .xityLevel2(2) //
                .build());

        // Points each issue, and its supplement if present, at the shared issue files path.
        for (Issue current : issuesArrayList) {
            current.localStoragePath = AppParameters.ISSUE_FILES_PATH;
            if (current.supplement != null) {
                current.supplement.localStoragePath = current.localStoragePath;
            }
        }

        // The layout may have no banner view, in which case banner events are not forwarded.
        if (contentsView.getBannerView() != null)
            contentsView.getBannerView().setFCAdViewListener(this);

        return contentsView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("menuAction", menuAction);
    }

    /********************** Banner View ********************/

    @Override
    public void onFCAdClick(String action) {

        String http = "http://";
        String page = "page=";
        String option = "option=";
        if (action.contains(http + page)) {
            String[] params = action.substring(http.length()).split("&");
            String actionMenu = params[0].substring(page.length());
            String opt = "";
            if (params.length > 1)
                opt = params[1].substring(option.length());
            BannerManager.showMenuItemWithActionName(getActivity(), actionMenu, false, opt);
        } else {
            // Starting the view intent can fail, for example when no app handles the URL; the user
            // then sees a toast.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(action));
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Error: url format error", Toast.LENGTH_LONG).show();
            }
        }

        statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI) //
                .flurryMessage("clickBanner") //
                .xityMessage("banniere::bannerName::clic_banniere") //
                .bannerName(bannerName) //
                .xitiType(StatisticConstants.XitiType.navigation) //
                .xityLevel2(9) //
                .build());
        // The click is also reported as an analytics event with the campaign name.
        GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendEvent("Navigation", "Banner Click", bannerName);
    }

    @Override
    public void onFCAdEnd() {}

    @Override
    public void onFCADJSONReceived(boolean hasCampaign, Map<String, String> parameters) {
        // Without a campaign, the banner stays hidden and bannerName keeps its previous value.
        if (hasCampaign) {
            // Check if the campaign has a name
            if (parameters.containsKey("campaignName")) {
                bannerName = parameters.get("campaignName");
            }

            Activity activity = getActivity();
            if (activity != null) {
                // The visibility change runs on the UI thread whatever thread delivers the JSON; a
                // null activity means the fragment is detached, so nothing is shown.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (contentsView != null)
                            contentsView.setBannerVisibilityToVisible();
                    }
                });
            }
        }
    }

    @Override
    public void onFCAdReadyToDisplay() {

        // The ad object is attached only when both the banner view and the ad exist; the animation
        // and tag run regardless.
        if (contentsView.getBannerView() != null && fcadObjet != null)
            contentsView.getBannerView().setFCAdObject(fcadObjet);

        contentsView.displayBannerViewWithAnimation();

        statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.XITI) //
                .xityMessage("banniere::bannerName::affichage_banniere") //
                .bannerName(bannerName) //
                .xitiType(StatisticConstants.XitiType.navigation) //
                .xityLevel2(9) //
                .build());

    }

    /*************************************************/

    @Override
    void onIssueInstallationError() {

    }

}
