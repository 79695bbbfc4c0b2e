/*
 * Base fragment for a screen that lists issue covers and can switch to a details view for one
 * issue. A subclass supplies the layout through onCreateContentView and fills issuesArrayList and
 * menuEntry; onStart then builds one cover adapter per issue, at the same index as the issue.
 * Download events from the shared IssueAccessFacade reach the anonymous callback, which finds the
 * affected cover by issue index and refreshes its progress and state. The back button returns from
 * the details view to the list, and selectedIssuePosition is saved and restored so a recreated
 * fragment reopens the same details view.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.marslhebdo.DownloadService;
import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.ContentsTemplateView;
import com.melvarex.views.IssueViewCover;

import java.util.List;

/**
 * Views 0 and 1 of the contents view are used as list and details: a showing index of 1 means the
 * details view is visible.
 */
public abstract class ContentsScreenFragmentTemplate extends ContentBaseFragment implements ContentsTemplateView.ContentsTemplateViewCallback {

    protected GenericMagDataHolder genericMagDataHolder;
    IssueDetailsViewController issueDetailsViewController;

    private LazyImageLoader lazyImageLoader;
    IssueAccessFacade issueAccessFacade;

    /**
     * Never assigned in this class, so a subclass must fill it before onStart and before any
     * restore from saved state reads it.
     */
    List<Issue> issuesArrayList;
    MenuEntry menuEntry;
    private ContentsTemplateView contentsView;
    private SecureDataHandler secureDataHandler;
    /**
     * Index into both issuesArrayList and the adapter list of the issue whose details are open; -1
     * means none is open.
     */
    int selectedIssuePosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        this.issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
        // Routes download start, progress, completion and error events for the facade to the
        // callback field declared below.
        this.issueAccessFacade.setIssueAccessFacadeCallback(issueAccessFacadeCallback);
        this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // The subclass view must exist before the next line, which wraps its details view in the
        // controller.
        this.contentsView = onCreateContentView(inflater, container, savedInstanceState);
        this.issueDetailsViewController = new IssueDetailsViewController(contentsView.getIssueDetailsView());
        this.contentsView.getIssueDetailsView().setBackButtonCallback(this);

        lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(getActivity());

        if (savedInstanceState != null) {
            // A saved index other than -1 reopens the details view, which assumes issuesArrayList
            // is already filled again and still long enough for that index.
            selectedIssuePosition = savedInstanceState.getInt("selectedIssuePosition", -1);
            if (selectedIssuePosition != -1) {
                this.issueDetailsViewController.fillIssueDetailsViewWithData(issuesArrayList.get(selectedIssuePosition));
                contentsView.showDetailsView();
            }
        }
        // The screen name tag is only sent when a subclass has set menuEntry.
        if (menuEntry != null) {
            genericMagDataHolder.getGoogleAnalyticsManager().sendScreenNameTag(menuEntry.entryAction);
        }
        return contentsView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Adapters are rebuilt on each start, so covers reflect downloads or purchases that
        // finished while the fragment was stopped.
        fillAllIssueViewAdaptersWithDataFromModel();
    }

    /**
     * This fills up issueViewAdapters with data contained in issuesArrayList
     */
    void fillAllIssueViewAdaptersWithDataFromModel() {
        // Adapter filling reads resources and strings, which need the fragment to be attached to
        // an activity.
        if (isAdded()) {
            if (!contentsView.issueViewAdaptersListFromModel.isEmpty()) {
                // Clearing first keeps adapters aligned one to one with issuesArrayList, which the
                // callback relies on when it reads an adapter by issue index.
                contentsView.issueViewAdaptersListFromModel.clear();
            }

            for (int i = 0; i < issuesArrayList.size(); ++i) {
                IssueViewCover.IssueViewAdapter issueViewAdapter = new IssueViewCover.IssueViewAdapter();
                fillOneIssueAdapterFromIssueModel(issueViewAdapter, issuesArrayList.get(i), i);
                contentsView.issueViewAdaptersListFromModel.add(issueViewAdapter);
            }
            contentsView.fillContentListWithData(contentsView.issueViewAdaptersListFromModel);
        }
    }

    /**
     * The description is copied even when detached; all other fields are only written while the
     * fragment is added.
     */
    protected void fillOneIssueAdapterFromIssueModel(IssueViewCover.IssueViewAdapter issueViewAdapter, Issue issue, int index) {
        issueViewAdapter.description = issue.description;

        if (isAdded()) {
            // Only the first cover of an "à la une" menu, in a list holding at least the
            // configured minimum number of issues, may use the HD image; menuEntry is only
            // dereferenced when index is 0.
            if (index == 0 && menuEntry.isALaUneMenu && issuesArrayList.size() >= getResources().getInteger(com.melvarex.marslhebdo.R.integer.minimum_number_of_issues_to_show_header)) {
                // A null or empty HD URL falls back to the normal cover URL.
                if (issue.coverURLHD != null && !issue.coverURLHD.isEmpty()) {
                    issueViewAdapter.coverURL = issue.coverURLHD;
                } else {
                    issueViewAdapter.coverURL = issue.coverURL;
                }
            } else {
                issueViewAdapter.coverURL = issue.coverURL;
            }
            issueViewAdapter.hideIssuePrice = AppParameters.HIDE_ISSUES_PRICES;
            issueViewAdapter.coverTimestamp = issue.coverTimestamp;
            issueViewAdapter.isIssueBlurred = !issue.isEnabled;

            // An issue counts as in progress when it or its supplement is queued or downloading.
            issueViewAdapter.isInProgress = issueAccessFacade.isIssueInPendingQueue(issue) || issueAccessFacade.isIssueDownloading(issue) || (issue.supplement != null && (issueAccessFacade.isIssueInPendingQueue(issue.supplement) || issueAccessFacade.isIssueDownloading(issue.supplement)));

            putIssueStateInViewAdapter(issueViewAdapter, issue);

            // Downloading takes precedence over queued: the bar is shown with the facade's single
            // current progress value, not a per-issue value.
            if ((issueAccessFacade.isIssueDownloading(issue)) || issue.supplement != null && (issueAccessFacade.isIssueDownloading(issue.supplement))) {
                issueViewAdapter.showProgressBar = true;
                issueViewAdapter.progressMessage = getResources().getString(R.string.loading_in_progress);
                issueViewAdapter.progress = issueAccessFacade.getCurrentlyDownloadedIssueProgress();
            } else {
                // Queued only: no bar, just a waiting message. When the issue is idle neither
                // branch writes these fields, so they keep whatever the adapter already held.
                if (issueAccessFacade.isIssueInPendingQueue(issue) || (issue.supplement != null && issueAccessFacade.isIssueInPendingQueue(issue.supplement))) {
                    issueViewAdapter.showProgressBar = false;
                    issueViewAdapter.progressMessage = getResources().getString(R.string.loading_waiting);
                }
            }
        }
    }

    /**
     * put value in adapter for current issue
     */
    private void putIssueStateInViewAdapter(IssueViewCover.IssueViewAdapter issueViewAdapter, Issue issue) {
        // Label priority is on device ("read"), then free, then price when not owned under the
        // currently selected menu action, and "download" when the issue is owned but not yet on
        // the device.
        if (issueAccessFacade.isIssueOnDevice(issue)) {
            issueViewAdapter.issueState = getString(R.string.read);
        } else {
            if (issue.isFree) {
                issueViewAdapter.issueState = getString(R.string.free);
            } else if (!issue.isFree && !secureDataHandler.isIssueOwned(genericMagDataHolder.currentlySelectedMenuAction, issue)) {
                issueViewAdapter.issueState = secureDataHandler.getPriceForProductId(issue.productId);
            } else {
                issueViewAdapter.issueState = getString(R.string.download);
            }
        }
    }

    @Override
    public void onIssueClicked(int position) {
        // Remembered so the back handler can refresh this cover and onSaveInstanceState can
        // restore the details view.
        selectedIssuePosition = position;
        this.issueDetailsViewController.fillIssueDetailsViewWithData(issuesArrayList.get(position));
        contentsView.showDetailsView();
        // One tag is built for both Flurry and XiTi statistics, carrying the clicked issue's
        // contentName.
        StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("edition").xityMessage("contentPubName::fiche_parution::accueil_parution").contentName(issuesArrayList.get(position).contentName).xityLevel2(2).xitiType(StatisticConstants.XitiType.navigation).build());
    }

    /**
     * The fields hold the cover, adapter and index from the latest event and are overwritten on
     * each one.
     */
    private IssueAccessFacade.IssueAccessFacadeCallback issueAccessFacadeCallback = new IssueAccessFacade.IssueAccessFacadeCallback() {

        IssueViewCover downloadingIssueView;
        IssueViewCover.IssueViewAdapter issueViewAdapter;
        private int downloadingIssuePosition = -1;

        @Override
        public void issueStartDownloading(Issue startedIssue) {
            downloadingIssuePosition = getIssueIndex(startedIssue);
            // Only when the details view is visible, the supplement or main issue controller is
            // told so that its buttons change.
            if (contentsView.getShowingViewIndex() == 1) {
                if (startedIssue.isSupplement) {
                    issueDetailsViewController.supplementViewController.onIssueStartDownloading();
                } else {
                    issueDetailsViewController.issueViewController.onIssueStartDownloading();
                }
            }
            downloadingIssueView = contentsView.getIssueViewAtPosition(downloadingIssuePosition);

            // The adapter is rebuilt first so the cover shows its in-progress state, then the
            // current progress is applied.
            fillDownloadedIssueCoverViewWithData(startedIssue);

            updateProgressOnCover();
        }

        @Override
        public void reportDownloadProgress() {
            // Progress may be reported while detached, when getActivity would be unusable; the
            // view update is posted to the UI thread.
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgressOnCover();
                    }
                });
            }

        }

        // Looks up the facade's current download rather than trusting the cached index, updates
        // the details progress bars when an issue is selected, then redraws only the matching
        // cover.
        void updateProgressOnCover() {

            Issue currentDownloadingIssue = issueAccessFacade.getCurrentlyDownloadedIssue();

            if (currentDownloadingIssue != null) {
                downloadingIssuePosition = getIssueIndex(currentDownloadingIssue);
                if (issueDetailsViewController.getSelectedIssue() != null) {
                    issueDetailsViewController.updateProgressBars();
                }

                downloadingIssueView = contentsView.getIssueViewAtPosition(getIssueIndex(currentDownloadingIssue));
                if (downloadingIssueView != null) {
                    // Skips the update when adapters have not been built yet or the download is
                    // not in this list, since index -1 cannot be read.
                    if (contentsView.issueViewAdaptersListFromModel.isEmpty() || downloadingIssuePosition == -1)
                        return;

                    issueViewAdapter = contentsView.issueViewAdaptersListFromModel.get(downloadingIssuePosition);
                    issueViewAdapter.progress = issueAccessFacade.getCurrentlyDownloadedIssueProgress();
                    downloadingIssueView.fillViewWithData(issueViewAdapter, lazyImageLoader);
                }
            }
        }


        @Override
        public void issueHasBeenDownloaded(Issue downloadedIssue) {
            // When the details view is visible, its progress bars and button for the finished
            // issue or supplement are reset.
            if (contentsView.getShowingViewIndex() == 1) {
                if (downloadedIssue.isSupplement) {
                    issueDetailsViewController.supplementViewController.showProgressBarsAndSetButtonState();
                } else {
                    issueDetailsViewController.issueViewController.showProgressBarsAndSetButtonState();
                }
            }
            fillDownloadedIssueCoverViewWithData(downloadedIssue);
        }

        private void fillDownloadedIssueCoverViewWithData(Issue downloadedIssue) {
            int currentlyDownloadedIssueIndex = getIssueIndex(downloadedIssue);

            // a supplement is shown on the cover of the issue it belongs to, when that issue is in
            // this list
            if (downloadedIssue.isSupplement && currentlyDownloadedIssueIndex != -1) {
                // getIssueIndex also matches an issue through its supplement, so this index points
                // at the parent issue.
                downloadedIssue = issuesArrayList.get(currentlyDownloadedIssueIndex);
            }

            downloadingIssueView = contentsView.getIssueViewAtPosition(currentlyDownloadedIssueIndex);
            if (downloadingIssueView != null) {
                issueViewAdapter = contentsView.issueViewAdaptersListFromModel.get(currentlyDownloadedIssueIndex);
                // A full rebuild rather than a progress update lets the label move to "read" and
                // clears the in-progress flag from the facade's new state.
                fillOneIssueAdapterFromIssueModel(issueViewAdapter, downloadedIssue, currentlyDownloadedIssueIndex);
                downloadingIssueView.fillViewWithData(issueViewAdapter, lazyImageLoader);
            }
        }

        @Override
        public void issueDownloadError(Issue downloadedIssue, DownloadService.DownloadStatus downloadStatus) {
            if (contentsView.getShowingViewIndex() == 1) {
                if (downloadedIssue.isSupplement) {
                    issueDetailsViewController.supplementViewController.showProgressBarsAndSetButtonState();
                } else {
                    issueDetailsViewController.issueViewController.showProgressBarsAndSetButtonState();
                }
            }

            // Only a FAILED status shows the network toast; any other error status just refreshes
            // the cover.
            if (downloadStatus == DownloadService.DownloadStatus.FAILED) {
                if (isAdded()) {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
                }
            }
            fillDownloadedIssueCoverViewWithData(downloadedIssue);
            // The subclass hook runs after the cover refresh for every error status.
            onIssueInstallationError();
        }

    };

    /**
     * get index of the issue, or of the issue owning it as a supplement; -1 if not found
     */
    private int getIssueIndex(Issue issue) {
        for (int i = 0; i < issuesArrayList.size(); i++) {
            // TextUtils.equals compares contentIds null-safely; for example, a supplement with
            // contentId "S" attached to the issue at index 2 returns 2. The first match wins.
            boolean getIssueIndexFromIssueOrSupplement = TextUtils.equals(issue.contentId, issuesArrayList.get(i).contentId) || (issuesArrayList.get(i).supplement != null && TextUtils.equals(issue.contentId, issuesArrayList.get(i).supplement.contentId));
            if (getIssueIndexFromIssueOrSupplement) return i;
        }
        return -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when -1, which onCreateView reads back as no open details view.
        outState.putInt("selectedIssuePosition", selectedIssuePosition);
    }

    /* when the details view is showing, go back to the issue list and refresh
       the selected issue's cover; otherwise let the parent handle it */
    @Override
    public boolean onBackButtonPressedEventHandled() {
        boolean isBackButtonHandled;
        if (contentsView.getShowingViewIndex() == 1) {
            isBackButtonHandled = true;
            // The cover at position 0 has its image reinitialised before the list is shown again.
            IssueViewCover aLaUneCoverView = contentsView.getIssueViewAtPosition(0);
            if (aLaUneCoverView != null) {
                aLaUneCoverView.getCoverImageView().reinitialise();
            }
            contentsView.showPrevious();
            // menuEntry is dereferenced here without a null check, so it must be set whenever the
            // details view can be open.
            GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendScreenNameTag(menuEntry.entryAction);

            // Skips the refresh when the saved index no longer fits the adapter list, for example
            // after a rebuild with fewer issues.
            if (selectedIssuePosition < contentsView.issueViewAdaptersListFromModel.size()) {
                IssueViewCover.IssueViewAdapter issueViewAdapter = contentsView.issueViewAdaptersListFromModel.get(selectedIssuePosition);
                // Uses the issue held by the details controller, so any state change made while
                // viewing details reaches the cover.
                fillOneIssueAdapterFromIssueModel(issueViewAdapter, issueDetailsViewController.getSelectedIssue(), selectedIssuePosition);
                if (contentsView.getIssueViewAtPosition(selectedIssuePosition) != null) {
                    contentsView.getIssueViewAtPosition(selectedIssuePosition).fillViewWithData(issueViewAdapter, lazyImageLoader);
                }
            }
            // Reset so a later save does not reopen the details view.
            selectedIssuePosition = -1;
        } else {
            // With the list already showing, handling is left to the parent fragment.
            isBackButtonHandled = super.onBackButtonPressedEventHandled();
        }

        return isBackButtonHandled;
    }

    /**
     * to be overriden in a fragment and return the fragment specific view
     */
    public abstract ContentsTemplateView onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Called by the download error callback after the affected cover has been refreshed.
     */
    abstract void onIssueInstallationError();
}
