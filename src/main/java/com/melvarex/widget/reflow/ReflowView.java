/*
 * Keeps one list of articles, shared by the list view and the pager, and two positions into it:
 * the pager index currentPageIndex and the highlighted list row selectedListIndex.
 * fillListViewWithAdapters must run before the show methods, since it sets that list and creates
 * the adapter they notify. Taps on the bar buttons and on list rows go out through the callback,
 * which has to be set before the first tap. Only the list button and a fling act locally; the
 * fling loads another article and reports its pager index.
 */
package com.melvarex.widget.reflow;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.marslhebdo.R;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Article reading screen: a bar (close, article list, gallery, text zoom), the list of articles and
 * a pager showing the html of one article at a time. Pager pages follow the list order, mirrored
 * when the pager starts from the right; a horizontal fling on the article turns the page.
 * In landscape the list stays beside the article; in portrait it covers it until an article is
 * chosen.
 */
public class ReflowView extends RelativeLayout
{
    public interface ReflowViewCallback
    {
        public void onArticleClicked(int adapterIndex);

        public void onArticlePageChanged(int articleIndex);

        public void onZoomIn();

        public void onZoomOut();

        public void onClose();

        public void onOpenGalleryClicked(int articleIndex);
    }

    /**
     * What the list row and the pager page of one article show.
     */
    public static class ReflowArticleAdapter
    {
        public String title;
        public String subtitle;
        public String pages;
        public String htmlPath;
        public int firstPageIndex;
    }

    private ReflowViewCallback reflowViewCallback;
    private ListView articlesListView;
    private View listButton;
    private WebView webView;
    private ReflowGalleryPopupView reflowGalleryPopupView;
    private List<ReflowArticleAdapter> articleAdapters = new ArrayList<>();
    private BaseAdapter listAdapter;
    /**
     * When true, pager index p shows list item size-1-p, as computed by listIndexForPage.
     */
    private boolean viewPagerStartsFromRight;
    /**
     * A pager index, not a list index. It starts at 0, so loading page 0 first reports no change.
     */
    private int currentPageIndex = 0;
    /**
     * -1 leaves every row unhighlighted until showListElementAtIndex or its animated form picks
     * one.
     */
    private int selectedListIndex = -1;
    private GestureDetector gestureDetector;

    public ReflowView(Context context)
    {
        super(context);
    }

    public ReflowView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ReflowView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        articlesListView = (ListView) findViewById(R.id.reflow_list_view);
        listButton = findViewById(R.id.reflow_list_button);
        webView = (WebView) findViewById(R.id.reflow_web_view);
        reflowGalleryPopupView = (ReflowGalleryPopupView) findViewById(R.id.reflow_gallery_popup);

        // The articles are files on external storage, and their images sit beside them.
        webView.getSettings().setAllowFileAccess(true);

        OnClickListener onClickListener = new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // All bar buttons share this listener, and any id not matched below is the list
                // button, which toggles the list. The gallery button sends getCurrentPageIndex,
                // which is a list index.
                if (view.getId() == R.id.reflow_close_button)
                    reflowViewCallback.onClose();
                else if (view.getId() == R.id.reflow_zoom_in_button)
                    reflowViewCallback.onZoomIn();
                else if (view.getId() == R.id.reflow_zoom_out_button)
                    reflowViewCallback.onZoomOut();
                else if (view.getId() == R.id.reflow_gallery_button)
                    reflowViewCallback.onOpenGalleryClicked(getCurrentPageIndex());
                else if (articlesListView.getVisibility() == VISIBLE)
                    hideArticlesListView();
                else
                    articlesListView.setVisibility(VISIBLE);
            }
        };
        findViewById(R.id.reflow_close_button).setOnClickListener(onClickListener);
        findViewById(R.id.reflow_zoom_in_button).setOnClickListener(onClickListener);
        findViewById(R.id.reflow_zoom_out_button).setOnClickListener(onClickListener);
        findViewById(R.id.reflow_gallery_button).setOnClickListener(onClickListener);
        listButton.setOnClickListener(onClickListener);

        articlesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position is a list index, since the rows follow articleAdapters in order
                // whatever the pager direction.
                reflowViewCallback.onArticleClicked(position);
            }
        });

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // A mostly horizontal fling to the left shows the next pager page.
                int page = currentPageIndex + (velocityX < 0 ? 1 : -1);
                // The horizontal speed must be more than twice the vertical one, stricter than the
                // gallery's rule, so diagonal scrolling in the article does not turn the page.
                // Pages past either end are ignored.
                if (Math.abs(velocityX) > 2 * Math.abs(velocityY) && page >= 0 && page < articleAdapters.size())
                {
                    showHtmlPageAtIndex(page);
                    return true;
                }
                return false;
            }
        });
        webView.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // The web view still gets the event, so the article scrolls vertically.
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    public void setReflowViewCallback(ReflowViewCallback reflowViewCallback)
    {
        this.reflowViewCallback = reflowViewCallback;
    }

    public boolean listMustStayVisible()
    {
        // Read from the current configuration at each call, so it follows rotations.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Landscape: the list is shown beside the article, for good. Portrait: the list button shows it
     * over the whole width.
     */
    public void showArticleListFollowingOrientation()
    {
        if (listMustStayVisible())
        {
            // Without the list button, the bar offers no way to toggle the list.
            listButton.setVisibility(GONE);
            articlesListView.setVisibility(VISIBLE);
        }
        else
        {
            // The width is changed on the existing layout params, so it takes effect at the next
            // layout pass.
            articlesListView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            articlesListView.setVisibility(GONE);
        }
    }

    public void hideArticlesListView()
    {
        articlesListView.setVisibility(GONE);
    }

    public void setViewPagerStartsFromRight(boolean viewPagerStartsFromRight)
    {
        this.viewPagerStartsFromRight = viewPagerStartsFromRight;
    }

    private int listIndexForPage(int pageIndex)
    {
        // Example: with 5 articles and the pager starting from the right, page 0 is list item 4
        // and page 4 is item 0; otherwise the two indexes match. The mapping is its own inverse,
        // so it also turns a list index into a pager index.
        return viewPagerStartsFromRight ? articleAdapters.size() - 1 - pageIndex : pageIndex;
    }

    public void fillListViewWithAdapters(List<ReflowArticleAdapter> reflowArticleAdapters)
    {
        // The caller's list object is kept, not copied, and both the pager bounds and the list
        // rows read it.
        articleAdapters = reflowArticleAdapters;
        listAdapter = new ArticlesListAdapter();
        articlesListView.setAdapter(listAdapter);
    }

    public void showListElementAtIndex(int index)
    {
        selectedListIndex = index;
        // Rebinding every row moves the highlight off the previously selected row.
        listAdapter.notifyDataSetChanged();
        // Jumps without animation, unlike the smooth scroll of the animated variant.
        articlesListView.setSelection(index);
    }

    public void showListElementAtIndexAnimated(int index)
    {
        selectedListIndex = index;
        listAdapter.notifyDataSetChanged();
        articlesListView.smoothScrollToPosition(index);
    }

    /**
     * Loads the article of a pager page; the callback hears of it when the page changes.
     */
    public void showHtmlPageAtIndex(int pageIndex)
    {
        // Example: with 5 articles and the pager starting from the right, page 1 loads the
        // htmlPath of list item 3. The url is loaded even when the page is unchanged, which
        // reloads it.
        webView.loadUrl(articleAdapters.get(listIndexForPage(pageIndex)).htmlPath);
        // The callback hears only of real changes, and it gets the pager index.
        if (pageIndex != currentPageIndex)
        {
            currentPageIndex = pageIndex;
            reflowViewCallback.onArticlePageChanged(pageIndex);
        }
    }

    /**
     * The list index of the article on screen (the activity saves it and reads its pages).
     */
    public int getCurrentPageIndex()
    {
        // Example: with 5 articles, the pager starting from the right and pager page 1 on screen,
        // this returns 3.
        return listIndexForPage(currentPageIndex);
    }

    public void setTextZoomInWebView(int percent)
    {
        // Percent of the default text size, 100 leaving it unchanged.
        webView.getSettings().setTextZoom(percent);
    }

    public ReflowGalleryPopupView getReflowGalleryPopupView()
    {
        return reflowGalleryPopupView;
    }

    private class ArticlesListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return articleAdapters.size();
        }

        @Override
        public Object getItem(int position)
        {
            return articleAdapters.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled. Every text and the background are set again on each bind, so a
            // reused row keeps nothing of its previous article or highlight.
            View row = convertView;
            if (row == null)
                row = LayoutInflater.from(getContext()).inflate(R.layout.reflow_article_item, parent, false);
            ReflowArticleAdapter article = articleAdapters.get(position);
            ((TextView) row.findViewById(R.id.reflow_article_title)).setText(article.title);
            ((TextView) row.findViewById(R.id.reflow_article_subtitle)).setText(article.subtitle);
            ((TextView) row.findViewById(R.id.reflow_article_pages)).setText(article.pages);
            // The article on screen is highlighted.
            row.setBackgroundColor(position == selectedListIndex ? Utils.getColorWrapper(getContext(), R.color.light_grey) : Color.TRANSPARENT);
            return row;
        }
    }
}
