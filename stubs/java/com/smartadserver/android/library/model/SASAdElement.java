/*
 * Stand-in for the Smart AdServer display SDK (com.smartadserver.android.library), which no
 * registry serves. Only the members the app calls; it serves no ad.
 */
package com.smartadserver.android.library.model;

/**
 * A loaded ad. The stand-in never loads one.
 */
public class SASAdElement {
}
