/*
 * Runs a background service that downloads issues one at a time from a FIFO queue and installs
 * each one on the device. The head of the queue is the issue in progress, and every callback reads
 * it through getCurrentlyDownloadedIssue. Each issue has up to three parts: a document saved with
 * a "_tmp" suffix, enrichments, and reflow. They download in that order through DownloadFileTask,
 * and each completion callback starts the next selected part. IssueSetUpHandler then installs the
 * parts in the same order before the issue is recorded and the next head starts. The queue is
 * written to an encrypted JSON dump after each change and read back in onStartCommand. Progress
 * goes to one weakly held listener and to a notification.
 */
package com.melvarex.marslhebdo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.DownloadFileTask;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.StatisticManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service
{
    /**
     * Time in milliseconds that must pass after a callback's firstTime before a progress report is
     * forwarded, unless progress is 0 or 100.
     */
    private static final int UPDATE_INTERVAL = 250;

    /**
     * Set in onCreate so other components can reach the running service through
     * getDownloadService, because onBind returns null; it is null before the service is created.
     */
    private static DownloadService downloadService;
    /**
     * Held weakly so the service does not keep the listener alive. Every use checks both that the
     * reference is set and that its referent has not been cleared.
     */
    private WeakReference<DownloadServiceCallback> downloadServiceCallbackWeakReference;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * The head is the issue being downloaded or installed. Other entries wait in order. A HIGH
     * priority insertion replaces the whole queue object.
     */
    private Queue<Issue> issuesToDownloadQueue;
    /**
     * Filled from the dump file by loadDumpedQueueFromLocalStorage and emptied again at the end of
     * onStartCommand.
     */
    private Queue<Issue> dumpedIssuesQueue;
    /**
     * Object written to the dump file. convertDownloadQueueToJSON overwrites only its
     * "issue_queue" key, so any other keys read from the dump are written back unchanged.
     */
    private JSONObject queueDumpJSONObject;
    /**
     * Read from preferences once in onCreate, so every notification from this service replaces the
     * previous one.
     */
    private int notificationId;
    /**
     * Bytes written so far for each part of the current issue. downloadIssue resets them, and
     * their sum drives getCurrentlyDownloadedIssueProgress.
     */
    private long downloadedDataOfMz;
    private long downloadedDataOfEnrichments;
    private long downloadedDataOfReflow;
    /**
     * Kept so cancelDownload can cancel whichever part is running for the head issue.
     */
    private DownloadFileTask downloadMZTask;
    private DownloadFileTask downloadEnrichementsTask;
    private DownloadFileTask downloadReflowTask;
    private IssueSetUpHandler issueSetUpHandler;
    /**
     * Queue size after the last addition. The completion notification uses it to choose its plural
     * and then resets it to 0.
     */
    private int numberOfInitialDownloads;
    /**
     * Directory on external storage that holds the queue dump; QUEUE_DUMP_FILE_NAME is the file
     * name inside it.
     */
    private String queueDumpFilePath;
    public static String QUEUE_DUMP_FILE_NAME = "download_queue";

    /**
     * FAILED and CANCELLED are passed to DownloadServiceCallback.onIssueDownloadError to tell a
     * failure from a user cancellation.
     */
    public enum DownloadStatus
    {
        COMPLETE, FAILED, CANCELLED
    }

    /**
     * RUNNING shows a progress bar for the head issue. PENDING is shown when the app task is
     * removed while issues are queued. COMPLETE is shown when the queue empties.
     */
    private enum NotificationType
    {
        RUNNING, PENDING, COMPLETE
    }

    // region - Override methods
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Restores downloads left from an earlier run. Dumped issues are re-added with NORMAL
        // priority, so the first one re-added starts at once because the queue is empty, and the
        // rest wait behind it. Issues already queued are ignored by addIssueToDownloadQueue.
        // Clearing dumpedIssuesQueue afterwards stops entries from building up over repeated start
        // commands.
        queueDumpJSONObject = new JSONObject();
        loadDumpedQueueFromLocalStorage();
        for (Issue currentIssue : dumpedIssuesQueue)
        {
            //only resume issues that are stored in the default issue files path
            boolean isIssueStoredInDefaultPath =
                    TextUtils.equals(currentIssue.localStoragePath, AppParameters.ISSUE_FILES_PATH);
            if(isIssueStoredInDefaultPath)
                addIssueToDownloadQueue(currentIssue, IssueAccessFacade.DownloadPriority.NORMAL);
        }
        dumpedIssuesQueue.clear();
        // Not sticky: if the system kills the service it is not recreated on its own. Pending work
        // resumes only from the dump file at the next start command.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; clients use the static instance instead.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Publish this instance before anything else so getDownloadService works as soon as
        // creation starts.
        downloadService = this;
        issuesToDownloadQueue = new ConcurrentLinkedQueue<Issue>();
        dumpedIssuesQueue = new ConcurrentLinkedQueue<Issue>();
        queueDumpFilePath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + getApplicationContext().getPackageName() + "/.json";
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Fixed for the life of the service, so progress, pending and complete notifications all
        // share one slot.
        notificationId = getNotificationId();
        issueSetUpHandler = new IssueSetUpHandler();
        // Installation results come back through this callback, which moves on to the next part,
        // the next issue, or failure handling.
        issueSetUpHandler.setIssueSetUpHandlerCallback(issueSetUpHandlerCallback);
    }

    /**
     * get this application instance notification Id
     *
     * @return notification Id
     */
    private int getNotificationId()
    {
        SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        String notificationIdPrefName = "notificationId";
        // 0 means no id has been stored yet. nextInt(100) gives 0 to 99, so adding 1 gives 1 to
        // 100, which is never 0, and the value is saved with a synchronous commit.
        int notificationId = prefs.getInt(notificationIdPrefName, 0);
        if (notificationId == 0)
        {
            Random random = new Random();
            notificationId = random.nextInt(100) + 1;
            prefs.edit().putInt(notificationIdPrefName, notificationId).commit();
        }
        return notificationId;
    }
    // endregion

    public static DownloadService getDownloadService()
    {
        // Returns null until onCreate has run.
        return downloadService;
    }

    public void setDownloadServiceCallback(DownloadServiceCallback downloadServiceCallback)
    {
        // Only one listener is kept; a new call replaces the previous one.
        downloadServiceCallbackWeakReference = new WeakReference<DownloadServiceCallback>(downloadServiceCallback);
    }

    public void addIssueToDownloadQueue(Issue issue, IssueAccessFacade.DownloadPriority downloadPriority)
    {
        // Issues already queued, by equals, are ignored, so adding one twice neither duplicates it
        // nor restarts it.
        if (!issuesToDownloadQueue.contains(issue))
        {
            // With an empty queue the issue becomes the head and its download starts at once,
            // whatever its priority.
            if (issuesToDownloadQueue.isEmpty()) // if queue is empty
            {
                issuesToDownloadQueue.add(issue);
                downloadIssue(issue);
            }
            else if (downloadPriority == IssueAccessFacade.DownloadPriority.NORMAL)
                issuesToDownloadQueue.add(issue);
            else if (downloadPriority == IssueAccessFacade.DownloadPriority.HIGH)
            {
                // HIGH priority puts the issue right behind the running head. For example, queue
                // [A, B, C] plus D with HIGH gives [A, D, B, C].
                List<Issue> issuesToDownloadList = new ArrayList<Issue>(issuesToDownloadQueue);
                // add selected issue in the second position
                issuesToDownloadList.add(1, issue);
                issuesToDownloadQueue = new ConcurrentLinkedQueue<Issue>(issuesToDownloadList);
            }
            // Each accepted addition is persisted, and the count used by the completion
            // notification is reset to the new queue size.
            saveDownloadQueueToLocalStorage();
            numberOfInitialDownloads = issuesToDownloadQueue.size();
        }
    }

    private void downloadIssue(final Issue issue)
    {
        // Counters start at zero for each issue. Parts already complete on disk set their counter
        // to the file length below, so progress counts them.
        downloadedDataOfMz = 0;
        downloadedDataOfEnrichments = 0;
        downloadedDataOfReflow = 0;
        // Listener is told first, and a new notification builder replaces the previous issue's
        // title and progress.
        if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
            downloadServiceCallbackWeakReference.get().onIssueStartDownloading(issue);
        setUpNotificationBuilder();

        // Request OJD
        StatisticManager.getStatisticManagerSingelton().requestOJD(issue);

        // The parts are written inside localStoragePath, so the directory must exist before any
        // task starts.
        File destinationFile = new File(issue.localStoragePath);
        if (!destinationFile.exists())
            destinationFile.mkdirs();
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT))
        {
            File mzOutputFile = new File(issue.localStoragePath, issue.documentName + "_tmp");
            // The document is fetched only if its "_tmp" file is missing or shorter than
            // documentSize. For example, documentSize 5000000 with a 5000000-byte file skips the
            // download and sets downloadedDataOfMz to 5000000. Once a task starts, the method
            // returns, and the chain continues in
            // mzDownloadFileTaskCallback.onFileDownloadComplete.
            if (!mzOutputFile.exists() || (mzOutputFile.exists() && mzOutputFile.length() < issue.documentSize))
            {
                downloadMZTask = new DownloadFileTask(this, issue.documentURL,
                        issue.documentName + "_tmp", issue.localStoragePath);
                downloadMZTask.setResponseCallback(mzDownloadFileTaskCallback);
                downloadMZTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
            else
                downloadedDataOfMz = mzOutputFile.length();
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHEMENT))
        {
            // A true result means a task was launched and its callback carries on. False means the
            // file is already complete, so the checks fall through to reflow.
            if (lauchEnrichementsDownload())
                return;
        }
        // Without a reflow part, installation starts directly. Unlike the completion callbacks,
        // these checks use only the part flags and not hasEnrichments or hasReflow.
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
            lauchReflowDownload();
        else
            issueSetUpHandler.installMZOnDevice(issue);
    }

    private boolean lauchEnrichementsDownload()
    {
        // Returns true only when a task was started, so callers know to stop and wait for
        // enrichementsDownloadFileTaskCallback.
        boolean downloadLaunched = false;
        File enrichementsFile =
                new File(getCurrentlyDownloadedIssue().localStoragePath, getCurrentlyDownloadedIssue().enrichementsFileName);
        if (!enrichementsFile.exists() || (enrichementsFile.exists()
                && enrichementsFile.length() < getCurrentlyDownloadedIssue().enrichmentsSize))
        {
            downloadEnrichementsTask = new DownloadFileTask(this, getCurrentlyDownloadedIssue().enrichementsURL,
                    getCurrentlyDownloadedIssue().enrichementsFileName, getCurrentlyDownloadedIssue().localStoragePath);
            downloadEnrichementsTask.setResponseCallback(enrichementsDownloadFileTaskCallback);
            downloadEnrichementsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            downloadLaunched = true;
        }
        else
            downloadedDataOfEnrichments = enrichementsFile.length();
        return downloadLaunched;
    }

    private void lauchReflowDownload()
    {
        // Paths and sizes come from the queue head, which must be the issue set up by
        // downloadIssue.
        File reflowFile =
                new File(getCurrentlyDownloadedIssue().localStoragePath, getCurrentlyDownloadedIssue().reflowFileName);
        // The reflow file is skipped when its length reaches reflowSize. As it is the last part,
        // installation then starts from here.
        if (!reflowFile.exists() || (reflowFile.exists()
                && reflowFile.length() < getCurrentlyDownloadedIssue().reflowSize))
        {
            downloadReflowTask = new DownloadFileTask(this, getCurrentlyDownloadedIssue().reflowURL,
                    getCurrentlyDownloadedIssue().reflowFileName, getCurrentlyDownloadedIssue().localStoragePath);
            downloadReflowTask.setResponseCallback(reflowDownloadFileTaskCallback);
            downloadReflowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            downloadedDataOfReflow = reflowFile.length();
            issueSetUpHandler.installMZOnDevice(getCurrentlyDownloadedIssue());
        }
    }

    private void setUpNotificationBuilder()
    {
        // A new builder per call drops any progress bar or title set for an earlier state.
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // These flags bring an existing MainActivity to the front instead of stacking a new copy.
        // Auto-cancel removes the notification when it is tapped.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notificationBuilder.setContentIntent(intent);
        notificationBuilder.setAutoCancel(true);
    }

    // region - getters
    public int getCurrentlyDownloadedIssueProgress()
    {
        // The total counts only the parts selected for download. The bytes done are summed as a
        // long before multiplying by 100, and integer division truncates. For example, document
        // 8000000 and enrichments 2000000 selected, with 8000000 and 500000 bytes done, gives
        // 8500000 * 100 / 10000000 = 85. A current issue and a nonzero total are needed for the
        // division.
        int totalIssueSize = 0;
        if (getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT))
            totalIssueSize += getCurrentlyDownloadedIssue().documentSize;
        if (getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHEMENT))
            totalIssueSize += getCurrentlyDownloadedIssue().enrichmentsSize;
        if (getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
            totalIssueSize += getCurrentlyDownloadedIssue().reflowSize;

        return (int) ((downloadedDataOfMz + downloadedDataOfEnrichments + downloadedDataOfReflow) * 100 / totalIssueSize);
    }

    public long getDownloadedDataOfMz()
    {
        return downloadedDataOfMz;
    }

    public long getDownloadedDataOfEnrichments()
    {
        return downloadedDataOfEnrichments;
    }

    public long getDownloadedDataOfReflow()
    {
        return downloadedDataOfReflow;
    }

    public Issue getCurrentlyDownloadedIssue()
    {
        // Returns null when the queue is empty. Every callback relies on the head staying the same
        // issue from its first part until it is removed.
        return issuesToDownloadQueue.peek();
    }

    public boolean isIssueInPendingQueue(Issue issue)
    {
        return issuesToDownloadQueue.contains(issue);
    }

    public List<Issue> getPendingIssuesList()
    {
        // Returns a snapshot copy, so callers cannot change the queue through it.
        return new ArrayList<Issue>(issuesToDownloadQueue);
    }

    // endregion

    // region - progress/complete/error Report callbacks
    private DownloadFileTask.DownloadFileTaskCallback mzDownloadFileTaskCallback =
            new DownloadFileTask.DownloadFileTaskCallback()
            {
                // Set once, when the service object creates this callback, and not per download.
                // Once 250 ms have passed since then, every report passes the time test in
                // reportIssueDownloadProgress.
                long firstTime = Calendar.getInstance().getTimeInMillis();

                @Override
                public void reportDownloadedDataSize(long downloadedDataSize)
                {
                    downloadedDataOfMz = downloadedDataSize;
                    reportIssueDownloadProgress(firstTime);
                }

                @Override
                public void onFileDownloadComplete()
                {
                    // Each completion callback checks both the part flag and the issue's has* flag
                    // before it launches the next part. Installation starts only after the last
                    // selected part; a part already complete on disk moves on to the next one.
                    if (getCurrentlyDownloadedIssue().hasEnrichments
                            && getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHEMENT)
                            && lauchEnrichementsDownload())
                        return;
                    if (getCurrentlyDownloadedIssue().hasReflow
                            && getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
                        lauchReflowDownload();
                    else
                        issueSetUpHandler.installMZOnDevice(getCurrentlyDownloadedIssue());
                }

                @Override
                public void onFileDownloadCancelled()
                {
                    // Reports CANCELLED, then deletes the issue's part files. The cleanup also
                    // removes the head and starts the next issue.
                    if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
                        downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.CANCELLED);
                    cleanUpIssueTmpFilesAfterCancellation();
                }

                @Override
                public void onFileDownloadError()
                {
                    // On failure the head is dropped without deleting its files. A later attempt
                    // then skips any part whose file already reaches its expected size.
                    if (getCurrentlyDownloadedIssue() != null)
                    {
                        if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
                            downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.FAILED);
                        dumpQueueAndLaunchNextDownload();
                    }
                }
            };

    private DownloadFileTask.DownloadFileTaskCallback enrichementsDownloadFileTaskCallback =
            new DownloadFileTask.DownloadFileTaskCallback()
            {
                long firstTime = Calendar.getInstance().getTimeInMillis();

                @Override
                public void reportDownloadedDataSize(long downloadedDataSize)
                {
                    downloadedDataOfEnrichments = downloadedDataSize;
                    reportIssueDownloadProgress(firstTime);
                }

                @Override
                public void onFileDownloadComplete()
                {
                    // The document is done by now, so only reflow remains to decide between a new
                    // download and installation.
                    if (getCurrentlyDownloadedIssue().hasReflow
                            && getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
                        lauchReflowDownload();
                    else
                        issueSetUpHandler.installMZOnDevice(getCurrentlyDownloadedIssue());
                }

                @Override
                public void onFileDownloadCancelled()
                {
                    if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
                        downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.CANCELLED);
                    cleanUpIssueTmpFilesAfterCancellation();
                }

                @Override
                public void onFileDownloadError()
                {
                    if (getCurrentlyDownloadedIssue() != null)
                    {
                        if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
                            downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.FAILED);
                        dumpQueueAndLaunchNextDownload();
                    }
                }
            };

    private DownloadFileTask.DownloadFileTaskCallback reflowDownloadFileTaskCallback =
            new DownloadFileTask.DownloadFileTaskCallback()
            {
                long firstTime = Calendar.getInstance().getTimeInMillis();

                @Override
                public void reportDownloadedDataSize(long downloadedDataSize)
                {
                    downloadedDataOfReflow = downloadedDataSize;
                    reportIssueDownloadProgress(firstTime);
                }

                @Override
                public void onFileDownloadComplete()
                {
                    // Reflow is always the last part, so its completion starts installation, which
                    // begins with the document.
                    issueSetUpHandler.installMZOnDevice(getCurrentlyDownloadedIssue());
                }

                @Override
                public void onFileDownloadCancelled()
                {
                    if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
                        downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.CANCELLED);
                    cleanUpIssueTmpFilesAfterCancellation();
                }

                @Override
                public void onFileDownloadError()
                {
                    if (getCurrentlyDownloadedIssue() != null)
                    {
                        if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
                            downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.FAILED);
                        dumpQueueAndLaunchNextDownload();
                    }
                }
            };

    private IssueSetUpHandler.IssueSetUpHandlerCallback issueSetUpHandlerCallback = new IssueSetUpHandler.IssueSetUpHandlerCallback()
    {
        @Override
        public void reportMzInstallationComplete()
        {
            // Installation follows the download order: document, then enrichments, then reflow.
            // Each step runs only if the issue has that part and it was selected. The issue
            // succeeds after the last applicable step.
            if (getCurrentlyDownloadedIssue().hasEnrichments
                    && getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHEMENT))
                issueSetUpHandler.installEnrichementsOnDevice(getCurrentlyDownloadedIssue());
            else if (getCurrentlyDownloadedIssue().hasReflow
                    && getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
                issueSetUpHandler.installReflowOnDevice(getCurrentlyDownloadedIssue());
            else
                reportIssueDownloadSuccess();
        }

        @Override
        public void reportEnrichementsInstallationComplete()
        {
            if (getCurrentlyDownloadedIssue().hasReflow
                    && getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
                issueSetUpHandler.installReflowOnDevice(getCurrentlyDownloadedIssue());
            else
                reportIssueDownloadSuccess();
        }

        @Override
        public void reportReflowInstallationComplete()
        {
            reportIssueDownloadSuccess();
        }

        @Override
        public void reportInstallationFailed()
        {
            // A failed installation is reported as FAILED, and the issue is dropped so the queue
            // can continue.
            if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
                downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.FAILED);
            dumpQueueAndLaunchNextDownload();
        }
    };

    private void reportIssueDownloadProgress(long firstTime)
    {
        long now = Calendar.getInstance().getTimeInMillis();
        // Forwards a report when the interval has passed since firstTime, or at exactly 0 or 100
        // percent, so the start and the end are always shown.
        if (now > UPDATE_INTERVAL + firstTime
                || getCurrentlyDownloadedIssueProgress() == 0
                || getCurrentlyDownloadedIssueProgress() == 100)
        {
            if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
                downloadServiceCallbackWeakReference.get().reportDownloadProgress();
            showDownloadProgressNotification(NotificationType.RUNNING);
        }
    }
    // endregion

    // region - finish issue download related procedures
    private void cleanUpIssueTmpFilesAfterCancellation()
    {
        // Deletes all three part files of the head issue so a cancelled issue leaves none of its
        // parts. This must run while the issue is still the head, because the paths are read from
        // it.
        File mzTmpFile = new File(getCurrentlyDownloadedIssue().localStoragePath,
                getCurrentlyDownloadedIssue().documentName + "_tmp");
        if (mzTmpFile.exists())
            mzTmpFile.delete();
        FileProxy.deleteFileIfExists(getCurrentlyDownloadedIssue().localStoragePath,
                getCurrentlyDownloadedIssue().enrichementsFileName);
        FileProxy.deleteFileIfExists(getCurrentlyDownloadedIssue().localStoragePath,
                getCurrentlyDownloadedIssue().reflowFileName);
        dumpQueueAndLaunchNextDownload();
    }

    private void dumpQueueAndLaunchNextDownload()
    {
        // Removes the head, which is the first element equal to itself, saves the shorter queue,
        // and starts whatever is next.
        issuesToDownloadQueue.remove(getCurrentlyDownloadedIssue());
        saveDownloadQueueToLocalStorage();
        continueDownloadsIfAnyLeft();
    }

    private void continueDownloadsIfAnyLeft()
    {
        // The new head starts at once. An empty queue instead shows the completion notification.
        if (issuesToDownloadQueue.peek() != null)
            downloadIssue(issuesToDownloadQueue.peek());
        else
            showDownloadProgressNotification(NotificationType.COMPLETE);
    }

    private void reportIssueDownloadSuccess()
    {
        // Stores the issue's own JSON, encrypted, as contentId + ".json" in its folder, then tells
        // the listener while the issue is still the head.
        FileProxy.saveEncyptedDataInLocalFile(getCurrentlyDownloadedIssue().localStoragePath,
                getCurrentlyDownloadedIssue().contentId + ".json", getCurrentlyDownloadedIssue().parseToJSON().toString());
        if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null)
            downloadServiceCallbackWeakReference.get().onIssueDownloadComplete(getCurrentlyDownloadedIssue());
        // The head must be polled before continuing, or continueDownloadsIfAnyLeft would start the
        // same issue again. The save runs after the next download has been launched.
        issuesToDownloadQueue.poll();
        continueDownloadsIfAnyLeft();
        saveDownloadQueueToLocalStorage();
    }

    private void showDownloadProgressNotification(NotificationType notificationType)
    {

        if (notificationType == NotificationType.COMPLETE)
        {
            setUpNotificationBuilder();
            // numberOfInitialDownloads picks the plural form for the batch just finished and is
            // then reset to 0 for the next batch.
            notificationBuilder.setContentText(getResources().getQuantityString(R.plurals.download_completed, numberOfInitialDownloads));
            numberOfInitialDownloads = 0;
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
        else if (notificationType == NotificationType.PENDING)
        {
            // Clears this app's notifications and then shows how many issues are still queued.
            notificationManager.cancelAll();
            setUpNotificationBuilder();
            notificationBuilder.setContentText(getResources().getQuantityString(R.plurals.download_pending, issuesToDownloadQueue.size()));
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
        else if (notificationType == NotificationType.RUNNING)
        {
            // The title counts every queued issue, including the current one. The text reads as
            // the issue description followed by the percentage, for example "description : 42%",
            // with a determinate bar out of 100.
            int progress = getCurrentlyDownloadedIssueProgress();
            if (getCurrentlyDownloadedIssue() != null && notificationBuilder != null)
            {
                String notificationTitle = String.format(
                        getResources().getQuantityString(R.plurals.download_active, issuesToDownloadQueue.size()),
                        issuesToDownloadQueue.size());
                notificationBuilder.setContentTitle(notificationTitle);

                String notificationText = String.format(Locale.getDefault(),"%s : %d%%",
                        getCurrentlyDownloadedIssue().description, progress);
                notificationBuilder.setContentText(notificationText);
                notificationBuilder.setProgress(100, progress, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }
    // endregion

    // region - download cancellation
    public void cancelDownload(Issue cancelledIssue)
    {
        // Issues that are not queued are ignored. The queued instance equal to the argument is
        // looked up so the head comparison uses that instance.
        if (issuesToDownloadQueue.contains(cancelledIssue))
        {
            List<Issue> issuesArrayList = new ArrayList<Issue>();
            issuesArrayList.addAll(issuesToDownloadQueue);
            Issue matchingIssue = issuesArrayList.get(issuesArrayList.indexOf(cancelledIssue));
            // For the head, only tasks still RUNNING are cancelled. The issue is removed later by
            // that task's onFileDownloadCancelled through cleanUpIssueTmpFilesAfterCancellation.
            if (issuesToDownloadQueue.peek().equals(matchingIssue)) // if issue is currently being downloaded
            {
                // cancel tasks
                if (downloadMZTask != null && downloadMZTask.getStatus() == AsyncTask.Status.RUNNING)
                    downloadMZTask.cancel(true);
                if (downloadEnrichementsTask != null && downloadEnrichementsTask.getStatus() == AsyncTask.Status.RUNNING)
                    downloadEnrichementsTask.cancel(true);
                if (downloadReflowTask != null && downloadReflowTask.getStatus() == AsyncTask.Status.RUNNING)
                    downloadReflowTask.cancel(true);
            }
            else // else just remove from queue without launching download
            {
                // A waiting issue has no task yet, so it is simply removed and the queue saved.
                issuesToDownloadQueue.remove(matchingIssue);
                saveDownloadQueueToLocalStorage();
            }
        }
    }

    public void cancelAllDownloads()
    {
        // The head is cancelled first and stays queued until its cancellation callback runs. The
        // loop then removes every other entry, which the queue's weakly consistent iterator allows
        // during iteration.
        cancelDownload(getCurrentlyDownloadedIssue());
        for (Issue currentIssue : issuesToDownloadQueue)
            if (!currentIssue.equals(getCurrentlyDownloadedIssue()))
                issuesToDownloadQueue.remove(currentIssue);
        saveDownloadQueueToLocalStorage();
    }
    // endregion

    //region - download queue persistence
    private void loadDumpedQueueFromLocalStorage()
    {
        try
        {
            // Any read or parse error is printed, leaving the queue empty and queueDumpJSONObject
            // as the empty object created in onStartCommand.
            String data = FileProxy.readEncryptedDataFromLocalFile(queueDumpFilePath, QUEUE_DUMP_FILE_NAME);
            queueDumpJSONObject = new JSONObject(data);
            fillDownloadQueueFromJSON(queueDumpJSONObject);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void fillDownloadQueueFromJSON(JSONObject jsonObject)
    {
        try
        {
            // Expects {"issue_queue":[...]} with one issue object per element. A parse error stops
            // the loop, but issues already added stay.
            JSONArray downloadQueueJsonArray = jsonObject.getJSONArray("issue_queue");
            for (int i = 0; i < downloadQueueJsonArray.length(); i++)
            {
                JSONObject downloadJsonObject = downloadQueueJsonArray.getJSONObject(i);
                Issue issue = new Issue();
                issue.fillObjectFromJSON(downloadJsonObject);
                dumpedIssuesQueue.add(issue);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void saveDownloadQueueToLocalStorage()
    {
        // The JSON string is built now, on the calling thread, and written by FileProxy
        // asynchronously.
        FileProxy.saveEncyptedDataInLocalFileAsynchronously(queueDumpFilePath, QUEUE_DUMP_FILE_NAME,
                convertDownloadQueueToJSON().toString());
    }

    private JSONObject convertDownloadQueueToJSON()
    {
        // This local shadows the field and stays null if a JSON error occurs. On success it
        // returns the shared field, updated in place.
        JSONObject queueDumpJSONObject = null;
        try
        {
            JSONArray downloadQueueJsonArray = new JSONArray();
            for (Issue currentIssue : issuesToDownloadQueue)
            {
                JSONObject downloadJsonObject = currentIssue.parseToJSON();
                downloadQueueJsonArray.put(downloadJsonObject);
            }
            this.queueDumpJSONObject.put("issue_queue", downloadQueueJsonArray);
            queueDumpJSONObject = this.queueDumpJSONObject;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return queueDumpJSONObject;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // When the user removes the app task with issues still queued, a PENDING notification
        // shows how many are left.
        if (!issuesToDownloadQueue.isEmpty())
            showDownloadProgressNotification(NotificationType.PENDING);
        super.onTaskRemoved(rootIntent);
    }

    // endregion

    // region - download service callbacks
    public interface DownloadServiceCallback
    {
        /**
         * Called when an issue's download begins, before any part task starts.
         */
        void onIssueStartDownloading(Issue issue);

        /**
         * Carries no data; listeners read progress through the getters.
         */
        void reportDownloadProgress();

        /**
         * Called after the issue's JSON is stored and before it leaves the queue.
         */
        void onIssueDownloadComplete(Issue issue);

        /**
         * Receives FAILED for download or installation errors and CANCELLED for user cancellation.
         */
        void onIssueDownloadError(Issue issue, DownloadStatus downloadStatus);

    }
    // endregion
}
