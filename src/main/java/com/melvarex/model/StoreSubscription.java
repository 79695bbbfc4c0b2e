/*
 * Maps a store subscription to and from JSON: the product id is stored under "subId" and the
 * periodicity as one of five short codes. The two JSON methods are inverses for those codes.
 * Validity compares today's date, written as yyyy-MM-dd, with the inherited endDate.
 */
package com.melvarex.model;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreSubscription extends Subscription {

	/** periodicity */
	public Periodicity periodicity;

	/** product id */
	public String productId;

	@Override
	void fillObjectPropertiesFromJSON(JSONObject object) throws JSONException {
		// getString throws JSONException when "subId" is absent, so parsing stops before
		// periodicity is read.
		this.productId = object.getString("subId");
		// An absent key or an unrecognised code leaves periodicity as it was.
		if (object.has("periodicity")) {
			if (TextUtils.equals(object.getString("periodicity"), "d7")) {
				this.periodicity = Periodicity.WEEKLY;
			} else if (TextUtils.equals(object.getString("periodicity"), "m1")) {
				this.periodicity = Periodicity.MONTHLY;
			} else if (TextUtils.equals(object.getString("periodicity"), "m3")) {
				this.periodicity = Periodicity.QUARTERLY;
			} else if (TextUtils.equals(object.getString("periodicity"), "m6")) {
				this.periodicity = Periodicity.SEMI_ANNUALLY;
			} else if (TextUtils.equals(object.getString("periodicity"), "y1")) {
				this.periodicity = Periodicity.ANNUALLY;
			}
		}
	}

	@Override
	void parsePropertiesToJSON(JSONObject object) throws JSONException {
		object.put("subId", this.productId);
		// When periodicity is null, no "periodicity" key is written.
		if (this.periodicity == Periodicity.WEEKLY) {
			object.put("periodicity", "d7");
		} else if (this.periodicity == Periodicity.MONTHLY) {
			object.put("periodicity", "m1");
		} else if (this.periodicity == Periodicity.QUARTERLY) {
			object.put("periodicity", "m3");
		} else if (this.periodicity == Periodicity.SEMI_ANNUALLY) {
			object.put("periodicity", "m6");
		} else if (this.periodicity == Periodicity.ANNUALLY) {
			object.put("periodicity", "y1");
		}

	}

	public boolean isSubscriptionStillValid() {
		// compare strings in the format (yyyy-MM-dd)
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date todayDate = new Date();
		String currentDate = sdf.format(todayDate);
		// Zero-padded yyyy-MM-dd strings sort in date order, so a plain string comparison works;
		// equal strings give 0, so the end day itself still counts as valid.
		int compare = currentDate.compareTo(this.endDate);
		return compare <= 0;

	}

	public enum Periodicity {
		WEEKLY, MONTHLY, QUARTERLY, SEMI_ANNUALLY, ANNUALLY
	}

}
