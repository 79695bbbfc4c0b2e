/*
 * Callbacks the enlistment flow uses to prompt for an identifier or a code; message carries an
 * error text or null.
 */
package com.melvarex.mozzo.data;

import android.content.Context;

public interface MozzoEnlistUI {

	public void askForEnlistmentIdentifier(Context context, String contentId, MozzoEnlistListener postEnlistListener, String message);
	
	public void askForEnlistmentCode(Context context, String contentId, MozzoEnlistListener postEnlistListener, String message);
}
