package com.melvarex.fcad;

import java.util.Map;

/**
 * Results of an ad request, on the main thread: onFCADJSONReceived always comes first (hasAd is
 * false on any failure); onFCAdReadyToDisplay follows when the ad's images are ready.
 */
public interface FCAdObjectListener {
	void onFCADJSONReceived(boolean hasAd, Map<String, String> params);

	void onFCAdReadyToDisplay();
}
