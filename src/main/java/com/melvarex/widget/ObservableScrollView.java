/*
 * Every scroll change and every finger lift restart one delayed check. When that check runs with
 * no finger down, the listener gets onScrollStopped with the current position. Touch state is
 * tracked in dispatchTouchEvent, which sees each event before the children or the scroll handling
 * do. Example: a fling that changes the scroll every frame for 400 ms keeps pushing the check
 * back, so the stop is reported about 100 ms after its last frame.
 */
package com.melvarex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that tells a listener when it scrolls and when it has stopped: no finger
 * on it and no scroll change for STOP_DELAY ms.
 */
public class ObservableScrollView extends HorizontalScrollView {

    private static final long STOP_DELAY = 100;

    public interface ScrollViewListener {
        void onScrollChanged(int x, int y, int oldx, int oldy);

        void onScrollStopped(int x, int y);
    }

    private ScrollViewListener scrollViewListener;
    private boolean isTouched;

    private final Runnable scrollStoppedRunnable = new Runnable() {
        @Override
        public void run() {
            // A finger resting still after a drag is not a stop; the lift schedules a new check.
            if (!isTouched && scrollViewListener != null)
                scrollViewListener.onScrollStopped(getScrollX(), getScrollY());
        }
    };

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null)
            scrollViewListener.onScrollChanged(x, y, oldx, oldy);
        waitForScrollStop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            isTouched = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            isTouched = false;
            // A lift schedules a check even when nothing scrolled, so a tap also ends in
            // onScrollStopped about 100 ms later.
            waitForScrollStop();
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    private void waitForScrollStop() {
        // Removing first keeps a single pending check; otherwise each scroll frame would queue its
        // own and the listener would hear several stops.
        removeCallbacks(scrollStoppedRunnable);
        postDelayed(scrollStoppedRunnable, STOP_DELAY);
    }
}
