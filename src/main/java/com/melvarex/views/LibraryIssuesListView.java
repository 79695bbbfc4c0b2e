/*
 * Stacks three child views, found by ID once inflation ends: a full-width header at the top, an
 * empty-library panel shown only while visible, and a contents list starting 5 dp below the
 * header. onMeasure and onLayout use these fields, so onFinishInflate must have run first.
 * onMeasure sizes the list to the height left after the header and gap, and onLayout places each
 * child from those measured sizes.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melvarex.marslhebdo.MainActivity;
import com.melvarex.marslhebdo.R;
import com.melvarex.utils.Utils;

public class LibraryIssuesListView extends ViewGroup
{
	private RelativeLayout headerLayout;
	private View emptyLibraryLayout;
	private View contentsListView;	
	
	public LibraryIssuesListView(Context context) 
	{
		super(context);		
	}
	
	public LibraryIssuesListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);		
	}
	
	public LibraryIssuesListView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);		
	}
	
	@Override
	protected void onFinishInflate() 
	{	
		super.onFinishInflate(); 
		
		// find view by Id
		initView();				
	}
	
	private void initView()
	{
		// If any of these IDs is missing from the inflated children, the field stays null and the
		// next onMeasure throws a NullPointerException.
		headerLayout = (RelativeLayout) findViewById(R.id.content_screen_header_layout);
		emptyLibraryLayout = findViewById(R.id.empty_library_layout);	
		contentsListView = findViewById(R.id.contents_list_view);		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int screenViewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int screenViewHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// header... 
		headerLayout.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		
		// A panel that is not VISIBLE is neither measured nor laid out.
		if(emptyLibraryLayout.getVisibility() == View.VISIBLE)
		{
			// Give some width to the libraryEmptyLayout... 
			int emptyLibraryLayoutWidth;
			// Example: a 1000 px spec gives a 700 px cap on tablets and 850 px otherwise; AT_MOST
			// lets the panel be narrower.
			if(MainActivity.DEVICE_IS_A_TABLET)
				emptyLibraryLayoutWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.7);
			else
				emptyLibraryLayoutWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.85);
			
			emptyLibraryLayout.measure(MeasureSpec.makeMeasureSpec(emptyLibraryLayoutWidth, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
		}
		
		// Allows the content list to be positioned right below the screen header layout...
		contentsListView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(screenViewHeight - (headerLayout.getMeasuredHeight() + Utils.convertDpIntoItsEquivalentPx(getContext(), 5)), MeasureSpec.AT_MOST));
		
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int viewWidth = right - left;
		int viewHeight = bottom - top;
		
		// Layout the header...
		headerLayout.layout(0, 0, viewWidth, headerLayout.getMeasuredHeight());
		
		if(emptyLibraryLayout.getVisibility() == View.VISIBLE)
		{
			// Layout the library empty layout...
			int emptyLibraryLayoutLeft = (viewWidth - emptyLibraryLayout.getMeasuredWidth()) / 2;
			// Example: height 1000, panel 200, header 100 gives top 381 - 100 + 100 = 381.
			int emptyLibraryLayoutTop = (int) (viewHeight * 0.381966011231047) - (emptyLibraryLayout.getMeasuredHeight() / 2) + headerLayout.getMeasuredHeight();
			int emptyLibraryLayoutRight = emptyLibraryLayoutLeft + emptyLibraryLayout.getMeasuredWidth();
			int emptyLibraryLayoutBottom = emptyLibraryLayoutTop + emptyLibraryLayout.getMeasuredHeight();
			
			emptyLibraryLayout.layout(emptyLibraryLayoutLeft, emptyLibraryLayoutTop, emptyLibraryLayoutRight, emptyLibraryLayoutBottom);
		}
		
		// Layout the contents list...
		int contentsListViewLeft = 0;
		// Uses the same 5 dp gap that onMeasure subtracts, e.g. height 1000, header 100, gap 10
		// px: list capped at 890 px and placed at top 110.
		int contentsListViewTop = headerLayout.getBottom() + Utils.convertDpIntoItsEquivalentPx(getContext(), 5);
		int contentsListViewRight = right;
		int contentsListViewBottom = contentsListViewTop + contentsListView.getMeasuredHeight();
		
		contentsListView.layout(contentsListViewLeft, contentsListViewTop, contentsListViewRight, contentsListViewBottom);			
	}
}
