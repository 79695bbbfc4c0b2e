package com.melvarex.mozzo;

import android.view.View;

/**
 * A view drawn over the pages by the controller (addExtraComponent), which sizes and places it.
 */
public interface MozzoCmptOverController {

    void layout(MozzoReaderController controller);

    void measure(MozzoReaderController controller, int w, int h);

    void destroy();

    View getView();
}
