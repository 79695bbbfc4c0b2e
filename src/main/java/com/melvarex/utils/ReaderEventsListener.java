/*
 * Measures how long each reader page stays on screen and sends one analytics event per page when
 * it leaves view. The visible pages and the time each appeared are kept as ReaderPageData entries,
 * saved in the reader_prefs preferences as a JSON array so they outlive the object. Each
 * onReadPage reloads that list, reports pages no longer shown, adds newly shown ones and writes
 * the list back. logOldPagesWithReadingDuration and restartLogSessionForCurrenPages let a caller
 * close and reopen timing for the pages last shown. Interactivity starts are sent as a separate
 * statistic tag.
 */
package com.melvarex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.mozzo.MozzoStatisticListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderEventsListener implements MozzoStatisticListener {

    private class ReaderEventsTemporaryData{

        private static final String DATA_PREF_NAME = "reader_events_data";

        private JSONArray jsonArray;

        private List<ReaderPageData> readerPageDataArray = new ArrayList<>();

        /**
         * When nothing is stored the in-memory list is left untouched; otherwise it is replaced by
         * the stored entries.
         */
        void fillObjectFromStorage(){
            try {
                String dataString = sharedPreferences.getString(DATA_PREF_NAME, null);
                if(dataString != null){
                    jsonArray = new JSONArray(dataString);
                    readerPageDataArray.clear();
                    for(int i = 0; i < jsonArray.length(); i++){
                        ReaderPageData readerPageData = new ReaderPageData();
                        readerPageData.pageNumber = jsonArray.getJSONObject(i).getInt("pageNumber");
                        readerPageData.timestamp = jsonArray.getJSONObject(i).getLong("timestamp");
                        readerPageDataArray.add(readerPageData);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        void storeData(){
            try {
                JSONArray jsonArray = new JSONArray();
                for(int i = 0 ; i < readerPageDataArray.size(); i++){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("pageNumber", readerPageDataArray.get(i).pageNumber);
                    jsonObject.put("timestamp", readerPageDataArray.get(i).timestamp);
                    jsonArray.put(jsonObject);
                }
                // commit writes synchronously, so the next fillObjectFromStorage sees this list.
                sharedPreferencesEditor.putString(DATA_PREF_NAME, jsonArray.toString()).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class ReaderPageData{
        private long timestamp;
        /**
         * -1 marks an empty page slot; onReadPage and restartLogSessionForCurrenPages never record
         * such a slot.
         */
        private int pageNumber = -1;
    }

    private GoogleAnalyticsManager googleAnalyticsManager;

    /**
     * Holds the last set of visible pages; it is null until the first onReadPage, which the log
     * and restart methods check for.
     */
    private int[] pagesNumber;

    private ReaderEventsTemporaryData readerEventsTemporaryData;

    private String contentName;
    private String contentDate;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;

    public ReaderEventsListener(String contentName, String contentDate){
        this.contentName = contentName;
        this.contentDate = contentDate;

        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        googleAnalyticsManager = genericMagDataHolder.getGoogleAnalyticsManager();
        sharedPreferences = genericMagDataHolder.getSharedPreferences("reader_prefs", Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
        readerEventsTemporaryData = new ReaderEventsTemporaryData();

    }

    /**
     * Menu, settings, page controller and print events are not tracked.
     */
    @Override
    public void onOpenMenu() {

    }

    @Override
    public void onOpenMenuSettings() {

    }

    @Override
    public void onOpenMenuPageController() {

    }

    @Override
    public void onPrint() {

    }

    @Override
    public void onReadPage(int[] pagesNumber, boolean changePage) {
        this.pagesNumber = pagesNumber;

        // Reloading first makes the stored list the source of truth, so timestamps survive a new
        // instance that reads the same preferences.
        readerEventsTemporaryData.fillObjectFromStorage();

        // Example: with page 3 stored at time t and new pages [4, 5], page 3 is reported with the
        // seconds since t and dropped; with [3, -1], page 3 keeps its original timestamp.
        for(Iterator<ReaderPageData> iterator = readerEventsTemporaryData.readerPageDataArray.iterator(); iterator.hasNext(); ){
            boolean isNumberInArray = false;
            ReaderPageData readerPageData = iterator.next();
            for(int i = 0; i < pagesNumber.length; i++){
                if(readerPageData.pageNumber == pagesNumber[i]){
                    isNumberInArray = true;
                }
            }

            if(!isNumberInArray){
                sendPageFlipWithDurationTag(readerPageData);
                iterator.remove();
            }
        }

        // Only pages not already tracked get a new timestamp, so a page that stays visible keeps
        // counting from when it first appeared.
        for(int i = 0; i < pagesNumber.length; i++){
            if(pagesNumber[i] != -1){
                boolean isNumberInArray = false;
                for(ReaderPageData currentReaderPageData : readerEventsTemporaryData.readerPageDataArray){
                    if(currentReaderPageData.pageNumber == pagesNumber[i]){
                        isNumberInArray = true;
                    }
                }
                if(!isNumberInArray){
                    addPageDataToArray(pagesNumber, i);
                }
            }
        }
        readerEventsTemporaryData.storeData();
    }

    private void sendPageFlipWithDurationTag(ReaderPageData readerPageData) {
        long estimatedTime = System.currentTimeMillis() - readerPageData.timestamp;
        // The label reads Page:N and the value is whole seconds, truncated, so 2500 ms is sent as
        // 2.
        googleAnalyticsManager.sendEventWithValue("Navigation", "Read Page", String.format("%s:%d", "Page", readerPageData.pageNumber), TimeUnit.MILLISECONDS.toSeconds(estimatedTime));
    }

    private void addPageDataToArray(int[] pagesNumber, int i) {
        ReaderPageData readerPageData = new ReaderPageData();
        readerPageData.pageNumber = pagesNumber[i];
        readerPageData.timestamp = System.currentTimeMillis();
        readerEventsTemporaryData.readerPageDataArray.add(readerPageData);
    }

    public void logOldPagesWithReadingDuration(){
        if(pagesNumber != null){
            readerEventsTemporaryData.fillObjectFromStorage();
            // Entries are removed from memory only; the stored list is not rewritten here, so it
            // still holds them until storeData runs again.
            for(Iterator<ReaderPageData> iterator = readerEventsTemporaryData.readerPageDataArray.iterator(); iterator.hasNext(); ){
                ReaderPageData readerPageData = iterator.next();
                sendPageFlipWithDurationTag(readerPageData);
                iterator.remove();
            }
        }
    }

    public void restartLogSessionForCurrenPages(){
        if(pagesNumber != null){
            // Appends without checking for duplicates, so it expects the list to have been emptied
            // by logOldPagesWithReadingDuration first.
            for(int i = 0; i < pagesNumber.length; i++){
                if(pagesNumber[i] != -1){
                    addPageDataToArray(pagesNumber, i);
                }
            }
            readerEventsTemporaryData.storeData();
        }
    }

    @Override
    public void onInterractivityStart(String mediaName, String type, int page, boolean fullscreen) {
        // The one tag goes to both statistic types given to the builder, carrying the content name
        // and date set in the constructor.
        StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                .flurryMessage("interactivityDisplayed")
                .xityMessage("contentPubName::interactivityType::interactivityPubName")
                .contentName(contentName).contentDate(contentDate).interactivityName(mediaName).interactivityType(type).xitiType(StatisticConstants.XitiType.action).xityLevel2(2).build());
    }

    @Override
    public void onInterractivityStop(String mediaName) {

    }

    public void destroyData() {
        // Clears every key in the reader_prefs preferences, not only the page list.
        sharedPreferencesEditor.clear();
        sharedPreferencesEditor.commit();
    }
}
