/*
 * Draws the reader's overlay menu: a top bar that slides in from above over a half-transparent
 * gray view, plus two drop-down panels (page selector and favorites) that hang below the bar, one
 * at a time. The bar and panel animations only update the fractions menuPosition and panelPosition
 * and call requestLayout; onMeasure sizes every child from a bar height of 0.35 inch, and onLayout
 * turns those fractions into pixel offsets. onAnimationEnd chains animations (hide a panel then
 * show another, or hide a panel then close the bar), and the menuAnimating flag blocks new menu
 * actions while a chain runs. Reader gestures and page changes arrive through the listener
 * callbacks, and page changes fill a stack read by the previous-page button. Child widgets are
 * looked up in onFinishInflate, so the view must be inflated from a layout holding those ids and
 * hosted by an FCReadActivity.
 */
package com.melvarex.widget.readerMenu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;

import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.controllers.FCReadActivity;
import com.melvarex.marslhebdo.MainActivity;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.model.StatisticTag.StatisticTagBuilder;
import com.melvarex.mozzo.MozzoCmptOverController;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.MozzoReaderListener;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.Utils;
import com.melvarex.widget.MaterialDialogController;
import com.melvarex.widget.MaterialDialogController.MaterialDialogControllerBuilder;
import com.melvarex.widget.reflow.ReflowScreenActivity;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
 * Acts as the reader overlay component (measure, layout, view), as the listener for its own menu
 * animations, and as the receiver of reader gestures and page changes.
 */
public class FCReaderMenuView extends ViewGroup implements MozzoCmptOverController, AnimationListener, MozzoReaderListener {
    /**
     * Kept in a field because the dialog's button listeners are created before build() returns and
     * need it to dismiss the dialog.
     */
    private MaterialDialogController materialDialogController;

    /**
     * Set from outside this class; the previous-page listener checks get() for null before using
     * it, and the same reference is handed to the page selector panel on its first layout.
     */
    public WeakReference<MozzoReaderController> controller;
    private SharedPreferences sharedPreferences;
    private StatisticManager statisticManager;
    /**
     * Pages in the order they were shown, with the current page on top; every access is
     * synchronized on the stack itself.
     */
    private Stack<Integer> previousPages = new Stack<Integer>();
    /**
     * Time of the last double tap, read by the delayed runnable in onSingleTap to cancel a menu
     * opening that a double tap followed.
     */
    private long lastDoubleTap = 0;
    private View menuBack;
    private Button menuQuit;
    private View reflowMenuButtonBack;
    private View menuPagesBack;
    private View favorisButtonBack;
    private Button reflowMenuButton;
    private Button menuPages;
    private Button favorisButton;
    /**
     * True while a bar or panel animation chain runs; the tap handlers skip their actions while it
     * is set and onAnimationEnd clears it when a chain finishes.
     */
    private boolean menuAnimating = false;
    /**
     * Panel offset as a fraction of the panel height: -1 means fully hidden above the bar bottom,
     * 0 fully shown; hideMenuAfterTwoSeconds only closes the menu while it is still -1.
     */
    private float panelPosition = -1.0f;
    /**
     * Bar offset as a fraction of the bar height: -1 hides the bar above the top edge, 0 shows it
     * fully; for example at -0.5 with an 80 px bar, onLayout puts the bar top at -40.
     */
    private float menuPosition = -1.0f;
    private boolean menuOpened = false;
    private ImageView menuSlidingImage;
    /**
     * Left x of the highlight image behind the selected bar button; -1 asks onLayout to take it
     * from the back view of whichever panel is visible.
     */
    private int menuSlidingImagePosition;
    private View menuGrayView;
    public FCPagesMenuView menuPagesPanel;
    public FavorisMenuView favorisMenuPanel;
    public Button menuOpenButton;
    public ImageView menuOpenAnimationView;
    /**
     * Passed unchanged to the page selector when it is prepared on its first layout.
     */
    public boolean slideMode;
    /**
     * Panel to slide in once menuHidePanelAnimation has hidden the currently visible one; read in
     * onAnimationEnd.
     */
    private View nextPanel = null;
    private Button menuPrevPage;

    private TutorialPopupView tutorialPopupView;

    /**
     * Maps interpolatedTime 0 to 1 onto menuPosition -1 to 0 and gray alpha 0 to 0.5, so halfway
     * the bar is half in and the gray is at 0.25.
     */
    private Animation menuOpenAnimation = new Animation() {
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            menuPosition = -(1 - interpolatedTime);
            menuGrayView.setAlpha(0.5f * interpolatedTime);
            requestLayout();
        }
    };

    /**
     * Mirror of the open animation: menuPosition goes 0 to -1 and gray alpha 0.5 to 0.
     */
    private Animation menuCloseAnimation = new Animation() {
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            menuPosition = -interpolatedTime;
            menuGrayView.setAlpha(0.5f * (1 - interpolatedTime));
            requestLayout();
        }
    };

    /**
     * Same transformation as menuHideAndClosePanelAnimation; the two are separate instances only
     * so onAnimationEnd can tell by identity whether to show nextPanel or close the bar
     * afterwards.
     */
    private Animation menuHidePanelAnimation = new Animation() {
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            panelPosition = -interpolatedTime;
            requestLayout();
        }
    };

    private Animation menuHideAndClosePanelAnimation = new Animation() {
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            panelPosition = -interpolatedTime;
            requestLayout();
        }
    };

    /**
     * Slides the visible panel from -1 to 0 of its height; used both for a direct opening and for
     * the second half of a panel swap.
     */
    private Animation menuPanelAnimation = new Animation() {
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            panelPosition = -(1 - interpolatedTime);
            requestLayout();
        }
    };

    /**
     * Constructors only call the superclass; all fields that need child views are filled in
     * onFinishInflate, so nothing touches them before inflation ends.
     */
    public FCReaderMenuView(Context context) {
        super(context);
    }

    public FCReaderMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FCReaderMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Private preferences file named after the application package; it holds the flag that
        // hides the reflow tutorial.
        sharedPreferences = getContext().getApplicationContext().getSharedPreferences(getContext().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        statisticManager = StatisticManager.getStatisticManagerSingelton();
        initializeWidgets();
    }

    private void initializeWidgets() {
        menuBack = findViewById(R.id.reader_menu_back);
        menuQuit = (Button) findViewById(R.id.reader_menu_quit);
        reflowMenuButtonBack = findViewById(R.id.reader_menu_reflow_back);
        menuPagesBack = findViewById(R.id.reader_menu_pages_back);
        favorisButtonBack = findViewById(R.id.reader_menu_favoris_back);
        reflowMenuButton = (Button) findViewById(R.id.reflow_button);
        menuPages = (Button) findViewById(R.id.reader_menu_pages);
        favorisButton = (Button) findViewById(R.id.favoris_button);
        menuSlidingImage = (ImageView) findViewById(R.id.reader_menu_sliding_image);
        menuGrayView = findViewById(R.id.reader_menu_gray_view);
        menuPagesPanel = (FCPagesMenuView) findViewById(R.id.reader_menu_pages_panel);
        favorisMenuPanel = (FavorisMenuView) findViewById(R.id.favoris_menu_panel);
        // Gives the favorites panel a weak back reference to this menu so the panel does not keep
        // the menu alive.
        favorisMenuPanel.fCReaderMenuViewWeakReference = new WeakReference<FCReaderMenuView>(this);

        tutorialPopupView = (TutorialPopupView) findViewById(R.id.tutorial_popup);

        menuOpenButton = (Button) findViewById(R.id.reader_open_menu_button);
        menuOpenAnimationView = (ImageView) findViewById(R.id.reader_open_menu_animation);
        menuPrevPage = (Button) findViewById(R.id.reader_menu_prev_page);

        // The hosting context must be an FCReadActivity, otherwise this cast throws; the same cast
        // is repeated throughout the class.
        boolean isReflowModeActivated = ((FCReadActivity) getContext()).isReflowActivated();
        if (isReflowModeActivated) {
            reflowMenuButton.setVisibility(VISIBLE);
            reflowMenuButtonBack.setVisibility(VISIBLE);
            // While the tutorial flag is unset the popup shows and the two-second auto-hide is not
            // armed, so the menu stays open until the user dismisses the popup or closes the menu.
            if (isReflowTutorialShown()) {
                // show reflow popup
                tutorialPopupView.setVisibility(VISIBLE);
            } else {
                tutorialPopupView.setVisibility(GONE);
                hideMenuAfterTwoSeconds();
            }
        } else {
            hideMenuAfterTwoSeconds();
        }
        // When the bar exists the menu starts fully open (position 0, gray at 0.5) and every
        // button listener is wired; without it none of these listeners are set.
        if (menuBack != null) {
            menuOpened = true;
            menuPosition = 0;
            menuGrayView.setAlpha(0.5f);
            menuGrayView.setVisibility(VISIBLE);
            // Kept invisible so that the first panel opening takes the fade-in branch of
            // animateSlideButtonTo.
            menuSlidingImage.setVisibility(INVISIBLE);

            menuPrevPage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    synchronized (previousPages) {
                        if (controller.get() != null) {
                            // First pop drops the current page, second gives the page before it;
                            // for example [3, 7, 12] pops 12 then 7 and leaves [3], so the button
                            // hides. The button is only visible while the stack holds more than
                            // one page, which keeps both pops non-empty.
                            previousPages.pop();
                            int prevPage = previousPages.pop();
                            if (previousPages.size() <= 1) {
                                menuPrevPage.setVisibility(INVISIBLE);
                            }

                            controller.get().goToPage(prevPage, false);

                            statisticManager.sendTag(new StatisticTagBuilder(StatisticType.XITI)
                                    .xityMessage("menu::derniere_page_lue").xitiType(XitiType.action)
                                    .xityLevel2(2).build());

                            // After jumping back the whole menu closes, including any open panel.
                            closeMenu();
                        }
                    }
                }
            });

            // Leaves the reader with the default close action.
            menuQuit.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    ((FCReadActivity) getContext()).finish(FCReadActivity.ReaderCloseAction.DEFAULT);
                }
            });

            // A tap on the dimmed area outside the bar and panels closes the menu.
            menuGrayView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeMenu();
                }
            });

            reflowMenuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Synchronized on this view, the same lock the synchronized onSingleTap and
                    // onAnimationEnd use.
                    synchronized (FCReaderMenuView.this) {
                        if (tutorialPopupView.getVisibility() == VISIBLE) {
                            tutorialPopupView.setVisibility(GONE);
                        }
                        // Only the standard play mode opens the reflow screen; preview and
                        // no-enrichment modes show the purchase dialog, and any other mode does
                        // neither. The menu closes in every case.
                        if (((FCReadActivity) getContext()).issuePlayMode == ReadIssueCommand.IssuePlayMode.STANDARD) {
                            statisticManager
                                    .sendTag(new StatisticTagBuilder(StatisticType.FLURRY,
                                                    StatisticType.XITI)
                                            .flurryMessage("openMenuReflow")
                                            .xityMessage("contentPubName::reflow::ouverture_reflow")
                                            .contentName(
                                                    ((FCReadActivity) getContext()).contentName)
                                            .xitiType(XitiType.navigation).xityLevel2(2).build());
                            // Passes the current page, content id, reflow root directory and
                            // reading direction as extras, and starts the screen for a result with
                            // request code 1.
                            Intent intent = new Intent(getContext(), ReflowScreenActivity.class);
                            intent.putExtra("CURRENT_PAGE",
                                    controller.get().getCurrentPage());
                            intent.putExtra("CONTENT_ID",
                                    ((FCReadActivity) getContext()).issueContentId);
                            intent.putExtra("REFLOW_ROOTDIR",
                                    ((FCReadActivity) getContext()).documentRootDir);
                            intent.putExtra("READING_DIRECTION", ((FCReadActivity) getContext()).readingDirection.toString());
                            ((FCReadActivity) getContext()).startActivityForResult(intent, 1);
                        } else if (((FCReadActivity) getContext()).issuePlayMode == ReadIssueCommand.IssuePlayMode.PREVIEW ||
                                ((FCReadActivity) getContext()).issuePlayMode == ReadIssueCommand.IssuePlayMode.NO_ENRICHEMENTS) {
                            showBuyIssueToShowReflowPopup();
                        }
                        closeMenu();
                    }
                }
            });

            // Opens the bar only when it is closed and idle, after a 500 ms delay; the flag is set
            // only when the delayed runnable runs.
            menuOpenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    synchronized (FCReaderMenuView.this) {
                        if (!menuAnimating && !menuOpened) {
                            statisticManager.sendTag(new StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI).flurryMessage("openMenuEdition").xityMessage("menu::ouverture_menu").xitiType(XitiType.action).xityLevel2(2).build());

                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setVisibility(VISIBLE);
                                    menuGrayView.setVisibility(VISIBLE);
                                    menuSlidingImage.setVisibility(INVISIBLE);
                                    menuAnimating = true;
                                    menuOpenAnimation.setAnimationListener(FCReaderMenuView.this);
                                    menuOpenAnimation.setDuration(200L);
                                    startAnimation(menuOpenAnimation);
                                }
                            }, 500L);
                        }
                    }
                }
            });

            // Back reference so the page selector panel can reach this menu.
            menuPagesPanel.menuView = this;
            menuPages.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    synchronized (FCReaderMenuView.this) {
                        // The statistic is sent on every tap, even when the menu is animating and
                        // the tap is otherwise ignored.
                        statisticManager
                                .sendTag(new StatisticTagBuilder(StatisticType.FLURRY,
                                                StatisticType.XITI)
                                        .flurryMessage("navigationMenu")
                                        .xityMessage("menu::navigation::ouverture_navigation")
                                        .xitiType(XitiType.action).xityLevel2(2).build());
                        if (!menuAnimating) {
                            if (tutorialPopupView.getVisibility() == VISIBLE) {
                                tutorialPopupView.setVisibility(GONE);
                            }
                            // Tapping the button of a panel that is already visible does nothing.
                            // Otherwise the highlight moves first, then either the panel opens
                            // directly or, if the other panel is visible, a hide animation starts
                            // and onAnimationEnd opens this one afterwards.
                            if (menuPagesPanel.getVisibility() != VISIBLE) {
                                animateSlideButtonTo(menuPagesBack);
                                if (checkOtherMenuOpened(menuPagesPanel)) {
                                    menuAnimating = true;
                                    menuPagesPanel.setVisibility(VISIBLE);

                                    menuPanelAnimation.setAnimationListener(FCReaderMenuView.this);
                                    menuPanelAnimation.setDuration(200L);
                                    startAnimation(menuPanelAnimation);

                                    // The page selector is told to show the current page 100 ms
                                    // after its slide-in starts.
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            menuPagesPanel.setCurrentPage();
                                        }
                                    }, 100L);
                                }
                            }
                        }
                    }
                }
            });

            // Same flow as the pages button, without a statistic or a current-page update.
            favorisButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    synchronized (FCReaderMenuView.this) {
                        if (!menuAnimating) {
                            if (tutorialPopupView.getVisibility() == VISIBLE) {
                                tutorialPopupView.setVisibility(GONE);
                            }
                            if (favorisMenuPanel.getVisibility() != VISIBLE) {
                                animateSlideButtonTo(favorisButtonBack);
                                if (checkOtherMenuOpened(favorisMenuPanel)) {
                                    menuAnimating = true;
                                    favorisMenuPanel.setVisibility(VISIBLE);

                                    menuPanelAnimation.setAnimationListener(FCReaderMenuView.this);
                                    menuPanelAnimation.setDuration(200L);
                                    startAnimation(menuPanelAnimation);
                                }
                            }
                        }
                    }
                }
            });

            // commit() writes the flag synchronously, so later inflations skip the tutorial and
            // arm the auto-hide timer instead.
            tutorialPopupView.popupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sharedPreferences.edit().putBoolean("TutorialMustBeHidden", true).commit();
                    tutorialPopupView.setVisibility(View.GONE);
                    closeMenu();
                }
            });
        }
    }

    /**
     * Offers to buy the issue: the positive button finishes the reader with the purchase close
     * action, the negative one only dismisses the dialog.
     */
    private void showBuyIssueToShowReflowPopup() {
        MaterialDialogControllerBuilder materialDialogControllerBuilder = new MaterialDialogControllerBuilder(getContext())
                .withTitle(getContext().getString(R.string.article_reading_mode))
                .withMessage(getContext().getString(R.string.buy_issue_to_access_reflow));
        materialDialogControllerBuilder.setPositiveButton(R.string.buy, new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FCReadActivity) getContext()).finish(FCReadActivity.ReaderCloseAction.PURCHASE);
                materialDialogController.dismissPopup();
            }
        });
        materialDialogControllerBuilder.setNegativeButton(R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialogController.dismissPopup();
            }
        });
        materialDialogController = materialDialogControllerBuilder.build();
        materialDialogController.showDialog();
    }

    /**
     * Closes the menu 2 s later only if it is still open, idle, and panelPosition is still -1;
     * while a panel is shown panelPosition is above -1, so the timer leaves the menu alone.
     */
    private void hideMenuAfterTwoSeconds() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!menuAnimating && menuOpened && panelPosition == -1) {
                    closeMenu();
                }
            }
        }, 2000);
    }

    private boolean isReflowTutorialShown() {
        return !sharedPreferences.getBoolean("TutorialMustBeHidden", false);
    }

    /**
     * On the first call the highlight appears at v's left and fades in from alpha 0; later calls
     * slide it from its current left to v's left, for example from 100 to 300 passes 200 halfway.
     * Both animations last 200 ms and drive the position through requestLayout.
     */
    private void animateSlideButtonTo(final View v) {
        if (menuSlidingImage.getVisibility() == INVISIBLE) {
            // Alpha is zeroed before the view becomes visible so it does not appear at full
            // opacity for a frame.
            menuSlidingImage.setAlpha(0);
            menuSlidingImagePosition = v.getLeft();
            menuSlidingImage.setVisibility(VISIBLE);
            Animation slideAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    menuSlidingImage.setAlpha(interpolatedTime);
                    requestLayout();
                }
            };
            slideAnimation.setDuration(200L);
            menuSlidingImage.startAnimation(slideAnimation);
        } else {
            final int startingX = menuSlidingImage.getLeft();
            Animation slideAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    menuSlidingImagePosition = (int) (startingX + (v.getLeft() - startingX) * interpolatedTime);
                    requestLayout();
                }
            };
            slideAnimation.setDuration(200L);
            menuSlidingImage.startAnimation(slideAnimation);
        }
    }

    /**
     * Returns true when no panel other than menuToOpen is visible, so the caller can open it at
     * once. Otherwise it starts the hide animation, remembers menuToOpen in nextPanel and returns
     * false; onAnimationEnd then hides both panels and slides nextPanel in.
     */
    private boolean checkOtherMenuOpened(View menuToOpen) {
        boolean result = true;
        if ((menuPagesPanel != menuToOpen && menuPagesPanel.getVisibility() == VISIBLE) || (favorisMenuPanel != menuToOpen && favorisMenuPanel.getVisibility() == VISIBLE)) {
            menuAnimating = true;
            nextPanel = menuToOpen;
            menuHidePanelAnimation.setAnimationListener(this);
            menuHidePanelAnimation.setDuration(200L);
            startAnimation(menuHidePanelAnimation);
            result = false;
        }
        return result;
    }

    /**
     * The close statistic is sent on every call. With a panel visible, the panel hides first and
     * onAnimationEnd chains the bar close; this branch does not check menuAnimating. Without a
     * panel, the bar closes only when it is open and idle.
     */
    public void closeMenu() {
        statisticManager.sendTag(new StatisticTagBuilder(StatisticType.XITI).xityMessage("menu::fermeture_menu").xitiType(XitiType.action).xityLevel2(2).build());
        if (menuPagesPanel.getVisibility() == VISIBLE || favorisMenuPanel.getVisibility() == VISIBLE) {
            menuAnimating = true;
            menuHideAndClosePanelAnimation.setDuration(200L);
            menuHideAndClosePanelAnimation.setAnimationListener(this);
            startAnimation(menuHideAndClosePanelAnimation);
        } else if (menuOpened && !menuAnimating) {
            menuCloseAnimation.setAnimationListener(this);
            menuCloseAnimation.setDuration(200L);
            startAnimation(menuCloseAnimation);
        }
    }

    /**
     * Places this view at the origin with its measured size, so measure must have run first.
     */
    @Override
    public void layout(MozzoReaderController mozzoReaderController) {
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Forces this view to exactly the size given by the reader.
     */
    @Override
    public void measure(MozzoReaderController mozzoReaderController, int w, int h) {
        measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    public void destroy() {
        // no-op
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Returns true only while an animation runs; when idle it returns false whether or not it
     * starts opening the menu. Opening needs a closed menu and a tap the reader reports as
     * handled.
     */
    @Override
    public synchronized boolean onSingleTap(float x, float y, boolean hasBeenHandledByReader) {
        boolean result = true;

        if (!menuAnimating) {
            if (!menuOpened && hasBeenHandledByReader) {
                // Set at once so further taps are ignored during the 260 ms wait.
                menuAnimating = true;

                statisticManager.sendTag(new StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI)
                        .flurryMessage("openMenuEdition")
                        .xityMessage("menu::ouverture_menu")
                        .xitiType(XitiType.action).xityLevel2(2).build());

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The 260 ms wait is longer than this 250 ms window, so a double tap
                        // recorded meanwhile cancels the opening and only clears the flag.
                        if (System.currentTimeMillis() - lastDoubleTap < 250)
                            menuAnimating = false;
                        else {
                            setVisibility(VISIBLE);
                            menuGrayView.setVisibility(VISIBLE);
                            menuSlidingImage.setVisibility(INVISIBLE);

                            menuOpenAnimation.setAnimationListener(FCReaderMenuView.this);
                            menuOpenAnimation.setDuration(200L);
                            startAnimation(menuOpenAnimation);
                        }
                    }
                }, 260L);
            }
            result = false;
        }

        return result;
    }

    /**
     * Reports true exactly while the bar is open, for pinch gestures.
     */
    @Override
    public boolean onScale(float x, float y, float factor) {
        return menuOpened;
    }

    /**
     * Same rule as onScale, for scroll gestures.
     */
    @Override
    public boolean onScroll(float x, float y, float startX, float startY) {
        return menuOpened;
    }

    /**
     * When closed returns false. When open, a swipe starting inside the bar or inside a visible
     * panel returns true; one starting below them closes the menu and returns false. For example
     * with the bar bottom at 80 and a visible pages panel ending at 400, startY 300 returns true
     * and startY 500 closes the menu.
     */
    @Override
    public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
        boolean bResult = true;
        if (menuOpened) {
            if (startY > menuBack.getBottom()) {
                bResult = false;
                if (menuPagesPanel.getVisibility() == VISIBLE && startY <= menuPagesPanel.getBottom())
                    bResult = true;
                if (favorisMenuPanel.getVisibility() == VISIBLE && startY <= favorisMenuPanel.getBottom())
                    bResult = true;
            }
            if (!bResult)
                closeMenu();
        } else
            bResult = false;
        return bResult;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        // Timestamp read by the pending runnable in onSingleTap.
        lastDoubleTap = System.currentTimeMillis();

        return menuOpened;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both offsets scale with menuPosition: at -1 the bar sits its own height above the top
        // and the quit button also moves its own width to the left.
        int menuTop = (int) (menuPosition * menuBack.getMeasuredHeight());
        int menuQuitLeft = (int) (menuPosition * menuQuit.getMeasuredWidth());

        // The open button and its animation view sit in the top-right corner and ignore
        // menuPosition, so they stay reachable while the bar is hidden.
        menuOpenButton.layout(getMeasuredWidth() - menuOpenButton.getMeasuredWidth(), 0, getMeasuredWidth(), menuOpenButton.getMeasuredHeight());
        menuOpenAnimationView.layout(getMeasuredWidth() - menuOpenButton.getMeasuredWidth(), 0, getMeasuredWidth(), menuOpenAnimationView.getMeasuredHeight());
        menuBack.layout(0, menuTop, getMeasuredWidth(), menuBack.getMeasuredHeight() + menuTop);
        menuQuit.layout(menuQuitLeft, menuTop, menuQuit.getMeasuredWidth() + menuQuitLeft, menuBack.getBottom());

        // The previous-page button goes right of the quit button and is centred vertically on the
        // bar; it shows only when a page was read before the current one.
        synchronized (previousPages) {
            if (previousPages.size() > 1) {
                menuPrevPage.setVisibility(VISIBLE);
                menuPrevPage.layout(menuQuit.getRight(),
                        (menuBack.getMeasuredHeight() - menuPrevPage.getMeasuredHeight()) / 2 + menuTop,
                        menuQuit.getRight() + menuPrevPage.getMeasuredWidth(),
                        (menuBack.getMeasuredHeight() + menuPrevPage.getMeasuredHeight()) / 2 + menuTop);
            } else {
                menuPrevPage.setVisibility(INVISIBLE);
            }
        }

        // Bar buttons are squares of the bar height, right-aligned: favorites in the last square,
        // pages in the one before, reflow in the third. Each back view is inset 5% of the bar
        // height on both sides; with an 80 px bar and width 1000, favorites spans 920 to 1000 and
        // its back view 924 to 996.
        final int menuHeight = menuBack.getMeasuredHeight();
        favorisButtonBack.layout(getMeasuredWidth() - menuHeight * 95 / 100, menuBack.getTop() + (menuHeight - favorisButtonBack.getMeasuredHeight()) / 2, getMeasuredWidth() - menuHeight * 5 / 100, menuBack.getTop() + (favorisButtonBack.getMeasuredHeight() + menuHeight) / 2);
        menuPagesBack.layout(getMeasuredWidth() - menuHeight * 195 / 100, menuBack.getTop() + (menuHeight - menuPagesBack.getMeasuredHeight()) / 2, getMeasuredWidth() - menuHeight * 105 / 100, menuBack.getTop() + (menuPagesBack.getMeasuredHeight() + menuHeight) / 2);
        favorisButton.layout(getMeasuredWidth() - menuHeight, menuBack.getTop(), getMeasuredWidth(), menuBack.getTop() + menuHeight);
        menuPages.layout(getMeasuredWidth() - menuHeight * 2, menuBack.getTop(), getMeasuredWidth() - menuHeight, menuBack.getTop() + menuHeight);
        // The reflow button and its back view are laid out only when reflow mode made them
        // visible.
        if (reflowMenuButtonBack.getVisibility() == View.VISIBLE) {
            reflowMenuButtonBack.layout(getMeasuredWidth() - menuHeight * 295 / 100, menuBack.getTop() + (menuHeight - reflowMenuButtonBack.getMeasuredHeight()) / 2, getMeasuredWidth() - menuHeight * 205 / 100, menuBack.getTop() + (reflowMenuButtonBack.getMeasuredHeight() + menuHeight) / 2);
            reflowMenuButton.layout(getMeasuredWidth() - menuHeight * 3, menuBack.getTop(), getMeasuredWidth() - menuHeight * 2, menuBack.getTop() + menuHeight);
        }
        menuGrayView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());

        // Panels hang from the bar bottom and move up by panelPosition times their height, so at
        // -1 a panel's bottom meets the bar bottom. In the layout editor they are drawn fully
        // open.
        if (menuPagesPanel.getVisibility() == VISIBLE || isInEditMode()) {
            if (isInEditMode()) {
                menuPagesPanel.layout(0, menuBack.getBottom(), menuPagesPanel.getMeasuredWidth(), menuBack.getBottom() + menuPagesPanel.getMeasuredHeight());
            } else {
                menuPagesPanel.layout(0, (int) (menuBack.getBottom() + (panelPosition * menuPagesPanel.getMeasuredHeight())), menuPagesPanel.getMeasuredWidth(), (int) (menuBack.getBottom() + (panelPosition * menuPagesPanel.getMeasuredHeight()) + menuPagesPanel.getMeasuredHeight()));
            }

            // The page selector is prepared with the controller and slideMode on its first visible
            // layout, and told about later orientation changes; the orientation is stored on each
            // pass to detect the next change.
            if (menuPagesPanel.initialized && menuPagesPanel.orientation != getContext().getResources().getConfiguration().orientation) {
                menuPagesPanel.orientationChanged();
            } else if (!menuPagesPanel.initialized)
                menuPagesPanel.preparePageSelector(controller, slideMode);
            menuPagesPanel.orientation = getContext().getResources().getConfiguration().orientation;
        }
        // The favorites panel is aligned to the right edge and moves with the same panelPosition.
        if (favorisMenuPanel.getVisibility() == VISIBLE || isInEditMode()) {
            if (isInEditMode())
                favorisMenuPanel.layout(getMeasuredWidth() - favorisMenuPanel.getMeasuredWidth(), menuBack.getBottom(), getMeasuredWidth(), menuBack.getBottom() + favorisMenuPanel.getMeasuredHeight());
            else
                favorisMenuPanel.layout(getMeasuredWidth() - favorisMenuPanel.getMeasuredWidth(), (int) (menuBack.getBottom() + (panelPosition * favorisMenuPanel.getMeasuredHeight())), getMeasuredWidth(), (int) (menuBack.getBottom() + (panelPosition * favorisMenuPanel.getMeasuredHeight()) + favorisMenuPanel.getMeasuredHeight()));
        }

        int viewWidth = (r - l);
        if (tutorialPopupView.getVisibility() == View.VISIBLE) {
            // The popup top sits above the reflow button's bottom by the fixed factor
            // 0.381966011231047 of the button height.
            int tutorialPopupViewTop = reflowMenuButton.getBottom() - (int) (reflowMenuButton.getMeasuredHeight() * 0.381966011231047);
            int tutorialPopupViewBottom = tutorialPopupViewTop + tutorialPopupView.getMeasuredHeight();
            int tutorialPopupViewLeft;
            int tutorialPopupViewRight;
            // Phones in portrait centre the popup horizontally; tablets and landscape align its
            // right edge with the favorites button's left edge.
            if (!MainActivity.DEVICE_IS_A_TABLET && getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                tutorialPopupViewLeft = (viewWidth - tutorialPopupView.getMeasuredWidth()) / 2;
                tutorialPopupViewRight = tutorialPopupViewLeft + tutorialPopupView.getMeasuredWidth();
            } else {
                tutorialPopupViewRight = favorisButton.getLeft();
                tutorialPopupViewLeft = tutorialPopupViewRight - tutorialPopupView.getMeasuredWidth();
            }
            // The arrow offset is the distance from the popup's right edge to the reflow button's
            // centre; with popup right 920, button right 760 and width 80 it is 920 - 760 + 40 =
            // 200.
            tutorialPopupView.setArrowRightOffset(tutorialPopupViewRight - reflowMenuButton.getRight() + reflowMenuButton.getMeasuredWidth() / 2);
            tutorialPopupView.layout(tutorialPopupViewLeft, tutorialPopupViewTop, tutorialPopupViewRight, tutorialPopupViewBottom);
        }
        // Set to -1 by onMeasure after a width change, so the highlight is repositioned on the
        // visible panel's back view; with no panel visible it stays -1.
        if (menuSlidingImagePosition == -1) {
            if (menuPagesPanel.getVisibility() == VISIBLE) {
                menuSlidingImagePosition = menuPagesBack.getLeft();
            } else if (favorisMenuPanel.getVisibility() == VISIBLE) {
                menuSlidingImagePosition = favorisButtonBack.getLeft();
            }
        }
        // The highlight is centred vertically on the bar at its current x.
        menuSlidingImage.layout(menuSlidingImagePosition, menuBack.getTop() + (menuHeight - menuSlidingImage.getMeasuredHeight()) / 2, menuSlidingImagePosition + menuSlidingImage.getMeasuredWidth(), menuBack.getTop() + (menuSlidingImage.getMeasuredHeight() + menuHeight) / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Button x positions depend on the width, so a width change while a panel is open
        // invalidates the highlight position.
        int previousWidth = getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (previousWidth != getMeasuredWidth() && (menuPagesPanel.getVisibility() == VISIBLE || favorisMenuPanel.getVisibility() == VISIBLE))
            menuSlidingImagePosition = -1;

        // The bar is 0.35 inch tall on the device, or 80 px in the layout editor where the
        // activity cannot be reached.
        int menuHeight = ((FCReadActivity) getContext()).getPixelHeightForInch(0.35f);
        if (isInEditMode()) {
            menuHeight = 80;
        }

        // Square of 64/76 of the bar height; for a 76 px bar that is 64 px.
        menuOpenButton.measure(MeasureSpec.makeMeasureSpec(menuHeight * 64 / 76, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuHeight * 64 / 76, MeasureSpec.EXACTLY));
        menuOpenAnimationView.measure(MeasureSpec.makeMeasureSpec(menuHeight * 64 / 76, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuHeight * 64 / 76, MeasureSpec.EXACTLY));

        menuBack.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(menuHeight, MeasureSpec.EXACTLY));
        // For a 76 px bar the quit button is 120 x 76 and the previous-page button 38 x 43,
        // keeping both ratios fixed.
        int menuQuitW = menuHeight * 120 / 76;
        int menuPrevPageW = menuQuitW * 38 / 120;
        int menuPrevPageH = (menuPrevPageW * 43 / 38);

        menuQuit.measure(MeasureSpec.makeMeasureSpec(menuQuitW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuHeight, MeasureSpec.EXACTLY));
        menuPrevPage.measure(MeasureSpec.makeMeasureSpec(menuPrevPageW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuPrevPageH, MeasureSpec.EXACTLY));
        // The back views are 90% of the bar height; the variable is then reused to hold the
        // measure spec.
        int buttonBackSize = menuHeight * 90 / 100;
        int buttonSize = MeasureSpec.makeMeasureSpec(menuHeight, MeasureSpec.EXACTLY);
        buttonBackSize = MeasureSpec.makeMeasureSpec(buttonBackSize, MeasureSpec.EXACTLY);
        if (reflowMenuButtonBack.getVisibility() == VISIBLE) {
            reflowMenuButtonBack.measure(buttonBackSize, buttonBackSize);
            reflowMenuButton.measure(buttonSize, buttonSize);
        }
        menuPagesBack.measure(buttonBackSize, buttonBackSize);
        favorisButtonBack.measure(buttonBackSize, buttonBackSize);
        menuSlidingImage.measure(buttonBackSize, buttonBackSize);
        menuPages.measure(buttonSize, buttonSize);
        favorisButton.measure(buttonSize, buttonSize);

        menuGrayView.measure(widthMeasureSpec, heightMeasureSpec);

        // Panels may use the full height below the bar.
        int menuPanelHeight = MeasureSpec.getSize(heightMeasureSpec) - menuHeight;

        // Two thirds of the width capped at 2 inches, then measured at 1.2 times that; for example
        // a 1200 px width gives 800, capped to 640 if 2 inches is 640 px, and the panel is
        // measured at 768 px.
        int favorisPanelWidth = (MeasureSpec.getSize(widthMeasureSpec) * 2) / 3;
        if (!isInEditMode() && favorisPanelWidth > ((FCReadActivity) getContext()).getPixelHeightForInch(2f)) {
            favorisPanelWidth = ((FCReadActivity) getContext()).getPixelHeightForInch(2f);
        }

        if (favorisMenuPanel.getVisibility() == VISIBLE)
            favorisMenuPanel.measure(MeasureSpec.makeMeasureSpec((int) (favorisPanelWidth * 1.2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuPanelHeight, MeasureSpec.EXACTLY));

        if (menuPagesPanel.getVisibility() == VISIBLE) {
            // Half of the smaller screen dimension in landscape and 1.5 times that in portrait; a
            // 1080 x 1920 screen gives 540 px and 810 px.
            int menuPagesHeight = Math.min(((FCReadActivity) getContext()).displayMetrics.heightPixels, ((FCReadActivity) getContext()).displayMetrics.widthPixels) * 50 / 100;
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                menuPagesPanel.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(menuPagesHeight, MeasureSpec.EXACTLY));
            else
                menuPagesPanel.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (menuPagesHeight * 1.5f), MeasureSpec.EXACTLY));
        }

        // The tutorial popup always gets a fixed 250 x 160 dp box.
        if (tutorialPopupView.getVisibility() == View.VISIBLE)
            tutorialPopupView.measure(
                    MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 250), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 160), MeasureSpec.EXACTLY));
    }

    /**
     * Dispatches on the finished animation's identity; the two hide animations start a follow-up
     * and keep menuAnimating set so the chain is not interrupted.
     */
    @Override
    public synchronized void onAnimationEnd(Animation animation) {
        if (animation == menuOpenAnimation) {
            menuAnimating = false;
            menuOpened = true;
        } else if (animation == menuCloseAnimation) {
            menuAnimating = false;
            menuOpened = false;
            menuGrayView.setVisibility(INVISIBLE);
        } else if (animation == menuPanelAnimation)
            menuAnimating = false;
        else if (animation == menuHideAndClosePanelAnimation) {
            // Hiding both panels and starting the bar close completes a closeMenu that began with
            // a panel open.
            menuAnimating = true;
            menuPagesPanel.setVisibility(INVISIBLE);
            favorisMenuPanel.setVisibility(INVISIBLE);

            menuCloseAnimation.setAnimationListener(this);
            menuCloseAnimation.setDuration(200L);
            startAnimation(menuCloseAnimation);
        } else if (animation == menuHidePanelAnimation) {
            // Both panels are hidden before nextPanel is shown, so only the requested one slides
            // in.
            menuPagesPanel.setVisibility(INVISIBLE);
            favorisMenuPanel.setVisibility(INVISIBLE);
            menuAnimating = true;
            nextPanel.setVisibility(VISIBLE);


            menuPanelAnimation.setAnimationListener(this);
            menuPanelAnimation.setDuration(200L);
            startAnimation(menuPanelAnimation);
        } else
            menuAnimating = false;
        // Any finished animation reported here also removes the tutorial popup.
        if (tutorialPopupView.getVisibility() == View.VISIBLE) {
            tutorialPopupView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Posted to the view's message queue, so the stack update, button visibility, statistic and
     * flash all run on the UI thread whichever thread reports the change.
     */
    @Override
    public void didChangePageTo(final int page) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (previousPages) {
                    previousPages.add(page);
                    // Same rule as onLayout: shown only when a page was read before this one.
                    menuPrevPage.setVisibility(previousPages.size() > 1 ? VISIBLE : INVISIBLE);

                    FCReadActivity activity = (FCReadActivity) getContext();
                    // The statistic reports a one-based page number, so page 0 is sent as "1".
                    statisticManager
                            .sendTag(new StatisticTagBuilder(StatisticType.FLURRY,
                                            StatisticType.XITI)
                                    .flurryMessage("readPages")
                                    .xityMessage("contentPubName::lecture::pageNumber")
                                    .contentName(
                                            activity.getContentName())
                                    .contentDate(activity.getContentDate())
                                    .pageNumber(String.valueOf(page + 1))
                                    .xityLevel2(2).xitiType(XitiType.navigation).build());

                }

                // The corner animation view fades in over 250 ms; fillAfter keeps each end state,
                // so it stays shown until the fade-out.
                AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
                alphaAnim.setDuration(250L);
                alphaAnim.setFillBefore(true);
                alphaAnim.setFillAfter(true);
                menuOpenAnimationView.startAnimation(alphaAnim);

                // 500 ms after the fade-in starts it fades out over 750 ms and stays transparent,
                // flashing once per page change.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
                        alphaAnim.setDuration(750L);
                        alphaAnim.setFillBefore(true);
                        alphaAnim.setFillAfter(true);
                        menuOpenAnimationView.startAnimation(alphaAnim);
                    }
                }, 500L);
            }
        });
    }
}
