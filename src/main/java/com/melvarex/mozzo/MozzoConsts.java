package com.melvarex.mozzo;

/**
 * Settings of the reader engine. The RES_* fields are the host app's resource ids (close button
 * drawables, full-screen web and video layouts and their views); the host sets them before it
 * creates a MozzoReaderController.
 */
public class MozzoConsts {

    /** Version of the reader engine, shown in the settings screen. */
    public static String VERSION = "1.0";

    /** Whether page and mask bitmaps are drawn with bilinear filtering. */
    public static boolean FILTER_BITMAP = true;

    public static int RES_DRAW_CLOSE_BMP;
    public static int RES_DRAW_CLOSE_SEL;
    public static int RES_RELATIVE_LAYOUT_FULLSCREEN_WEBVIEW;
    public static int RES_WEBVIEW_VIDEO_FULLSCREEN;
    public static int RES_WEBVIEW_VIDEO_FULLSCREEN_MAIN_CONTENT;
    public static int RES_WEBVIEW_VIDEO_FULLSCREEN_CUSTOM_CONTENT;
    public static int RES_ID_FULLSCREEN_WEBVIEW;
    public static int RES_ID_FULLSCREEN_WEBVIEW_CLOSE_BUTTON;
    public static int RES_ID_FULLSCREEN_WEBVIEW_LOADER;
}
