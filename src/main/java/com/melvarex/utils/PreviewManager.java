/*
 * Tracks how much of each content's timed preview has been used, keeping one Preview per content
 * id in previewsList and saving the list as JSON under the previewsList key. The single instance
 * is created lazily and loads the saved list when first requested, reading the encrypted file and
 * falling back to the clear one. startPreviewForContentId runs a one-second countdown that adds to
 * the current preview's spent time and notifies the registered callback when the allowance runs
 * out. pausePreview stops it and writes the list back, as does removing a preview.
 */
package com.melvarex.utils;

import android.os.CountDownTimer;
import android.text.TextUtils;

import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.Preview;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewManager {

    public interface PreviewManagerCallback{
        void onPreviewPeriodHasFinished();
    }

    public static String PREVIEWS_LIST = "previewsList";
    public static String PREVIEWS_FILE_NAME = "previews";
    private static PreviewManager previewManager;

    private WeakReference<PreviewManagerCallback> previewManagerCallbackWeakReference;

    private static long UPDATE_PERIOD = 1000; //one second

    private CountDownTimer countDownTimer;
    /**
     * Holds the whole loaded document, so saving rewrites only the previewsList key and keeps any
     * other keys read from the file.
     */
    private JSONObject rootJSONObject;

    public List<Preview> previewsList = new ArrayList<>();


    private Preview currentPreview;

    private PreviewManager(){
        rootJSONObject = new JSONObject();
        loadPreviewsFromStorage();
    }

    public static PreviewManager getPreviewManager(){
        if(previewManager == null){
            previewManager = new PreviewManager();
        }
        return previewManager;
    }

    public void setPreviewManagerCallback(PreviewManagerCallback previewManagerCallback){
        previewManagerCallbackWeakReference = new WeakReference<>(previewManagerCallback);
    }

    private void loadPreviewsFromStorage(){
        try {
            String data = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, PREVIEWS_FILE_NAME);
            if(TextUtils.isEmpty(data)){
                data = FileProxy.readClearDataFromLocalFile(AppParameters.JSON_FILES_PATH, PREVIEWS_FILE_NAME);
            }
            // If reading or parsing fails, the empty object from the constructor stays in place
            // and the list stays empty.
            rootJSONObject = new JSONObject(data);
            fillPreviewsMapFromJSON(rootJSONObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillPreviewsMapFromJSON(JSONObject jsonObject) {

        if(!previewsList.isEmpty())
            previewsList.clear();

        try {
            JSONArray previewsJsonArray = jsonObject.getJSONArray(PREVIEWS_LIST);
            for(int i = 0; i < previewsJsonArray.length(); i++){
                JSONObject previewJsonObject = previewsJsonArray.getJSONObject(i);
                Preview preview = new Preview();
                preview.fillObjectFromJSON(previewJsonObject);

                Issue currentIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(preview.contentId);
                // A preview whose content is no longer in the catalogue is kept with its spent time.
                if(currentIssue != null)
                    preview.initialPreviewDuration = currentIssue.previewDurationInSeconds;

                previewsList.add(preview);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean previewSessionNotStartedYetForContentId(String contentId) {
        for(Preview currentPreview : previewsList){
            // Only a preview with some time spent counts as started; an unknown id or one with
            // zero spent time returns true.
            if(TextUtils.equals(currentPreview.contentId, contentId) && currentPreview.spentPreviewDuration > 0){
                return false;
            }
        }
        return true;
    }

    public int[] getDurationInMinutesAndSeconds(int previewDuration){
        // For example 125 seconds gives {2, 5}.
        int minutes = previewDuration / 60;
        int seconds = previewDuration % 60;
        return new int[]{minutes, seconds};
    }

    public void startPreviewForContentId(String contentId, int previewDurationInSeconds){

        currentPreview = new Preview(contentId, previewDurationInSeconds * 1000L);
        // The lookup relies on Preview's equals; a stored match is reused so its spent time
        // carries over, and only its allowance is reset to the new value in milliseconds.
        if(previewsList.contains(currentPreview)){
            currentPreview = previewsList.get(previewsList.indexOf(currentPreview));
            currentPreview.initialPreviewDuration = previewDurationInSeconds * 1000L;
        }
        else{
            previewsList.add(currentPreview);
        }

        // For a 60 second allowance with 20000 ms already spent, the timer runs for 40000 ms.
        long remainingPreviewDuration = currentPreview.initialPreviewDuration - currentPreview.spentPreviewDuration;
        countDownTimer = new CountDownTimer(remainingPreviewDuration, UPDATE_PERIOD) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick adds a fixed second rather than the time actually elapsed, so the
                // figure is approximate until onFinish.
                currentPreview.spentPreviewDuration += UPDATE_PERIOD;
            }

            @Override
            public void onFinish() {
                // Snapping spent time to the allowance makes the remaining time exactly zero on
                // the next start. setPreviewManagerCallback must have been called before this
                // point, because the reference is read without a null check.
                currentPreview.spentPreviewDuration = currentPreview.initialPreviewDuration;
                if(previewManagerCallbackWeakReference.get() != null){
                    previewManagerCallbackWeakReference.get().onPreviewPeriodHasFinished();
                }
            }
        };

        countDownTimer.start();
    }

    public void pausePreview(){
        // Requires a preview to have been started, since the timer is only created there.
        countDownTimer.cancel();
        savePreviewsData();
    }

    public void removePreviewForContentId(String contentId){
        // Only the first matching entry is removed, and the file is written only when one was
        // found.
        for(Iterator<Preview> iterator = previewsList.iterator(); iterator.hasNext(); ){
            Preview currentPreviewToCheck = iterator.next();
            if(TextUtils.equals(currentPreviewToCheck.contentId, contentId)){
                iterator.remove();
                savePreviewsData();
                break;
            }
        }
    }

    private JSONObject storePreviewsListToJSONObject() {

        JSONObject rootJSONObject = null;
        try {
            JSONArray previewsJsonArray = new JSONArray();
            for(Preview currentPreview : previewsList){
                previewsJsonArray.put(currentPreview.parseToJSON());
            }
            // Writes into the shared document instead of a fresh one; if a put fails this method
            // returns null.
            this.rootJSONObject.put(PREVIEWS_LIST, previewsJsonArray);
            rootJSONObject = this.rootJSONObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootJSONObject;
    }

    private void savePreviewsData(){
        FileProxy.saveEncyptedDataInLocalFileAsynchronously(AppParameters.JSON_FILES_PATH, PREVIEWS_FILE_NAME, storePreviewsListToJSONObject().toString());
    }
}
