/*
 * Holds one catalogue issue: its purchase data, its display settings and the files behind it
 * (document, enrichments, reflow), each with a URL, a timestamp and a size. fillObjectFromJSON
 * reads a JSON record and fills missing fields with defaults derived from contentId. parseToJSON
 * writes the fields back under the same keys, so the record can be stored and reloaded. The rest
 * of the state is a list of parts marked for download, a snapshot of file metadata that can be
 * saved and later restored, and a static sort option that compareTo reads. Two issues are equal
 * when their contentId strings match.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.billing.BillingManager;
import com.melvarex.mozzo.data.MozzoIssue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue implements Comparable<Issue> {
	public enum SortOption { DESCRIPTION, PUBLICATION_DATE };
	public enum PartToDownload { DOCUMENT, ENRICHEMENT, REFLOW };
	public static enum IssueFileState { DEFAULT, PENDING, DOWNLOADING };

	/**
	 * Shared by all instances and read by compareTo on each call, so setting it before a sort
	 * picks the key for the whole sort; null and PUBLICATION_DATE both sort by publicationDate.
	 */
	public static SortOption sortOption;

	public String contentId;
	public String contentName;
	public boolean isSupplement;
	/**
	 * Filled from the nested "supplement" object; that nested issue gets isSupplement set to true
	 * after its own fill.
	 */
	public Issue supplement;
	public String productId;
	public BillingManager.PurchaseItemType purchaseItemType;
	public boolean isEnabled;
	public int previewDurationInSeconds;
	public boolean isFree;
	public String description;
	public String publicationDate;
	public String periodicity;
	public String onePageMode;
	public String flipPageMode;
	public MozzoIssue.ReadingDirection readingDirection;

	public String coverURLHD;
	public String coverURL;
	public long coverTimestamp;

	public String documentName;
	public String documentURL;
	public long documentTimestamp;
	public long documentSize;

	public String enrichementsFileName;
	public String enrichementsURL;
	public long enrichmentsTimestamp;
	public boolean hasEnrichments;
	public long enrichmentsSize;

	public String reflowFileName;
	public String reflowURL;
	public long reflowTimestamp;
	public boolean hasReflow;
	public long reflowSize;

	/**
	 * Ordered list that addPartToBeDownloaded keeps free of duplicates; it is copied into and out
	 * of Memento.
	 */
	private List<PartToDownload> partsToDownload = new ArrayList<PartToDownload>();
	/**
	 * Null until saveStateToInternalMemento is first called; each later call replaces the previous
	 * snapshot.
	 */
	private Memento issueMemento;

	public String localStoragePath;

	/**
	 * Adds the part only if it is absent, so repeated calls keep one entry at its first position.
	 */
	public void addPartToBeDownloaded(PartToDownload addedPartToDownload) {
		if(!partsToDownload.contains(addedPartToDownload)) {
			partsToDownload.add(addedPartToDownload);
		}
	}

	public boolean isPartGoingToBeDownloaded(PartToDownload partToDownload) {
		return partsToDownload.contains(partToDownload);
	}

	public void clearToBeDownloadedParts() {
		partsToDownload.clear();
	}

	public boolean issueHasPartsToBeDownloaded() {
		return !partsToDownload.isEmpty();
	}

// Begin JSON methods

	public void fillObjectFromJSON(JSONObject jsonObject) {
		// A missing contentId, productId, publicationDate, onePageMode or flipPageMode throws
		// JSONException, which is only logged; fields set before that point keep their new values
		// and later ones keep their old values. A non-numeric PreviewDurationInSeconds or
		// timestamp string throws NumberFormatException, which is not caught here.
		try {
			contentId = jsonObject.getString("contentId");

			if(jsonObject.has("contentName")) {
				contentName = jsonObject.getString("contentName");
			} else {
				contentName = "";
			}

			productId = jsonObject.getString("productId");
			// The product id "F" marks a free issue; parseToJSON writes "F" back when isFree is
			// set.
			isFree = TextUtils.equals(productId, "F");

			if(jsonObject.has("type")) {
				// Only "non-consumable" maps to MANAGED; any other present value maps to
				// CONSUMABLE, and an absent key also gives MANAGED.
				purchaseItemType = TextUtils.equals(jsonObject.getString("type"), "non-consumable") ? BillingManager.PurchaseItemType.MANAGED : BillingManager.PurchaseItemType.CONSUMABLE;
			} else {
				purchaseItemType = BillingManager.PurchaseItemType.MANAGED;
			}

			if(jsonObject.has("enabled")) {
				// Only the value 1 enables the issue; 0, 2 or any other number disables it, and an
				// absent key enables it.
				isEnabled = jsonObject.getInt("enabled") == 1;
			} else {
				isEnabled = true;
			}

			if(jsonObject.has("PreviewDurationInSeconds")) {
				previewDurationInSeconds = Integer.parseInt(jsonObject.getString("PreviewDurationInSeconds"));
			} else {
				previewDurationInSeconds = 0;
			}

			publicationDate = jsonObject.getString("publicationDate");

			// When the key is absent, documentSize keeps what it held before, which is zero for a
			// new object.
			if(jsonObject.has("documentMZSize")) {
				documentSize = jsonObject.getLong("documentMZSize");
			}

			onePageMode = jsonObject.getString("onePageMode");
			flipPageMode = jsonObject.getString("flipPageMode");

			// Only the exact string "RightToLeft" selects right-to-left; an absent key or any
			// other value gives left-to-right.
			if(jsonObject.has("ReadingDirection") && TextUtils.equals(jsonObject.getString("ReadingDirection"), "RightToLeft")) {
				readingDirection = MozzoIssue.ReadingDirection.RIGHT_TO_LEFT;
			} else {
				readingDirection = MozzoIssue.ReadingDirection.LEFT_TO_RIGHT;
			}

			if(jsonObject.has("coverURL")) {
				coverURL = jsonObject.getString("coverURL");
			} else {
				// The default cover is HTTP_DOMAIN followed by contentId and ".png", so with
				// contentId "123" the URL ends in "123.png"; the HD default below uses ".jpg"
				// instead.
				coverURL = String.format(Locale.US, "%s%s.png", AppParameters.HTTP_DOMAIN, contentId);
			}

			if(jsonObject.has("coverURLHD")) {
				coverURLHD = jsonObject.getString("coverURLHD");
			} else {
				coverURLHD = String.format(Locale.US, "%s%s.jpg", AppParameters.HTTP_DOMAIN, contentId);
			}

			// Always derived from contentId, whatever the JSON holds, and it must be set before
			// the documentURL default below uses it.
			documentName = String.format("%s.mz", contentId);

			if(jsonObject.has("partsToDownload")) {
				// The old list is replaced only when the key is present; otherwise parts already
				// marked stay. Each name must match a PartToDownload constant exactly, or valueOf
				// throws an IllegalArgumentException that is not caught. Entries are added without
				// the duplicate check of addPartToBeDownloaded.
				partsToDownload.clear();

				JSONArray partsToDownloadJsonArray = jsonObject.getJSONArray("partsToDownload");
				for(int i = 0 ; i < partsToDownloadJsonArray.length() ; i++) {
					partsToDownload.add(PartToDownload.valueOf(partsToDownloadJsonArray.getString(i)));
				}
			}

			if(jsonObject.has("localStoragePath")) {
				localStoragePath = jsonObject.getString("localStoragePath");
			}

			if(jsonObject.has("documentURL")) {
				documentURL = jsonObject.getString("documentURL");
			} else {
				documentURL = String.format(Locale.US, "%s%s", AppParameters.HTTP_DOMAIN, documentName);
			}

			if(jsonObject.has("coverTimestamp")) {
				coverTimestamp = Long.parseLong(jsonObject.getString("coverTimestamp"));
			}

			if(jsonObject.has("documentMZDate")) {
				documentTimestamp = Long.parseLong(jsonObject.getString("documentMZDate"));
			}

			if(jsonObject.has("description")) {
				description = jsonObject.getString("description");
			} else {
				// Without a description, one is built by reformatting publicationDate from
				// yyyy-MM-dd to dd/MM/yyyy; if parsing fails, description keeps its previous
				// value, which is null for a new object.
				SimpleDateFormat simpleDateFormatLoaded = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				SimpleDateFormat simpleDateFormatFormatted = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

				try {
					Date date = simpleDateFormatLoaded.parse(publicationDate);
					description = simpleDateFormatFormatted.format(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			if(jsonObject.has("periodicity")) {
				periodicity = jsonObject.getString("periodicity");
			}

			if(jsonObject.has("enrichmentsDate")) {
				enrichmentsTimestamp = Long.parseLong(jsonObject.getString("enrichmentsDate"));
				// The flag is only ever set to true here, so refilling from JSON without
				// enrichmentsDate leaves an earlier true in place.
				hasEnrichments = true;
			}

			// Derived as contentId plus "_1.zip" and needed before the enrichementsURL default
			// below; the reflow file name is built the same way with "_reflow.zip".
			enrichementsFileName = String.format("%s_1.zip", contentId);

			if(jsonObject.has("enrichmentsSize")) {
				enrichmentsSize = jsonObject.getLong("enrichmentsSize");
			}

			if(jsonObject.has("enrichementsURL")) {
				enrichementsURL = jsonObject.getString("enrichementsURL");
			} else {
				enrichementsURL = String.format(Locale.US, "%s%s", AppParameters.HTTP_DOMAIN, enrichementsFileName);
			}

			if(jsonObject.has("reflowDate")) {
				reflowTimestamp = Long.parseLong(jsonObject.getString("reflowDate"));
				hasReflow = true;
			}

			reflowFileName = String.format("%s_reflow.zip", contentId);

			if(jsonObject.has("reflowSize")) {
				reflowSize = jsonObject.getLong("reflowSize");
			}

			if(jsonObject.has("reflowURL")) {
				reflowURL = jsonObject.getString("reflowURL");
			} else {
				reflowURL = String.format(Locale.US, "%s%s", AppParameters.HTTP_DOMAIN, reflowFileName);
			}

			// The new object's isSupplement is still false during its own fill, so a supplement
			// nested inside the supplement is parsed as well; the flag is set only afterwards.
			if(!isSupplement && jsonObject.has("supplement")) {
				JSONObject supplementJsonObject = jsonObject.getJSONObject("supplement");

				supplement = new Issue();
				supplement.fillObjectFromJSON(supplementJsonObject);

				supplement.isSupplement = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the fields back under the keys fillObjectFromJSON reads, and returns null if any put
	 * throws JSONException. coverTimestamp and enabled are not written, so a reload leaves
	 * coverTimestamp untouched and sets isEnabled to true; an empty contentName is left out and
	 * reloads as empty.
	 */
	public JSONObject parseToJSON() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("contentId", contentId);
			jsonObject.put("type", purchaseItemType == BillingManager.PurchaseItemType.MANAGED ? "non-consumable" : "consumable");

			if(!TextUtils.isEmpty(contentName)) {
				jsonObject.put("contentName", contentName);
			}

			if(isFree) {
				jsonObject.put("productId", "F");
			} else {
				jsonObject.put("productId", productId);
			}

			if(previewDurationInSeconds > 0) {
				jsonObject.put("PreviewDurationInSeconds", String.valueOf(previewDurationInSeconds));
			}

			// org.json's put removes the key when the value is null, so an unset periodicity,
			// description or localStoragePath is left out; a missing description then triggers the
			// date-based fallback on reload.
			jsonObject.put("periodicity", periodicity);
			jsonObject.put("description", description);
			jsonObject.put("publicationDate", publicationDate);

			if(!partsToDownload.isEmpty()) {
				JSONArray partsToDownloadJsonArray = new JSONArray();

				for(PartToDownload partToDownload : partsToDownload) {
					partsToDownloadJsonArray.put(partToDownload.toString());
				}

				jsonObject.put("partsToDownload", partsToDownloadJsonArray);
			}

			jsonObject.put("localStoragePath", localStoragePath);

			jsonObject.put("coverURL", coverURL);
			jsonObject.put("coverURLHD", coverURLHD);
			// documentURL must be non-null here, because calling toString on null throws a
			// NullPointerException that the JSONException handler does not catch.
			jsonObject.put("documentURL", documentURL.toString());

			if(hasEnrichments) {
				// Timestamps are written as numbers; on reload fillObjectFromJSON reads them with
				// getString and parseLong, which works because org.json converts numbers to
				// strings.
				jsonObject.put("enrichmentsDate", enrichmentsTimestamp);
			}

			jsonObject.put("enrichementsURL", enrichementsURL);
			jsonObject.put("enrichmentsSize", enrichmentsSize);

			if(hasReflow) {
				jsonObject.put("reflowDate", reflowTimestamp);
			}

			jsonObject.put("reflowURL", reflowURL);
			jsonObject.put("reflowSize", reflowSize);

			jsonObject.put("onePageMode", onePageMode);
			jsonObject.put("flipPageMode", flipPageMode);

			// A null readingDirection writes no key, and such a record reloads as left-to-right.
			if(readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT) {
				jsonObject.put("ReadingDirection", "LeftToRight");
			} else if(readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT) {
				jsonObject.put("ReadingDirection", "RightToLeft");
			}

			// After fillObjectFromJSON, documentName is always set from contentId, so the document
			// timestamp and size are written for any issue that was filled.
			if(documentName != null && documentName != "") {
				jsonObject.put("documentMZDate", documentTimestamp);
				jsonObject.put("documentMZSize", documentSize);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObject = null;
		}

		return jsonObject;
	}

// End JSON methods

	@Override
	public String toString() {
		// readingDirection must be non-null here, since toString is called on it directly.
		return String.format(Locale.getDefault(), "ContentId = %s\nPreview = %d\nProductId = %s\nLocalStoragePath = %s\nPurchaseItemType = %s\nPeriodicity = %s\nIsFree = %s\nDescription = %s\nPublicationDate = %s\nOnePageMode = %s\nFlipPageMode = %s\nReadingPage = %s\nPartToDownload = %s",
				contentId, previewDurationInSeconds, productId, localStoragePath, purchaseItemType, periodicity, isFree, description, publicationDate, onePageMode, flipPageMode, readingDirection.toString(), partsToDownload.toString());
	}

	/**
	 * Reads the static sortOption on each call: DESCRIPTION compares description strings, and any
	 * other value compares publicationDate strings, which gives date order for yyyy-MM-dd values.
	 * A null in the compared field of either issue throws NullPointerException.
	 */
	@Override
	public int compareTo(Issue anotherIssue) {
		return (sortOption == SortOption.DESCRIPTION) ? description.compareTo(anotherIssue.description) : publicationDate.compareTo(anotherIssue.publicationDate);
	}

	/**
	 * Identity is contentId alone, so two records with different metadata but the same id are
	 * equal; hashCode below uses the same field, so equality and hash lookups agree.
	 */
	@Override
	public boolean equals(Object anotherIssue) {
		return anotherIssue instanceof Issue && TextUtils.equals(((Issue) anotherIssue).contentId, contentId);
	}

	@Override
	public int hashCode() {
		return contentId == null ? 0 : contentId.hashCode();
	}

	/**
	 * Holds the size, timestamp and presence fields of the three downloadable parts plus a list of
	 * marked parts; URLs, names and purchase data are not part of it.
	 */
	private class Memento {
		public long documentSize;
		public long documentTimestamp;

		public boolean hasEnrichments;
		public long enrichmentsSize;
		public long enrichmentsTimestamp;

		public boolean hasReflow;
		public long reflowSize;
		public long reflowTimestamp;

		private List<PartToDownload> partsToDownload;
	}

	/**
	 * The list is copied into a new ArrayList, so later changes to partsToDownload do not alter
	 * the snapshot.
	 */
	public void saveStateToInternalMemento() {
		issueMemento = new Memento();

		issueMemento.documentSize = documentSize;
		issueMemento.documentTimestamp = documentTimestamp;
		issueMemento.hasEnrichments = hasEnrichments;
		issueMemento.enrichmentsSize = enrichmentsSize;
		issueMemento.enrichmentsTimestamp = enrichmentsTimestamp;
		issueMemento.hasReflow = hasReflow;
		issueMemento.reflowSize = reflowSize;
		issueMemento.reflowTimestamp = reflowTimestamp;
		issueMemento.partsToDownload = new ArrayList<PartToDownload>();
		issueMemento.partsToDownload.addAll(partsToDownload);
	}

	/**
	 * Does nothing if no snapshot was ever saved. The issue gets a copy of the snapshot's list, so
	 * the snapshot can be restored again.
	 */
	public void restoreStateFromInternalMemento() {
		// Only Memento's fields are rolled back; every other field keeps its current value.
		if(issueMemento != null) {
			documentSize = issueMemento.documentSize;
			documentTimestamp = issueMemento.documentTimestamp;
			hasEnrichments = issueMemento.hasEnrichments;
			enrichmentsSize = issueMemento.enrichmentsSize;
			enrichmentsTimestamp = issueMemento.enrichmentsTimestamp;
			hasReflow = issueMemento.hasReflow;
			reflowSize = issueMemento.reflowSize;
			reflowTimestamp = issueMemento.reflowTimestamp;
			partsToDownload = new ArrayList<PartToDownload>(issueMemento.partsToDownload);
		}
	}
}
