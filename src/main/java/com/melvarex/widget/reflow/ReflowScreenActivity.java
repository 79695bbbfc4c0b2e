/*
 * Shows the reflowed articles of one issue in a full-screen activity and hands back a page number
 * when it closes. onCreate builds the issue's reflow folder from intent extras and starts a
 * background task that parses reflow.json from that folder into articlesList. When the task ends,
 * fillReflowViewAdaptersFromModel gives ReflowView its list and page adapters and opens the first
 * article. ReflowView then reports clicks, swipes, zoom and close through reflowViewCallback, and
 * the gallery popup reports its current picture through its own callback. finish writes the
 * resulting page to both the result intent and shared preferences.
 */
package com.melvarex.widget.reflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.marslhebdo.R;
import com.melvarex.model.ReflowArticle;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.utils.FileProxy;
import com.melvarex.widget.reflow.ReflowGalleryPopupView.ReflowGalleryPopupViewCallback;
import com.melvarex.widget.reflow.ReflowView.ReflowArticleAdapter;
import com.melvarex.widget.reflow.ReflowView.ReflowViewCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ReflowScreenActivity extends Activity
{
    // View
    private ReflowView reflowView;

    // Data
    private List<ReflowArticle> articlesList;
    /**
     * Text zoom passed to the web view. It starts at 100 and moves in steps of 10. onZoomOut keeps
     * it at 100 or above, while onZoomIn has no upper bound.
     */
    private int reflowTextZoomFactor;
    private String filesPath;
    private MozzoIssue.ReadingDirection readingDirection;
    /**
     * Zero-based page the caller was showing. It is used to pick the first article, and finish
     * returns it while no article is loaded.
     */
    private int intialPageNumber;
    /**
     * List index of the article to open first. It stays -1 until set from saved state or derived
     * from intialPageNumber.
     */
    private int intialArticleIndex = -1;
    /**
     * Picture shown in the gallery popup, or -1 while the popup is closed. It is saved with the
     * instance state so a recreated activity can reopen the popup at that picture.
     */
    private int galleryPictureIndex = -1;
    private String issueContentId;

    // Pages position
    private Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.reflow_layout);
        // Entry animation; finish sets the matching exit pair.
        overridePendingTransition(R.anim.open_translate, R.anim.close_scale);

        this.reflowView = (ReflowView) findViewById(R.id.reflow_layout);
        this.articlesList = new ArrayList<>();
        Bundle extras = getIntent().getExtras();
        this.issueContentId = extras.getString("CONTENT_ID");
        final String documentRootDir = extras.getString("REFLOW_ROOTDIR");
        this.readingDirection = MozzoIssue.ReadingDirection.valueOf(extras.getString("READING_DIRECTION"));
        // No separator is added between the storage path and the root dir. A root dir of /Books
        // and content id A1 therefore give <storage>/Books/A1_reflow.
        this.filesPath = String.format("%s%s/%s_reflow", Environment.getExternalStorageDirectory().getPath(), documentRootDir, this.issueContentId);
        this.intialPageNumber = extras.getInt("CURRENT_PAGE");

        // Setup ReflowView
        this.reflowView.setReflowViewCallback(this.reflowViewCallback);
        this.reflowTextZoomFactor = 100;

        // Show the article list according to the current orientation
        this.reflowView.showArticleListFollowingOrientation();

        // pages position
        SharedPreferences prefs = getSharedPreferences("MOZZOREADERPAGES", Context.MODE_PRIVATE);
        this.editor = prefs.edit();

        // The task object is a field, and an AsyncTask can run only once, so it is started here
        // once per activity instance. The thread pool executor keeps it from queuing behind other
        // serial AsyncTasks.
        this.readReflowJsonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private AsyncTask<Void, Void, Void> readReflowJsonTask = new AsyncTask<Void, Void, Void>()
    {
        protected Void doInBackground(Void... args)
        {
            try
            {
                // If reading or parsing fails, the list keeps whatever articles were added before
                // the error, possibly none. onPostExecute still runs with that list, and with none
                // the activity shows no article.
                JSONArray reflowJsonArray = new JSONArray(FileProxy.readClearDataFromLocalFile(filesPath, "reflow.json"));

                // Articles are added in file order, and that order is the list index used
                // everywhere else.
                for (int i = 0; i < reflowJsonArray.length(); i++)
                {
                    ReflowArticle reflowArticle = new ReflowArticle();
                    reflowArticle.fillObjectFromJSON(reflowJsonArray.getJSONObject(i));
                    articlesList.add(reflowArticle);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result)
        {
            // Runs on the main thread, so the views can be filled here.
            fillReflowViewAdaptersFromModel();
        }
    };

    private ReflowViewCallback reflowViewCallback = new ReflowViewCallback()
    {
        @Override
        public void onArticleClicked(int adapterIndex)
        {
            // Right-to-left issues number their pages in reverse. With 5 articles, list item 1
            // opens page 3 (5 - 1 - 1).
            if (readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
                reflowView.showHtmlPageAtIndex(articlesList.size() - 1 - adapterIndex);
            else
                reflowView.showHtmlPageAtIndex(adapterIndex);

            // The list is hidden only when the view lets it go.
            if (!reflowView.listMustStayVisible())
                reflowView.hideArticlesListView();
        }

        @Override
        public void onArticlePageChanged(int articleIndex)
        {
            // Swiping back to the article opened first does nothing. Otherwise the list follows
            // the page, mirrored the same way, and the zoom is applied again to the newly shown
            // page.
            if (intialArticleIndex != articleIndex)
            {
                if (readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
                    reflowView.showListElementAtIndexAnimated(articlesList.size() - 1 - articleIndex);
                else
                    reflowView.showListElementAtIndexAnimated(articleIndex);

                reflowView.setTextZoomInWebView(reflowTextZoomFactor);
            }
        }

        @Override
        public void onZoomIn()
        {
            reflowTextZoomFactor += 10;
            reflowView.setTextZoomInWebView(reflowTextZoomFactor);
        }

        @Override
        public void onZoomOut()
        {
            // From 110 one step gives 100; from 100 it would give 90 and is raised back to 100.
            reflowTextZoomFactor -= 10;
            if (reflowTextZoomFactor < 100)
                reflowTextZoomFactor = 100;
            reflowView.setTextZoomInWebView(reflowTextZoomFactor);
        }

        @Override
        public void onClose()
        {
            finish();
        }

        @Override
        public void onOpenGalleryClicked(int articleIndex)
        {
            // Until the articles are loaded, or when there are none, there is no gallery to show.
            if (readReflowJsonTask.getStatus() != AsyncTask.Status.FINISHED || articlesList.isEmpty())
                return;
            fillReflowGalleryFromArticleAtIndex(articleIndex);
            // The gallery opens at its first picture, and onGalleryPageChanged then tracks later
            // swipes.
            galleryPictureIndex = 0;
            reflowView.getReflowGalleryPopupView().showGalleryPopup();
        }
    };

    private void fillReflowViewAdaptersFromModel()
    {
        List<ReflowArticleAdapter> reflowArticlesAdaptersList = new ArrayList<>();

        // filling articles objects
        for (ReflowArticle reflowArticle : articlesList)
        {
            ReflowArticleAdapter reflowArticleAdapter = new ReflowArticleAdapter();
            reflowArticleAdapter.title = reflowArticle.title;
            reflowArticleAdapter.subtitle = reflowArticle.subtitle;
            // Page numbers are one-based. Pages {12, 13, 14} show the range 12 to 14 and give a
            // first page index of 11.
            reflowArticleAdapter.pages = String.format(getString(R.string.article_pages_range), Collections.min(reflowArticle.getAccociatedPagesNumbers()), Collections.max(reflowArticle.getAccociatedPagesNumbers()));
            reflowArticleAdapter.firstPageIndex = (Collections.min(reflowArticle.getAccociatedPagesNumbers()) - 1);
            reflowArticleAdapter.htmlPath = String.format("file://%s/html/%s.html", this.filesPath, reflowArticle.id);

            reflowArticlesAdaptersList.add(reflowArticleAdapter);
        }

        // setup ViewPager orientation
        this.reflowView.setViewPagerStartsFromRight(this.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT);

        // Setting up adapters to ReflowView
        reflowView.fillListViewWithAdapters(reflowArticlesAdaptersList);
        // The list is filled before this check so an empty file still gives an empty list. The
        // steps below need at least one article.
        if (this.articlesList.isEmpty())
            return;

        // A restored index is kept; only a fresh start derives one from the caller's page.
        if (this.intialArticleIndex == -1)
            this.intialArticleIndex = this.getArticleIndexForPageNumber(this.intialPageNumber);

        // first shows the list
        reflowView.showListElementAtIndex(this.intialArticleIndex);

        // and then shows html first page
        if (this.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
            this.reflowView.showHtmlPageAtIndex(articlesList.size() - 1 - this.intialArticleIndex);
        else
            this.reflowView.showHtmlPageAtIndex(this.intialArticleIndex);

        // The gallery is always prepared for the article shown, but it is popped up only when a
        // picture index survived from saved state.
        this.fillReflowGalleryFromArticleAtIndex(this.intialArticleIndex);
        if (this.galleryPictureIndex != -1)
        {
            fillReflowGalleryFromArticleAtIndex(this.intialArticleIndex);
            reflowView.getReflowGalleryPopupView().showGalleryPopupAtIndex(this.galleryPictureIndex);
        }
    }

    private int getArticleIndexForPageNumber(int pageNumber)
    {
        int closestArticleIndex = 0;
        int minDifferenceBetweenIndexes = Integer.MAX_VALUE;
        for (int i = 0; i < this.articlesList.size(); i++)
        {
            for (Integer associatedPageNumber : this.articlesList.get(i).getAccociatedPagesNumbers())
            {
                // pageNumber is zero-based and article pages are one-based, hence the +1. The
                // strict comparison keeps the earlier article on ties. For index 9 (page 10),
                // articles with pages {8} and {12} both differ by 2, so article 0 wins. With no
                // articles the result is 0.
                int differenceBetweenIndexes = Math.abs((pageNumber + 1) - (associatedPageNumber));
                if (differenceBetweenIndexes < minDifferenceBetweenIndexes)
                {
                    minDifferenceBetweenIndexes = differenceBetweenIndexes;
                    closestArticleIndex = i;
                }
            }
        }
        return closestArticleIndex;
    }

    private void fillReflowGalleryFromArticleAtIndex(int articleIndex)
    {
        ReflowGalleryPopupView reflowGalleryPopupView = reflowView.getReflowGalleryPopupView();
        // The callback is set again on each fill so picture swipes keep updating
        // galleryPictureIndex.
        reflowGalleryPopupView.setReflowGalleryPopupViewCallback(this.reflowGalleryPopupViewCallback);

        reflowGalleryPopupView.getGoBackButtonView().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Resetting the index stops saved state from reopening the popup after it was
                // closed.
                galleryPictureIndex = -1;
                reflowView.getReflowGalleryPopupView().hideGalleryPopup();
            }
        });

        // Cleared first so pictures of a previously shown article are not mixed in.
        reflowGalleryPopupView.clearGalleryView();

        for (ReflowArticle.AssociatedImage associatedImage : articlesList.get(articleIndex).getAccociatedImages())
        {
            final String imagePath = String.format("%s/img/%s", this.filesPath, associatedImage.imageName);
            reflowGalleryPopupView.fillGalleryAdapterFromModel(imagePath, associatedImage.imageCaption);
        }

        // Called once, after every picture of the article has been added.
        reflowGalleryPopupView.fillGalleryWithData();
    }

    private int getFirstPageIndexForArticle(int articleIndex)
    {
        // Same rule as firstPageIndex in the adapters: the lowest one-based page minus one.
        return Collections.min(this.articlesList.get(articleIndex).getAccociatedPagesNumbers()) - 1;
    }

    private ReflowGalleryPopupViewCallback reflowGalleryPopupViewCallback = new ReflowGalleryPopupViewCallback()
    {
        @Override
        public void onGalleryPageChanged(int pageIndex)
        {
            // Only tracked here; the index is used when the state is saved and restored.
            galleryPictureIndex = pageIndex;
        }
    };

    // Instance state
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The list index of the article on screen is saved. It is read back into intialArticleIndex
        // on restore.
        savedInstanceState.putInt("CURRENT_ARTICLE_INDEX", this.reflowView.getCurrentPageIndex());
        // Saved as -1 when the gallery is closed, so a restore skips reopening it.
        savedInstanceState.putInt("CURRENT_GALLERY_PICTURE_INDEX", this.galleryPictureIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // With this set, fillReflowViewAdaptersFromModel opens the saved article instead of
        // deriving one from the page number.
        this.intialArticleIndex = savedInstanceState.getInt("CURRENT_ARTICLE_INDEX");
        this.galleryPictureIndex = savedInstanceState.getInt("CURRENT_GALLERY_PICTURE_INDEX");
    }

    @Override
    public void onBackPressed()
    {
        // Routed through finish, so back first closes an open gallery and only a second press
        // leaves the activity.
        finish();
    };

    @Override
    public void finish()
    {
        // An open gallery absorbs the close request, and the activity stays.
        if (reflowView.getReflowGalleryPopupView().getVisibility() == View.VISIBLE)
        {
            this.galleryPictureIndex = -1;
            reflowView.getReflowGalleryPopupView().hideGalleryPopup();
        }
        else
        {
            Intent returnIntent = new Intent();
            // The result is the first page, zero-based, of the article on screen. With pages
            // {12, 13, 14} it is 11. Until the articles are loaded, or when there are none, it is
            // the page the reader showed.
            int firstPageIndexForCurrentArticle = this.intialPageNumber;
            if (this.readReflowJsonTask.getStatus() == AsyncTask.Status.FINISHED && !this.articlesList.isEmpty())
                firstPageIndexForCurrentArticle = getFirstPageIndexForArticle(reflowView.getCurrentPageIndex());
            returnIntent.putExtra("LAST_SELECTED_PAGE", firstPageIndexForCurrentArticle);
            setResult(RESULT_OK, returnIntent);

            // Stored under the issue's content id. commit writes synchronously before the activity
            // ends.
            editor.putInt(this.issueContentId, firstPageIndexForCurrentArticle);
            editor.commit();

            super.finish();
            // Exit animation, the counterpart of the pair set in onCreate.
            overridePendingTransition(R.anim.open_scale, R.anim.close_translate);
        }
    }
}
