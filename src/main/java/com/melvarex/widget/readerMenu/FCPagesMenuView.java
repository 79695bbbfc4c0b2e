package com.melvarex.widget.readerMenu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.controllers.FCReadActivity;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Page selector panel: a horizontal strip of page thumbnails with their numbers. A tap on a
 * thumbnail opens that page and closes the menu. Without slide mode, landscape shows the pages as
 * spreads (first page alone, then pairs); right-to-left issues run from right to left.
 */
public class FCPagesMenuView extends FrameLayout {

    public FCReaderMenuView menuView;
    /**
     * Set by preparePageSelector, so FCReaderMenuView prepares the strip only once.
     */
    public boolean initialized = false;
    /**
     * Orientation the strip was last laid out for. FCReaderMenuView keeps it up to date.
     */
    public int orientation;

    private WeakReference<MozzoReaderController> controller;
    private boolean slideMode;
    private boolean rightToLeft;
    private int pageCount;
    private HorizontalScrollView scrollView;
    /**
     * One child per page, in screen order from the left.
     */
    private LinearLayout strip;

    public FCPagesMenuView(Context context) {
        super(context);
    }

    public FCPagesMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FCPagesMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Called from the menu's onLayout, so the thumbnails are added once that layout pass is over.
     */
    public void preparePageSelector(WeakReference<MozzoReaderController> controller, boolean slideMode) {
        this.controller = controller;
        this.slideMode = slideMode;
        initialized = true;
        post(new Runnable() {
            @Override
            public void run() {
                buildStrip();
            }
        });
    }

    private void buildStrip() {
        MozzoReaderController readerController = controller.get();
        if (readerController == null)
            return;
        rightToLeft = ((FCReadActivity) getContext()).readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT;
        pageCount = readerController.mzFile.getPageCount();
        int padding = Utils.convertDpIntoItsEquivalentPx(getContext(), 6);

        scrollView = new HorizontalScrollView(getContext());
        strip = new LinearLayout(getContext());
        strip.setPadding(padding, padding, padding, padding);
        scrollView.addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        for (int i = 0; i < pageCount; i++) {
            final int page = pageAt(i);
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(0, padding / 2, 0, padding / 2);

            // The thumbnail takes the height left by the number and keeps its aspect ratio.
            ImageView thumb = new ImageView(getContext());
            thumb.setAdjustViewBounds(true);
            try {
                thumb.setImageBitmap(readerController.mzFile.getPage(page).getMiniThumb().bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
            item.addView(thumb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1));

            TextView number = new TextView(getContext());
            number.setText(String.valueOf(page + 1));
            number.setTextColor(Color.WHITE);
            number.setGravity(Gravity.CENTER_HORIZONTAL);
            item.addView(number, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controller.get() != null)
                        controller.get().goToPage(page, false);
                    menuView.closeMenu();
                }
            });
            strip.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        applySpreads();
        setCurrentPage();
    }

    /**
     * Page shown at a position of the strip, counted from the left.
     */
    private int pageAt(int position) {
        return rightToLeft ? pageCount - 1 - position : position;
    }

    /**
     * Separates the thumbnails, except the two halves of a spread: pages 1-2, 3-4, ... (0-based)
     * in landscape without slide mode.
     */
    private void applySpreads() {
        boolean spreads = !slideMode && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int gap = Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
        for (int i = 1; i < strip.getChildCount(); i++) {
            boolean sameSpread = spreads && (pageAt(i) + 1) / 2 == (pageAt(i - 1) + 1) / 2;
            ((LinearLayout.LayoutParams) strip.getChildAt(i).getLayoutParams()).leftMargin = sameSpread ? 0 : gap;
        }
        strip.requestLayout();
    }

    /**
     * Called from the menu's onLayout after a rotation: regroups the spreads after that pass.
     */
    public void orientationChanged() {
        post(new Runnable() {
            @Override
            public void run() {
                if (strip != null) {
                    applySpreads();
                    setCurrentPage();
                }
            }
        });
    }

    /**
     * Highlights the page on screen and scrolls its thumbnail to the middle of the strip.
     */
    public void setCurrentPage() {
        if (strip == null || controller.get() == null)
            return;
        int current = controller.get().getCurrentPage();
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setBackgroundColor(pageAt(i) == current ? 0x80FFFFFF : Color.TRANSPARENT);
        }
        final View item = strip.getChildAt(pageAt(current));
        if (item != null) {
            // Posted behind any pending layout, so the thumbnail has its position.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(item.getLeft() + (item.getWidth() - scrollView.getWidth()) / 2, 0);
                }
            });
        }
    }
}
