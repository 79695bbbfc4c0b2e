/*
 * Builds the library screen, which lists the issues still waiting to download and the issues
 * already on the device, and lets the user read, buy or delete them. onStart rebuilds the list on
 * every start, and each rebuild registers new purchase and activity-result callbacks with the
 * hosting MainActivity. A tap on a cover depends on the screen's mode. In deletion mode it toggles
 * the cover's check mark and records its position in issuesToBeDeletedPositions. Otherwise it
 * launches, previews or offers to buy the issue. After a deletion, an update or an install error,
 * the list and its cover adapters are rebuilt.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.commands.ReadIssueCommand;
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
import com.melvarex.views.ContentsTemplateView;
import com.melvarex.views.IssueViewCover;
import com.melvarex.views.LibraryView;
import com.melvarex.widget.MaterialDialogController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for dealing with the Library view which shows the list of covers
 * for the issues that are downloaded or waiting to be downloaded, and lets the user delete them.
 *
 */
public class LibraryScreenFragment extends ContentsScreenFragmentTemplate {

    // Views
    LibraryView libraryView;

    // Handlers
    private GenericMagDataHolder genericMagDataHolder;
    /**
     * Singleton asked whether a paid issue is owned for the current menu action.
     */
    private SecureDataHandler secureDataHandler;
    /**
     * Created once per view; its callback is set on every list rebuild.
     */
    private SingleItemPurchaseHandler singleItemPurchaseHandler;
    /**
     * Holds the last dialog built, so the dialog's own button listeners can dismiss it.
     */
    private MaterialDialogController materialDialogController;
    private OnActivityResultDelegate onActivityResultDelegate;
    /**
     * Analytics sender used for every navigation and action tag this screen emits.
     */
    private StatisticManager statisticManager;


    /**
     * Positions in issuesArrayList that have a check mark, in the order they were tapped; they are
     * only valid for the list as it was when they were tapped.
     */
    private List<Integer> issuesToBeDeletedPositions;
    /**
     * True between the first tap on the delete button and confirmation, cancel or back; while
     * true, taps on covers toggle selection instead of opening issues.
     */
    private boolean isInDelitionMode;

    @Override
    public ContentsTemplateView onCreateContentView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	// Inflated without attaching to the container; the caller places the returned view.
	libraryView = (LibraryView) inflater.inflate(R.layout.library_layout, container, false);
	libraryView.setContentsViewCallback(this);

	// Set the delete button on click listener
	libraryView.getDeleteButton().setOnClickListener(deleteButtonOnClickListener);

	// init
	genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
	secureDataHandler = SecureDataHandler.getSecureDataHandler();
	singleItemPurchaseHandler = new SingleItemPurchaseHandler();
	issuesToBeDeletedPositions = new ArrayList<>();

	// The menu entry with action "openLibrary" supplies the screen title.
	menuEntry = genericMagDataHolder.getMenuEntryByAction("openLibrary");
	libraryView.setViewTitle(menuEntry.entryName);

	// Statistics
	statisticManager = StatisticManager.getStatisticManagerSingelton();
	// One tag is sent to both analytics services each time the view is created, not each time the
	// screen is shown.
	statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI) //
		.flurryMessage("library") //
		.xityMessage("accueil_bibliothèque") //
		.xitiType(StatisticConstants.XitiType.navigation) //
		.xityLevel2(3) //
		.build());

	return libraryView;
    }

    @Override
    public void onStart() {
	// Rebuilt on every start, so issues downloaded, queued or deleted while the screen was hidden
	// are shown. This happens before the base class's onStart runs.
	fillLibraryArrayListWithIssues();
	super.onStart();
    }

    /**
     * Merges the pending queue and the downloaded map into a new issuesArrayList. Pending issues
     * go first; a downloaded issue is added only when an equal issue is not already in the list,
     * so an issue that is both queued and downloaded appears once. The list is sorted unless it is
     * empty.
     */
    private void fillLibraryArrayListWithIssues() {

	// Get required objects
	Map<String, Issue> issuesOnDevice = issueAccessFacade.getDownloadedIssuesMap();
	// Issues queued for download but not yet on the device.
	List<Issue> issuesOnQueue = issueAccessFacade.getPendingIssuesList();

	// Create the list which will contain that issues models to be shown and fill it
	issuesArrayList = new ArrayList<Issue>();

	// Adding the list of issues which are in the download queue (not downloaded)
	issuesArrayList.addAll(issuesOnQueue);

	// Adding the list of issues which are already downloaded on device
	for (Map.Entry<String, Issue> entry : issuesOnDevice.entrySet()) {
	    // contains relies on Issue.equals. For example, if issue A is pending and also in the
	    // downloaded map, only the pending copy is kept.
	    if (!issuesArrayList.contains(entry.getValue())) {
		issuesArrayList.add(entry.getValue());
	    }
	}

	// Set the sort option to order by description
	Issue.sortOption = Issue.SortOption.DESCRIPTION;

	// If library is empty show message if not sort the issues list
	if (issuesArrayList.isEmpty()) {
	    // An empty library shows its message and skips sorting.
	    libraryView.showEmptyLibraryMessage();
	} else
	    // Sort the issue list
	    Collections.sort(issuesArrayList);

	// A new delegate is registered on every rebuild, replacing the one MainActivity held, so
	// activity results reach this fragment's callback.
	onActivityResultDelegate = new OnActivityResultDelegate();
	((MainActivity) libraryView.getContext()).setHandleActivityResultDelegate(onActivityResultDelegate);
	onActivityResultDelegate.setOnActivityResultDelegateCallback(onActivityResultDelegateCallback);
	singleItemPurchaseHandler.setSingleItemPurchaseHandlerCallback(singleItemPurchaseHandlerCallback);

    }

    @Override
    protected void fillOneIssueAdapterFromIssueModel(IssueViewCover.IssueViewAdapter issueViewAdapter, Issue issue, int position) {
	// The base class fills the adapter first; the price flag is then overridden.
	super.fillOneIssueAdapterFromIssueModel(issueViewAdapter, issue, position);
	// The price of the edition must be never shown on the Library view
	issueViewAdapter.hideIssuePrice = true;
    }

    /**
     * Handles purchase results routed through MainActivity. Both methods act on the issue at
     * selectedIssuePosition, which onIssueClicked sets before a purchase can start.
     */
    private OnActivityResultDelegate.OnActivityResultDelegateCallback onActivityResultDelegateCallback = new OnActivityResultDelegate.OnActivityResultDelegateCallback() {

	@Override
	public void onPurchaseActivated(String productId) {
	    // The productId argument is not used; the issue is taken from the last clicked position.
	    singleItemPurchaseHandler.purchaseIssue(issuesArrayList.get(selectedIssuePosition));
	}

	@Override
	public void onPurchaseCancelled() {
	    // Records that a purchase was cancelled, with the issue's content name.
	    statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.XITI) //
		    .xityMessage("contentPubName::fiche_parution::annulation_achat") //
		    .contentName(issuesArrayList.get(selectedIssuePosition).contentName) //
		    .xitiType(StatisticConstants.XitiType.navigation) //
		    .xityLevel2(2) //
		    .build());
	}

    };

    /**
     * Runs when a purchase completes and works out which parts of the issue still need
     * downloading.
     */
    private SingleItemPurchaseHandler.SingleItemPurchaseHandlerCallback singleItemPurchaseHandlerCallback = new SingleItemPurchaseHandler.SingleItemPurchaseHandlerCallback() {

	// The download list is cleared and rebuilt. For example, an issue already on the device with
	// hasEnrichments true queues only ENRICHEMENT. An issue on the device with neither flag set
	// has no parts, so it is opened at once.
	@Override
	public void onIssuePurchaseFinished(Issue issue) {

	    // Parts that needs to be downloaded
	    issue.clearToBeDownloadedParts();
	    if (!issueAccessFacade.isIssueOnDevice(issue))
		issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
	    if (issue.hasEnrichments)
		issue.addPartToBeDownloaded(Issue.PartToDownload.ENRICHEMENT);
	    if (issue.hasReflow)
		issue.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);

	    // Begins download
	    if (issue.issueHasPartsToBeDownloaded()) {
		// Normal priority; the library refreshes through its own callbacks when the queue changes.
		issueAccessFacade.addIssueToDownloadQueue(issue, IssueAccessFacade.DownloadPriority.NORMAL);
	    } else
		launchIssue(issue, ReadIssueCommand.IssuePlayMode.STANDARD);
	}

	@Override
	public void onIssueConsumptionStarted() {
	}
    };

    /**
     * Chooses among three behaviours. Deletion mode toggles selection. An issue that is on the
     * device and not queued or downloading is opened by ownership rules. Any other issue is
     * handled by the base class.
     */
    @Override
    public void onIssueClicked(int position) {

	// Check the issue state
	boolean isIssueOnDevice = issueAccessFacade.isIssueOnDevice(issuesArrayList.get(position));
	// An issue counts as busy if it is either waiting in the queue or downloading now.
	boolean isIssueBeingUpdated = issueAccessFacade.isIssueInPendingQueue(issuesArrayList.get(position))
		|| issueAccessFacade.isIssueDownloading(issuesArrayList.get(position));

	// In deletion mode the issue's download state is ignored, so queued issues can be selected
	// too.
	if (isInDelitionMode) {
	    IssueViewCover issueView = libraryView.getIssueViewAtPosition(position);
	    if (issueView.isDeletionCheckShown()) {
		issueView.showDeletionCheck(false);
		// Unchecking removes the position rather than adding a second entry, so each position is
		// recorded at most once.
		removePositionFromDeletionList(position);
	    } else {
		issueView.showDeletionCheck(true);
		issuesToBeDeletedPositions.add(Integer.valueOf(position));
	    }

	    // The button offers DELETE while something is checked and CANCEL once the selection is
	    // empty again.
	    if (!issuesToBeDeletedPositions.isEmpty()) {
		libraryView.setDelitionButtonState(LibraryView.DelitionState.DELETE);
	    } else {
		libraryView.setDelitionButtonState(LibraryView.DelitionState.CANCEL);
	    }

	} else if (isIssueOnDevice && !isIssueBeingUpdated) {
	    // Stored so the purchase callbacks know which issue to act on.
	    selectedIssuePosition = position;

	    // Free issues count as owned; otherwise ownership is checked against the currently
	    // selected menu action.
	    boolean isIssueOwned = (issuesArrayList.get(position).isFree) //
		    || (secureDataHandler.isIssueOwned(genericMagDataHolder.currentlySelectedMenuAction, issuesArrayList.get(position))) //
	    	;

	    // Four outcomes. Owned issues open normally. Unowned issues get the premium popup when
	    // billing delivers enrichments. Otherwise they open in preview when
	    // previewDurationInSeconds is above 0, for example 30, and in the standard mode when it is
	    // 0 or less.
	    if (isIssueOwned) {
		launchIssue(issuesArrayList.get(position), ReadIssueCommand.IssuePlayMode.STANDARD);
	    } else if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS) {
		showBuyPremiumVersionPopup(issuesArrayList.get(position));
	    } else if (issuesArrayList.get(position).previewDurationInSeconds > 0) {
		launchIssue(issuesArrayList.get(position), ReadIssueCommand.IssuePlayMode.PREVIEW);
	    } else {
		launchIssue(issuesArrayList.get(position), ReadIssueCommand.IssuePlayMode.STANDARD);
	    }
	} else {
	    // Issues not on the device or still updating go to the base class's handling, and the
	    // supplement view is then hidden.
	    super.onIssueClicked(position);

	    issueDetailsViewController.hideSupplementView();
	}
    }

    private View.OnClickListener deleteButtonOnClickListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
	    // The button's meaning comes from its tag text, compared with the localized delete and
	    // cancel strings. A first tap on delete enters deletion mode, and a second tap asks for
	    // confirmation.
	    if (TextUtils.equals(v.getTag().toString(), getString(R.string.delete))) {
		if (isInDelitionMode) {
		    showConfirmDeletionPopup();
		} else {
		    statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI) //
			    .flurryMessage("deleteLibrary") //
			    .xityMessage("suppression_contenu") //
			    .xitiType(StatisticConstants.XitiType.action) //
			    .xityLevel2(3) //
			    .build());

		    // Only the view and the flag change here; nothing is selected yet.
		    libraryView.showDelitionViewMode();
		    isInDelitionMode = true;
		}
	    } else if (TextUtils.equals(v.getTag().toString(), getString(R.string.cancel))) {
		// Cancel leaves deletion mode without touching the recorded positions.
		statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI) //
			.flurryMessage("libraryCancelRemoval") //
			.xityMessage("suppression_contenu_annulation") //
			.xitiType(StatisticConstants.XitiType.action) //
			.xityLevel2(3) //
			.build());

		libraryView.hideDelitionViewMode();
		isInDelitionMode = false;
	    }
	}
    };

    /**
     * Sends the read tag, then runs a new ReadIssueCommand in the given play mode. Its callback
     * refreshes the list if the issue is about to be updated.
     */
    private void launchIssue(final Issue issue, ReadIssueCommand.IssuePlayMode issuePlayMode) {

	statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI) //
		.flurryMessage("readLibrary") //
		.xityMessage("contentPubName::fiche_parution::lancement_lecture") //
		.contentName(issue.contentName) //
		.xitiType(StatisticConstants.XitiType.navigation) //
		.xityLevel2(3) //
		.build());

	// Stored in a field so it stays referenced while it runs.
	readIssueCommand = new ReadIssueCommand(libraryView.getContext());
	readIssueCommand.execute(issue, issuePlayMode, readIssueCommandCallback);
    }

    /**
     * Removes every entry equal to position. The Integer is unboxed, so values are compared, not
     * references. Going through the iterator allows removal during the loop without a
     * ConcurrentModificationException.
     */
    private void removePositionFromDeletionList(int position) {
	Iterator<Integer> iterator = issuesToBeDeletedPositions.iterator();
	while (iterator.hasNext()) {
	    if (iterator.next() == position) {
		iterator.remove();
	    }
	}
    }

    private void showConfirmDeletionPopup() {
	// The selection count is both the plural quantity and the format argument. For example, 3
	// picks the plural form and fills in 3.
	final String delitionMessage = getResources().getQuantityString(R.plurals.popup_message, issuesToBeDeletedPositions.size(), issuesToBeDeletedPositions.size());

	MaterialDialogController.MaterialDialogControllerBuilder materialDialogBuilder = new MaterialDialogController.MaterialDialogControllerBuilder(libraryView.getContext()) //
		.withTitle(getString(R.string.popup_title)) //
		.withMessage(delitionMessage);
		
	// Confirming deletes the selection, leaves deletion mode and closes the dialog.
	materialDialogBuilder.setPositiveButton(R.string.validate_delition, new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		deleteSelectedIssues();
		isInDelitionMode = false;
		libraryView.hideDelitionViewMode();
		// materialDialogController is assigned below, before the dialog is shown, so it is set by
		// the time any button is clicked.
		materialDialogController.dismissPopup();
	    }
	});

	materialDialogBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		materialDialogController.dismissPopup();

	    }
	});

	materialDialogController = materialDialogBuilder.build();
	materialDialogController.showDialog();
    }

    /**
     * Deletes each selected issue or cancels its download. It resets the issue's stored read page,
     * sends one single or multiple deletion tag, and then rebuilds the list and its adapters.
     */
    private void deleteSelectedIssues() {

	// Clear the read Pages SharedPreferences
	SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MOZZOREADERPAGES", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = sharedPreferences.edit();

	// One tag for more than one issue, another for exactly one; with none selected, neither is
	// sent.
	if (issuesToBeDeletedPositions.size() > 1) {
		statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.XITI) //
			.xityMessage("suppression_contenu_multiples") //
			.xitiType(StatisticConstants.XitiType.action) //
			.xityLevel2(3) //
			.build());
	    }else if (issuesToBeDeletedPositions.size() == 1 ) {
		statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.XITI) //
			.xityMessage("suppression_contenu_unitaire") //
			.xitiType(StatisticConstants.XitiType.action) //
			.xityLevel2(3) //
			.build());
	    }
	for (Integer issueToBeDeletedPosition : issuesToBeDeletedPositions) {

	    // Positions index the list as it stood before this rebuild, which is why the rebuild comes
	    // after the loop.
	    Issue issueToBeDeleted = issuesArrayList.get(issueToBeDeletedPosition);

	    // If the issue was already on device
	    if (issueAccessFacade.isIssueOnDevice(issueToBeDeleted)) {

		issueAccessFacade.deleteOnDeviceIssue(issueToBeDeleted);

		// Saved under the issue's contentId, so a re-downloaded copy starts from page 0. Only
		// issues that were on the device are reset.
		editor.putInt(issueToBeDeleted.contentId, 0);
	    } else {
		// Issues not yet on the device are only removed from the download queue.
		issueAccessFacade.cancelOneDownload(issueToBeDeleted);
	    }
	}
	// All preference changes are written at once, synchronously, after the loop.
	editor.commit();

	if (!issuesToBeDeletedPositions.isEmpty())
	    issuesToBeDeletedPositions.clear();

	// The positions are cleared first because they no longer match the rebuilt list.
	fillLibraryArrayListWithIssues();
	fillAllIssueViewAdaptersWithDataFromModel();

	statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY) //
		.flurryMessage("deleteLibraryActionSuccess") //
		.build());
    }

    // Kept while it runs: the update check holds its callback weakly.
    private ReadIssueCommand readIssueCommand;

    /**
     * Refreshes the covers when a read command is about to update an issue, so it shows as
     * pending.
     */
    private ReadIssueCommand.ReadIssueCommandCallback readIssueCommandCallback = new ReadIssueCommand.ReadIssueCommandCallback() {

	@Override
	public void issueWillBeUpdated() {
	    fillLibraryArrayListWithIssues();
	    fillAllIssueViewAdaptersWithDataFromModel();
	}
    };

    @Override
    void onIssueInstallationError() {
	fillLibraryArrayListWithIssues();
	fillAllIssueViewAdaptersWithDataFromModel();
    }

    /**
     * Offered when billing delivers enrichments and the issue is not owned. The positive button
     * buys the issue and its enrichments. The negative button opens the issue without enrichments.
     */
    private void showBuyPremiumVersionPopup(final Issue issue) {
	MaterialDialogController.MaterialDialogControllerBuilder materialDialogBuilder = new MaterialDialogController.MaterialDialogControllerBuilder(libraryView.getContext()) //
		.withTitle(libraryView.getContext().getString(R.string.app_name)) //
		.withMessage(libraryView.getContext().getString(R.string.opening_free_version_message));

	materialDialogBuilder.setPositiveButton(R.string.I_benefit, new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// The result comes back through singleItemPurchaseHandlerCallback, which queues the
		// missing parts.
		singleItemPurchaseHandler.purchaseIssue(issue);
		materialDialogController.dismissPopup();
	    }
	});

	materialDialogBuilder.setNegativeButton(R.string.no_thanks, new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		launchIssue(issue, ReadIssueCommand.IssuePlayMode.NO_ENRICHEMENTS);
		materialDialogController.dismissPopup();
	    }
	});

	materialDialogController = materialDialogBuilder.build();
	materialDialogController.showDialog();
    }

    /**
     * In deletion mode, back clears the selection, leaves the mode, sends the cancel tag and
     * reports the press as handled. Otherwise the base class decides, and the list is rebuilt
     * either way.
     */
    @Override
    public boolean onBackButtonPressedEventHandled() {
	boolean backPressEventIsHandled;
	if (isInDelitionMode) {
	    issuesToBeDeletedPositions.clear();
	    libraryView.hideDelitionViewMode();
	    isInDelitionMode = false;

	    statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI) //
		    .flurryMessage("libraryCancelRemoval") //
		    .xityMessage("suppression_contenu_annulation") //
		    .xitiType(StatisticConstants.XitiType.action) //
		    .xityLevel2(3) //
		    .build());

	    backPressEventIsHandled = true;
	} else {
	    // The base class runs before the rebuild, so any state it changes is reflected in the
	    // refreshed list.
	    backPressEventIsHandled = super.onBackButtonPressedEventHandled();
	    fillLibraryArrayListWithIssues();
	    fillAllIssueViewAdaptersWithDataFromModel();
	}

	return backPressEventIsHandled;
    }

}
