/*
 * Shows one issue enlarged with its cover, its description, its download progress and two action
 * buttons, and forwards taps to a single IssueViewXLCallback. The constructor inflates the layout
 * and routes the cover and both buttons to one shared listener, which dispatches by comparing the
 * clicked view. A controller fills the view with fillViewWithDataFromAdapter and then drives the
 * button texts, colours, visibility and the two progress bars. The download overlay's visibility
 * is derived from the primary bar and the waiting text and is recomputed whenever either changes.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.marslhebdo.R;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.utils.Utils;

/**
 * Large view of one issue (or supplement) in the issue details: date, HD cover, download
 * progress over the cover, and a top and a bottom action button. A supplement shows a strip with
 * its label on its left edge.
 */
public class IssueViewXL extends LinearLayout {

    /**
     * Non-static inner class, so an instance can only be created through an enclosing IssueViewXL.
     */
    public class IssueViewXLAdapter {
        public boolean isXLCoverASupplement;
        public String issueDescription;
        public String issueCoverURL;
        public long issueCoverTimestamp;
    }

    public interface IssueViewXLCallback {
        void onImageViewClicked();

        void onTopButtonClicked();

        void onBottomButtonClicked();
    }

    public enum ButtonColor { DEFAULT, GREY }

    /**
     * Package-visible, unlike the fields below, so code in the same package can reach these views
     * directly.
     */
    View downloadOverlay;
    View issueImageView;
    View topButton;
    View bottomButton;
    View supplementTextView;

    private TextView descriptionTextView;
    private TextView waitingTextView;
    private ProgressBar primaryProgressBar;
    private ProgressBar secondaryProgressBar;
    private TextView secondaryProgressTextView;
    private IssueViewXLCallback issueViewXLCallback;
    /**
     * Zero until an EXACTLY width spec arrives; afterwards it replaces any non-exact width spec.
     */
    private int exactWidth;

    public IssueViewXL(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.issue_view_xl, this);
        supplementTextView = findViewById(R.id.supplement_text_view);
        descriptionTextView = (TextView) findViewById(R.id.issue_description_text_view);
        issueImageView = findViewById(R.id.issue_image_view);
        downloadOverlay = findViewById(R.id.download_overlay);
        waitingTextView = (TextView) findViewById(R.id.waiting_text_view);
        primaryProgressBar = (ProgressBar) findViewById(R.id.primary_progress_bar);
        secondaryProgressBar = (ProgressBar) findViewById(R.id.secondary_progress_bar);
        secondaryProgressTextView = (TextView) findViewById(R.id.secondary_progress_text_view);
        topButton = findViewById(R.id.top_button);
        bottomButton = findViewById(R.id.bottom_button);

        // onClickListener is declared below, but as a field initializer it has already run before
        // this constructor body, so it is set here.
        issueImageView.setOnClickListener(onClickListener);
        topButton.setOnClickListener(onClickListener);
        bottomButton.setOnClickListener(onClickListener);
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps that arrive before a callback is set are dropped.
            if (issueViewXLCallback == null)
                return;
            // Identity comparison: any view that is neither button, here the cover, counts as an
            // image click.
            if (view == topButton)
                issueViewXLCallback.onTopButtonClicked();
            else if (view == bottomButton)
                issueViewXLCallback.onBottomButtonClicked();
            else
                issueViewXLCallback.onImageViewClicked();
        }
    };

    /**
     * IssueDetailsView gives this view the screen width before its row measures it again with
     * its own spec; that width is kept.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, an EXACTLY 1080 spec stores 1080, and a later AT_MOST 720 spec is turned
        // into EXACTLY 1080. While exactWidth is still 0, a non-exact spec passes through
        // unchanged.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
            exactWidth = MeasureSpec.getSize(widthMeasureSpec);
        else if (exactWidth > 0)
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(exactWidth, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setIssueViewXLCallback(IssueViewXLCallback issueViewXLCallback) {
        this.issueViewXLCallback = issueViewXLCallback;
    }

    /**
     * Shows the issue; the bottom button is hidden until the controller shows it again.
     */
    public void fillViewWithDataFromAdapter(IssueViewXLAdapter issueViewXLAdapter) {
        supplementTextView.setVisibility(issueViewXLAdapter.isXLCoverASupplement ? VISIBLE : GONE);
        descriptionTextView.setText(issueViewXLAdapter.issueDescription);
        // Uses the shared loader instance; the cast requires the cover view in the layout to be an
        // ImageView.
        LazyImageLoader.getLazyImageLoaderSharedInstance(getContext()).DisplayImage(issueViewXLAdapter.issueCoverURL,
                issueViewXLAdapter.issueCoverTimestamp, (ImageView) issueImageView, R.color.light_grey);
        // Hidden on every fill so that a previous issue's bottom button never carries over;
        // callers show it again after filling if needed.
        hideBottomButton();
    }

    public void hideBottomButton() {
        bottomButton.setVisibility(GONE);
    }

    public void showBottomButton() {
        bottomButton.setVisibility(VISIBLE);
    }

    public void setTopButtonText(String text) {
        ((Button) topButton).setText(text);
    }

    public void setBottomButtonText(String text) {
        ((Button) bottomButton).setText(text);
    }

    public void setTopButtonColor(ButtonColor buttonColor) {
        // GREY uses light_grey; any other value, DEFAULT included, uses primary.
        topButton.setBackgroundColor(Utils.getColorWrapper(getContext(), buttonColor == ButtonColor.GREY ? R.color.light_grey : R.color.primary));
    }

    /** The progress bar replaces the waiting text. */
    public void showIssuePrimaryProgressBar(boolean show) {
        primaryProgressBar.setVisibility(show ? VISIBLE : GONE);
        // Hiding the bar leaves the waiting text as it is; only showing the bar hides that text.
        if (show)
            waitingTextView.setVisibility(GONE);
        updateDownloadOverlay();
    }

    public void showIssueSecondaryProgressBar(boolean show) {
        // The bar and its text are toggled together; the overlay does not depend on either of
        // them.
        secondaryProgressBar.setVisibility(show ? VISIBLE : GONE);
        secondaryProgressTextView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setIssuePrimaryProgressBarProgress(int progress) {
        primaryProgressBar.setProgress(progress);
    }

    public void setIssueSecondaryProgressBarProgress(int progress, String text) {
        secondaryProgressBar.setProgress(progress);
        secondaryProgressTextView.setText(text);
    }

    public void setWaitingToDownloadOverlay(boolean show) {
        waitingTextView.setVisibility(show ? VISIBLE : GONE);
        updateDownloadOverlay();
    }

    /** The overlay is shown while it shows the progress or the waiting text. */
    private void updateDownloadOverlay() {
        // Computed from the current visibility of both children, so the setters may be called in
        // any order. For example, bar GONE and waiting text VISIBLE gives VISIBLE, and both GONE
        // gives GONE.
        downloadOverlay.setVisibility(primaryProgressBar.getVisibility() == VISIBLE || waitingTextView.getVisibility() == VISIBLE ? VISIBLE : GONE);
    }
}
