/*
 * Runs a process-wide native-ad client: it initializes against a server, loads ad placements one
 * at a time, shows ads and reports clicks, deletions and impressions. init stores the activity,
 * checks stored data consent, builds the base request parameters and then either reuses a cached
 * init response or starts an async init request; initCompleted then marks the client configured.
 * load registers a delegate per placement name in loadedRequests, and it refuses to run without
 * consent or configuration. While one load is in flight, busy is set and further loads wait in
 * nextUpQueue. The terminal callbacks imageDataDownloadComplete and jsonDataFailed clear busy and
 * start the next queued load, and every callback reaches the caller through the delegate stored
 * for that placement.
 */
package com.dradavex.newsflash;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.dradavex.newsflash.layouts.NewsFlashLayout;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFlash{
    /**
     * Single shared instance, created on the first getInstance call and returned to every later
     * caller.
     */
    private static NewsFlash instance;
    /**
     * Activity used to start view intents; set by init and resetActivity, and canShowAd and load
     * refuse to proceed while it is null.
     */
    private Activity activity;
    /**
     * Application context taken from the activity; all SharedPreferences files here are opened
     * through it, so consent and cache access need init or resetActivity first.
     */
    private Context context;
    /**
     * Set true only by initCompleted; init and withdrawn consent set it back to false. It gates
     * load and show, and whether a finished load pulls the next queued request.
     */
    private boolean isNewsFlashConfigured = false;

    /**
     * True while one placement load is in flight; load queues new requests while it is set, and
     * imageDataDownloadComplete and jsonDataFailed clear it.
     */
    private boolean busy = false;
    private static final String LOG_TAG = "NewsFlash";
    /**
     * Threshold for log: a message prints only when its level is at most this value, so 0 silences
     * everything and the default 1 shows errors only.
     */
    private static int logLevel = 1; //off: 0
    /**
     * Reset to null by init and lazily recreated by load; getPlacementData can therefore return
     * null.
     */
    private HashMap<String, String> placementData;
    /**
     * In-memory copy of the persisted consent flag, refreshed by every checkForDataConsent call
     * and updated by giveDataTrackingConsent.
     */
    private boolean hasDataConsent = false;
    private SharedPreferences consentSettings =null;
    /**
     * Offset passed to initCompleted; it stays null until init completes or when the server sent
     * none.
     */
    private Long timeOffset = null;
    /**
     * Set by init from its name argument or the "game" query parameter, and appended to the init
     * request.
     */
    private String gameName = "";

    /**
     * Loads waiting for the busy slot. init replaces it with a new empty queue, so load and
     * checkNextRequest rely on init having run.
     */
    private Queue<NewsFlashRequestObject> nextUpQueue = null;
    /**
     * Maps placement name to the delegate of its latest load call; a second load for the same
     * placement replaces the earlier delegate, and every callback looks delegates up here.
     */
    private Map<String, NewsFlashDelegate> loadedRequests = null;

    /**
     * Returns true only when the ad is non-null, a delegate is registered for its placement, the
     * client is configured and an activity is held. A null ad or a missing delegate is only
     * logged, since there is nobody to notify; the later failures call onShowFailed with a JSON
     * object holding a "reason" entry.
     */
    private boolean canShowAd(NativeAd ad)
    {
        if(ad == null)
        {
            log(1, LOG_TAG, "Error: canShowAd: Ad passed is null");
            return false;
        }

        log(3, LOG_TAG, "canShowAd: " + ad.getPlacementName());

        // Created lazily here and in the other lookups because callbacks or show may run before
        // init or load ever built the map.
        if(loadedRequests == null)
        {
            loadedRequests = new HashMap<String, NewsFlashDelegate>();
        }

        NewsFlashDelegate delegate = loadedRequests.get(ad.getPlacementName());

        if(delegate == null)
        {
            log(1, LOG_TAG, "Error in canShowAd. Delegate not set");
            return false;
        }

        // The configuration check comes first, so an unconfigured client reports NETWORK_NOT_READY
        // even when the activity is also null.
        if(!isNewsFlashConfigured)
        {
            JSONObject reason = new JSONObject();
            try {
                reason.put("reason", "canShowAd: NewsFlash is not configured");
            }
            catch (JSONException e) {
                log(1, LOG_TAG, "Error adding showFailed reason in canShowAd");
            }
            log(1, LOG_TAG, "Error: canShowAd: NewsFlash is not configured");
            delegate.onShowFailed("NETWORK_NOT_READY", reason);
            return false;
        }
        else if(activity == null)
        {
            JSONObject reason = new JSONObject();
            try {
                reason.put("reason", "canShowAd: NewsFlash activity is null");
            }
            catch (JSONException e) {
                log(1, LOG_TAG, "Error adding showFailed reason in canShowAd. Activity is null");
            }
            log(1, LOG_TAG, "Error: canShowAd: NewsFlash is not configured");
            delegate.onShowFailed("NETWORK_SHOW_FAILED", reason);
            return false;
        }

        return true;
    }

    /**
     * Keeps install counters in a private preferences file named after the package. The first call
     * writes the first-run flag as false, a session count of 0 and the creation time; each later
     * call adds 1 to the count. For example, the third call after install stores and reports a
     * count of 2. Both values are then added to newsParams.
     */
    private void checkFirstRun()
    {
        try
        {
            boolean firstRun;

            SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences(activity.getApplicationContext().getPackageName() + ".newsflash.install", Context.MODE_PRIVATE);
            // The default of true makes a missing key, as on a fresh install, count as the first
            // run.
            firstRun = preferences.getBoolean(activity.getApplicationContext().getPackageName(), true); //automatically returns true if not found
            log(3, LOG_TAG,"Is first Run? " + firstRun);

            if(firstRun)
            {

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(activity.getApplicationContext().getPackageName(), false);
                editor.putInt(activity.getApplicationContext().getPackageName() + ".newsflash.session.count", 0);
                editor.putLong(activity.getApplicationContext().getPackageName() + ".newsflash.time.created", System.currentTimeMillis());
                editor.apply();
            }
            else
            {
                int sessions = preferences.getInt(activity.getApplicationContext().getPackageName() + ".newsflash.session.count", 0);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(activity.getApplicationContext().getPackageName() + ".newsflash.session.count", sessions + 1);
                editor.apply();
            }

            // Reading back right after apply sees the new values because apply updates the
            // in-memory preferences at once.
            long created = preferences.getLong(activity.getApplicationContext().getPackageName() + ".newsflash.time.created", 0);
            int sessions = preferences.getInt(activity.getApplicationContext().getPackageName() + ".newsflash.session.count", 0);

            //If params have not been set
            if(newsParams == null)
            {
                // No leading "&" when the parameter string is created fresh; the else branch
                // appends to an existing string and so needs the separator.
                newsParams= new NewsflashRequestParameters("news_created=" + created + "&news_sessions="+sessions);
            }
            else
            {
                newsParams.AppendParamsString("&news_created=" + created + "&news_session="+sessions);
            }

        }
        //catches when pieces of the app environment are not ready yet, such as context or package name
        catch (NullPointerException e){
            // If activity is null the exception is thrown before any counter is written, so the
            // stored counters and newsParams are left unchanged.
            log(2, LOG_TAG,"Exception caught while checking first run. " + e.getMessage());
        }
    }

    public static NewsFlash getInstance()
    {
        if(instance == null)
        {
            instance = new NewsFlash();
        }

        return instance;
    }

    /**
     * Maps level 1 to error, 2 to warning, 3 to debug and 4 or more to verbose, and prints only
     * when logLevel reaches that level. For example, with logLevel 3 levels 1 to 3 print and 4 and
     * 5 are dropped. A level of 0 or below matches no branch and never prints.
     */
    public static void log(int level, String tag, String message)
    {

        if(level == 1 && logLevel >= level)
        {
            Log.e(tag, message);
        }
        else if(level == 2 && logLevel >= level)
        {
            Log.w(tag, message);
        }
        else if(level == 3 && logLevel >= level)
        {
            Log.d(tag, message);
        }
        else  if(level >= 4 && logLevel >= level)
        {
            Log.v(tag, message);
        }

    }

    private void resolveURL(String url, String placementName)
    {
        // URLs with this prefix are not opened; the raw string goes to the placement delegate's
        // onHandleIntent so the host app can act on it.
        if (url.startsWith("bbb")) {
            handleIntent(placementName, url);
        }
        else
        {
            try
            {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Without an activity the URL is dropped with an error log; a device with no app
                // to open it raises ActivityNotFoundException, which is only logged.
                if(activity != null)
                {
                    activity.startActivity(intent);
                }
                else
                {
                    log(1, LOG_TAG, "reportNativeClick failed. Activty is null");
                }
            }
            catch (ActivityNotFoundException e)
            {
                log(2, LOG_TAG, "Unable to call native ad intent: " + e.getMessage());
            }
        }
    }

    /**
     * Static, so it can be set before getInstance and applies to every log call.
     */
    public static void setLogLevel(int level) { logLevel = level; }

    /**
     * Reads the consent flag from a preferences file named after the package, keyed by the package
     * name and defaulting to false, and caches it in hasDataConsent. The preferences handle is
     * opened once and reused. When context is still null, the NullPointerException is caught and
     * the method returns false.
     */
    public boolean checkForDataConsent()
    {
        try {
            if(consentSettings ==null) {
                consentSettings = context.getSharedPreferences(context.getPackageName() + "bbb.data.consent", Context.MODE_PRIVATE);
            }
            hasDataConsent = consentSettings.getBoolean(context.getPackageName(), false);
            // Level 5 prints only when logLevel is 5 or higher.
            log(5, LOG_TAG, "checkForDataConsent: " + hasDataConsent);
            return consentSettings.getBoolean(context.getPackageName(), false);
        }catch (NullPointerException e)
        {
            log(1, LOG_TAG, "Error when checking data consent. Setting to false: " + e.toString());
        }

        return false;
    }

    /**
     * Starts the head of nextUpQueue through load; callers invoke it right after clearing busy, so
     * the dequeued request starts at once instead of being queued again. PriorityQueue removes the
     * element its ordering puts first, which is not necessarily the one added earliest.
     */
    public void checkNextRequest()
    {
        //check to see if another load is waiting for an empty slot.
        if(nextUpQueue.size() > 0)
        {
            NewsFlashRequestObject request = nextUpQueue.remove();
            load(request.getPlacement(), request.getParams(), request.getDelegate());
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Returns null when no load has registered this placement.
     */
    public NewsFlashDelegate getDelegateForPlacement(String placementName)
    {
        if(loadedRequests == null)
        {
            loadedRequests = new HashMap<String, NewsFlashDelegate>();
        }

        return loadedRequests.get(placementName);
    }

    public String getGameName() {
        return gameName;
    }

    /**
     * Returns null for an unknown placement; otherwise the index is passed to the placement
     * unchecked.
     */
    public NativeAd getNativeAd(String placementName, int index)
    {
        log(3, LOG_TAG, "getNativeAd: " + placementName);

        NativeAdPlacement nativeAdPlacement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
        if(nativeAdPlacement==null)
            return null;
        else
        {
            return nativeAdPlacement.getNativeAd(index);
        }
    }

    /**
     * Returns null when the placement is unknown or holds no ads; otherwise the lookup by id is
     * left to the placement.
     */
    public NativeAd getNativeAdById(String placementName, int id)
    {
        log(3, LOG_TAG, "getNativeAd: " + placementName);

        NativeAdPlacement nativeAdPlacement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
        if(nativeAdPlacement==null)
            return null;
        else
        {
            NativeAd ad = null;

            if(nativeAdPlacement.getNativeAds().size() == 0)
            {
                return null;
            }
            else
            {
                ad = nativeAdPlacement.getAdById(id);
            }

            return ad;
        }
    }

    /**
     * Returns an empty string, not null, for an unknown placement.
     */
    public String getNativePlacementJson(String placementName)
    {
        log(3, LOG_TAG, "getNativePlacementJson: " + placementName);
        NativeAdPlacement nativeAdPlacement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
        String placement = "";
        if(nativeAdPlacement != null)
        {
            placement = nativeAdPlacement.getJsonRepresentation();
        }

        return placement;
    }

    /**
     * Null before initCompleted or when the init response carried no offset.
     */
    public Long getOffsetTime()
    {
        return timeOffset;
    }

    public HashMap<String, String> getPlacementData() {
        return placementData;
    }

    /**
     * Persists the flag only when it differs from the cached value, and withdrawing consent clears
     * all native ads. Whenever consent ends up false, even with no change, the cached init
     * response is removed and the client is marked unconfigured, so loads fail and the next init
     * must request fresh data.
     */
    public void giveDataTrackingConsent(boolean value)
    {
        try {
            log(5, LOG_TAG, "giveDataTrackingConsent: " + value + " and current: " + hasDataConsent);

            // hasDataConsent is the cached copy, so this comparison is only current if
            // checkForDataConsent or init ran earlier.
            if (value != hasDataConsent) {

                if (consentSettings == null) {
                    consentSettings = context.getSharedPreferences(context.getPackageName() + "bbb.data.consent", Context.MODE_PRIVATE);
                }
                SharedPreferences.Editor editor = consentSettings.edit();
                editor.putBoolean(context.getPackageName(), value);
                editor.apply();
                hasDataConsent = value;

                if (value == false) {
                    NativeAdManager.getInstance().clearAllNativeAds();
                }
            }

            if(hasDataConsent == false)
            {
                //Drop the cached init data so it is not reused
                SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "newsflash.cached.init", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(context.getPackageName());
                editor.apply();
                isNewsFlashConfigured = false;
            }
        }catch (NullPointerException e)
        {
            log(1, LOG_TAG, "Error when changing data consent. Setting to false: " + e.toString());
            hasDataConsent = false;
            NativeAdManager.getInstance().clearAllNativeAds();
        }
    }

    /**
     * Forwards the data to the delegate registered for the placement; with none registered the
     * call does nothing.
     */
    public void handleIntent(String placementName, String data)
    {
        log(3, LOG_TAG, "handleIntent " + data);

        if(loadedRequests == null)
        {
            loadedRequests = new HashMap<String, NewsFlashDelegate>();
        }

        NewsFlashDelegate delegate = loadedRequests.get(placementName);

        if(delegate != null)
        {
            delegate.onHandleIntent(data);
        }
    }

    /**
     * Terminal success callback for a load. It marks the placement loaded, notifies the delegate,
     * frees the busy slot and starts the next queued load. load also calls it directly when the
     * images are already present or not requested.
     */
    public void imageDataDownloadComplete(String placementName) {
        log(3, LOG_TAG, "imageDataDownloadComplete for " + placementName);

        NativeAdPlacement nativeAdPlacement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
        if(nativeAdPlacement != null)
        {
            nativeAdPlacement.setLoaded(true);
        }


        if(loadedRequests == null)
        {
            loadedRequests = new HashMap<String, NewsFlashDelegate>();
        }

        NewsFlashDelegate delegate = loadedRequests.get(placementName);

        if(delegate != null)
        {
            delegate.onImageDataDownloadComplete(placementName);
        }


        // busy must be cleared before checkNextRequest; otherwise the dequeued load would see busy
        // and be put back in the queue.
        busy = false;
        if(isNewsFlashConfigured)
        {
            checkNextRequest();
        }


    }

    /**
     * Must run before load. Without stored consent it returns before touching any state, so
     * earlier configuration stays as it was. Otherwise it rebuilds newsParams from the caller's
     * query string, the install counters and the screen resolution, then resets the queue, busy
     * flag, placement data and pending displays. It marks the client unconfigured until
     * initCompleted runs, works out the game name, and finally initializes from a recent cached
     * response or starts an async request.
     */
    public void init(Activity act, String name, String params)
    {
        Log.d(LOG_TAG, "NewsFlash Library init");
        activity = act;
        context = activity.getApplicationContext();

        if(!checkForDataConsent())
        {
            log(2, LOG_TAG, "NewsFlash cannot be initialized until data consent is given");
            return;
        }

        if(activity == null)
        {
            log(2, LOG_TAG, "NewsFlash cannot be initialized with a null activity");
            return;
        }

        // Replaces any previous parameters, so repeated init calls do not keep stacking counters
        // onto the old string.
        newsParams = new NewsflashRequestParameters(params);
        checkFirstRun();

        String resString = NewsFlashUtils.getResolution();
        newsParams.AppendParamsString(resString);

        NewsFlashDownloadManager.getInstance().setContext(context);

        //Not setting native ads to null, if init is called twice they should keep their ad queue
        placementData = null;

        //init/reset these variables
        busy = false;
        nextUpQueue = new PriorityQueue<>();
        if(loadedRequests == null)
        {
            loadedRequests = new HashMap<String, NewsFlashDelegate>();
        }

        //Clear out any lingering displays, just in case the view needs to be redrawn into the root view
        DisplayManager.getInstance().clearQueue();

        //If this is called before initCompleted, there is an issue
        isNewsFlashConfigured = false;

        // An explicit name wins; otherwise a "game" key in the parsed params is used. If neither
        // gives a value, gameName keeps its previous value, which starts as an empty string.
        if(name != null && !name.isEmpty()) {
            gameName = name;
        }
        else
        {
            try
            {
                Map<String, String> paramMap = NewsFlashUtils.splitQuery(params);

                if(paramMap != null && paramMap.containsKey("game"))
                {
                    gameName = paramMap.get("game");
                }
            }
            catch (UnsupportedEncodingException e)
            {
                //game name is left unchanged
            }
        }

        // The game name is appended even when the params already carried a "game" key.
        String initParamsString = newsParams.GetParamsString() + "&game=" + gameName;
        // The init request carries no delegate; its results come back through initCompleted.
        NewsFlashRequestObject initRequest = new NewsFlashRequestObject("init", initParamsString, null);
        NewsFlashRequester initRequester = new NewsFlashRequester();

        String cachedResults = "";
        boolean usedCache = false;

        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "newsflash.cached.init", Context.MODE_PRIVATE);
        cachedResults = preferences.getString(context.getPackageName(), "");

        if(cachedResults != "")
        {
            try
            {
                JSONObject cachedInit = new JSONObject(cachedResults);

                if(cachedInit.length() > 0 && cachedInit.has("internal_last_init_time"))
                {
                    Long lastInitTime = cachedInit.getLong("internal_last_init_time");
                    lastInitTime = System.currentTimeMillis() - lastInitTime;
                    // The absolute difference must be under 900000 ms, so a stamp up to 15 minutes
                    // in the future also counts. For example, a response cached 10 minutes ago
                    // gives 600000 and is reused, while one cached 20 minutes ago gives 1200000
                    // and triggers a new request.
                    if(Math.abs(lastInitTime) < 15 * 60 * 1000) //less than 15 minutes long
                    {
                        log(4, LOG_TAG, "init: Using cached data");
                        // usedCache takes initWithCache's result, so a false return falls through
                        // to the network request below.
                        usedCache = initRequester.initWithCache(initRequest, cachedInit);
                    }
                    else
                    {
                        log(4, LOG_TAG, "init: Time to grab new data again");
                    }
                }
                else
                {
                    log(4, LOG_TAG, "init: Failed to get json object");
                }

            }catch (JSONException e)
            {
                log(4, LOG_TAG, "init: Exception caught looking for cached data");
            }
        }
        else
        {
            log(4, LOG_TAG, "init: No cached data to use");
        }

        if(usedCache)
        {
            log(3, LOG_TAG, "init: Used cached data, no need to request");
        }
        else
        {
            log(3, LOG_TAG, "init: Requesting new data");
            initRequester.initNewsFlashAsync(initRequest);
        }

    }

    /**
     * Marks the client configured whatever result is, so a partial init still allows loads. The
     * offset is stored, or reset to null when missing.
     */
    public void initCompleted(boolean result, Long offset) {

        if(!result)
        {
            log(2, LOG_TAG, "NewsFlash initialized, but may not have downloaded all assets");
        }
        else
        {
            log(2, LOG_TAG, "NewsFlash successfully initialized");
        }

        if(offset != null)
        {
            timeOffset = offset;
            log(4, LOG_TAG, "Newsflash init with time offset: " + timeOffset.toString());
        }
        else
        {
            log(2,LOG_TAG, "Newsflash init did not recieve a time offset. Timers will not work");
            timeOffset = null;
        }

        isNewsFlashConfigured = true;
    }

    public boolean isConfigured()
    {
        return isNewsFlashConfigured;
    }

    /**
     * False for a placement that does not exist; otherwise returns the flag that
     * imageDataDownloadComplete sets and jsonDataFailed clears.
     */
    public boolean isPlacementLoaded(String placementName)
    {
        boolean loaded = false;
        NativeAdPlacement nativeAdPlacement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);

        if(nativeAdPlacement != null)
            loaded = nativeAdPlacement.isLoaded();

        return loaded;

    }

    /**
     * Intermediate callback: it only notifies the delegate and leaves busy set, because the load
     * is still waiting for its images.
     */
    public void jsonDataDownloaded(String placementName) {
        log(3, LOG_TAG, "jsonDataDownloaded for " + placementName);

        if(loadedRequests == null)
        {
            loadedRequests = new HashMap<String, NewsFlashDelegate>();
        }

        NewsFlashDelegate delegate = loadedRequests.get(placementName);

        if(delegate != null)
        {
            delegate.onJsonDataDownloaded(placementName);
        }
    }

    /**
     * Terminal failure callback: it notifies the delegate, marks the placement not loaded, frees
     * the busy slot and starts the next queued load. load also uses it to reject requests, so the
     * caller sees one failure path.
     */
    public void jsonDataFailed(String placementName, String reason)
    {
        log(2, LOG_TAG, "jsonDataFailed for " + placementName + " with error: " + reason);

        if(loadedRequests == null)
        {
            loadedRequests = new HashMap<String, NewsFlashDelegate>();
        }

        NewsFlashDelegate delegate = loadedRequests.get(placementName);

        if(delegate != null)
        {
            delegate.onJsonDataFailed(placementName, reason);
        }

        NativeAdPlacement nativeAdPlacement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);
        if(nativeAdPlacement != null)
        {
            nativeAdPlacement.setLoaded(false);
        }

        busy = false;
        if(isNewsFlashConfigured)
        {
            checkNextRequest();
        }


    }

    //call with placement name or connection
    public void load(String placementName, String params, NewsFlashDelegate delegate)
    {
        // Flow: register the delegate, require consent and configuration, queue the request if
        // busy, reject an empty placement name, otherwise take the slot. It then applies any
        // cache-clearing flags and either fetches the placement from the network, loads its
        // missing images, or completes at once.
        log(3, LOG_TAG, "load for placement: " + placementName);

        if(loadedRequests == null)
        {
            loadedRequests = new HashMap<String, NewsFlashDelegate>();
        }

        // The delegate is registered before any check so that the rejections below can reach it
        // through jsonDataFailed.
        loadedRequests.put(placementName, delegate);

        // Consent is read from preferences again on every call, so a change made elsewhere takes
        // effect without a new init.
        if(!checkForDataConsent())
        {
            jsonDataFailed(placementName, "NewsFlash does not have data consent");
            return;
        }

        if(!isNewsFlashConfigured)
        {
            jsonDataFailed(placementName, "NewsFlash not configured");
            return;
        }

        // Each call's params are merged with the base parameters built by init, and the request
        // object carries the merged string.
        NewsflashRequestParameters tempParams = NewsflashRequestParameters.MergedRequestParameters(newsParams, params);

        NewsFlashRequestObject requestObject = new NewsFlashRequestObject(placementName, tempParams.GetParamsString(), delegate);

        //add to queue if busy. When previous placement is filled, it will pull from queue
        if(busy)
        {
            log(2, LOG_TAG, "NewsFlash busy, adding request to up next");
            // The queued request keeps its delegate and merged params; checkNextRequest later
            // passes them back into load.
            nextUpQueue.add(requestObject);
            return;
        }

        //load with placement name
        if (placementName.compareTo("") == 0) {
            // busy is not set on this path; jsonDataFailed still clears it and checks the queue.
            jsonDataFailed(placementName, "Placement string is empty");

        } else {
            // Set before any branch; each direct path below ends in imageDataDownloadComplete or
            // jsonDataFailed, which clear it.
            busy = true;

            if (placementData == null) {
                placementData = new HashMap<String, String>();
            }

            try
            {
                // Only the caller's own params are checked, not the merged ones. The value must be
                // exactly "true": "clear_cache=true" clears this placement's cache, while
                // "clear_cache=1" does not.
                Map<String, String> paramMap = NewsFlashUtils.splitQuery(params);

                boolean clearCache = false;

                if(paramMap != null && paramMap.containsKey("clear_cache"))
                {
                    String temp = paramMap.get("clear_cache");
                    clearCache = temp.contentEquals("true");
                }

                if(clearCache) {
                    NativeAdManager.getInstance().clearNativeAdCache(placementName);
                }

                boolean clearAll = false;

                if(paramMap != null && paramMap.containsKey("clear_all"))
                {
                    String temp = paramMap.get("clear_all");
                    clearAll = temp.contentEquals("true");
                }

                // clear_all is checked after clear_cache, so giving both clears this placement and
                // then every other placement too.
                if(clearAll) {
                    NativeAdManager.getInstance().clearAllNativeAds();
                }
            }
            catch (UnsupportedEncodingException e)
            {
                log(1, LOG_TAG, "error parsing load params: " + e.getMessage());
            }

            // Looked up after the optional clearing; a missing placement means its ads must be
            // fetched from the network.
            NativeAdPlacement nativeAdPlacement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);

            if (nativeAdPlacement == null) {
                //Json will only be parsed if theres an activity to handle it
                if (activity != null) {
                    NewsFlashRequester requester = new NewsFlashRequester();
                    requester.getAdsAsync(requestObject);
                } else {
                    log(1, LOG_TAG, "Error: Activity is null, make sure you properly initialized NewsFlash");
                    jsonDataFailed(placementName, "null activity");
                }
            } else {

                //If you want the ad queue to start loading ASAP, and the json has been parsed but all images havent been grabbed
                if (requestObject.loadImages() && !nativeAdPlacement.areImagesLoaded()) {
                    NewsFlashRequester requester = new NewsFlashRequester();
                    requester.setRequestObject(requestObject);
                    //Images and Videos
                    nativeAdPlacement.loadImages(requester);
                } else
                    imageDataDownloadComplete(placementName);
            }
        }
    }

    //Android specific functions

    public boolean onBackPressed() {
        // Returns true when an ad display was open and has been closed, so the host activity can
        // skip its own back handling; returns false otherwise.
        NewsFlashLayout layout = DisplayManager.getInstance().getCurrentDisplay();
        if(layout != null) {
            layout.closeView(true);
            return true;
        }
        return false;
    }

    /**
     * Reports the click and then opens the target, as two independent steps, and does nothing for
     * an unknown ad. With button 0 and a top-level click_url, that URL is used. Otherwise the URL
     * comes from the entry at index buttonType in the extra data's action_buttons array; for
     * example, buttonType 2 opens action_buttons[2].click_url.
     */
    public void reportNativeAdClick(int id, String placementName, int buttonType)
    {
        log(3, LOG_TAG, "reportNativeAdClick for " + placementName + " with id: " + id);

        NativeAdManager nativeAdManager = NativeAdManager.getInstance();
        NativeAd nativeAd = nativeAdManager.getNativeAd(id, placementName);
        if(nativeAd != null) {

            if (nativeAd.getAdvertiserData().containsKey("report_params"))
            {
                // parse params and report click via POST
                try
                {
                    String reportParamsString = (String) nativeAd.getAdvertiserData().get("report_params");

                    // report_params is attached to the reporting URL only so splitQuery can parse
                    // it into pairs; the POST goes to the bare URL with those pairs in a map.
                    String reportUrl = NewsFlashConstants.reportingURL + "?" + reportParamsString;

                    Map<String, String> reportParams =
                            NewsFlashUtils.splitQuery(new URL(reportUrl));

                    HashMap reportParamsMap = new HashMap<>();;

                    for (Map.Entry<String, String> entry : reportParams.entrySet())
                    {
                        reportParamsMap.put(entry.getKey(), entry.getValue());
                    }

                    // set additional params for click
                    reportParamsMap.put("action", "click");
                    // button_index is stored as an Integer in the raw map, unlike the string
                    // values copied above.
                    reportParamsMap.put("button_index", buttonType);

                    NativeAdManager.SendPostRequest postRequest =
                            new NativeAdManager.SendPostRequest(NewsFlashConstants.reportingURL);
                    postRequest.execute(new HashMap[]{reportParamsMap});
                }
                catch (Exception ex)
                {
                    // Any parse, cast or URL failure is only logged, and the navigation below
                    // still runs.
                    log(2, LOG_TAG, "reportNativeAdClick: " + ex.getMessage());
                }
            }

            // process click_url (call intent)
            if (nativeAd.getAdvertiserData().containsKey("click_url") && buttonType == 0)
            {
                resolveURL(String.valueOf(nativeAd.getAdvertiserData().get("click_url")), placementName);
            }
            else //get from button type
            {
                try
                {
                    JSONObject extra = new JSONObject(nativeAd.getExtraData());
                    JSONArray buttons = extra.getJSONArray("action_buttons");
                    // An index outside the array throws JSONException, which is logged, and
                    // nothing opens.
                    JSONObject buttonObj = buttons.getJSONObject(buttonType);
                    String url = buttonObj.getString("click_url");
                    resolveURL(url, placementName);
                }
                catch (JSONException e)
                {
                    log(2, LOG_TAG, "reportNativeAdClick: JSONException trying to get button " + e.getMessage());
                }



            }
        }
    }

    /**
     * Same reporting steps as a click but sent to the delete endpoint with action "delete". The ad
     * is not removed from the local placement here.
     */
    public void reportNativeAdDelete(int id, String placementName)
    {
        log(3, LOG_TAG, "reportNativeAdDelete for " + placementName + " with id: " + id);

        NativeAdManager nativeAdManager = NativeAdManager.getInstance();
        NativeAd nativeAd = nativeAdManager.getNativeAd(id, placementName);
        if(nativeAd != null) {

            if (nativeAd.getAdvertiserData().containsKey("report_params"))
            {
                // parse params and report delete via POST
                try
                {
                    String reportParamsString = (String) nativeAd.getAdvertiserData().get("report_params");

                    String reportUrl = NewsFlashConstants.deletingURL + "?" + reportParamsString;

                    Map<String, String> reportParams =
                            NewsFlashUtils.splitQuery(new URL(reportUrl));

                    HashMap reportParamsMap = new HashMap<>();;

                    for (Map.Entry<String, String> entry : reportParams.entrySet())
                    {
                        reportParamsMap.put(entry.getKey(), entry.getValue());
                    }

                    // set additional params for delete
                    reportParamsMap.put("action", "delete");

                    NativeAdManager.SendPostRequest postRequest =
                            new NativeAdManager.SendPostRequest(NewsFlashConstants.deletingURL);
                    postRequest.execute(new HashMap[]{reportParamsMap});
                }
                catch (Exception ex)
                {
                    log(2, LOG_TAG, "reportNativeAdDelete: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Same reporting steps with action "impression"; unlike click and delete, failures here are
     * logged at error level.
     */
    public void reportNativeAdImpression(int id, String placementName)
    {
        log(3, LOG_TAG, "reportNativeAdImpression for " + placementName + " with id: " + id);

        NativeAdManager nativeAdManager = NativeAdManager.getInstance();
        NativeAd nativeAd = nativeAdManager.getNativeAd(id, placementName);
        if(nativeAd != null) {

            if (nativeAd.getAdvertiserData().containsKey("report_params"))
            {
                // parse params and report impression via POST
                try
                {
                    String reportParamsString = (String) nativeAd.getAdvertiserData().get("report_params");

                    String reportUrl = NewsFlashConstants.reportingURL + "?" + reportParamsString;

                    Map<String, String> reportParams =
                            NewsFlashUtils.splitQuery(new URL(reportUrl));

                    HashMap reportParamsMap = new HashMap<>();;

                    for (Map.Entry<String, String> entry : reportParams.entrySet())
                    {
                        reportParamsMap.put(entry.getKey(), entry.getValue());
                    }

                    // set additional params for impression
                    reportParamsMap.put("action", "impression");

                    NativeAdManager.SendPostRequest postRequest =
                            new NativeAdManager.SendPostRequest(NewsFlashConstants.reportingURL);
                    postRequest.execute(new HashMap[]{reportParamsMap});
                }
                catch (Exception ex)
                {
                    log(1, LOG_TAG, "reportNativeAdImpression: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Replaces the activity only when none is held or force is true, and the context follows it.
     * Initialization is not rerun.
     */
    public void resetActivity(Activity act, boolean force)
    {
        if(activity == null || force)
        {
            activity = act;
            context = activity.getApplicationContext();
        }
    }

    public void setAssetURL(String url)
    {
        // Changes the shared static field, so every later asset request in the process uses the
        // new URL.
        NewsFlashConstants.assetURL = url;
    }

    public void setBaseURL(String url)
    {
        // Changes the shared static field, so every later ad request in the process uses the new
        // URL.
        NewsFlashConstants.baseURL = url;
    }

    public void setPlacementData(HashMap<String, String> placementData) {
        this.placementData = placementData;
    }



    /**
     * Hands the ad to the display manager only after canShowAd passes; failures have already been
     * reported to the delegate there.
     */
    public void show(NativeAd ad)
    {
        log(3, LOG_TAG, "show call");

        if(canShowAd(ad))
        {
            DisplayManager.getInstance().show(ad);
        }
    }

    /**
     * Base request parameters built by init from the caller's string, then extended by
     * checkFirstRun and the resolution; load merges each call's params with them.
     */
    private NewsflashRequestParameters newsParams;

    @Deprecated
    public void showNativeAdList(String placementName)
    {
        log(2, LOG_TAG, "Warning: showNativeAdList is a deprecated newsflash function, please use show() instead or this will eventually cause a crash");
        // Shows only the placement's first ad; a missing or empty placement is logged and nothing
        // is shown.
        NativeAdPlacement nativeAdPlacement = NativeAdManager.getInstance().getNativeAdPlacement(placementName);

        if(nativeAdPlacement == null || nativeAdPlacement.getNativeAds().size() == 0)
        {
            log(2, LOG_TAG, "showNativeAdList placement: " + placementName + " does not exit or contained no ads.");
        }
        else{
            NativeAd ad = nativeAdPlacement.getNativeAd(0);

            show(ad);
        }
    }

    @Deprecated
    public void showNativeCardForAd(NativeAd nativeAd)
    {
        log(2, LOG_TAG, "Warning: showNativeCardForAd is a deprecated newsflash function, please use show() instead or this will eventually cause a crash");
        // Forwards to show, so the same canShowAd checks apply.
        show(nativeAd);
    }

    @Deprecated
    public void showVideoForAd(NativeAd nativeAd)
    {
        log(2, LOG_TAG, "Warning: showVideoForAd is a deprecated newsflash function, please use show() instead or this will eventually cause a crash");
        // Forwards to show, so the same canShowAd checks apply.
        show(nativeAd);

    }
}
