package com.melvarex.utils;

import android.os.Handler;
import android.os.Looper;

import com.melvarex.marslhebdo.DownloadService;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single access point of the screens to the issues: the ones on the device, read from their
 * encrypted "<contentId>.json" descriptions, and the ones in the DownloadService queue, whose
 * events are handed on, on the main thread, to one IssueAccessFacadeCallback.
 */
public class IssueAccessFacade {

    public enum DownloadPriority { NORMAL, HIGH }

    public interface IssueAccessFacadeCallback {
        void issueStartDownloading(Issue issue);

        void reportDownloadProgress();

        void issueHasBeenDownloaded(Issue issue);

        void issueDownloadError(Issue issue, DownloadService.DownloadStatus downloadStatus);
    }

    private static IssueAccessFacade issueAccessFacade;

    /** Swapped as a whole on refresh, so a reader on another thread always sees a complete map. */
    private volatile Map<String, Issue> downloadedIssuesMap = new ConcurrentHashMap<String, Issue>();
    private volatile IssueAccessFacadeCallback issueAccessFacadeCallback;
    private DownloadService boundDownloadService;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept here because the service only holds it weakly. Every event is posted to the main thread,
     * so the screens see it after the service has moved its queue on (a finished or failed issue
     * is no longer the one downloading).
     */
    private final DownloadService.DownloadServiceCallback downloadServiceCallback = new DownloadService.DownloadServiceCallback() {
        @Override
        public void onIssueStartDownloading(final Issue issue) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (issueAccessFacadeCallback != null)
                        issueAccessFacadeCallback.issueStartDownloading(issue);
                }
            });
        }

        @Override
        public void reportDownloadProgress() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (issueAccessFacadeCallback != null)
                        issueAccessFacadeCallback.reportDownloadProgress();
                }
            });
        }

        @Override
        public void onIssueDownloadComplete(final Issue issue) {
            downloadedIssuesMap.put(issue.contentId, issue);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (issueAccessFacadeCallback != null)
                        issueAccessFacadeCallback.issueHasBeenDownloaded(issue);
                }
            });
        }

        @Override
        public void onIssueDownloadError(final Issue issue, final DownloadService.DownloadStatus downloadStatus) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (issueAccessFacadeCallback != null)
                        issueAccessFacadeCallback.issueDownloadError(issue, downloadStatus);
                }
            });
        }
    };

    /**
     * The first call reads the issues on the device, so it may take a moment. Every call binds the
     * service once it exists.
     */
    public static synchronized IssueAccessFacade getIssueAccessFacade() {
        if (issueAccessFacade == null) {
            issueAccessFacade = new IssueAccessFacade();
            issueAccessFacade.refreshIssuesOnDeviceMap();
        }
        issueAccessFacade.getDownloadService();
        return issueAccessFacade;
    }

    /**
     * The service exists only once its onCreate has run, so the callback is registered on the
     * first use after that (and again if the service is recreated). The service may already have
     * completed a download it resumed on its own: the issues on the device are read again then.
     */
    private synchronized DownloadService getDownloadService() {
        DownloadService downloadService = DownloadService.getDownloadService();
        if (downloadService != null && downloadService != boundDownloadService) {
            downloadService.setDownloadServiceCallback(downloadServiceCallback);
            boundDownloadService = downloadService;
            refreshIssuesOnDeviceMap();
        }
        return downloadService;
    }

    public void setIssueAccessFacadeCallback(IssueAccessFacadeCallback issueAccessFacadeCallback) {
        this.issueAccessFacadeCallback = issueAccessFacadeCallback;
        getDownloadService();
    }

    // region - download queue

    public void addIssueToDownloadQueue(Issue issue, DownloadPriority downloadPriority) {
        DownloadService downloadService = getDownloadService();
        if (downloadService != null)
            downloadService.addIssueToDownloadQueue(issue, downloadPriority);
    }

    public void cancelOneDownload(Issue issue) {
        DownloadService downloadService = getDownloadService();
        if (downloadService != null)
            downloadService.cancelDownload(issue);
    }

    public void cancelAllDownloads() {
        DownloadService downloadService = getDownloadService();
        if (downloadService != null)
            downloadService.cancelAllDownloads();
    }

    /** The issue being downloaded (head of the queue, kept until installed); null when idle. */
    public Issue getCurrentlyDownloadedIssue() {
        DownloadService downloadService = getDownloadService();
        return downloadService == null ? null : downloadService.getCurrentlyDownloadedIssue();
    }

    public boolean isIssueDownloading(Issue issue) {
        Issue currentlyDownloadedIssue = getCurrentlyDownloadedIssue();
        return currentlyDownloadedIssue != null && currentlyDownloadedIssue.equals(issue);
    }

    /** True for every queued issue, the one downloading included. */
    public boolean isIssueInPendingQueue(Issue issue) {
        DownloadService downloadService = getDownloadService();
        return downloadService != null && downloadService.isIssueInPendingQueue(issue);
    }

    /** A copy of the queue, the one downloading first. */
    public List<Issue> getPendingIssuesList() {
        DownloadService downloadService = getDownloadService();
        return downloadService == null ? new ArrayList<Issue>() : downloadService.getPendingIssuesList();
    }

    /** 0-100 over the parts selected for the issue being downloaded; 0 when idle. */
    public int getCurrentlyDownloadedIssueProgress() {
        DownloadService downloadService = getDownloadService();
        return downloadService == null || downloadService.getCurrentlyDownloadedIssue() == null ? 0 : downloadService.getCurrentlyDownloadedIssueProgress();
    }

    public long getDownloadedDataOfMz() {
        DownloadService downloadService = getDownloadService();
        return downloadService == null ? 0 : downloadService.getDownloadedDataOfMz();
    }

    public long getDownloadedDataOfEnrichments() {
        DownloadService downloadService = getDownloadService();
        return downloadService == null ? 0 : downloadService.getDownloadedDataOfEnrichments();
    }

    public long getDownloadedDataOfReflow() {
        DownloadService downloadService = getDownloadService();
        return downloadService == null ? 0 : downloadService.getDownloadedDataOfReflow();
    }

    // endregion

    // region - issues on device

    /** contentId -> issue read from its description file. */
    public Map<String, Issue> getDownloadedIssuesMap() {
        return downloadedIssuesMap;
    }

    public boolean isIssueOnDevice(Issue issue) {
        return issue.contentId != null && downloadedIssuesMap.containsKey(issue.contentId);
    }

    /**
     * Reads the descriptions in the issues folder and, while connected to a private kiosk, in the
     * kiosk's folder (named md5 of its login). Blocking: call it off the main thread.
     */
    public void refreshIssuesOnDeviceMap() {
        Map<String, Issue> issuesMap = new ConcurrentHashMap<String, Issue>();
        readIssuesOfFolder(AppParameters.ISSUE_FILES_PATH, issuesMap);
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        if (secureDataHandler.isConnectedToKiosque())
            readIssuesOfFolder(AppParameters.ISSUE_FILES_PATH + File.separator + Utils.md5(secureDataHandler.getCorporateLogin()), issuesMap);
        downloadedIssuesMap = issuesMap;
    }

    private void readIssuesOfFolder(String folderPath, Map<String, Issue> issuesMap) {
        File[] files = new File(folderPath).listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".json")) {
                try {
                    Issue issue = new Issue();
                    issue.fillObjectFromJSON(new JSONObject(FileProxy.readEncryptedDataFromLocalFile(folderPath, file.getName())));
                    if (issue.contentId != null) {
                        // The files are where the description is.
                        issue.localStoragePath = folderPath;
                        issuesMap.put(issue.contentId, issue);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Removes "<id>.mz", "<id>/", "<id>_reflow/" and "<id>.json", and the issue from the map. */
    public void deleteOnDeviceIssue(Issue issue) {
        String path = getLocalStoragePath(issue);
        FileProxy.deleteFileIfExists(path, issue.contentId + ".mz");
        FileProxy.deleteFolderRecursively(new File(path, issue.contentId));
        FileProxy.deleteFolderRecursively(new File(path, issue.contentId + "_reflow"));
        FileProxy.deleteFileIfExists(path, issue.contentId + ".json");
        downloadedIssuesMap.remove(issue.contentId);
    }

    public boolean areEnrichementsDownloadedForIssue(Issue issue) {
        return new File(getLocalStoragePath(issue), issue.contentId).isDirectory();
    }

    public boolean isReflowDownloadedForIssue(Issue issue) {
        return new File(getLocalStoragePath(issue), issue.contentId + "_reflow").isDirectory();
    }

    /** The folder of the issue on the device; the catalogue issue may not have it yet. */
    private String getLocalStoragePath(Issue issue) {
        Issue issueOnDevice = issue.contentId == null ? null : downloadedIssuesMap.get(issue.contentId);
        return issueOnDevice != null ? issueOnDevice.localStoragePath : issue.localStoragePath;
    }

    // endregion
}
