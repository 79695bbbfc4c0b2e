/*
 * Part of the stand-in server (see StubServer): its data and answers. Reads the catalogue in
 * stubs/server/data (app.json, issues.json, accounts.json, ads.json), builds the files it serves,
 * and computes each reply from the request and that data.
 */
package com.melvarex.stubserver;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads app.json, issues.json, accounts.json and ads.json from one folder, indexes each issue by
 * contentId (category issues, kiosk entry issues and nested supplements), and builds the bytes of
 * cover images, issue parts, application icons and ad images into an in-memory file map. answer
 * routes each request by host: API hosts go to service, which checks an MD5 token (except for
 * enlist calls) and dispatches on the last path segment; file hosts serve the map with byte ranges
 * and injected errors; the ad host picks a campaign; web hosts render small HTML pages. The test
 * mutators change the same JSON objects and part table under the lock that answer takes, and most
 * of them move lastChange, which decides the "not modified" refusal.
 */
class Catalogue {

	/** One reply: HTTP code, content type, body and extra headers. */
	static class Reply {
		final int code;
		final String type;
		final byte[] body;
		/**
		 * Mutable so that file and page can add Content-Range or Location after building the
		 * reply.
		 */
		final Map<String, String> headers = new HashMap<String, String>();

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	/** Date (seconds) and version of one part of an issue; a deleted part is no longer served. */
	static class Part {
		/**
		 * Parsed from the data's date string; changePart only ever raises it.
		 */
		long date;
		/**
		 * Passed to IssueFiles when the part's file is rebuilt, and raised by each change that
		 * does not delete the part.
		 */
		int version = 1;
		boolean deleted;
	}

	/** The parts of an issue (names of Issue.PartToDownload), and their keys in the replies, index by index. */
	static final List<String> PARTS = Arrays.asList("DOCUMENT", "ENRICHEMENT", "REFLOW");
	/**
	 * These arrays are read at the same index as PARTS: for issue X, index 1 is served as X_1.zip
	 * and reported under enrichmentsDate and enrichmentsSize.
	 */
	private static final String[] DATE_KEYS = {"documentMZDate", "enrichmentsDate", "reflowDate"};
	private static final String[] SIZE_KEYS = {"documentMZSize", "enrichmentsSize", "reflowSize"};
	private static final String[] SUFFIXES = {".mz", "_1.zip", "_reflow.zip"};
	/**
	 * Builds the checkContentUpdate keys: "contentEnrichmentTs" is read, and "enrichmentUpdate",
	 * "newEnrichmentSize" and "newEnrichmentTimestamp" are written.
	 */
	private static final String[] WORDS = {"Document", "Enrichment", "Reflow"};
	/** Issue keys of the data that only the server reads. */
	private static final List<String> SERVER_KEYS = Arrays.asList("pages", "template", "downloadAllowed", "enlist", "supplement");

	/**
	 * The mutators change these objects in place, and replies read them on each request.
	 */
	private final JSONObject app, issuesData, accounts, ads;
	/**
	 * Prefix removed from icon URLs to get their file keys, and put back in front of ad image
	 * paths in ad replies.
	 */
	private final String domain;
	/**
	 * Holds the same JSONObject instances as the category and kiosk arrays, so setIssueField also
	 * changes what fetchContent lists. A repeated contentId replaces the earlier object.
	 */
	private final Map<String, JSONObject> issues = new LinkedHashMap<String, JSONObject>();
	/**
	 * Keyed "contentId/PART", e.g. "X/DOCUMENT". A part exists only if the issue data had its date
	 * key.
	 */
	private final Map<String, Part> parts = new HashMap<String, Part>();
	/** Files served on the file hosts, by path without the leading "/". */
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** Files that answer an error code on the main file host (not on the spare one). */
	private final Map<String, Integer> failures = new ConcurrentHashMap<String, Integer>();
	/** When the data last changed (seconds): cached calls whose copy is newer get "not modified". */
	private long lastChange = Instant.now().getEpochSecond();

	/**
	 * A missing key in any of the four files makes the matching getX call throw, so the server
	 * does not start.
	 */
	Catalogue(File dir) throws Exception {
		app = read(dir, "app.json");
		issuesData = read(dir, "issues.json");
		accounts = read(dir, "accounts.json");
		ads = read(dir, "ads.json");
		// Read before the icons are registered, because their keys are cut from it.
		domain = parameters().getString("HTTPDomain");
		JSONArray categories = issuesData.getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			addIssues(categories.getJSONObject(i).getJSONArray("issues"));
		}
		JSONArray kiosks = accounts.getJSONArray("kiosks");
		for (int i = 0; i < kiosks.length(); i++) {
			JSONArray entries = kiosks.getJSONObject(i).getJSONArray("entries");
			for (int j = 0; j < entries.length(); j++) {
				addIssues(entries.getJSONObject(j).getJSONArray("issues"));
			}
		}
		JSONArray applications = app.getJSONArray("associatedApplications");
		for (int i = 0; i < applications.length(); i++) {
			JSONObject application = applications.getJSONObject(i);
			// Assumes iconUrl starts with domain: a URL of domain + "icons/a.png" is stored as
			// "icons/a.png".
			files.put(application.getString("iconUrl").substring(domain.length()), IssueFiles.image(96, 96, application.getString("label"), "png"));
		}
		for (String adId : keys(ads)) {
			JSONArray campaigns = ads.getJSONArray(adId);
			for (int i = 0; i < campaigns.length(); i++) {
				JSONObject campaign = campaigns.getJSONObject(i);
				// Banners get 320x50 portrait and 640x60 landscape images. Other types get 320x480
				// and 480x320.
				boolean banner = campaign.getString("type").equals("BANNER");
				files.put("ads/" + campaign.getString("portrait"), IssueFiles.image(320, banner ? 50 : 480, campaign.getString("campaignName"), "png"));
				files.put("ads/" + campaign.getString("landscape"), IssueFiles.image(banner ? 640 : 480, banner ? 60 : 320, campaign.getString("campaignName"), "png"));
			}
		}
	}

	private static JSONObject read(File dir, String name) throws Exception {
		// Reads the whole file as UTF-8. A missing file or bad JSON throws.
		return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
	}

	private JSONObject parameters() throws JSONException {
		return app.getJSONObject("parameters");
	}

	private void addIssues(JSONArray list) throws Exception {
		for (int i = 0; i < list.length(); i++) {
			JSONObject issue = list.getJSONObject(i);
			String id = issue.getString("contentId");
			issues.put(id, issue);
			// Two cover sizes per issue: 120x160 PNG and 240x320 JPEG.
			files.put(id + ".png", IssueFiles.image(120, 160, id, "png"));
			files.put(id + ".jpg", IssueFiles.image(240, 320, id, "jpg"));
			for (int p = 0; p < PARTS.size(); p++) {
				// A part whose date key is absent gets no Part. changePart can then never create
				// it, and checkContentUpdate always reports 0 for it.
				if (issue.has(DATE_KEYS[p])) {
					Part part = new Part();
					// The date must be a numeric string, or NumberFormatException stops the load.
					part.date = Long.parseLong(issue.getString(DATE_KEYS[p]));
					parts.put(id + "/" + PARTS.get(p), part);
					// Must come after both puts, because build looks up the issue and the part in
					// the maps.
					build(id, p);
				}
			}
			if (issue.has("supplement")) {
				// The supplement is wrapped in a one-element array, so it is indexed, given covers
				// and built like any top-level issue.
				addIssues(new JSONArray().put(issue.getJSONObject("supplement")));
			}
		}
	}

	/** (Re)makes the file of one part of an issue, or removes it when the part is deleted. */
	private void build(String id, int p) throws Exception {
		Part part = parts.get(id + "/" + PARTS.get(p));
		JSONObject issue = issues.get(id);
		// An issue with no "template" gets a null template. A template name missing from
		// "templates" throws.
		JSONObject template = issue.has("template") ? issuesData.getJSONObject("templates").getJSONObject(issue.getString("template")) : null;
		String name = id + SUFFIXES[p];
		if (part.deleted) {
			// After removal, file answers 404 and issueJson drops the part's date and size.
			files.remove(name);
		} else if (p == 0) {
			// Stored without a password; protectedDocument builds password versions on demand.
			files.put(name, MzWriter.build(IssueFiles.document(issue, template, part.version), null));
		} else if (p == 1) {
			files.put(name, IssueFiles.enrichments(template, part.version));
		} else {
			files.put(name, IssueFiles.reflow(template, part.version));
		}
	}

	// Changes made by tests

	synchronized void changePart(String contentId, String partName, boolean deleted) throws Exception {
		// partName must match a PARTS entry exactly. An unknown pair throws before anything
		// changes.
		Part part = parts.get(contentId + "/" + partName);
		if (part == null) {
			throw new IllegalArgumentException("No part " + partName + " for issue " + contentId);
		}
		// Deleting keeps date and version. Restoring or updating raises both and rebuilds the
		// file.
		part.deleted = deleted;
		if (!deleted) {
			// The date rises strictly even if the clock is behind: stored 1000 with a clock at 900
			// gives 1001. A client holding 1000 then gets update 1.
			part.date = Math.max(part.date + 1, Instant.now().getEpochSecond());
			part.version++;
		}
		build(contentId, PARTS.indexOf(partName));
		// Moving lastChange to now means no client timestamp up to this second is refused as "not
		// modified".
		lastChange = Instant.now().getEpochSecond();
	}

	synchronized void setIssueField(String contentId, String key, Object value) throws JSONException {
		// An unknown contentId gives a NullPointerException. A SERVER_KEYS key changes server
		// behaviour without reaching the app.
		issues.get(contentId).put(key, value);
		lastChange = Instant.now().getEpochSecond();
	}

	synchronized byte[] protectedDocument(String contentId, String password) throws Exception {
		JSONObject issue = issues.get(contentId);
		JSONObject template = issue.has("template") ? issuesData.getJSONObject("templates").getJSONObject(issue.getString("template")) : null;
		// Uses the DOCUMENT part's current version, so the content matches the served .mz file.
		// The result is not added to files. An issue without a DOCUMENT part throws.
		return MzWriter.build(IssueFiles.document(issue, template, parts.get(contentId + "/DOCUMENT").version), password);
	}

	void failFile(String name, int code) {
		// 0 clears the failure. Any other code is returned by the main file host for that path
		// until cleared.
		if (code == 0) {
			failures.remove(name);
		} else {
			failures.put(name, code);
		}
	}

	synchronized void setAppParameter(String key, Object value) throws JSONException {
		parameters().put(key, value);
		lastChange = Instant.now().getEpochSecond();
	}

	synchronized void setAppData(String key, Object value) throws JSONException {
		app.put(key, value);
		lastChange = Instant.now().getEpochSecond();
	}

	synchronized void refuseRegistration(boolean refuse) throws JSONException {
		// Leaves lastChange alone, since registerAndroid is not covered by the timestamp check.
		app.put("refuseRegistration", refuse);
	}

	/**
	 * Updates every campaign with that name under every ad id. It does not move lastChange,
	 * because ad replies are not covered by the timestamp check.
	 */
	synchronized void setCampaignEnabled(String campaignName, boolean enabled) throws JSONException {
		for (String adId : keys(ads)) {
			JSONArray campaigns = ads.getJSONArray(adId);
			for (int i = 0; i < campaigns.length(); i++) {
				if (campaigns.getJSONObject(i).getString("campaignName").equals(campaignName)) {
					campaigns.getJSONObject(i).put("enabled", enabled);
				}
			}
		}
	}

	synchronized void setAllowedDevices(String kioskLogin, String... uuIds) throws JSONException {
		// The login is matched without a password and ignoring case. An unknown login throws. No
		// uuIds clears the list, and kioskMenu then accepts any device.
		kiosk(kioskLogin, null, null).put("allowedDevices", new JSONArray(Arrays.asList(uuIds)));
		lastChange = Instant.now().getEpochSecond();
	}

	// Replies

	synchronized Reply answer(StubServer.Request request, String url) throws Exception {
		// The service name is the last path segment ("/a/fetchContent" gives "fetchContent"). File
		// names drop the leading "/". The ad id is the last segment without ".json".
		String host = request.host;
		if (host.startsWith("api.")) {
			return service(request.path.substring(request.path.lastIndexOf('/') + 1), request.params, url);
		} else if (host.equals("files.kiosk.example") || host.equals("spare.kiosk.example")) {
			return file(host, request.path.substring(1), request.range);
		} else if (host.equals("media.ads.example")) {
			return ad(request.path.substring(request.path.lastIndexOf('/') + 1).replace(".json", ""), request.params.get("type"));
		} else if (host.equals("ojd.audience.example")) {
			return new Reply(200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
		} else if (host.equals("web.kiosk.example") || host.equals("kiosk-login.example")) {
			return page(host, request.path, request.params);
		}
		// Any other host gets an empty 404.
		return new Reply(404, "text/plain", new byte[0]);
	}

	private Reply service(String name, Map<String, String> p, String url) throws Exception {
		// Enlist calls are handled before the token check, so they need no token. enlistIdentify
		// looks the identifier up in the issue's list. Any other enlist name compares the code. An
		// unknown issue, or one without "enlist", is refused.
		if (name.startsWith("enlist")) {
			JSONObject enlist = issues.containsKey(p.get("contentId")) ? issues.get(p.get("contentId")).optJSONObject("enlist") : null;
			boolean accepted = enlist != null && (name.equals("enlistIdentify") ? contains(enlist.getJSONArray("identifiers"), p.get("identifier"))
					: enlist.getString("code").equals(p.get("code")));
			return json(accepted ? new JSONObject().put("status", 0) : new JSONObject().put("status", 1).put("error", "Inscription refusée."));
		}
		// The token is the lowercase hex MD5 of url, currentTs, appId and random joined by "|". A
		// missing parameter enters the string as "null". A mismatch gives status 2.
		if (!md5(url + "|" + p.get("currentTs") + "|" + p.get("appId") + "|" + p.get("random")).equals(p.get("token"))) {
			return json(new JSONObject().put("status", 2).put("errorCode", 2));
		}
		// No timestamp counts as 0, so the call is never refused. A non-numeric one throws.
		long clientTimestamp = Long.parseLong(p.containsKey("timestamp") ? p.get("timestamp") : "0");
		// Only these four cached calls use the check, and it is strict: with lastChange 1000, a
		// client at 1001 gets refuse(0), while one at 1000 gets the full reply.
		if (clientTimestamp > lastChange && Arrays.asList("fetchAppInfos", "evolutiveMenu", "fetchContent", "getAssociatedApplications").contains(name)) {
			return refuse(0);
		}
		if (name.equals("fetchAppInfos")) {
			// Copies via toString so that adding status does not write into the stored parameters.
			return json(new JSONObject(parameters().toString()).put("status", 0));
		} else if (name.equals("evolutiveMenu")) {
			return json(new JSONObject(app.getJSONObject("menu").toString()).put("status", 0));
		} else if (name.equals("fetchContent")) {
			return fetchContent(p.get("kiosqueId"));
		} else if (name.equals("loginToKiosk") || name.equals("loginToKioskByProfile")) {
			// String.valueOf turns a missing password or profile into the text "null". That keeps
			// kiosk from treating the call as a login-only match, which a real null password would
			// mean.
			JSONObject kiosk = name.equals("loginToKiosk") ? kiosk(p.get("kiosqueLogin"), String.valueOf(p.get("kiosquePasswordNoMD5")), null)
					: kiosk(null, null, String.valueOf(p.get("profile")));
			return kiosk == null ? refuse(1) : kioskMenu(kiosk, p.get("uuId"));
		} else if (name.equals("loginToEditor")) {
			return loginToEditor(p.get("login"), p.get("password"));
		} else if (name.equals("getAssociatedApplications")) {
			return json(new JSONObject().put("status", 0).put("applications", app.getJSONArray("associatedApplications")));
		} else if (name.equals("purchaseProductAndroid")) {
			return purchase(p.get("productId"), p.get("itemType"));
		} else if (name.equals("checkContentUpdate")) {
			return checkContentUpdate(p);
		} else if (name.equals("checkDownloadAuthorization")) {
			JSONObject issue = issues.get(p.get("contentId"));
			// downloadAllowed defaults to true. An unknown contentId gets the same errorCode 3 as
			// a disallowed issue.
			return issue != null && issue.optBoolean("downloadAllowed", true) ? ok()
					: json(new JSONObject().put("status", 1).put("errorCode", 3).put("errorMessage", "Ce numéro ne peut pas être téléchargé."));
		} else if (name.equals("registerAndroid")) {
			return app.optBoolean("refuseRegistration") ? refuse(5) : ok();
		} else if (name.equals("unregisterAndroid") || name.equals("notifySpareActivation")) {
			return ok();
		}
		// An unknown service name gets an empty 404.
		return new Reply(404, "text/plain", new byte[0]);
	}

	private Reply fetchContent(String kioskId) throws JSONException {
		JSONObject reply = new JSONObject().put("status", 0);
		JSONArray categories = new JSONArray();
		// With a kiosk id, one category named after the id lists that entry's issues, and an
		// unknown id gives refuse(4). Without one, every catalogue category is listed with the
		// store subscriptions.
		if (kioskId != null) {
			JSONObject entry = kioskEntry(kioskId);
			if (entry == null) {
				return refuse(4);
			}
			categories.put(category(kioskId, entry.getJSONArray("issues")));
		} else {
			JSONArray list = issuesData.getJSONArray("categories");
			for (int i = 0; i < list.length(); i++) {
				categories.put(category(list.getJSONObject(i).getString("categoryName"), list.getJSONObject(i).getJSONArray("issues")));
			}
			reply.put("Subscription", app.getJSONArray("storeSubscriptions"));
		}
		return json(reply.put("Categories", categories));
	}

	private JSONObject category(String name, JSONArray list) throws JSONException {
		JSONArray contents = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			contents.put(issueJson(list.getJSONObject(i)));
		}
		return new JSONObject().put("categoryName", name).put("categoryContents", contents);
	}

	/** The issue as the app reads it: the data's keys, with the parts' current dates and real sizes. */
	private JSONObject issueJson(JSONObject issue) throws JSONException {
		JSONObject json = new JSONObject();
		for (String key : keys(issue)) {
			// Skips the server-only keys, which also drops "supplement". It is put back below in
			// its own filtered form.
			if (!SERVER_KEYS.contains(key)) {
				json.put(key, issue.get(key));
			}
		}
		String id = issue.getString("contentId");
		for (int p = 0; p < PARTS.size(); p++) {
			Part part = parts.get(id + "/" + PARTS.get(p));
			// The data's own date is always removed. A part absent or deleted therefore shows no
			// date, and a live part shows its current date with the byte length of its built file.
			json.remove(DATE_KEYS[p]);
			if (part != null && !part.deleted) {
				json.put(DATE_KEYS[p], String.valueOf(part.date)).put(SIZE_KEYS[p], files.get(id + SUFFIXES[p]).length);
			}
		}
		if (issue.has("supplement")) {
			json.put("supplement", issueJson(issue.getJSONObject("supplement")));
		}
		return json;
	}

	/** The kiosk account matching a login and password, or a profile; with a null password, the login alone. */
	private JSONObject kiosk(String login, String password, String profile) throws JSONException {
		JSONArray kiosks = accounts.getJSONArray("kiosks");
		for (int i = 0; i < kiosks.length(); i++) {
			JSONObject kiosk = kiosks.getJSONObject(i);
			// A profile takes precedence over login. Logins match ignoring case, passwords
			// exactly, and the first matching account wins.
			if (profile != null ? profile.equals(kiosk.getString("profile"))
					: kiosk.getString("login").equalsIgnoreCase(login) && (password == null || password.equals(kiosk.getString("password")))) {
				return kiosk;
			}
		}
		return null;
	}

	private JSONObject kioskEntry(String id) throws JSONException {
		JSONArray kiosks = accounts.getJSONArray("kiosks");
		for (int i = 0; i < kiosks.length(); i++) {
			JSONArray entries = kiosks.getJSONObject(i).getJSONArray("entries");
			for (int j = 0; j < entries.length(); j++) {
				// Entry ids are searched across all kiosks, and the first match is returned.
				if (entries.getJSONObject(j).getString("id").equals(id)) {
					return entries.getJSONObject(j);
				}
			}
		}
		return null;
	}

	private Reply kioskMenu(JSONObject kiosk, String uuId) throws JSONException {
		// Every kiosk needs an "allowedDevices" array. An empty one allows any device, otherwise
		// an unlisted uuId gets refuse(11).
		JSONArray allowed = kiosk.getJSONArray("allowedDevices");
		if (allowed.length() > 0 && !contains(allowed, uuId)) {
			return refuse(11);
		}
		JSONArray contents = new JSONArray();
		JSONArray entries = kiosk.getJSONArray("entries");
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			// Each entry becomes a menu item whose openMode names the kiosk id that fetchContent
			// later receives as kiosqueId.
			contents.put(new JSONObject().put("name", entry.getString("name")).put("openMode", "openKioskByName:" + entry.getString("id"))
					.put("icon", entry.getString("icon")));
		}
		return json(new JSONObject().put("status", 0).put("contents", contents)
				.put("defaultMenuOnKiosqueConnection", kiosk.getString("defaultMenuOnKiosqueConnection")));
	}

	private Reply loginToEditor(String login, String password) throws Exception {
		JSONArray editors = accounts.getJSONArray("editors");
		for (int i = 0; i < editors.length(); i++) {
			JSONObject editor = editors.getJSONObject(i);
			if (editor.getString("login").equalsIgnoreCase(login) && editor.getString("password").equals(password)) {
				// String comparison of ISO yyyy-MM-dd dates. An endDate equal to today still logs
				// in; only an earlier one is refused as expired.
				if (editor.has("endDate") && editor.getString("endDate").compareTo(LocalDate.now().toString()) < 0) {
					return json(new JSONObject().put("status", 1).put("errorCode", 3)
							.put("data", new JSONObject().put("alertMsg", "Votre abonnement a pris fin le " + editor.getString("endDate") + ".")));
				}
				// Works on a copy, so removing login and password leaves the stored account
				// intact.
				JSONObject data = new JSONObject(editor.toString());
				data.remove("login");
				data.remove("password");
				// A "webForm" key, whatever its value, is replaced by the URL of page's editor
				// form, with the login URL-encoded.
				if (data.remove("webForm") != null) {
					data.put("editorSubscriptionInvokesURL", "https://web.kiosk.example/editor-form?login=" + URLEncoder.encode(login, "UTF-8"));
				}
				return json(new JSONObject().put("status", 0).put("data", data));
			}
		}
		// Also reached when login is null, because equalsIgnoreCase(null) is false.
		return json(new JSONObject().put("status", 1).put("errorCode", 1)
				.put("data", new JSONObject().put("alertMsg", "Identifiant ou mot de passe incorrect.")));
	}

	/** A subscription (itemType 2) runs from today for its periodicity; an in-app item must be a paid issue's product. */
	private Reply purchase(String productId, String itemType) throws JSONException {
		if ("2".equals(itemType)) {
			JSONArray subscriptions = app.getJSONArray("storeSubscriptions");
			for (int i = 0; i < subscriptions.length(); i++) {
				JSONObject subscription = subscriptions.getJSONObject(i);
				if (subscription.getString("subId").equals(productId)) {
					LocalDate start = LocalDate.now();
					String periodicity = subscription.getString("periodicity");
					// The periodicity is a letter plus a count: "m3" runs three months and "d7"
					// seven days. Any letter other than d or m counts years. A non-numeric count
					// throws.
					int count = Integer.parseInt(periodicity.substring(1));
					LocalDate end = periodicity.startsWith("d") ? start.plusDays(count)
							: periodicity.startsWith("m") ? start.plusMonths(count) : start.plusYears(count);
					return json(new JSONObject().put("status", 0).put("startDate", start.toString()).put("endDate", end.toString()));
				}
			}
			return refuse(4);
		}
		for (JSONObject issue : issues.values()) {
			// "F" is never sold, even if an issue carries it. Every issue must have "productId",
			// or getString throws.
			if (issue.getString("productId").equals(productId) && !productId.equals("F")) {
				return ok();
			}
		}
		return refuse(4);
	}

	/** Per part: 1 when the catalogue's is newer than the client's (0 = not on the device), -1 when deleted, else 0. */
	private Reply checkContentUpdate(Map<String, String> p) throws JSONException {
		String id = p.get("contentId");
		if (!issues.containsKey(id)) {
			return refuse(4);
		}
		JSONObject reply = new JSONObject().put("status", 0);
		for (int i = 0; i < PARTS.size(); i++) {
			Part part = parts.get(id + "/" + PARTS.get(i));
			String clientDate = p.get("content" + WORDS[i] + "Ts");
			// A missing timestamp counts as 0, meaning the part is not on the device.
			long client = clientDate != null ? Long.parseLong(clientDate) : 0;
			int action = 0;
			// -1 only if the client has the part. A deleted part the client never had gives 0.
			if (part != null && part.deleted && client > 0) {
				action = -1;
			} else if (part != null && !part.deleted && client < part.date) {
				action = 1;
				reply.put("new" + WORDS[i] + "Size", files.get(id + SUFFIXES[i]).length);
			}
			reply.put(WORDS[i].toLowerCase() + "Update", action);
			if (part != null) {
				// Sent whenever the part exists, even if it is deleted or not newer.
				reply.put("new" + WORDS[i] + "Timestamp", part.date);
			}
		}
		return json(reply);
	}

	private Reply file(String host, String name, String range) {
		Integer failure = failures.get(name);
		byte[] data = files.get(name);
		// A missing file is 404 on both hosts. An injected failure applies only to the "files."
		// host, so the spare host still serves the file.
		if (data == null || failure != null && host.startsWith("files.")) {
			return new Reply(data == null ? 404 : failure, "text/plain", new byte[0]);
		}
		// Types follow the extension. ".mz" documents fall through to application/octet-stream.
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
		if (range == null || !range.startsWith("bytes=")) {
			return new Reply(200, type, data);
		}
		// The -1 limit keeps the empty end: "bytes=100-" gives ["100", ""].
		String[] bounds = range.substring(6).split("-", -1);
		int from = Integer.parseInt(bounds[0].trim());
		// An open end means the last byte, and a larger end is clamped. For 500 bytes,
		// "bytes=100-999" sends bytes 100-499 (400 bytes) with "bytes 100-499/500".
		int to = bounds[1].trim().isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1].trim()), data.length - 1);
		if (from > to) {
			Reply reply = new Reply(416, "text/plain", new byte[0]);
			reply.headers.put("Content-Range", "bytes */" + data.length);
			return reply;
		}
		Reply reply = new Reply(206, type, Arrays.copyOfRange(data, from, to + 1));
		reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		return reply;
	}

	/** The first enabled campaign of that ad id and type, or no ad. */
	private Reply ad(String adId, String type) throws JSONException {
		// An unknown ad id gives a null array, so the loop is skipped and hasAd is false.
		JSONArray campaigns = ads.optJSONArray(adId);
		for (int i = 0; campaigns != null && i < campaigns.length(); i++) {
			JSONObject campaign = campaigns.getJSONObject(i);
			// A campaign must carry enabled true; optBoolean treats a missing key as false. Only
			// the first match in the array is returned.
			if (campaign.optBoolean("enabled") && campaign.getString("type").equals(type)) {
				JSONObject reply = new JSONObject().put("hasAd", true).put("campaignName", campaign.getString("campaignName"))
						.put("portrait", domain + "ads/" + campaign.getString("portrait"))
						.put("landscape", domain + "ads/" + campaign.getString("landscape")).put("clickURL", campaign.getString("clickURL"));
				// The delivery window is sent only for interstitials that have deliveryStart, and
				// deliveryEnd must then exist.
				if (type.equals("INTERSTITIAL") && campaign.has("deliveryStart")) {
					reply.put("deliveryStart", campaign.getString("deliveryStart")).put("deliveryEnd", campaign.getString("deliveryEnd"));
				}
				return json(reply);
			}
		}
		return json(new JSONObject().put("hasAd", false));
	}

	/**
	 * Web pages: the corporate login form (valid kiosk credentials redirect to
	 * http://kiosk-login.example/done?profile=...), the editor form, and a plain page for any other path.
	 */
	private Reply page(String host, String path, Map<String, String> p) throws Exception {
		String login = p.get("login");
		// Any path on the kiosk-login host shows the profile passed in the redirect.
		if (host.equals("kiosk-login.example")) {
			return html("Connexion", "<p>Profil " + escape(p.get("profile")) + " connecté.</p>");
		} else if (path.equals("/corporate-login")) {
			// A missing password becomes the text "null" and so does not match as a login-only
			// lookup.
			JSONObject kiosk = login != null ? kiosk(login, String.valueOf(p.get("password")), null) : null;
			if (kiosk != null) {
				Reply reply = new Reply(302, "text/plain", new byte[0]);
				reply.headers.put("Location", "http://kiosk-login.example/done?profile=" + URLEncoder.encode(kiosk.getString("profile"), "UTF-8"));
				return reply;
			}
			// The error line is shown only when a login was submitted, so the first visit shows a
			// blank form.
			return html("Connexion au kiosque", (login != null ? "<p>Identifiants incorrects.</p>" : "")
					+ "<form action=\"/corporate-login\"><input name=\"login\"><input name=\"password\" type=\"password\"><button>Valider</button></form>");
		} else if (path.equals("/editor-form")) {
			return html("Inscription", "<form action=\"/editor-form/done\"><input name=\"login\" value=\"" + escape(login)
					+ "\"><input name=\"name\"><button>Envoyer</button></form>");
		} else if (path.equals("/editor-form/done")) {
			return html("Inscription", "<p>Merci " + escape(p.get("name")) + ", votre inscription est enregistrée.</p>");
		}
		// Any other path uses its last segment as the title.
		return html(path.substring(path.lastIndexOf('/') + 1), "<p>Page " + escape(path) + "</p>");
	}

	private static Reply html(String title, String body) {
		return new Reply(200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
				+ escape(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String text) {
		// Null becomes "null". "&" is replaced first so the entities added after it are not
		// escaped again. ">" and "'" are left as they are.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static Reply json(JSONObject json) {
		return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply ok() throws JSONException {
		return json(new JSONObject().put("status", 0));
	}

	private static Reply refuse(int errorCode) throws JSONException {
		// Refusals share status 1. Callers tell them apart by errorCode: 0 not modified, 1 bad
		// login, 4 unknown item, 5 registration refused, 11 device not allowed.
		return json(new JSONObject().put("status", 1).put("errorCode", errorCode));
	}

	private static List<String> keys(JSONObject object) {
		// Copies the keys into a list that the for-each loops can walk, in the JSONObject's own
		// order.
		List<String> keys = new ArrayList<String>();
		for (Iterator<String> i = object.keys(); i.hasNext(); ) {
			keys.add(i.next());
		}
		return keys;
	}

	private static boolean contains(JSONArray array, String value) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			// A null value never matches, so a missing uuId or identifier is not found.
			if (array.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			// Two lowercase hex digits per byte give the 32-character form that the token check
			// compares against.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
