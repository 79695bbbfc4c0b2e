package com.melvarex.marslhebdo;

import android.os.AsyncTask;

import com.melvarex.model.Issue;
import com.melvarex.utils.FileProxy;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Moves downloaded issue parts into place off the main thread and reports completion on the main
 * thread.
 */
public class IssueSetUpHandler {

	// Callback
	public interface IssueSetUpHandlerCallback {
		public void reportEnrichementsInstallationComplete();

		public void reportMzInstallationComplete();

		public void reportReflowInstallationComplete();

		public void reportInstallationFailed();
	}

	// Callbacks delegate
	private IssueSetUpHandlerCallback issueSetUpHandlerCallback;

	/**
	 * Setter for issueSetUpHandlerCallback.
	 * 
	 * @param issueSetUpHandlerCallback
	 *            Object implementing IssueSetUpHandlerCallback interface.
	 */
	public void setIssueSetUpHandlerCallback(IssueSetUpHandlerCallback issueSetUpHandlerCallback) {
		// Must be set before any install runs, because every onPostExecute dereferences it.
		this.issueSetUpHandlerCallback = issueSetUpHandlerCallback;
	}

	/**
	 * Installs the downloaded MZ document on device.
	 * 
	 * @param finishedIssue
	 *            Issue to install.
	 */
	void installMZOnDevice(final Issue finishedIssue) {

		if (finishedIssue != null) {

			AsyncTask<Void, Void, Boolean> installTask = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {

					// The document is downloaded under a "_tmp" name. The old file is deleted
					// first, and the temp file is renamed over it.
					if (finishedIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {

						// Delete File if it already exists.
						FileProxy.deleteFileIfExists(finishedIssue.localStoragePath, finishedIssue.documentName);

						// Gets the file previously downloaded to "_tmp" extension.
						File tmpFile = new File(finishedIssue.localStoragePath, finishedIssue.documentName + "_tmp");

						// Removes the "_tmp" extension.
						File renamedDownloadedFile = new File(finishedIssue.localStoragePath, finishedIssue.documentName);
						// If the rename fails the temp file is kept for the next attempt and the
						// failure is reported.
						if (!tmpFile.renameTo(renamedDownloadedFile)) {
							return false;
						}

						// If file still exists, deletes.
						if (tmpFile.exists()) {
							tmpFile.delete();
						}
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// Called even when the document part was not downloaded.
					if (result) {
						issueSetUpHandlerCallback.reportMzInstallationComplete();
					} else {
						issueSetUpHandlerCallback.reportInstallationFailed();
					}
				}

			};
			
			// Runs on the thread pool, so installs of different parts can run at the same time.
			installTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Unzip and install the enrichement on device.
	 * 
	 * @param finishedIssue
	 *            Issue to install.
	 */
	void installEnrichementsOnDevice(final Issue finishedIssue) {

		if (finishedIssue != null) {

			AsyncTask<Void, Void, Boolean> installTask = new AsyncTask<Void, Void, Boolean>() {

				@SuppressWarnings("deprecation")
				@Override
				protected Boolean doInBackground(Void... params) {

					try {

						// Delete old directory.
						File oldEnrichementDirectory = new File(finishedIssue.localStoragePath, finishedIssue.contentId);
						// The old folder is removed before the zip is checked, so a missing zip
						// leaves no enrichments at all.
						FileProxy.deleteFolderRecursively(oldEnrichementDirectory);

						File enrichementsFile = new File(finishedIssue.localStoragePath, finishedIssue.enrichementsFileName);

						// If file doesn't exists, returns false.
						if (!enrichementsFile.exists()) {
							return false;
						}

						// Initialize a zipFile instance with the downloaded
						// file.
						ZipFile zipFile = new ZipFile(enrichementsFile);

						// Target directory named after the issue content ID.
						File enrichementsFolder = new File(finishedIssue.localStoragePath + File.separatorChar + finishedIssue.contentId + File.separatorChar);

						try {
							// Unzip the archive.
							FileProxy.unzipInDir(enrichementsFolder, zipFile);
							// Runs a second pass over the folder after the main extraction.
							FileProxy.unzipRecursive(enrichementsFolder);
						} finally {
							// Close the zipFile instance.
							zipFile.close();
						}
						// Delete the zip file.
						FileProxy.deleteFileIfExists(finishedIssue.localStoragePath, finishedIssue.enrichementsFileName);

						// If there is other parts to download, returns.
						if (finishedIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHEMENT)) {
							// Both branches return true.
							return true;
						} else {
							return true;
						}

					} catch (ZipException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						issueSetUpHandlerCallback.reportEnrichementsInstallationComplete();
					} else {
						issueSetUpHandlerCallback.reportInstallationFailed();
					}
				}
			};
			
			installTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Unzip and install the reflow on device.
	 * 
	 * @param finishedIssue
	 *            Issue to install.
	 */
	void installReflowOnDevice(final Issue finishedIssue) {

		if (finishedIssue != null) {

			AsyncTask<Void, Void, Boolean> installTask = new AsyncTask<Void, Void, Boolean>() {

				@SuppressWarnings("deprecation")
				@Override
				protected Boolean doInBackground(Void... params) {

					try {

						// Throws if the file name has no dot, since lastIndexOf returns -1; that
						// exception is not caught here. Example: "reflow.zip" gives the folder
						// "reflow".
						String reflowFolderName = finishedIssue.reflowFileName.substring(0, finishedIssue.reflowFileName.lastIndexOf('.'));
						// Delete old directory.
						File oldReflowDirectory = new File(finishedIssue.localStoragePath, reflowFolderName);
						FileProxy.deleteFolderRecursively(oldReflowDirectory);

						File reflowZipFile = new File(finishedIssue.localStoragePath, finishedIssue.reflowFileName);

						// If file doesn't exists, returns false.
						if (!reflowZipFile.exists()) {
							return false;
						}

						// Initialize a zipFile instance with the downloaded
						// file.
						ZipFile zipFile = new ZipFile(reflowZipFile);

						// Creates a directory with the name of the zip file
						// minus extension.
						File reflowFolder = new File(finishedIssue.localStoragePath + File.separatorChar + reflowFolderName + File.separatorChar);

						// Unzip the archive.
						FileProxy.unzipInDir(reflowFolder, zipFile);

						// Close the zipFile instance.
						zipFile.close();

						// Delete the zip file.
						FileProxy.deleteFileIfExists(finishedIssue.localStoragePath, finishedIssue.reflowFileName);

						// If there is other parts to download, returns.
						if (finishedIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
							// Both branches return true.
							return true;
						} else {
							return true;
						}

					} catch (ZipException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						issueSetUpHandlerCallback.reportReflowInstallationComplete();
					} else {
						issueSetUpHandlerCallback.reportInstallationFailed();
					}
				}
			};
			
			installTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
