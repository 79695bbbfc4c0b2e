package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.marslhebdo.R;
import com.melvarex.utils.Utils;
import com.melvarex.widget.ObservableScrollView;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

/**
 * Special layout that contain the Issue and Supplement images, and the adequate buttons. This will handle all click events.
 */
public class IssueDetailsView extends ViewGroup {

    private LinearLayout contentsLinearLayout;
    public IssueViewXL issueLayout;
    public IssueViewXL supplementLayout;
    private SubscriptionButtonsView subscriptionButtonsView;
    private RelativeLayout headerLayout;
    private ObservableScrollView observableScrollView;
    private TextView goBackTextView;
    /**
     * Tags are stored as Integers and read back in onClick by parsing their string form.
     */
    static final int SUBSCRIBE_BUTTON_TAG = 26;
    static final int ALREADY_MEMBER_BUTTON_TAG = 85;

    /**
     * Each flag can only make its element visible. A false flag hides the supplement, but it never
     * hides a button that is already visible.
     */
    public class IssueDetailsViewAdapter {
        public boolean showAlreadyMemberButton;
        public boolean showSubscriptionButton;
        public boolean showSupplement;
    }

    public enum IssueType {
        ISSUE,
        SUPPLEMENT
    }

    private WeakReference<IssueDetailsViewCallback> issueDetailsViewCallbackWeakReference;

    private WeakReference<BackButtonCallback> backButtonCallbackWeakReference;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context
     */
    public IssueDetailsView(Context context) {
        super(context);
        // Every constructor inflates the layout itself, so all child lookups are valid as soon as
        // construction finishes.
        initView();
    }

    /**
     * Constructor that is called when inflating a view from XML.
     *
     * @param context activity's context that creates this IssueDetailsView.
     * @param attrs   AttributeSet contains the set of XML attributes from the UI class layout file.
     */
    public IssueDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Perform inflation from XML and apply a class-specific base style from a theme attribute.
     *
     * @param context      the Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs        The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource that supplies default values.
     */
    public IssueDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Method used set an Object handling the click events.
     *
     * @param issueDetailsViewCallback Object handling the click events. Must implement {@link com.melvarex.views.IssueDetailsView.IssueDetailsViewCallback}.
     */
    public void setIssueDetailsViewCallback(final IssueDetailsViewCallback issueDetailsViewCallback) {
        this.issueDetailsViewCallbackWeakReference = new WeakReference<IssueDetailsViewCallback>(issueDetailsViewCallback);
    }

    /**
     * From the {@link com.melvarex.views.BackButtonCallback}
     * Method used set an Object handling the back button press event.
     *
     * @param backButtonCallback Object handling the click event. Must implement {@link com.melvarex.views.BackButtonCallback}.
     */
    public void setBackButtonCallback(BackButtonCallback backButtonCallback) {
        this.backButtonCallbackWeakReference = new WeakReference<BackButtonCallback>(backButtonCallback);
    }

    /**
     * Called when the inflation is finished.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Method that will initialize this View, UI elements and all impact graphical components.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.issue_details_layout, this, true);

        headerLayout = (RelativeLayout) findViewById(R.id.content_screen_header_layout);

        observableScrollView = (ObservableScrollView) findViewById(R.id.horizontal_scrollView);
        observableScrollView.setScrollViewListener(scrollViewListener);

        contentsLinearLayout = (LinearLayout) findViewById(R.id.contents_linear_layout);

        issueLayout = (IssueViewXL) findViewById(R.id.issue_layout);

        supplementLayout = (IssueViewXL) findViewById(R.id.supplement_layout);

        subscriptionButtonsView = (SubscriptionButtonsView) findViewById(R.id.subscription_buttons_layout);
        // The tags tell the two buttons apart in the shared click listener.
        subscriptionButtonsView.alreadyMemberButton.setTag(ALREADY_MEMBER_BUTTON_TAG);
        subscriptionButtonsView.alreadyMemberButton.setOnClickListener(onClickListener);
        subscriptionButtonsView.subscribeButton.setTag(SUBSCRIBE_BUTTON_TAG);
        subscriptionButtonsView.subscribeButton.setOnClickListener(onClickListener);

        ImageView openMenuButton = (ImageView) findViewById(R.id.open_menu_button);
        // The menu button may be absent from the inflated layout, so it is wired only when it is
        // found.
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

        goBackTextView = (TextView) findViewById(R.id.go_back_text_view);
        goBackTextView.setText(getContext().getString(R.string.go_back));
        goBackTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back Button handled;
                if (backButtonCallbackWeakReference.get() != null) {
                    // The back callback is held weakly and is called only while it is still
                    // referenced.
                    backButtonCallbackWeakReference.get().onBackButtonPressedEventHandled();
                }
            }
        });
    }

    /**
     * Method that will fill all UI elements in this ViewGroup by using the data sent via the {@link com.melvarex.views.IssueDetailsView.IssueDetailsViewAdapter}.
     *
     * @param issueDetailsViewAdapter Adapter that contains everything values and booleans to display the appropriate UI elements.
     */
    public void fillIssueDetailsViewWithDataFromAdapter(final IssueDetailsViewAdapter issueDetailsViewAdapter) {

        // Each fill starts the horizontal scroll back at the issue.
        observableScrollView.scrollTo(0, 0);

        if (issueDetailsViewAdapter.showSupplement) {
            supplementLayout.setVisibility(VISIBLE);
        } else {
            supplementLayout.setVisibility(GONE);
        }

        // A false flag leaves the button and its container in whatever visibility state they
        // already had.
        if (issueDetailsViewAdapter.showAlreadyMemberButton) {
            subscriptionButtonsView.alreadyMemberButton.setVisibility(VISIBLE);
            subscriptionButtonsView.setVisibility(VISIBLE);
        }

        if (issueDetailsViewAdapter.showSubscriptionButton) {
            subscriptionButtonsView.subscribeButton.setVisibility(VISIBLE);
            subscriptionButtonsView.setVisibility(VISIBLE);
        }
    }

    /**
     * {@link android.view.View.OnClickListener} object that handle click events on this ViewGroup.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (issueDetailsViewCallbackWeakReference.get() != null) {
                // Any tag other than SUBSCRIBE_BUTTON_TAG is treated as the already-member button.
                // A tag that is not numeric makes parseInt throw.
                if (Integer.parseInt(v.getTag().toString()) == SUBSCRIBE_BUTTON_TAG) {
                    issueDetailsViewCallbackWeakReference.get().onSubscriptionButtonClicked();
                } else {
                    issueDetailsViewCallbackWeakReference.get().onAlreadyMemeberButtonClicked();
                }
            }
        }
    };

    /**
     * Interface definition for a callback to be invoked when a button is clicked.
     */
    public interface IssueDetailsViewCallback {
        public void onSubscriptionButtonClicked();

        public void onAlreadyMemeberButtonClicked();
    }

    private ObservableScrollView.ScrollViewListener scrollViewListener = new ObservableScrollView.ScrollViewListener() {
        @Override
        public void onScrollChanged(int x, int y, int oldx, int oldy) {

        }

        @Override
        public void onScrollStopped(final int x, int y) {
            // Snap to the issue or to the supplement depending on the stop position
            observableScrollView.post(new Runnable() {
                @Override
                public void run() {

                    // The view snaps to the supplement once the stop position passes half the
                    // issue's width. For example, with an issue width of 1080, stopping at x = 600
                    // (more than 540) snaps right.
                    if (x > (issueLayout.getWidth() / 2)) {
                        // The snap is posted to run after the current scroll pass ends.
                        observableScrollView.fullScroll(View.FOCUS_RIGHT);
                    } else {
                        observableScrollView.fullScroll(View.FOCUS_LEFT);
                    }
                }
            });
        }
    };


    /**
     * Animate this View when no download overlay is visible.
     */
    public void animateIssueDetailsView() {
        // The animation runs only when neither cover shows its download overlay.
        if (!(issueLayout.downloadOverlay.getVisibility() == VISIBLE) && !(supplementLayout.downloadOverlay.getVisibility() == VISIBLE)) {
            DetailViewAnimationManager detailViewAnimationManager = new DetailViewAnimationManager(getContext());
            detailViewAnimationManager.animateGoBackTextView(goBackTextView);
            detailViewAnimationManager.animateViewVertically(issueLayout.issueImageView, 500);
            detailViewAnimationManager.animateViewVertically(issueLayout.topButton, 200);
            if (issueLayout.bottomButton.getVisibility() == VISIBLE) {
                detailViewAnimationManager.animateViewVertically(issueLayout.bottomButton, 200);
            }
            if (subscriptionButtonsView.getVisibility() == VISIBLE) {
                detailViewAnimationManager.animateViewVertically(subscriptionButtonsView, 200);
            }
            // The reset runs after all views have been queued for animation.
            detailViewAnimationManager.resetAnimation();
        }
    }

    /**
     * Method that measures each child of this ViewGroup.
     *
     * @param widthMeasureSpec  The width measure specification to be used to measure all children.
     * @param heightMeasureSpec The height measure specification to be used to measure all children.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are used. The parent is assumed to give usable sizes for both dimensions.
        int screenViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int screenViewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Measure the header Layout
        headerLayout.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Measure the Subscription buttons view if visible
        if (subscriptionButtonsView.getVisibility() == VISIBLE) {
            // The buttons bar is fixed at 45dp, converted to pixels.
            subscriptionButtonsView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 45), MeasureSpec.EXACTLY));
        }

        // Measure the observable scroll view
        int observableScrollViewHeight;
        if (subscriptionButtonsView.getVisibility() == VISIBLE) {
            // The scroller fills the space left below the header and above the buttons. For
            // example, 1920 minus 150 minus 135 (45dp at density 3) gives 1635.
            observableScrollViewHeight = screenViewHeight - (headerLayout.getMeasuredHeight() + subscriptionButtonsView.getMeasuredHeight());
        } else {
            observableScrollViewHeight = screenViewHeight - headerLayout.getMeasuredHeight();
        }

        // The measured header and buttons heights must be known before this line, which is why
        // they are measured first.
        observableScrollView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(observableScrollViewHeight, MeasureSpec.EXACTLY));

        // Measure the issue image view
        issueLayout.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(observableScrollView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        // Measure the supplement image view
        if (supplementLayout.getVisibility() == VISIBLE) {
            supplementLayout.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(observableScrollView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        }

        // With no supplement, the contents are exactly one screen wide.
        int contentsLinearLayoutWidth = screenViewWidth;
        if (supplementLayout.getVisibility() == VISIBLE) {
            // The contents width is one screen, plus the supplement, plus half of the leftover
            // space. For example, with a screen of 1080, a supplement of 1080 and a text width of
            // 200, this is 1080 + 1080 + (-200 / 2) = 2060.
            contentsLinearLayoutWidth = screenViewWidth + supplementLayout.getMeasuredWidth() + (screenViewWidth - supplementLayout.getMeasuredWidth() - supplementLayout.supplementTextView.getMeasuredWidth()) / 2;
        }

        // Measure the contents linear layout
        contentsLinearLayout.measure(MeasureSpec.makeMeasureSpec(contentsLinearLayoutWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(observableScrollView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        // Measure all ViewGroup
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * Method that layouts each child of this ViewGroup.
     *
     * @param changed Indicate if this ViewGroup has changed its size, position, or visibility.
     * @param left    Left position of this View relative to its parent.
     * @param top     Top position of this View relative to its parent.
     * @param right   Right position of this View relative to its parent.
     * @param bottom  Bottom position of this View relative to its parent.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int viewWidth = right - left;
        int viewHeight = bottom - top;

        // Layout the header layout
        headerLayout.layout(0, 0, viewWidth, headerLayout.getMeasuredHeight());

        // Layout the observable scroll view
        int observableScrollViewLeft = 0;
        // The scroller sits directly below the header and depends on the header having been laid
        // out first.
        int observableScrollViewTop = headerLayout.getBottom();
        int observableScrollViewRight = viewWidth;
        int observableScrollViewBottom = observableScrollViewTop + observableScrollView.getMeasuredHeight();

        observableScrollView.layout(observableScrollViewLeft, observableScrollViewTop,
                observableScrollViewRight, observableScrollViewBottom);

        // Layout the LinearLayout that contains the issue and supplement views
        int contentsLinearLayoutLeft = 0;
        int contentsLinearLayoutTop = 0;
        // The contents are laid out at their full measured width inside the scroller, which
        // scrolls horizontally over it.
        int contentsLinearLayoutRight = contentsLinearLayout.getMeasuredWidth();
        int contentsLinearLayoutBottom = contentsLinearLayout.getMeasuredHeight();

        contentsLinearLayout.layout(contentsLinearLayoutLeft, contentsLinearLayoutTop,
                contentsLinearLayoutRight, contentsLinearLayoutBottom);

        // Layout the issue image view
        int issueLayoutLeft = (viewWidth - issueLayout.getMeasuredWidth()) / 2;
        int issueLayoutTop = 0;
        int issueLayoutRight = issueLayoutLeft + issueLayout.getMeasuredWidth();
        int issueLayoutBottom = issueLayoutTop + issueLayout.getMeasuredHeight();

        issueLayout.layout(issueLayoutLeft, issueLayoutTop, issueLayoutRight, issueLayoutBottom);

        // Layout the supplement image view
        if (supplementLayout.getVisibility() == VISIBLE) {
            // The supplement starts so that only a strip as wide as its text view shows at the
            // right edge of the first screen.
            int supplementLayoutLeft = viewWidth - supplementLayout.supplementTextView.getMeasuredWidth();
            int supplementLayoutTop = 0;
            int supplementLayoutRight = supplementLayoutLeft + supplementLayout.getMeasuredWidth();
            int supplementLayoutBottom = supplementLayoutTop + supplementLayout.getMeasuredHeight();

            supplementLayout.layout(supplementLayoutLeft, supplementLayoutTop,
                    supplementLayoutRight, supplementLayoutBottom);
        }

        // Layout the Subscription buttons view if visible
        if (subscriptionButtonsView.getVisibility() == VISIBLE) {
            // The buttons bar is pinned to the bottom edge, over the space that was subtracted
            // from the scroller.
            int subscriptionLinearLayoutLeft = 0;
            int subscriptionLinearLayoutTop = viewHeight - subscriptionButtonsView.getMeasuredHeight();
            int subscriptionLinearLayoutRight = viewWidth;
            int subscriptionLinearLayoutBottom = viewHeight;

            subscriptionButtonsView.layout(subscriptionLinearLayoutLeft, subscriptionLinearLayoutTop,
                    subscriptionLinearLayoutRight, subscriptionLinearLayoutBottom);
        }
    }
}
