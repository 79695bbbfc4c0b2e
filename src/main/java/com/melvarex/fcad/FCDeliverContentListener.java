package com.melvarex.fcad;

import java.util.Date;

/**
 * Told the period during which an interstitial campaign delivers content.
 */
public interface FCDeliverContentListener {
	void onFCADisDeliveringContentOnPeriod(Date start, Date end);
}
