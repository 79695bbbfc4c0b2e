package com.melvarex.mozzo;

/**
 * Receives the reading events of the reader: pages shown and interactive components opened.
 */
public interface MozzoStatisticListener {

    void onOpenMenu();

    void onOpenMenuSettings();

    void onOpenMenuPageController();

    void onPrint();

    /**
     * @param pagesNumber the visible pages, 1-based; -1 marks an empty slot
     * @param changePage  true when the pages changed since the last call
     */
    void onReadPage(int[] pagesNumber, boolean changePage);

    /**
     * @param page 1-based page of the component
     */
    void onInterractivityStart(String mediaName, String type, int page, boolean fullscreen);

    void onInterractivityStop(String mediaName);
}
