/*
 * Sends analytics hits to up to three back ends chosen when the session starts: Flurry events, AT
 * Internet screen and gesture hits (the XITI type), and an HTTP hit per issue for OJD.
 * startSession must run first. It stores the context, sets one flag per back end and, for XITI,
 * fetches the shared tracker and applies its site and log settings. sendTag then sends a tag only
 * to the types it lists whose flag is set, building Flurry parameters or a XITI label with
 * placeholders filled in and custom variables attached. requestOJD does nothing unless OJD was
 * enabled.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import com.atinternet.tracker.CustomVar.CustomVarType;
import com.atinternet.tracker.SetConfigCallback;
import com.atinternet.tracker.Tracker;
import com.flurry.android.FlurryAgent;
import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.model.StatisticTag;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class StatisticManager {

    // Init
    private static StatisticManager statisticManagerSharedInstance;

    /**
     * Creates the instance on the first call and returns the same object after that, so the flags
     * set by startSession are still there when sendTag runs later.
     */
    public static StatisticManager getStatisticManagerSingelton(){
        if (statisticManagerSharedInstance == null) {
            statisticManagerSharedInstance = new StatisticManager();
        }
        return statisticManagerSharedInstance;
    }

    /**
     * Every back end starts disabled, so sendTag ignores all types until startSession enables
     * them.
     */
    private StatisticManager(){
        isFlurryUsed = false;
        isXitiUsed = false;
        isOJDUsed = false;
    }

    // Core
    private Tracker tracker;
    /**
     * Read only on the XITI path, which needs isXitiUsed; startSession sets that flag after it has
     * stored the context, so the context is always available there.
     */
    private Context context;
    private boolean isFlurryUsed;
    private boolean isXitiUsed;
    private boolean isOJDUsed;

    public interface StatisticManagerCallback{
        public void onInitialisationComplete();
    }

    /**
     * Null entries are skipped. An empty array leaves every flag false and fires the callback at
     * once. If XITI is listed twice, the map is rebuilt and the last one wins, but setConfig is
     * still applied only once.
     */
    public void startSession(final Context context, final StatisticType[] statisticTypes, final StatisticManagerCallback statisticManagerCallback){
        this.context = context;
        HashMap<String, Object> aTInternetConfig = null;

        for (StatisticType currentType : statisticTypes){
            if(currentType != null){
                if(currentType == StatisticType.FLURRY){
                    FlurryAgent.init(context, AppParameters.FLURRY_KEY_ANDROID);
                    isFlurryUsed = true;
                }
                else if(currentType == StatisticType.XITI){
                    tracker = GenericMagDataHolder.getSharedInstance().getDefaultTracker();
                    aTInternetConfig = new HashMap<String, Object>();
                    aTInternetConfig.put("site", AppParameters.ATI_SITE_ID);

                    // The SSL log endpoint takes priority over the plain one. If both are empty,
                    // the config holds only "site" and no "secure" key.
                    if(!TextUtils.isEmpty(AppParameters.ATI_LOG_SSL)){
                        aTInternetConfig.put("secure", true);
                        aTInternetConfig.put("logSSL", AppParameters.ATI_LOG_SSL);
                    }else if(!TextUtils.isEmpty(AppParameters.ATI_LOG)){
                        aTInternetConfig.put("secure", false);
                        aTInternetConfig.put("log", AppParameters.ATI_LOG);
                    }

                    isXitiUsed = true;
                }
                else if(currentType == StatisticType.OJD){
                    isOJDUsed = true;
                }
            }
        }

        // aTInternetConfig is non-null only when XITI was listed, and tracker was assigned in that
        // same branch, so setConfig never runs on an unset tracker.
        if(aTInternetConfig == null){
            statisticManagerCallback.onInitialisationComplete();
        }
        else{
            // With XITI enabled, the caller is notified only after the tracker reports that its
            // configuration has finished, not when this method returns.
            tracker.setConfig(aTInternetConfig, false, new SetConfigCallback() {
                @Override
                public void setConfigEnd() {
                    statisticManagerCallback.onInitialisationComplete();
                }
            });
        }
    }

    public void sendTag(StatisticTag statisticTag){
        // A tag may list several types, and each one is sent on its own. A type that startSession
        // did not enable is silently skipped.
        for(StatisticType currentStatisticType : statisticTag.getStatisticTypes()){
            String message;

            if(currentStatisticType == StatisticType.FLURRY && isFlurryUsed){
                message = statisticTag.getFlurryMessage();
                Map<String, String> params = getFlurryParams(statisticTag);

                // Fields are attached only when at least one of them was non-empty. Otherwise the
                // event is logged by name alone.
                if(params.size() > 0){
                    FlurryAgent.logEvent(message, params);
                }
                else{
                    FlurryAgent.logEvent(message);
                }
            }

            if(currentStatisticType == StatisticType.XITI && isXitiUsed){
                message = buildXitiMessage(statisticTag);
                // Custom variables are set on the tracker before the hit is built, so they go out
                // with this hit.
                configureCustomCriterias(statisticTag);

                // The action type becomes a gesture touch, and every other XitiType becomes a
                // screen view.
                if(statisticTag.getXitiType() == XitiType.action){
                    tracker.Gestures().add(message).
                            setLevel2(statisticTag.getXityLevel2()).
                            sendTouch();
                }
                else {
                    // A two-part label "chapter::name" maps to add(name, chapter). A three-part
                    // label "home::news::article" maps to add("article", "home", "news"). Any
                    // other part count sends nothing. For example, "home::" splits to one element
                    // because trailing empty strings are dropped, so no hit is sent.
                    if (message.contains("::")) {
                        String[] separated = message.split("::");

                        if (separated.length == 2) {
                            tracker.Screens().add(separated[1], separated[0]).
                                    setLevel2(statisticTag.getXityLevel2()).
                                    sendView();
                        } else if (separated.length == 3) {
                            tracker.Screens().add(separated[2], separated[0], separated[1]).
                                    setLevel2(statisticTag.getXityLevel2()).
                                    sendView();
                        }
                    } else {
                        tracker.Screens().add(message).
                                setLevel2(statisticTag.getXityLevel2()).
                                sendView();
                    }
                }
            }
        }
    }

    // Private Methods
    private Map<String,String> getFlurryParams(StatisticTag tag){
        // Only non-empty fields become keys. A tag with just a category and a URL yields
        // {categoryName, URL}, which makes sendTag log the event with those two parameters.
        Map<String,String> params = new HashMap<>();
        if(!TextUtils.isEmpty(tag.getCategoryName())){
            params.put("categoryName",tag.getCategoryName());
        }
        if(!TextUtils.isEmpty(tag.getContentName())){
            params.put("contentName",tag.getContentName());
        }
        if(!TextUtils.isEmpty(tag.getContentDate())){
            params.put("contentDate",tag.getContentDate());
        }
        if(!TextUtils.isEmpty(tag.getPageNumber())){
            params.put("pageNumber",tag.getPageNumber());
        }
        if(!TextUtils.isEmpty(tag.getInteractivityName())){
            params.put("interactivityName",tag.getInteractivityName());
        }
        if(!TextUtils.isEmpty(tag.getBundleId())){
            params.put("bundleID",tag.getBundleId());
        }
        if(!TextUtils.isEmpty(tag.getSubscriptionType())){
            params.put("subscriptionType",tag.getSubscriptionType());
        }
        if(!TextUtils.isEmpty(tag.getUrl())){
            params.put("URL",tag.getUrl());
        }
        if(!TextUtils.isEmpty(tag.getFcadCampaignName())){
            params.put("CampainName",tag.getFcadCampaignName());
        }
        return params;
    }

    /**
     * Slot 1 gets the category as a screen variable. Level 2 value 1 also sets app slot 1 to the
     * version name. Level 2 value 2 sets app slot 2 to "3" for an editor subscription, "2" for a
     * still-valid store subscription and "1" otherwise, and the editor check comes first. App slot
     * 3 always gets the device's ANDROID_ID.
     */
    private void configureCustomCriterias(StatisticTag tag) {
        if (!TextUtils.isEmpty(tag.getCategoryName())) {
            tracker.CustomVars().add(1, tag.getCategoryName(), CustomVarType.Screen);
        }

        if (tag.getXityLevel2() == 1) {
            tracker.CustomVars().add(1, Utils.getAppVersionNameFromManifest(context), CustomVarType.App);
        }

        if (tag.getXityLevel2() == 2) {
            SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
            if (secureDataHandler.isConnectedToEditorSubscription()) {
                tracker.CustomVars().add(2, "3", CustomVarType.App);
            }
            else {
                if (secureDataHandler.isAStoreSubscriptionStillValid()) {
                    tracker.CustomVars().add(2, "2", CustomVarType.App);
                }
                else {
                    tracker.CustomVars().add(2, "1", CustomVarType.App);
                }
            }
        }

        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        tracker.CustomVars().add(3, android_id, CustomVarType.App);
    }

    private String buildXitiMessage(StatisticTag tag){
        // String.replace swaps every occurrence of each placeholder word, in the order shown. A
        // template "article::contentPubName::pageNumber" with content "Sport" and page "12"
        // becomes "article::Sport::12". A placeholder whose field is empty stays in the label as
        // literal text.
        String   message = tag.getXityMessage();

        if(!TextUtils.isEmpty(tag.getContentName())){
            message = message.replace("contentPubName",tag.getContentName());
        }
        if(!TextUtils.isEmpty(tag.getIdPush())){
            message = message.replace("idPush",tag.getIdPush());
        }
        if(!TextUtils.isEmpty(tag.getProductId())){
            message = message.replace("productId",tag.getProductId());
        }
        if(!TextUtils.isEmpty(tag.getPageNumber())){
            message = message.replace("pageNumber",tag.getPageNumber());
        }
        if(!TextUtils.isEmpty(tag.getAppName())){
            message = message.replace("appName",tag.getAppName());
        }
        if (!TextUtils.isEmpty(tag.getInteractivityName())) {
            message = message.replace("interactivityPubName",tag.getInteractivityName());
        }
        if (!TextUtils.isEmpty(tag.getInteractivityType())) {
            message = message.replace("interactivityType",tag.getInteractivityType());
        }
        if (!TextUtils.isEmpty(tag.getUrl())) {
            message = message.replace("url",tag.getUrl());
        }
        if (!TextUtils.isEmpty(tag.getFcadCampaignName())) {
            message = message.replace("campainName",tag.getFcadCampaignName());
        }
        if (!TextUtils.isEmpty(tag.getFcadBannerName())) {
            message = message.replace("bannerName",tag.getFcadBannerName());
        }
        return message;
    }

    /**
     * Runs off the main thread. The OJD hit is a request sent to the built URL, and the
     * Android URL is preferred over the Amazon one.
     */
    public void requestOJD(final Issue issue){
        AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                // The flag is read on the worker thread when the task runs, not when requestOJD is
                // called.
                if(isOJDUsed){
                    HttpURLConnection urlConnection  = null;

                    try {
                        URL ojd_url;

                        if(!TextUtils.isEmpty(AppParameters.OJD_URL_Android)){
                            // Dashes are stripped from the publication date, so a value shaped
                            // "yyyy-MM-dd" is sent as "yyyyMMdd" in the n parameter, with the
                            // content id in cible.
                            ojd_url = new URL(AppParameters.OJD_URL_Android
                                    +"&cible="+ issue.contentId
                                    +"&n="+ issue.publicationDate.replaceAll("-",""));

                            urlConnection = (HttpURLConnection) ojd_url.openConnection();
                            // Asking for the response code is what actually sends the request. The
                            // code and body are discarded because only the hit matters.
                            urlConnection.getResponseCode();
                        }
                        else if(!TextUtils.isEmpty(AppParameters.OJD_URL_Amazon)){
                            ojd_url = new URL(AppParameters.OJD_URL_Amazon
                                    +"&cible="+ issue.contentId
                                    +"&n="+ issue.publicationDate.replaceAll("-",""));

                            urlConnection = (HttpURLConnection) ojd_url.openConnection();
                            urlConnection.getResponseCode();
                        }
                    } catch(MalformedURLException e){
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally{
                        try {
                            urlConnection.disconnect();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }
        };

        // Running on the thread pool lets this hit run in parallel instead of waiting behind other
        // AsyncTasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
