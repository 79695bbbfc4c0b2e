package com.melvarex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view of the application's screens. The application ships no Open Sans font file, so the
 * text keeps the default typeface.
 */
public class OpenSansTextView extends TextView {

	public OpenSansTextView(Context context) {
		super(context);
	}

	public OpenSansTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
