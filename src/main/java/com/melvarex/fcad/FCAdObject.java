/*
 * Fetches one in-house ad and caches its images. launchFCAdRequest runs the request and both
 * downloads on a pool thread, filling a fresh FCAdData. It then moves to the main thread, where
 * that data becomes getData's result and the listeners are told. Failed requests leave the
 * previous data in place. The listener must be set before the request is launched.
 */
package com.melvarex.fcad;

import android.os.AsyncTask;

import com.melvarex.marslhebdo.GenericMagDataHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * One in-house ad (banner or interstitial). launchFCAdRequest asks the ad server for it, downloads
 * its images to the cache folder and reports on the main thread: onFCADJSONReceived, then
 * onFCAdReadyToDisplay when there is an ad. Any failure is reported as no ad.
 */
public class FCAdObject {

	/**
	 * The constant's name is sent as the request's type parameter and is part of the cached image
	 * file names.
	 */
	public enum FCAdType { BANNER, INTERSTITIAL }

	/**
	 * Ad content: the downloaded images and the entry shown.
	 */
	public static class FCAdData {
		private File filePortrait;
		private File fileLandscape;
		private FCAdEntry currentEntry;

		public File getFilePortrait() {
			return filePortrait;
		}

		public File getFileLandscape() {
			return fileLandscape;
		}

		public FCAdEntry getCurrentEntrie() {
			return currentEntry;
		}
	}

	/**
	 * Holds the URL opened when the ad is tapped; it is an empty string when the reply has no
	 * clickURL.
	 */
	public static class FCAdEntry {
		public String clickURL;
	}

	private final String adId;
	private final String serverBaseUrl;
	private final FCAdType type;
	/**
	 * Null until a request succeeds; it is assigned only on the main thread, just before
	 * onFCAdReadyToDisplay.
	 */
	private FCAdData data;
	private FCAdObjectListener fcAdObjectListener;
	private FCDeliverContentListener fcDeliverContentListener;

	public FCAdObject(String adId, String serverBaseUrl, FCAdType type) {
		this.adId = adId;
		this.serverBaseUrl = serverBaseUrl;
		this.type = type;
	}

	public void setFCAdObjectListener(FCAdObjectListener fcAdObjectListener) {
		this.fcAdObjectListener = fcAdObjectListener;
	}

	public void setFCDeliverContentListener(FCDeliverContentListener fcDeliverContentListener) {
		this.fcDeliverContentListener = fcDeliverContentListener;
	}

	public FCAdType getType() {
		return type;
	}

	public FCAdData getData() {
		return data;
	}

	/**
	 * GET <serverBaseUrl><adId>.json?type=<type>. The reply says "hasAd" and, for an ad, gives
	 * "campaignName", "portrait" and "landscape" image URLs, "clickURL" and, for interstitials,
	 * the "deliveryStart"/"deliveryEnd" period (yyyy-MM-dd).
	 */
	public void launchFCAdRequest() {
		// The thread pool executor lets several ad objects load at the same time instead of
		// queuing behind other AsyncTasks.
		new AsyncTask<Void, Void, JSONObject>() {
			// Filled in the background and published to data only on success, so a failed request
			// never replaces the previous data.
			private final FCAdData adData = new FCAdData();

			@Override
			protected JSONObject doInBackground(Void... params) {
				try {
					// For adId "a1" and type BANNER, this requests serverBaseUrl followed by
					// "a1.json?type=BANNER", decoded as UTF-8.
					JSONObject reply = new JSONObject(new String(download(serverBaseUrl + adId + ".json?type=" + type.name()), "UTF-8"));
					// A missing hasAd key reads as false, so it is treated as no ad.
					if (!reply.optBoolean("hasAd")) {
						return null;
					}
					// A missing image key yields an empty string, for which downloadImage returns
					// null instead of a file.
					adData.filePortrait = downloadImage(reply.optString("portrait"), "portrait");
					adData.fileLandscape = downloadImage(reply.optString("landscape"), "landscape");
					adData.currentEntry = new FCAdEntry();
					adData.currentEntry.clickURL = reply.optString("clickURL");
					return reply;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject reply) {
				// The map stays empty when there is no ad.
				Map<String, String> adParameters = new HashMap<String, String>();
				if (reply == null) {
					fcAdObjectListener.onFCADJSONReceived(false, adParameters);
					return;
				}
				data = adData;
				// The delivery period is reported only for interstitials that have a delivery
				// listener and both date keys.
				if (type == FCAdType.INTERSTITIAL && fcDeliverContentListener != null && reply.has("deliveryStart") && reply.has("deliveryEnd")) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					try {
						Date start = dateFormat.parse(reply.optString("deliveryStart"));
						Date end = dateFormat.parse(reply.optString("deliveryEnd"));
						fcDeliverContentListener.onFCADisDeliveringContentOnPeriod(start, end);
					} catch (java.text.ParseException e) {
						e.printStackTrace();
					}
				}
				// The campaign name is an empty string when the reply lacks it.
				adParameters.put("campaignName", reply.optString("campaignName"));
				fcAdObjectListener.onFCADJSONReceived(true, adParameters);
				fcAdObjectListener.onFCAdReadyToDisplay();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Saves an image to the cache folder; null when the reply names none.
	 */
	private File downloadImage(String url, String orientation) throws IOException {
		if (url.length() == 0) {
			return null;
		}
		// The name is fixed for each ad id, type and orientation, such as
		// "fcad_a1_BANNER_portrait", so a new download overwrites the earlier image.
		File file = new File(GenericMagDataHolder.getSharedInstance().getCacheDir(), "fcad_" + adId + "_" + type + "_" + orientation);
		OutputStream outputStream = new FileOutputStream(file);
		try {
			outputStream.write(download(url));
		} finally {
			// Runs even when the download throws, so the stream is always closed.
			outputStream.close();
		}
		return file;
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200 becomes an IOException, which fails the whole ad request.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream inputStream = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies the body in 8 KB chunks until read returns -1 at the end of the stream.
			for (int read; (read = inputStream.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, read);
			}
			return bytes.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
