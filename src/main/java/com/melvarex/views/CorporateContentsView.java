/*
 * A header bar that swaps a title for a search field and offers two sort toggles, and reports
 * every user action to a callback held through a weak reference. The search, date and name buttons
 * share one click listener, which tells them apart by the string tags set in
 * initViewAfterInflation. That method must therefore run before any click, and a callback must be
 * set before any click or text change, because every handler reads the reference field. Each sort
 * toggle flips its own flag, reports the new value and then shows it either as an arrow image or
 * as the button's selected state. onLayout re-centres the title after the parent has placed it.
 */
package com.melvarex.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.marslhebdo.R;

import java.lang.ref.WeakReference;

public class CorporateContentsView extends MagContentsView {
    private static final String SEARCH_BUTTON_TAG = "search_button";
    private static final String SORT_BY_DATE_BUTTON_TAG = "sort_by_date_button";
    private static final String SORT_BY_NAME_BUTTON_TAG = "sort_by_name_button";

    private TextView titleTextView;
    private Button searchButton;
    private View sortByDateButton;
    private View sortByNameButton;
    private EditText searchEditText;
    private InputMethodManager inputMethodManager;
    private ImageView sortByDateArrow;
    private ImageView sortByNameArrow;
    private boolean reverseSortByDateOrder;
    private boolean reverseSortByNameOrder;
    private boolean isSearchActivated;

    /**
     * The view does not keep the callback alive. Once its owner is collected, get() returns null
     * and clicks and text changes are dropped.
     */
    private WeakReference<CorporateContentsViewCallback> corporateContentsViewCallbackWeakReference;

    public void setCorporateContentsViewCallback(
            CorporateContentsViewCallback corporateContentsViewCallback) {
        this.corporateContentsViewCallbackWeakReference = new WeakReference<CorporateContentsViewCallback>(
                corporateContentsViewCallback);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The whole click is ignored when the callback is gone, so neither search mode nor the
            // sort flags change in that case.
            if (corporateContentsViewCallbackWeakReference.get() != null) {
                String tag = view.getTag().toString();
                if (TextUtils.equals(tag, SEARCH_BUTTON_TAG)) {
                    if (!isSearchActivated) {
                        activateSearchMode();
                    } else {
                        disableSearchMode();
                    }
                } else if (TextUtils.equals(tag, SORT_BY_DATE_BUTTON_TAG)) {
                    // Negates the flag. The first click turns false into true, so the callback
                    // receives true and the up arrow is shown. The second click sends false and
                    // shows the down arrow.
                    reverseSortByDateOrder = (reverseSortByDateOrder ? false
                            : true);
                    corporateContentsViewCallbackWeakReference.get()
                            .onSortByDateButtonClicked(reverseSortByDateOrder);
                    // The arrow is looked up inside the button and is null when the inflated
                    // layout has no such child. In that case the button's selected state carries
                    // the order instead.
                    if (sortByDateArrow == null) {
                        sortByDateButton.setSelected(reverseSortByDateOrder);
                    } else {
                        if (reverseSortByDateOrder) {
                            sortByDateArrow
                                    .setImageResource(R.drawable.corporate_tri_arrow_up);
                        } else {
                            sortByDateArrow
                                    .setImageResource(R.drawable.corporate_tri_arrow_down);
                        }
                    }
                } else if (TextUtils.equals(tag, SORT_BY_NAME_BUTTON_TAG)) {
                    // Same toggle as the date button, but with its own independent flag, so
                    // reversing one order leaves the other as it was.
                    reverseSortByNameOrder = (reverseSortByNameOrder ? false
                            : true);
                    corporateContentsViewCallbackWeakReference.get()
                            .onSortByNameButtonClicked(reverseSortByNameOrder);
                    if (sortByNameArrow == null) {
                        sortByNameButton.setSelected(reverseSortByNameOrder);
                    } else {
                        if (reverseSortByNameOrder) {
                            sortByNameArrow
                                    .setImageResource(R.drawable.corporate_tri_arrow_up);
                        } else {
                            sortByNameArrow
                                    .setImageResource(R.drawable.corporate_tri_arrow_down);
                        }
                    }
                }
            }
        }
    };

    TextWatcher searchEditTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The current text, including an empty string, is sent after every edit. This also
            // fires when disableSearchMode clears the field.
            if (corporateContentsViewCallbackWeakReference.get() != null) {
                corporateContentsViewCallbackWeakReference.get()
                        .onSearchTextChanged(s.toString());
            }
        }
    };

    public CorporateContentsView(Context context) {
        super(context);
    }

    public CorporateContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Called in place of onFinishInflate, which only delegates. Every child lookup and tag is set
     * before super runs, and the listener depends on these tags.
     */
    @Override
    public void initViewAfterInflation() {
        this.titleTextView = (TextView) findViewById(R.id.title_text_view);
        this.searchButton = (Button) findViewById(R.id.search_button);
        this.searchButton.setTag(SEARCH_BUTTON_TAG);
        this.searchButton.setOnClickListener(onClickListener);
        this.sortByDateButton = findViewById(R.id.sort_by_date_button);
        this.sortByDateButton.setTag(SORT_BY_DATE_BUTTON_TAG);
        this.sortByDateButton.setOnClickListener(onClickListener);
        // Searched within the button rather than the whole view, so a layout without the arrow
        // yields null and switches to the selected-state display.
        this.sortByDateArrow = (ImageView) sortByDateButton
                .findViewById(R.id.sort_by_date_arrow);
        this.sortByNameButton = findViewById(R.id.sort_by_name_button);
        this.sortByNameButton.setTag(SORT_BY_NAME_BUTTON_TAG);
        this.sortByNameButton.setOnClickListener(onClickListener);
        this.sortByNameArrow = (ImageView) sortByNameButton
                .findViewById(R.id.sort_by_name_arrow);
        this.searchEditText = (EditText) findViewById(R.id.search_edit_text);
        this.searchEditText.addTextChangedListener(searchEditTextWatcher);
        // Cached so that entering and leaving search can show and hide the soft keyboard.
        this.inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        super.initViewAfterInflation();
    }

    public boolean isSearchActivated() {
        return isSearchActivated;
    }

    /**
     * Hides the title, shows and focuses the field, opens the keyboard and notifies the callback.
     * The flag is flipped rather than set, so calls must alternate with disableSearchMode to keep
     * it matching the visible mode.
     */
    private void activateSearchMode() {
        this.searchButton.setBackgroundResource(R.drawable.corporate_annuler);
        this.titleTextView.setVisibility(View.GONE);
        this.searchEditText.setVisibility(View.VISIBLE);
        this.searchEditText.requestFocus();
        this.inputMethodManager.showSoftInput(searchEditText, 0);
        corporateContentsViewCallbackWeakReference.get().onSearchActivated();
        isSearchActivated = !isSearchActivated;
    }

    /**
     * Clearing the text comes before onSearchDesactivated. The text watcher therefore reports an
     * empty search first, then the callback hears that search mode ended.
     */
    public void disableSearchMode() {
        this.searchButton.setBackgroundResource(R.drawable.search_btn_selector);
        this.titleTextView.setVisibility(View.VISIBLE);
        this.searchEditText.setText("");
        this.searchEditText.setVisibility(View.GONE);
        // Hides the keyboard through this view's window token, so it works even though the edit
        // field has just been hidden.
        this.inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(),
                0);
        corporateContentsViewCallbackWeakReference.get().onSearchDesactivated();
        isSearchActivated = !isSearchActivated;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Width is taken from the bounds before super.onLayout, which places the children first.
        // The title is then moved.
        int screenViewWidth = r - l;
        super.onLayout(changed, l, t, r, b);
        // Centres the title across the full width. The right edge stops half a search-button width
        // before that button. Example: width 1080, title 400 → left 340; search button at 960 with
        // width 120 → right 900.
        int titleTextViewLeft = (screenViewWidth - titleTextView.getMeasuredWidth()) / 2;
        int titleTextViewTop = titleTextView.getTop();
        int titleTextViewRight = searchButton.getLeft()
                - searchButton.getMeasuredWidth() / 2;
        int titleTextViewBottom = titleTextView.getBottom();
        titleTextView.layout(titleTextViewLeft, titleTextViewTop,
                titleTextViewRight, titleTextViewBottom);
        // Marks the title selected after every layout pass.
        this.titleTextView.setSelected(true);
    }

    /**
     * Each sort method receives true after an odd number of clicks on its button and false after
     * an even number.
     */
    public interface CorporateContentsViewCallback {
        void onSearchActivated();

        void onSearchDesactivated();

        void onSearchTextChanged(String text);

        void onSortByDateButtonClicked(boolean reverseSortedDate);

        void onSortByNameButtonClicked(boolean reverseSortedName);
    }
}
