/*
 * Binds one issue's display data to a vertical cell. initView inflates the layout and caches its
 * child views. fillViewWithData then copies an IssueViewAdapter onto those views and keeps a
 * reference to that adapter. The cover is fetched through the given LazyImageLoader into a
 * CoverImageView, which forces a 3:4 width-to-height ratio and blurs each bitmap it receives when
 * its flag is set. The deletion check state lives in the held adapter, so showDeletionCheck and
 * isDeletionCheckShown read and write it there and need fillViewWithData to have run first.
 */
package com.melvarex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.marslhebdo.R;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.widget.FastBlur;

/**
 * One issue in a contents list: its cover, its date, its state label (read, free, price,
 * download), its download progress and, in the library's deletion mode, a check box.
 */
public class IssueViewCover extends LinearLayout {

    /**
     * What a cover shows.
     */
    public static class IssueViewAdapter {
        public String description;
        public String coverURL;
        /**
         * When true, a state label that counts as a price is made invisible; read, free and
         * download labels stay shown.
         */
        public boolean hideIssuePrice;
        public long coverTimestamp;
        public boolean isIssueBlurred;
        public boolean isInProgress;
        /**
         * Controls the bar alone; the surrounding progress layout is shown or removed separately
         * from isInProgress.
         */
        public boolean showProgressBar;
        public String progressMessage;
        public int progress;
        /**
         * Compared against the read, free and download strings; any other non-empty text is
         * treated as a price.
         */
        public String issueState;
        public boolean isInDeletionMode;
        public boolean isCheckedForDeletion;
    }

    /**
     * The cover image: three quarters as wide as high unless its height is fixed, blurred when
     * asked, shrunk a little while pressed until reinitialised.
     */
    public static class CoverImageView extends ImageView {
        /**
         * Read in setImageBitmap, so it must be set before the loader hands over the bitmap;
         * fillViewWithData sets it just before DisplayImage.
         */
        boolean isBlurred;

        public CoverImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only when the parent leaves the height open: the height becomes width * 4 / 3 in
            // integer arithmetic, e.g. a width of 300 px gives 400 px and 301 px gives 401 px.
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 4 / 3, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public void setImageBitmap(Bitmap bitmap) {
            // A null bitmap is passed through unchanged, since there is nothing to blur.
            super.setImageBitmap(isBlurred && bitmap != null ? FastBlur.doBlur(bitmap, 6, false) : bitmap);
        }

        void press() {
            // Animates to 95% over 100 ms and is not reversed here; only reinitialise restores
            // full size.
            animate().scaleX(0.95f).scaleY(0.95f).setDuration(100);
        }

        public void reinitialise() {
            // Cancelling first stops a running press animation from overwriting the scale reset
            // below.
            animate().cancel();
            setScaleX(1);
            setScaleY(1);
        }
    }

    private IssueViewAdapter issueViewAdapter;
    private CoverImageView coverImageView;
    private TextView descriptionTextView;
    private TextView stateTextView;
    private LinearLayout progressLayout;
    private TextView progressTextView;
    private ProgressBar progressBar;
    private ImageView deletionCheckImageView;

    public IssueViewCover(Context context) {
        super(context);
        initView();
    }

    public IssueViewCover(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        // Inflates with this view as parent so the children are attached directly; the casts below
        // depend on the layout's ids and view types.
        inflate(getContext(), R.layout.issue_view_cover, this);
        coverImageView = (CoverImageView) findViewById(R.id.cover_image_view);
        descriptionTextView = (TextView) findViewById(R.id.cover_description_text_view);
        stateTextView = (TextView) findViewById(R.id.cover_state_text_view);
        progressLayout = (LinearLayout) findViewById(R.id.cover_progress_layout);
        progressTextView = (TextView) findViewById(R.id.cover_progress_text_view);
        progressBar = (ProgressBar) findViewById(R.id.cover_progress_bar);
        deletionCheckImageView = (ImageView) findViewById(R.id.cover_deletion_check);
    }

    public void fillViewWithData(IssueViewAdapter issueViewAdapter, LazyImageLoader lazyImageLoader) {
        this.issueViewAdapter = issueViewAdapter;
        // Clears any pressed scale left from earlier use of this cell before it shows another
        // issue.
        coverImageView.reinitialise();
        // Set before DisplayImage so that a bitmap delivered right away is already blurred or not
        // according to this issue.
        coverImageView.isBlurred = issueViewAdapter.isIssueBlurred;
        lazyImageLoader.DisplayImage(issueViewAdapter.coverURL, issueViewAdapter.coverTimestamp, coverImageView, R.color.light_grey);
        descriptionTextView.setText(issueViewAdapter.description);

        // A price is any state other than read, free and download.
        String state = issueViewAdapter.issueState;
        // TextUtils.equals never matches a null state to a label, so null counts as a price, but
        // the emptiness test below hides it anyway.
        boolean isPrice = !TextUtils.equals(state, getContext().getString(R.string.read)) && !TextUtils.equals(state, getContext().getString(R.string.free))
                && !TextUtils.equals(state, getContext().getString(R.string.download));
        stateTextView.setText(state);
        // INVISIBLE keeps the label's space. For example, a price text with hideIssuePrice true is
        // made invisible, while the read label stays visible whatever hideIssuePrice is.
        stateTextView.setVisibility(TextUtils.isEmpty(state) || (isPrice && issueViewAdapter.hideIssuePrice) ? INVISIBLE : VISIBLE);

        progressLayout.setVisibility(issueViewAdapter.isInProgress ? VISIBLE : GONE);
        progressTextView.setText(issueViewAdapter.progressMessage);
        progressBar.setVisibility(issueViewAdapter.showProgressBar ? VISIBLE : GONE);
        progressBar.setProgress(issueViewAdapter.progress);

        deletionCheckImageView.setVisibility(issueViewAdapter.isInDeletionMode ? VISIBLE : GONE);
        // Also writes the flag back into the adapter just stored, keeping view and adapter in
        // step.
        showDeletionCheck(issueViewAdapter.isCheckedForDeletion);
    }

    public CoverImageView getCoverImageView() {
        return coverImageView;
    }

    public boolean isDeletionCheckShown() {
        // Requires fillViewWithData to have run first; issueViewAdapter is null until then.
        return issueViewAdapter.isCheckedForDeletion;
    }

    public void showDeletionCheck(boolean isChecked) {
        // The adapter object is the caller's own, so the caller sees the new value as well.
        issueViewAdapter.isCheckedForDeletion = isChecked;
        deletionCheckImageView.setImageResource(isChecked ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
    }
}
