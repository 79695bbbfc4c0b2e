/*
 * Moves issues from an older app version's storage into the current layout. The expected order is:
 * construct the manager, set the callback, call areV3IssuesFilesStillInStorage to map the old
 * folder's entries by name, then call moveV3IssuesToLocalStorage. That method first imports the
 * old bookmarks table. For each "<id>.mz" file it writes an encrypted "<id>.json" issue
 * description, then moves the "<id>" enrichments folder, the "<id>.png" cover and the .mz file.
 * Finally it deletes the old folder and notifies the callback.
 */
package com.melvarex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Bookmark;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class V3MigrationManager {

    //***************************** ATTIBUTES ****************************************************************
    private GenericMagDataHolder genericMagDataHolder;
    private List<String>         mzFilesNamesList;
    private File                 v3OldFilesDirectory;
    private Map<String, File>    filesMapInV3OldFilePath;
    private SharedPreferences    sharedPreferences;
    private BookmarksManager     bookmarksManager;
    /**
     * Held weakly so the migration does not keep the caller alive. moveV3IssuesToLocalStorage
     * dereferences this field without a null check, so setV3MigrationCallback must be called
     * before it.
     */
    private WeakReference<V3MigrationCallback> v3MigrationCallbackWeakReference;

    //***************************** INIT ********************************************************************
    public V3MigrationManager() {
        this.v3OldFilesDirectory = new File(AppParameters.V3_OLD_FILE_PATH);
        this.mzFilesNamesList = new ArrayList<>();
        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        this.bookmarksManager = BookmarksManager.getBookmarksManager();
        // Migrated bookmarks are added and saved under the PUBLIC account node.
        bookmarksManager.setAccountNodeName(BookmarksManager.PUBLIC);
        // The same preferences file holds the old per-issue description and page-mode values that
        // are read when building issue descriptions.
        this.sharedPreferences = genericMagDataHolder.getApplicationContext()
                .getSharedPreferences(AppParameters.APP_ID, Context.MODE_PRIVATE);
    }

    //******************************** PUBLIC ******************************************************************
    public interface V3MigrationCallback{
        public void onMigratingFilesFinished();
    }
    public void setV3MigrationCallback(V3MigrationCallback v3MigrationCallback) {
        v3MigrationCallbackWeakReference = new WeakReference<>(v3MigrationCallback);
    }
    /**
     * Must be called before moveV3IssuesToLocalStorage, since it fills the file map that method
     * reads. It returns true for any existing directory it can list, even an empty one.
     */
    public boolean areV3IssuesFilesStillInStorage() {
        boolean isOldStorageContainsIssuesFiles=false;
        // A missing path, or one that is not a directory, returns false and leaves the map null.
        if (v3OldFilesDirectory.isDirectory()) {
            isOldStorageContainsIssuesFiles=true;
            filesMapInV3OldFilePath = new HashMap<>();
            File[]               oldV3FilesArray = v3OldFilesDirectory.listFiles();
            // listFiles returns null on an I/O error: the files then wait for a later start.
            if (oldV3FilesArray == null)
                return false;
            for (File currentFileOrDirectory : oldV3FilesArray) {
                filesMapInV3OldFilePath.put(currentFileOrDirectory.getName(), currentFileOrDirectory);
            }
        }
        return isOldStorageContainsIssuesFiles;
    }
    public void moveV3IssuesToLocalStorage() {
        // Bookmarks are imported before any file is examined, whether or not .mz files exist.
        migrateIssuesBookmarksFromV3();
        for (Map.Entry<String, File> fileEntry : filesMapInV3OldFilePath.entrySet()) {
            String fileName = fileEntry.getKey();
            File   file     = fileEntry.getValue();
            // Only regular files ending in ".mz" are issues. The "123" enrichments folder and
            // "123.png" cover are reached through the map by derived names.
            if (file.isFile() && fileName.endsWith(".mz")) {
                mzFilesNamesList.add(fileName);
            }
        }
        // "mv" into a folder that does not exist yet would rename the file instead, or fail
        new File(AppParameters.ISSUE_FILES_PATH).mkdirs();
        new File(AppParameters.COVERS_FILES_PATH).mkdirs();
        for (String mzFileName : mzFilesNamesList) {
            // Getting data
            String contentId           = mzFileName.replace(".mz", "");
            String coverFileName       = mzFileName.replace(".mz", ".png");
            String enrichmentsFolderName = contentId;
            // The timestamp is read before the file is moved, because lastModified on the old path
            // returns 0 once the file is gone.
            long   mzTimeStamp          = filesMapInV3OldFilePath.get(mzFileName).lastModified();

            // Creating new JSON issue description file in new repository path
            generateIssueDescriptionJsonFile(contentId, mzTimeStamp);
            //Move enrichments
            if (filesMapInV3OldFilePath.containsKey(enrichmentsFolderName)) {
                File enrichementsFolder = filesMapInV3OldFilePath.get(enrichmentsFolderName);
                // The folder is moved into the issue files path, next to the .mz file.
                if (enrichementsFolder != null)
                    FileProxy.moveFileToFilePath(enrichementsFolder.getAbsolutePath(), AppParameters.ISSUE_FILES_PATH);
            }
            // Move cover
            if (filesMapInV3OldFilePath.containsKey(coverFileName)) {
                FileProxy.moveFileToFilePath(filesMapInV3OldFilePath.get(coverFileName).getAbsolutePath(), AppParameters.COVERS_FILES_PATH);
            }
            // Move issue file
            if (filesMapInV3OldFilePath.containsKey(mzFileName)) {
                FileProxy.moveFileToFilePath(filesMapInV3OldFilePath.get(mzFileName).getAbsolutePath(), AppParameters.ISSUE_FILES_PATH);
            }
        }
        // Remove old V3 files folder
        FileProxy.deleteFolderIfExists(AppParameters.V3_OLD_FILE_PATH);
        // Inform callback that all files migration has been finished
        if(v3MigrationCallbackWeakReference.get()!=null)
            v3MigrationCallbackWeakReference.get().onMigratingFilesFinished();
    }

    //********************************* PRIVATE**************************************************************

    /**
     * Generate Issue description JSON file for a MZ issue file in new JSON Issue description file repository
     *
     * @param contentId           MZ content ID
     * @param mzTimeStamp         MZ  issue file timestamp
     */
    private void generateIssueDescriptionJsonFile(String contentId, long mzTimeStamp) {

        // If a catalog issue in menuEntries has the same content id, that object is reused, and
        // setting its localStoragePath below changes the catalog's copy too. Otherwise a free
        // issue is rebuilt from preferences, with the .mz file's date as the publication date.
        Issue jsonIssue = null;

        // Get last modified date for the mz issue file
        String mzLastModifiedDate = DateFormat.format("yyyy-MM-dd", new Date(mzTimeStamp)).toString();

        // Get the first matching issue from the menu entries
        menuEntriesLoop:
        for (MenuEntry menuEntry : genericMagDataHolder.menuEntries) {
            for (Issue issue : menuEntry.getIssuesArrayList()) {
                if (TextUtils.equals(contentId, issue.contentId)) {
                    jsonIssue = issue;
                    break menuEntriesLoop;
                }
            }
        }

        if (jsonIssue == null) {
            jsonIssue = new Issue();
            jsonIssue.contentId = contentId;
            jsonIssue.isFree = true;
            // Preference keys are "<id>_description" (default "") and "<id>_onePageMode" and
            // "<id>_flipPageMode" (default "1"). The description also serves as the content name.
            jsonIssue.description = sharedPreferences.getString(contentId + "_description", "");
            jsonIssue.contentName = jsonIssue.description;
            jsonIssue.publicationDate = mzLastModifiedDate;
            jsonIssue.onePageMode = sharedPreferences.getString(contentId + "_onePageMode", "1");
            jsonIssue.flipPageMode = sharedPreferences.getString(contentId + "_flipPageMode", "1");
            // Remote URLs are HTTP_DOMAIN followed by id and extension. For id "123" that is
            // "123.png" for the cover, "123.jpg" for the HD cover and "123.mz" for the document.
            jsonIssue.coverURL = (String.format("%s%s.png", AppParameters.HTTP_DOMAIN, contentId));
            jsonIssue.coverURLHD = (String.format("%s%s.jpg", AppParameters.HTTP_DOMAIN, contentId));

            jsonIssue.documentName = (String.format("%s.mz", contentId));
            jsonIssue.documentURL = (String.format("%s%s.mz", AppParameters.HTTP_DOMAIN, contentId));
            jsonIssue.documentTimestamp = mzTimeStamp;

            jsonIssue.enrichmentsTimestamp = mzTimeStamp;
        }

        // MZ storage path
         jsonIssue.localStoragePath = AppParameters.ISSUE_FILES_PATH;

        FileProxy.saveEncyptedDataInLocalFileAsynchronously(
                AppParameters.ISSUE_FILES_PATH,
                jsonIssue.contentId + ".json",
                jsonIssue.parseToJSON().toString());
    }


    /**
     * Migration of V3 issues bookmarks from V3 SQLite table to new one
     */
    private void  migrateIssuesBookmarksFromV3(){
        // Rows are read oldest first by Date and appended to the existing bookmarks list without
        // replacing it. The list is saved whenever a cursor is returned, even one with no rows.
        MozzoV3Database.init(genericMagDataHolder.getApplicationContext());
        Cursor cursor = MozzoV3Database.selectIfExists("FCCS_Favoris",  new String[]{ "PageNum",  "Description", "ContentID" }, null, null, null, null, "Date ASC", false);
        if (cursor != null)  {
            if (cursor.moveToFirst()) {
                Bookmark bookmark;
                do {
                    bookmark = new Bookmark(
                            cursor.getString (cursor.getColumnIndex("ContentID")),
                            cursor.getString (cursor.getColumnIndex("Description")),
                            cursor.getInt    (cursor.getColumnIndex("PageNum")));
                    bookmarksManager.bookmarksList.add(bookmark);
                }while (cursor.moveToNext());
            }
            cursor.close();
            bookmarksManager.saveBookmarksData();
        }
    }
}
