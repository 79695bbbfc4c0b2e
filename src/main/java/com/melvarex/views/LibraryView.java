package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.melvarex.marslhebdo.R;

public class LibraryView extends ContentsTemplateView
{
	/**
	 * State of the delete button (cancel or delete state)...
	 */
	public enum DelitionState {CANCEL, DELETE};
		
	/**
	 * Unique view shown when the library is empty...
	 */
	private View emptyLibraryLayout;
	
	/**
	 * Unique Button graphics to be displayed in this interface...
	 */
	private View deleteButton;
	
	private TextView deleteButtonTextView;	
	
	public LibraryView(Context context, AttributeSet attrs)
	{
		super(context, attrs);	
	}
	
	public LibraryView(Context context)
	{
		super(context);	
	}
	
	@Override
	public void initViewAfterInflation()
	{
		// Find the delete button...
		deleteButton = findViewById(R.id.delete_button);	
		// The tag holds the current label string, so listeners can tell delete from cancel.
		// setDelitionButtonState keeps it in step with the selected state.
		deleteButton.setTag(getContext().getString(R.string.delete));
		
		// Find the delete text View for the delete/cancel button...
		deleteButtonTextView = (TextView) findViewById(R.id.delete_button_text_view);
			
		// Find the empty library layout...
		emptyLibraryLayout = findViewById(R.id.empty_library_layout);		
		
		// Unlike MagContentsView, no banner is passed, so scrolling here never moves an ad view.
		ContentsOnScrollListener onScrollListener = new ContentsOnScrollListener(); // We do not use a banner FCAdView...
		contentsListView.setOnScrollListener(onScrollListener);		
	}
	
	/**
	 * Returns the delete button.
	 * 
	 * @return the delete button view
	 */
	public View getDeleteButton()
	{
		return deleteButton;
	}
	
	/**
	 * Puts every issue of the list in deletion mode...
	 */
	public void showDelitionViewMode()
	{
		// Set the isInDeletionMode flag of every issue view adapter to true...
		for(IssueViewCover.IssueViewAdapter current : issueViewAdaptersListFromModel)
			current.isInDeletionMode = true;
				
		// The button switches to cancel first. Pressing it again is expected to call
		// hideDelitionViewMode.
		setDelitionButtonState(DelitionState.CANCEL);
		
		// We must rebuild the UI list in order to re-render the deletion widgets...
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Leaves deletion mode and unchecks every issue of the list...
	 */
	public void hideDelitionViewMode()
	{	
		setDelitionButtonState(DelitionState.DELETE);
		
		// Leaving deletion mode also clears every check, so the next deletion pass starts with
		// nothing selected.
		for(IssueViewCover.IssueViewAdapter current : issueViewAdaptersListFromModel)
		{
			current.isInDeletionMode = false;
			current.isCheckedForDeletion = false;
		}
		
		// We must rebuild the UI list in order to remove the deletion widgets...
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Updates the delitionButton state... 
	 * 
	 * @param delitionButtonState - Can be CANCEL or DELETE state...
	 */
	public void setDelitionButtonState(DelitionState delitionButtonState)
	{
		if(delitionButtonState == DelitionState.DELETE)
		{
			deleteButton.setSelected(false);
			deleteButton.setTag(getContext().getString(R.string.delete));
			// The text view may be absent from the layout. Only the tag and selected state are
			// always updated.
			if(deleteButtonTextView != null)
				deleteButtonTextView.setText(getContext().getString(R.string.delete));
		}
		else
		{
			deleteButton.setSelected(true);
			deleteButton.setTag(getContext().getString(R.string.cancel));
			if(deleteButtonTextView != null)
				deleteButtonTextView.setText(getContext().getString(R.string.cancel));
		}
	}
	
	@Override
	int getNumberOfIssueViewInHeader() 
	{
		// The library never shows header issue views, so list positions map straight onto the
		// adapter list.
		return 0;
	}
	
	/**
	 * Displays the unique layout explaining why the library is empty...
	 */
	public void showEmptyLibraryMessage()
	{
		// Nothing here hides the view again. Once shown, it stays visible for the life of this
		// view.
		emptyLibraryLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Communication between the LibraryView and it's controller...
	 */
	public interface LibraryViewCallback
	{
		void onDeleteButtonClicked();
	}
}
