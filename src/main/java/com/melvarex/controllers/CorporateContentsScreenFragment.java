/*
 * Lists the issues of one corporate menu entry and lets the user search and sort them. The entry
 * is found by menuAction, and its issues are copied into the working list issuesArrayList. Each
 * issue's local storage path is first pointed at a folder named after the MD5 of the corporate
 * login. Search and sort callbacks rebuild or reorder only the working list, then refill the
 * adapters; originalIssueArrayList keeps the entry's own order.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.Utils;
import com.melvarex.views.ContentsTemplateView;
import com.melvarex.views.CorporateContentsView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CorporateContentsScreenFragment extends ContentsScreenFragmentTemplate {

    private CorporateContentsView corporateContentsView;

    /**
     * Key used to look up the menu entry; it is saved in the instance state so the entry can be
     * found again after recreation.
     */
    private String menuAction;

    /**
     * The menu entry's own list, never reordered here. Search results are rebuilt from it.
     */
    private List<Issue> originalIssueArrayList;

    private StatisticManager statisticManager;

    /**
     * Leaves menuAction null, so the view then relies on the saved state to find its entry.
     */
    public CorporateContentsScreenFragment() {
        super();

        issuesArrayList = new ArrayList<>();
    }

    public CorporateContentsScreenFragment(String menuAction) {
        super();

        this.menuAction = menuAction;
        issuesArrayList = new ArrayList<>();
    }

    // ovrds

    @Override
    public ContentsTemplateView onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        corporateContentsView = (CorporateContentsView) inflater.inflate(R.layout.corporate_contents_list_layout, container, false);
        corporateContentsView.setContentsViewCallback(this);
        corporateContentsView.setCorporateContentsViewCallback(corporateContentsViewCallback);

        // A restored value overrides the one passed to the constructor.
        if(savedInstanceState != null) {
            menuAction = savedInstanceState.getString("menuAction");
        }

        menuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction(menuAction);

        originalIssueArrayList = menuEntry.getIssuesArrayList();
        // The total comes from the full list, so it does not change while a search narrows the
        // working list.
        corporateContentsView.setTotalNumberOfIssuesToShow(originalIssueArrayList.size());

        issuesArrayList.clear();
        for (Issue issue : originalIssueArrayList) {
            // Every issue of this entry is stored under ISSUE_FILES_PATH/<MD5 of corporate login>,
            // which keeps each corporate account's files separate.
            String md5Login = Utils.md5(SecureDataHandler.getSecureDataHandler().getCorporateLogin());
            String path = AppParameters.ISSUE_FILES_PATH + File.separator + md5Login;
            // These are the same Issue objects the menu entry holds, so the path change also
            // applies to the entry's list.
            issue.localStoragePath = path;

            if (issue.supplement != null) {
                // A supplement shares its parent issue's folder.
                issue.supplement.localStoragePath = issue.localStoragePath;
            }

            issuesArrayList.add(issue);
        }

        corporateContentsView.setViewTitle(menuEntry.entryName);

        // Stat manager
        statisticManager = StatisticManager.getStatisticManagerSingelton();
        statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                .flurryMessage("category")
                .xityMessage("accueil_categorie")
                .categoryName(menuEntry.entryAction)
                .xitiType(StatisticConstants.XitiType.navigation)
                .xityLevel2(2).build());

        return corporateContentsView;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("menuAction", menuAction);
    }

    @Override
    void onIssueInstallationError() {
    }

    @Override
    public boolean onBackButtonPressedEventHandled() {
        boolean backPressEventIsHandled = false;

        // Back first leaves search mode, but only while the first view is showing; otherwise the
        // base class decides.
        if(corporateContentsView.isSearchActivated() && corporateContentsView.getShowingViewIndex() == 0) {
            corporateContentsView.disableSearchMode();
            backPressEventIsHandled = true;
        } else {
            backPressEventIsHandled = super.onBackButtonPressedEventHandled();
        }

        return backPressEventIsHandled;
    }

    // decl

    private CorporateContentsView.CorporateContentsViewCallback corporateContentsViewCallback = new CorporateContentsView.CorporateContentsViewCallback() {

            @Override
            public void onSearchActivated() {

                statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("corporateSearch").xityMessage("moteur_recherche").xitiType(StatisticConstants.XitiType.action).xityLevel2(10).build());
            }

            @Override
            public void onSearchDesactivated() {
                statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("corporateSearchCancel").xityMessage("moteur_recherche_annulation").xitiType(StatisticConstants.XitiType.action).xityLevel2(10).build());
                // Cancelling search restores the full list in the menu entry's order, dropping any
                // sort applied during the search.
                if(!issuesArrayList.isEmpty())
                    issuesArrayList.clear();

                for (Issue issue : originalIssueArrayList)
                    issuesArrayList.add(issue);

                fillAllIssueViewAdaptersWithDataFromModel();
            }

            @Override
            public void onSortByDateButtonClicked(boolean reverseSortByDateOrder) {
                statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("corporateFilterByDate").xityMessage("filtrage_date").xitiType(StatisticConstants.XitiType.action).xityLevel2(10).build());

                // sortOption is static, so it stays set for every other Issue sort until changed
                // again.
                Issue.sortOption = Issue.SortOption.PUBLICATION_DATE;

                if (reverseSortByDateOrder) {
                    // Reverse sorting uses Issue's natural ordering inverted. Only the current
                    // working list is sorted, so sorting during a search reorders just the
                    // matches.
                    Collections.sort(issuesArrayList, Collections.reverseOrder());
                } else {
                    Collections.sort(issuesArrayList);
                }

                fillAllIssueViewAdaptersWithDataFromModel();
            }

            @Override
            public void onSortByNameButtonClicked(boolean reverseSortByNameOrder) {
                statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("corporateFilterByName").xityMessage("filtrage_nom").xitiType(StatisticConstants.XitiType.action).xityLevel2(10).build());

                Issue.sortOption = Issue.SortOption.DESCRIPTION;

                if (reverseSortByNameOrder) {
                    Collections.sort(issuesArrayList, Collections.reverseOrder());
                } else {
                    Collections.sort(issuesArrayList);
                }

                fillAllIssueViewAdaptersWithDataFromModel();
            }

            @Override
            public void onSearchTextChanged(String searchText) {
                if(!issuesArrayList.isEmpty())
                    issuesArrayList.clear();

                // Filtering is a case-insensitive substring test on the description; for example,
                // "mar" keeps "March report". Empty search text keeps every issue.
                for (Issue issue : originalIssueArrayList)
                    if (issue.description.toLowerCase(Locale.getDefault()).contains(searchText.toLowerCase(Locale.getDefault())))
                        issuesArrayList.add(issue);

                fillAllIssueViewAdaptersWithDataFromModel();
            }
    };

}
