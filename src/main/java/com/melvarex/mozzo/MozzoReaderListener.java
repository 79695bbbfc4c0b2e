package com.melvarex.mozzo;

/**
 * Listener of a MozzoReaderController (its listener field). Each gesture is offered to it before
 * the reader handles it; returning true means it took the gesture and the reader does nothing.
 */
public interface MozzoReaderListener {

    /**
     * @param hasBeenHandledByReader true for a tap on the page itself, false for a tap on an
     *                               interactive component, which the reader then opens or closes
     */
    boolean onSingleTap(float x, float y, boolean hasBeenHandledByReader);

    boolean onScale(float x, float y, float factor);

    boolean onScroll(float x, float y, float startX, float startY);

    /**
     * @param direction 0 left, 1 right, 2 up, 3 down
     */
    boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY);

    boolean onDoubleTap(float x, float y);

    /**
     * Called after every page change (0-based page).
     */
    void didChangePageTo(int page);
}
