/*
 * Singleton that decides how a NativeAd is shown and keeps at most one display active, queueing
 * other show requests until onDismiss(true) takes the next one. show picks either a video promo or
 * the image layout named in the ad's extra data, and first records the activity's requested
 * orientation. It also fetches ad assets: getAssets and retriveAssetPath enqueue downloads with
 * this object as the completion handler and remember each download id's file name and checksum in
 * assetMap. onDownloadComplete then moves the downloaded bytes into LocalFileManager under that
 * checksum.
 */
package com.dradavex.newsflash;

import android.app.Activity;
import android.net.Uri;
import android.util.Pair;

import com.dradavex.newsflash.layouts.FullScreenCarousel;
import com.dradavex.newsflash.layouts.FullScreenLayout;
import com.dradavex.newsflash.layouts.FullScreenSelectCarousel;
import com.dradavex.newsflash.layouts.NewsFlashLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayManager implements DownloadCompleteHandler{

    private static String LOG_TAG = "DisplayManager";
    private static DisplayManager _instance = null;
    /**
     * Stays -1 until the first ad is shown, and is overwritten on every show that goes ahead.
     */
    private static int originalOrientation = -1;

    public static DisplayManager getInstance(){
        if(_instance == null){
            _instance = new DisplayManager();
        }
        return _instance;
    }

    // Requested orientation of the activity before the current ad was shown
    public static int getOriginalOrientation() {
        return originalOrientation;
    }

    /**
     * Orders requests by placement name, so the queue releases them alphabetically rather than in
     * arrival order; e.g. "shop" queued before "menu" still shows "menu" first.
     */
    private class ShowRequest implements Comparable{
        private NativeAd ad;

        public ShowRequest(NativeAd ad){
            this.ad = ad;
        }

        @Override
        public int compareTo(Object other){
            ShowRequest otherReq = (ShowRequest)other;
            return this.ad.getPlacementName().compareTo(otherReq.ad.getPlacementName());
        }

        public NativeAd getAd(){
            return ad;
        }

    }

    /**
     * Pending show requests; show refuses a request whose unique id is already queued.
     */
    private Queue<ShowRequest> toShow = new PriorityQueue<ShowRequest>();
    private NewsFlashLayout currentDisplay = null;
    private Map<Long, Pair<String,String>> assetMap = new HashMap<Long, Pair<String,String>>(); // Download ID, <File Name, Checksum>

    /**
     * Drops pending requests only; the current display stays.
     */
    public void clearQueue(){
        toShow = new PriorityQueue<ShowRequest>();
    }
    /**
     * Returns an empty string, which getLayoutFromName treats as the full-screen default, when the
     * extra data has no "layout" key or is not valid JSON.
     */
    public String findPreferredLayout(NativeAd nativeAd){ //Attempts to find a layout preference in the extra data of a native ad object
        String returnLayout = "";

        try {
            JSONObject extraDataJSON = new JSONObject(nativeAd.getExtraData());
            if (extraDataJSON.has("layout")) { // It it has a preferred layout, return it
                returnLayout = extraDataJSON.getString("layout");
            }
        }
        catch (JSONException e){
            NewsFlash.log(4, LOG_TAG, "No Layout Defined");
        }

        return returnLayout;
    }

    /**
     * Each entry's url is relative to NewsFlashConstants.assetURL, and its file name is the last
     * path segment, e.g. "img/a.png" is stored as "a.png". Assets whose checksum is already stored
     * locally are skipped. A malformed entry is logged and skipped, but a download id below 1
     * returns at once, leaving the remaining entries unrequested.
     */
    public void getAssets(JSONArray assetArray){
        // Expects an array of { "url": ..., "checksum": ... } objects
        NewsFlash.log(3, LOG_TAG, "Downloading Assets: " + assetArray.toString());

        for(int i = 0; i < assetArray.length(); i++){
            try {
                JSONObject currentObject = assetArray.getJSONObject(i);
                String url = NewsFlashConstants.assetURL + currentObject.getString("url");
                String checksum = currentObject.getString("checksum");
                String fileName = Uri.parse(url).getLastPathSegment();
                
                if(!LocalFileManager.Instance().hasFile(checksum)) {
                    NewsFlash.log(4, LOG_TAG, "Downloading Asset: " + url);

                    long downloadID = NewsFlashDownloadManager.getInstance().enqueueDownload(url, this);

                    if (downloadID < 1) {
                        NewsFlash.log(2, LOG_TAG, "Error enqueuing asset for download");
                        return;
                    }

                    if(assetMap == null)
                        assetMap = new HashMap<Long, Pair<String, String>>();

                    Pair<String, String> dataPair = new Pair<String, String>(fileName, checksum);
                    assetMap.put(downloadID, dataPair);
                }
                else
                    NewsFlash.log(3, LOG_TAG, "Not downloading asset as it already exists locally: " + fileName);
            }
            catch(JSONException e){
                NewsFlash.log(2, LOG_TAG, "JSONException caught when parsing an asset object");
            }
        }
    }

    /**
     * Only valid while a display is active; currentDisplay is null otherwise.
     */
    public NativeAd getCurrentAd(){
        return currentDisplay.getCurrentAd();
    }

    public NewsFlashLayout getCurrentDisplay(){
        return currentDisplay;
    }

    /**
     * Defaults to FullScreenLayout. Names match case-insensitively, and "concertkings" keeps the
     * full-screen layout but tags it with that layout name. Unknown names also fall back to the
     * default.
     */
    public NewsFlashLayout getLayoutFromName(String layoutName, Activity activity, String placementName, NewsFlashDelegate delegate, boolean canDismiss){
        NewsFlashLayout ret = new FullScreenLayout(activity, placementName, delegate, canDismiss);
        if(layoutName != null && !layoutName.isEmpty()) {
            switch (layoutName.toLowerCase()) {
                case "fullscreenselectcarousel":
                    ret = new FullScreenSelectCarousel(activity, placementName, delegate, canDismiss);
                    break;
                case "fullscreencarousel":
                    ret = new FullScreenCarousel(activity, placementName, delegate, canDismiss);
                    break;
                case "concertkings":
                    ret.setLayoutName("concertkings");
            }
        }
        return ret;
    }

    /**
     * Fills in the NewsFlash activity, the delegate registered for the placement, and canDismiss
     * set to true.
     */
    public NewsFlashLayout getLayoutFromName(String layoutName, String placementName){
        return getLayoutFromName(layoutName, NewsFlash.getInstance().getActivity(), placementName, NewsFlash.getInstance().getDelegateForPlacement(placementName), true);
    }

    /**
     * With showNext false the queue is kept until a later onDismiss(true); with true, the head
     * request is shown with video enabled.
     */
    public void onDismiss(boolean showNext){
        if(currentDisplay != null){
            currentDisplay = null;
        }

        if(showNext && toShow.size() > 0){
            show(toShow.remove().getAd());
        }
    }

    /**
     * Ignores ids that getAssets did not record. The map entry is removed before the location is
     * checked, so an empty location drops the asset; because its checksum is still missing
     * locally, a later getAssets or retriveAssetPath call requests it again.
     */
    @Override
    public void onDownloadComplete(long downloadID, String location){
        NewsFlash.log(4, LOG_TAG, "asset onDownloadComplete");

        if(this.assetMap == null) {
            NewsFlash.log(2, LOG_TAG, "onDownloadComplete: Asset failed to download: assetMap is null");
            return;
        }

        if(!assetMap.containsKey(downloadID)){
            NewsFlash.log(2, LOG_TAG, "onDownloadComplete: Asset failed to download: does not exist in assetMap");
            return;
        }

        String fileName = assetMap.get(downloadID).first;
        String checksum = assetMap.get(downloadID).second;
        assetMap.remove(downloadID);

        if(location == null || location.isEmpty())
            return;

        byte[] data;
        try{
            Uri uri = Uri.parse(location);
            NewsFlash.log(3, LOG_TAG, "asset onDownloadComplete: " + uri.getPath());
            // Reads the whole file into one array sized from its length and deletes the temporary
            // file. The bytes reach LocalFileManager only when all of this succeeds; any exception
            // leaves nothing stored.
            File file = new File(location);
            FileInputStream fileInputStream = new FileInputStream(file);
            long fileLength = file.length();

            if(fileLength < 0) {
                NewsFlash.log(2, LOG_TAG, "Error getting asset file:  " + uri.getPath());
                return;
            }
            data= new byte[(int)fileLength];

            int read_bytes = fileInputStream.read(data);
            NewsFlash.log(3, LOG_TAG, "Read " + read_bytes + " bytes from asset input stream ");

            fileInputStream.close();
            file.delete(); //We don't need it anymore

        }
        catch (Exception e){
            NewsFlash.log(2, LOG_TAG, "Exception caught when parsing asset download result: " + e.getMessage());
            return;
        }

        LocalFileManager.Instance().addFile(fileName,checksum,data);

    }

    /**
     * Returns the local path when the checksum is already stored. Otherwise it starts the download
     * and returns null, so the caller has to ask again once the download completes. A missing
     * checksum key returns null with no download, and a missing url key is logged and returns
     * null.
     */
    public String retriveAssetPath(JSONObject currentObject, String checksumKey, String urlKey){
  // Checks if asset exists, if yes, returns asset path, if no, kicks off download and returns null
        try {
            if(currentObject != null && currentObject.has(checksumKey)) { // Check if asset exists
                String checksum = currentObject.getString(checksumKey);
                if (LocalFileManager.Instance().hasFile(checksum)){
                    return LocalFileManager.Instance().getFilePath(checksum);
                }
                else { // Download if it doesn't exist
                    JSONObject assetJSON = new JSONObject();
                    assetJSON.put("url", currentObject.getString(urlKey));
                    assetJSON.put("checksum", checksum);
                    JSONArray assetArray = new JSONArray();
                    assetArray.put(assetJSON);

                    DisplayManager.getInstance().getAssets(assetArray);
                }
            }
        }
        catch (JSONException e){
            NewsFlash.log(3, LOG_TAG, "Exception caught when looking for asset");
        }

        return null;
    }

    public void show(NativeAd adToShow){
        show(adToShow, true);
    }

    /**
     * With playVideo, an ad with a video url is shown by the video promo; otherwise, or once its
     * video has played, by the image layout its extra data names. The video promo has reported
     * the impression, so the image layout shown after it, without playVideo, does not.
     */
    public void show(NativeAd adToShow, boolean playVideo){
        NewsFlash.log(3, LOG_TAG, "show");

        if(adToShow == null) {
            NewsFlash.log(2, LOG_TAG, "show - add passed was null, exiting");
            return;
        }

        // With an activity set, an ad can be shown when nothing is displayed or the current display's view is no longer shown
        boolean canShow = true;
        // Without an activity, canShow is false and the ad goes to the queue, to be shown only by
        // a later onDismiss(true). A current display whose view is gone or hidden is simply
        // replaced.
        if (currentDisplay == null && NewsFlash.getInstance().getActivity() != null)
            NewsFlash.log(4, LOG_TAG, "can show ad, currentDisplay is null");
        else if (NewsFlash.getInstance().getActivity() == null || (currentDisplay.getView() != null && currentDisplay.getView().isShown()))
            canShow = false;
        else
            NewsFlash.log(4, LOG_TAG, "can show ad, currentDisplay's view is not shown");

        if( canShow ) {
            // Captured before the new display is created, and read back through
            // getOriginalOrientation.
            originalOrientation = NewsFlash.getInstance().getActivity().getRequestedOrientation();
            if (playVideo && adToShow.getVideoUrl() != null && !adToShow.getVideoUrl().isEmpty())
                currentDisplay = new YouTubeWrapper(adToShow.getPlacementName());
            else
                currentDisplay = getLayoutFromName(findPreferredLayout(adToShow), adToShow.getPlacementName());
            // Impression reporting follows playVideo, so show(ad, false) never reports one.
            currentDisplay.setReportImpression(playVideo);
            currentDisplay.show(adToShow);
        }
        else{
            NewsFlash.log(2, LOG_TAG, "Ad is already showing. Adding to upNext");
            // A request for the ad already on screen, or for one already queued with the same
            // unique id, is dropped rather than queued twice.
            if (currentDisplay != null && currentDisplay.getCurrentAd() != null && currentDisplay.getCurrentAd().getUniqueId() == adToShow.getUniqueId()) {
                NewsFlash.log(4, LOG_TAG, "Not adding show to upNext because it's currently being shown");
                return;
            }

            if(toShow.size() > 0) {
                for (ShowRequest current : toShow) {
                    if (current != null && current.getAd().getUniqueId() == adToShow.getUniqueId()) {
                        NewsFlash.log(4, LOG_TAG, "Not adding show to upNext because it's already in the Queue");
                        return;
                    }
                }
            }
            toShow.add(new ShowRequest(adToShow));
        }
    }
}
