package com.melvarex.model;

/**
 * Another application of the publisher, listed in the associated applications screen.
 */
public class AssociatedApplication {
	public String label;
	public String description;
	public String iconURL;
	public String linkInStore;
	public String urlScheme;
	public String packageName;
}
