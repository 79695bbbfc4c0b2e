package com.melvarex.mozzo.views;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;

/**
 * A view showing an interactive component over a page, child of MozzoMagView.
 */
public interface MozzoIACView {

    MozzoIAComponent getComponent();

    /** Places the view over the page; called on every layout of the page view. */
    void layout();

    void setMasking(MozzoBitmap bmp);

    /** Stops the view and frees its bitmaps. */
    void unload();

    /** Closes the view: it leaves the page view. */
    void reverseEffect();
}
