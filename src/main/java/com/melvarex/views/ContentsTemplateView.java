package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melvarex.controllers.MainFragment;
import com.melvarex.marslhebdo.R;
import com.melvarex.utils.LazyImageLoader;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the contents screens (kiosk, library, private kiosk). Child 0 is the list page, whose
 * ListView "contents_list_view" shows the covers in rows; child 1 is the IssueDetailsView.
 * Cover clicks report the cover's index in issueViewAdaptersListFromModel.
 */
public abstract class ContentsTemplateView extends ViewAnimator {

    public interface ContentsTemplateViewCallback {
        void onIssueClicked(int position);
    }

    /** One adapter per issue of the screen, in the order of the screen's issues list. */
    public List<IssueViewCover.IssueViewAdapter> issueViewAdaptersListFromModel = new ArrayList<IssueViewCover.IssueViewAdapter>();

    ListView contentsListView;
    BaseAdapter adapter;
    int totalNumberOfIssuesToShow;

    /** The adapters shown in the list rows (those after the header's, if any). */
    private List<IssueViewCover.IssueViewAdapter> listIssueViewAdapters = new ArrayList<IssueViewCover.IssueViewAdapter>();
    private IssueDetailsView issueDetailsView;
    private TextView titleTextView;
    private int coversPerRow;
    private WeakReference<ContentsTemplateViewCallback> contentsTemplateViewCallbackWeakReference;

    /** Covers carry their index as tag. */
    OnClickListener onIssueClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ((IssueViewCover) view).getCoverImageView().press();
            if (contentsTemplateViewCallbackWeakReference != null && contentsTemplateViewCallbackWeakReference.get() != null)
                contentsTemplateViewCallbackWeakReference.get().onIssueClicked((Integer) view.getTag());
        }
    };

    public ContentsTemplateView(Context context) {
        super(context);
    }

    public ContentsTemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentsListView = (ListView) findViewById(R.id.contents_list_view);
        issueDetailsView = (IssueDetailsView) getChildAt(1);
        titleTextView = (TextView) findViewById(R.id.title_text_view);
        // About 180dp per cover, at least two per row.
        coversPerRow = Math.max(2, getResources().getConfiguration().screenWidthDp / 180);
        adapter = new CoversRowsAdapter();
        contentsListView.setAdapter(adapter);

        View openMenuButton = getChildAt(0).findViewById(R.id.open_menu_button);
        if (openMenuButton != null) {
            openMenuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
                    // In landscape the menu stays beside the contents: there is none to slide.
                    if (slidingMenu == null) {
                        return;
                    }
                    if (slidingMenu.isMenuShowing()) {
                        slidingMenu.showContent();
                    } else {
                        slidingMenu.showMenu();
                    }
                }
            });
        }
        initViewAfterInflation();
    }

    /**
     * Called once the layout is inflated and the list is set up, to find the screen's own views.
     */
    public abstract void initViewAfterInflation();

    /** How many of the first issues the list header shows. */
    abstract int getNumberOfIssueViewInHeader();

    public void setContentsViewCallback(ContentsTemplateViewCallback contentsTemplateViewCallback) {
        contentsTemplateViewCallbackWeakReference = new WeakReference<ContentsTemplateViewCallback>(contentsTemplateViewCallback);
    }

    public IssueDetailsView getIssueDetailsView() {
        return issueDetailsView;
    }

    public void showDetailsView() {
        setDisplayedChild(1);
    }

    /** 0: list, 1: issue details. */
    public int getShowingViewIndex() {
        return getDisplayedChild();
    }

    public void setViewTitle(String title) {
        titleTextView.setText(title);
    }

    public void setTotalNumberOfIssuesToShow(int totalNumberOfIssuesToShow) {
        this.totalNumberOfIssuesToShow = totalNumberOfIssuesToShow;
    }

    /**
     * Shows these adapters in the list rows. Their covers report the index
     * getNumberOfIssueViewInHeader() + their index here.
     */
    public void fillContentListWithData(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) {
        listIssueViewAdapters = issueViewAdaptersList;
        adapter.notifyDataSetChanged();
    }

    /** Number of list rows for these adapters. */
    int getContentListLignsNumber(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) {
        return (issueViewAdaptersList.size() + coversPerRow - 1) / coversPerRow;
    }

    /**
     * The cover showing the adapter at this index of the list given to fillContentListWithData, or
     * null if there is none or its row is not on screen.
     */
    public IssueViewCover getIssueViewAtPosition(int position) {
        if (position < 0 || position >= listIssueViewAdapters.size())
            return null;
        int childIndex = contentsListView.getHeaderViewsCount() + position / coversPerRow - contentsListView.getFirstVisiblePosition();
        if (childIndex < 0 || childIndex >= contentsListView.getChildCount())
            return null;
        return (IssueViewCover) ((ViewGroup) contentsListView.getChildAt(childIndex)).getChildAt(position % coversPerRow);
    }

    /**
     * One row of coversPerRow covers per list item; the cells past the last adapter (and any extra
     * row a subclass counts) stay empty.
     */
    private class CoversRowsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getContentListLignsNumber(listIssueViewAdapters);
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout rowLayout = (LinearLayout) convertView;
            if (rowLayout == null) {
                rowLayout = new LinearLayout(getContext());
                for (int i = 0; i < coversPerRow; i++) {
                    IssueViewCover issueViewCover = new IssueViewCover(getContext());
                    issueViewCover.setOnClickListener(onIssueClickListener);
                    rowLayout.addView(issueViewCover, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                }
            }
            LazyImageLoader lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(getContext());
            for (int i = 0; i < coversPerRow; i++) {
                int index = position * coversPerRow + i;
                IssueViewCover issueViewCover = (IssueViewCover) rowLayout.getChildAt(i);
                if (index < listIssueViewAdapters.size()) {
                    issueViewCover.setVisibility(VISIBLE);
                    issueViewCover.setTag(getNumberOfIssueViewInHeader() + index);
                    issueViewCover.fillViewWithData(listIssueViewAdapters.get(index), lazyImageLoader);
                } else {
                    issueViewCover.setVisibility(INVISIBLE);
                }
            }
            return rowLayout;
        }
    }
}
