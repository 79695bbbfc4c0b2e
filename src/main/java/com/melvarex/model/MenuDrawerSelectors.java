/*
 * Groups integer identifiers for the menu drawer entries as public static fields. They are not
 * final, so any code can reassign one, and every later reader then sees the new value.
 */
package com.melvarex.model;

/**
 * Utility class for menu drawer items
 */
public class MenuDrawerSelectors {
    public static int APPLICATIONS = 2130837551;
    public static int CHECK = 2130837556;
    public static int ABOUT = 2130837504;
    public static int EDITIONS = 2130837570;
    public static int FREE_EDITIONS = 2130837583;
    public static int HORS_SERIE = 2130837595;
    public static int LIBRARY = 2130837601;
    public static int SETTINGS = 2130837703;
    public static int PRIVACY = 2130837700;
    public static int TWITTER = 2130837715;
    public static int FACEBOOK = 2130837582;
    public static int SUBSCRIPTION = 2130837713;
    public static int WEB_MENU = 2130837716;
}
