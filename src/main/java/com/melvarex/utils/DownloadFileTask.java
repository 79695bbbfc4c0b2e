/*
 * Downloads one URL into a file on a background thread, resuming from the length of any existing
 * file through a Range request, and reports progress and outcome through an optional callback.
 * onPreExecute checks that the network is reachable. doInBackground then opens the connection
 * through configureURLConnection and may replace it once: to follow a 301, 302 or 303 redirect, or
 * to switch to the spare server when the response code is in the configured spare list. It then
 * streams the body into the file. configureURLConnection sets the urlConnection and outputFile
 * fields that doInBackground reads afterwards. Set the callback before execute, since onPreExecute
 * already reads it.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.melvarex.model.AppParameters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DownloadFileTask extends AsyncTask<Void, Integer, Boolean> {
	
	/**
	 * Replaced by each configureURLConnection call. It is disconnected by the cleanup thread
	 * started in doInBackground's finally block.
	 */
	private HttpURLConnection urlConnection = null;
	/**
	 * Kept as a field so that the cleanup thread started in doInBackground's finally block can
	 * close it.
	 */
	private InputStream bufferedInputStream = null;
	private Context context;
	private String urlString, fileName, downloadPath;
	private DownloadFileTaskCallback downloadFileTaskCallback;
	/**
	 * Rebuilt from downloadPath and fileName on every connect. Its length when it already exists
	 * sets the resume offset in the Range header.
	 */
	private File outputFile;
	
	
	/**
	 * Every method is called on the main thread except reportDownloadedDataSize. That one is
	 * called from doInBackground, on the background thread, with the running total of bytes
	 * including any resumed offset.
	 */
	public interface DownloadFileTaskCallback{
		
		void reportDownloadedDataSize(long dataSize);
		void onFileDownloadComplete();
		void onFileDownloadCancelled();
		void onFileDownloadError();
	}
	
	public DownloadFileTask(Context c, String urlString, String fileName, String pathWhereToSavefile){
		this.context = c;
		this.urlString = urlString;
		this.fileName = fileName;
		this.downloadPath = pathWhereToSavefile;
	}
	
	public void setResponseCallback(DownloadFileTaskCallback callback){
		this.downloadFileTaskCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		// When no callback is set, this check is skipped and the download is attempted anyway.
		if(!Utils.isNetworkReachable(context) && downloadFileTaskCallback != null){
			downloadFileTaskCallback.onFileDownloadError();
			// The error is reported once: the task stops here without calling back again.
			downloadFileTaskCallback = null;
			cancel(true);
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		FileOutputStream fileOutput = null;
		BufferedOutputStream bufferedOutputStream = null;
		RandomAccessFile raFile = null;
		try {
			// An IOException from here, including one rethrown after the spare retry, ends in the
			// catch below and yields false.
			configureURLConnection(urlString);
			int serverResponseCode = urlConnection.getResponseCode();

			// Only one hop is handled here. The replacement connection's code is read again after
			// this branch, and a second redirect answer is not followed further.
			if(serverResponseCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| serverResponseCode == HttpURLConnection.HTTP_MOVED_PERM
					|| serverResponseCode == HttpURLConnection.HTTP_SEE_OTHER){

				String redirectUrl = urlConnection.getHeaderField("Location");
				urlConnection.disconnect();
				configureURLConnection(redirectUrl);

			}
			else if (serverResponseCode != HttpURLConnection.HTTP_OK && AppParameters.SPARE_APPLIANCE_CODES != null) {
				for (String spareCode : AppParameters.SPARE_APPLIANCE_CODES) {
					if (serverResponseCode == Integer.parseInt(spareCode)) {

						String fileUrl = String.format(Locale.US, "%s%s", AppParameters.SPARE_URL, URLUtil.guessFileName(urlString, null, null));
						notifyDownloadSwitchedToSpare(urlString, spareCode);
						urlConnection.disconnect();
						configureURLConnection(fileUrl);
						break;
					}
				}
			}
			// Read again because either branch above may have replaced urlConnection with a new
			// connection.
			serverResponseCode = urlConnection.getResponseCode();
			// An error answer sends no file: the part already downloaded is kept for a later resume
			if (serverResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				return false;
			}
			// Check if server download is by partition and get the available partition size
			long resumeFromByte = 0;
			String contentRange = urlConnection.getHeaderField("content-range");
			if (contentRange != null) {
				// Drops the first six characters and keeps the digits before the first dash. For
				// example, "bytes 500-999/1000" becomes "500-999/1000", which gives a resume
				// offset of 500.
				contentRange = contentRange.substring("bytes=".length());
				String[] ranges = contentRange.split("-");
				resumeFromByte = Long.valueOf(ranges[0].replaceAll("[^0-9]", ""));
			}
			// Without a content-range, the server sends the whole file, so the partial copy is
			// removed before the file is rewritten from the start.
			if (contentRange == null && outputFile.exists()) {
				outputFile.delete();
			}
			// If we have a partition so we use RandomAccessFile to write at the right index within a file else we use FileOutputStream
			if (resumeFromByte > 0 && serverResponseCode == HttpURLConnection.HTTP_PARTIAL) {
				raFile = new RandomAccessFile(outputFile, "rw");
				raFile.seek(resumeFromByte);

			} else {
				fileOutput = new FileOutputStream(outputFile);
				bufferedOutputStream = new BufferedOutputStream(fileOutput);
			}
			bufferedInputStream = new BufferedInputStream(urlConnection
					.getInputStream());

			byte[] buffer = new byte[1024 * 64];
			int bufferLength;
			// Starts at the resume offset so progress counts the whole file. For example, a
			// download resumed at 500 whose first read returns 1000 bytes reports 1500.
			long total = resumeFromByte;
			while ((bufferLength = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
				total += bufferLength;
				if (raFile != null) {
					raFile.write(buffer, 0, bufferLength);
				} else {
					bufferedOutputStream.write(buffer, 0, bufferLength);
				}
				if (downloadFileTaskCallback != null) {
					downloadFileTaskCallback.reportDownloadedDataSize(total);
				}

				// Checked after each chunk has been written. Once the task is cancelled, AsyncTask
				// calls onCancelled rather than onPostExecute, so the true returned after this
				// break never reaches the callback as a completion.
				if (isCancelled()) {
					break;
				}
			}
			return true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		} finally {
			try {
				if (raFile != null) {
					raFile.close();
				} else {
					if (fileOutput != null) {
						fileOutput.getFD().sync();
					}
					if (bufferedOutputStream != null) {
						bufferedOutputStream.flush();
						bufferedOutputStream.close();
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			// Runs on its own thread, so doInBackground returns without waiting for the stream
			// close and the disconnect.
			new Thread(new Runnable() {
				public void run() {
					try {
						if (bufferedInputStream != null) {
							bufferedInputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}).start();

		}
	}

	/**
	 * Opens a GET request with a 50 s connect timeout and a 60 s read timeout. If the target file
	 * exists, the request asks only for the bytes after its length: a 2048-byte file sends
	 * "bytes=2048-". On an IOException, it retries once on the spare server, but only when
	 * SPARE_URL is set, the failed host is not part of SPARE_URL, and "999" is among the spare
	 * codes. A URL built on SPARE_URL has its host inside SPARE_URL, so a failure there is
	 * rethrown rather than retried again.
	 */
	private void configureURLConnection(String urlToConnect) throws IOException{
		URL url = null;
		try {
			url = new URL(urlToConnect);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(50000);
			urlConnection.setReadTimeout(60000);
			urlConnection.setDoInput(true); // enable input
			urlConnection.setDoOutput(false); // disable output

			// Asks the server to close the socket after this response instead of keeping it alive.
			urlConnection.setRequestProperty("connection", "close");
			outputFile = new File(downloadPath, fileName);
			if(outputFile.exists()) {
				urlConnection.setAllowUserInteraction(true);
				// Set if resume the download
				urlConnection.setRequestProperty("Range", "bytes=" + outputFile.length() + "-");
			}
			urlConnection.connect();

		} catch (IOException e) {
			e.printStackTrace();
			boolean isUrlToTryOutsideSpareUrl = false;
			if(url != null && !TextUtils.isEmpty(AppParameters.SPARE_URL)) {
				if (!AppParameters.SPARE_URL.contains(url.getHost())) {
					isUrlToTryOutsideSpareUrl = true;
				}
			}

			// If connection to spare is not done yet then try to connect to it and let a chance to download the file
			if(AppParameters.SPARE_APPLIANCE_CODES != null && AppParameters.SPARE_APPLIANCE_CODES.contains("999") && isUrlToTryOutsideSpareUrl) {

				String fileUrl = String.format(Locale.US, "%s%s", AppParameters.SPARE_URL, URLUtil.guessFileName(urlString, null, null));
				// Reports HTTP_DOMAIN with the code "999" rather than the URL that failed.
				notifyDownloadSwitchedToSpare(AppParameters.HTTP_DOMAIN, "999");
				configureURLConnection(fileUrl);

			} else {
				throw e;
			}
		}
	}

	/**
	 * Sends the URL and code as parameters to the notification web service. It runs on whichever
	 * thread calls it, which here is the download's background thread.
	 */
	private void notifyDownloadSwitchedToSpare(String fileUrl, String errorCode) {

		Map<String, String> parameters = new HashMap<>();
		parameters.put("fileUrl", fileUrl);
		parameters.put("errorCode", errorCode);

		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://api.publisher.example/v1.1/notifySpareActivation")
				.withParameters(parameters)
				.build();

		webserviceProxy.callWebservice();
	}
	
    @Override
    protected void onCancelled() {
    	if(downloadFileTaskCallback != null)
    		downloadFileTaskCallback.onFileDownloadCancelled();
    }

	/**
	 * false comes from an error response at or above 400 or from an IOException during the
	 * transfer.
	 */
	@Override
	protected void onPostExecute(Boolean downloadResult) {
		if(downloadResult) {
			if(downloadFileTaskCallback != null)
				downloadFileTaskCallback.onFileDownloadComplete();
		}
		else{
			if(downloadFileTaskCallback != null)
				downloadFileTaskCallback.onFileDownloadError();
		}
	}
}
